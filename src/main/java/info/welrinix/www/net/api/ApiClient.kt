/*
 * Builds Retrofit instances aimed at the server address. JSON bodies are parsed with Gson, and
 * response callbacks are posted to the main thread.
 */
package info.welrinix.www.net.api

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * A new Retrofit is built on every getRetrofit call, so it uses the server.url in force at that
 * moment. The added slash makes relative paths such as banners resolve under that address.
 */
object ApiClient {

    /** The server's address: the system property server.url, read each time it is used. */
    @JvmStatic
    val serverUrl: String
        get() = System.getProperty("server.url", "http://203.0.113.10:7000")

    /** Calls back on the main looper, as Retrofit does on Android. */
    @JvmStatic
    fun getRetrofit(): Retrofit = Retrofit.Builder()
            .baseUrl("$serverUrl/")
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
}
