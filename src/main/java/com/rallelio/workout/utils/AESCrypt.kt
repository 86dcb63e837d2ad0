package com.rallelio.workout.utils

/**
 * Stand-in for the app's decryption helper, which is not part of this source tree. It decodes
 * nothing: AppSettings.key, its only caller, is read by no code.
 */
object AESCrypt {
    fun decrypt2(key: String, data: String): String =
        throw UnsupportedOperationException("AESCrypt is not part of this build")
}
