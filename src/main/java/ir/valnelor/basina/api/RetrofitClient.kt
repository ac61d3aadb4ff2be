/*
 * Builds, on first use, the one ApiService the app shares; replies are posted to the main looper,
 * so nothing arrives until that looper runs.
 */
package ir.valnelor.basina.api

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private const val BASE_URL = "https://webapp.example/"

    /**
     * The system property basina.api.url points the client at another server, such as the
     * stand-in under stubs/. Callbacks are handed to the main thread, as on a device.
     */
    val apiService: ApiService by lazy {
        val mainHandler = Handler(Looper.getMainLooper())
        // The property is read only once, at first access, and Retrofit throws on a base URL
        // without a trailing slash.
        Retrofit.Builder()
            .baseUrl(System.getProperty("basina.api.url") ?: BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { mainHandler.post(it) }
            .build()
            .create(ApiService::class.java)
    }
}
