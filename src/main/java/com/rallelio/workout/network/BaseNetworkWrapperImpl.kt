package com.rallelio.workout.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Lazily builds one OkHttp client and one Retrofit proxy per instance. Both getters lock this
 * instance, so the api getter's nested call into getOkHttpClient re-enters the same monitor.
 */
abstract class BaseNetworkWrapperImpl<API> {

  private var mOkHttpClient: OkHttpClient? = null

  /**
   * Set only inside createRetrofitBuilder, so reading it before the first api read throws.
   */
  lateinit var gsonParser: Gson
  private var mApi: API? = null

  protected abstract val apiClass: Class<out API>

  abstract val endpoint: String

  protected open val readTimeout: Long
    get() = DEFAULT_TIMEOUT

  protected open val writeTimeout: Long
    get() = DEFAULT_TIMEOUT

  protected open val connectTimeout: Long
    get() = DEFAULT_TIMEOUT

  @Synchronized
  private fun getOkHttpClient(): OkHttpClient {
    if (mOkHttpClient == null) {
      mOkHttpClient = createOkHttpClientBuilder().build()
    }
    return mOkHttpClient!!
  }

  protected val api: API
    @Synchronized get() {
      if (mApi == null) {
        mApi = createRetrofitBuilder().build().create(apiClass)
      }
      return mApi!!
    }

  private fun createJsonMapper(): Gson {
    return addParamsToJsonBuilder(GsonBuilder())
        .excludeFieldsWithoutExposeAnnotation()
        .setLenient()
        .create()
  }

  private fun createRetrofitBuilder(): Retrofit.Builder {
    gsonParser = createJsonMapper()
    // Scalars is added before Gson because Retrofit tries converters in order. This lets plain
    // String and primitive bodies skip Gson.
    return Retrofit.Builder()
        .baseUrl(endpoint)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create(gsonParser))
        .client(getOkHttpClient())
  }

  private fun createOkHttpClientBuilder(): OkHttpClient.Builder {
    // The timeout overrides are read once, when the client is first built, and count in seconds.
    val builder = OkHttpClient.Builder()
        .readTimeout(readTimeout, TimeUnit.SECONDS)
        .writeTimeout(writeTimeout, TimeUnit.SECONDS)
        .connectTimeout(connectTimeout, TimeUnit.SECONDS)
    builder.addInterceptor(InterceptorsFactory.request())
    return builder
  }

  // Hook for extra Gson configuration; currently returns the builder unchanged.
  private fun addParamsToJsonBuilder(builder: GsonBuilder): GsonBuilder {
    return builder
  }

  companion object {
    private val DEFAULT_TIMEOUT = 60L
  }
}
