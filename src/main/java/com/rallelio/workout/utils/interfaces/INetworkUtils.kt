/*
 * Single-method contract whose implementations report connectivity as a plain Boolean.
 */
package com.rallelio.workout.utils.interfaces

interface INetworkUtils {

    fun isConnected(): Boolean
}
