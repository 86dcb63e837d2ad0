/*
 * Generic reply envelope. Because T is declared out, a BaseResponse<ArrayList<X>> can be used
 * where a BaseResponse<List<X>> is expected.
 */
package com.rallelio.workout.network.response

import com.google.gson.annotations.Expose

open class BaseResponse<out T>(
    @Expose val code: Int,
    @Expose val message: String,
    @Expose val data: T
)
