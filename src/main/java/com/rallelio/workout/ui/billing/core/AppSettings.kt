/*
 * Provides the app key by nesting two AESCrypt.decrypt2 calls. The result of the inner call
 * becomes the first argument of the outer call, and APP_KEY is the second.
 */
package com.rallelio.workout.ui.billing.core

import com.rallelio.workout.utils.AESCrypt

object AppSettings {


    /*
     * APP_KEY is stored encrypted; the key used to decrypt it
     * is itself stored encrypted and decrypted first.
     */
    val key: String
        get() {
            // No result is cached, so both decryptions run on every read of key.
            return AESCrypt.decrypt2(
                AESCrypt.decrypt2("AES", "xV1gqsAYaLCjXOFQfS5l42XnL0pXwUh0BSu+zw2uRnYaQzhT7vq8Xw=="),
                APP_KEY
            )
        }

    /**
     * APP_KEY is private and is read only by the key getter.
     */
    private val APP_KEY = "2xroYRirh2I7kkrNuLL5HSLgru74hzVY+kEEeYR0vc3m0uBTXv9b+ipDeMlJQwd4r7SZEMnQJe5UKRKPD5g88IP0JfADpWCMno3wMd0r5Qkr/yGy+AuWadTRLyuX0kYbBRB6s3tV+AVM7KI0TmSJkOJxdMlDiKNPuPqAfVda9QM1e76ujsLVng60kQg57AVCBsE4ygAtjCvUVLdB35lW3q/CqdqHNnDQKsQtS4O4B5ShBJeMeORhcNwNRhktdvMSG+1DUo/UFasHOW0JBYCgzt7JMWCqQwKso/ceYY/+/3/4FcF64C0y1ssalxZoLhpMPSgvLbSLLRozLNpDHdiBQGwn4dlhHvDAhh6lrPCD20yoSpXg0GTsiik8jAE3vQO4kJh1P3TJiGwQToO/s1J6Be899uZP1o7ZXrid64o0vlV2fxCkosAO3MCdK1JGrEjsBBvxuuw3ai1ilRj1Eo6zSIopR60BNZGUcdk0C+jqvMUvREEQms4R7RFeMa46xy2Vp09pn6Ys71p7xtYwsKNUXX=="
}
