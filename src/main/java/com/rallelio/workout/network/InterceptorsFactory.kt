package com.rallelio.workout.network

import okhttp3.Interceptor

object InterceptorsFactory {

    /**
     * The interceptor every request passes through; it sends the request as it is.
     */
    fun request() = Interceptor { chain -> chain.proceed(chain.request()) }
}
