package com.brivolio.qibilivraison.data

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.brivolio.qibilivraison.R
import com.brivolio.qibilivraison.ResourceMng
import com.brivolio.qibilivraison.data.services.LanguageService
import com.brivolio.qibilivraison.data.services.LocationService
import com.brivolio.qibilivraison.data.services.OrderService
import com.brivolio.qibilivraison.data.services.RestaurantService
import com.brivolio.qibilivraison.data.services.ShareService
import com.brivolio.qibilivraison.utils.Constants
import com.brivolio.qibilivraison.utils.ServiceConstants
import com.google.gson.Gson
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Builds the Retrofit services. Calls run asynchronously on OkHttp's threads; the base URL is
 * the system property qibilivraison.api.url when set, else ServiceConstants.BASE_URL.
 */
class ApiHandler private constructor() {

    private val gson = Gson()

    /**
     * One client is shared by every Retrofit built here, so they share its connection pool and
     * these timeouts in milliseconds.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(ServiceConstants.TIMEOUT, TimeUnit.MILLISECONDS)
        .readTimeout(ServiceConstants.TIMEOUT, TimeUnit.MILLISECONDS)
        .writeTimeout(ServiceConstants.TIMEOUT, TimeUnit.MILLISECONDS)
        .build()

    /**
     * The property is read once, when the single instance is built; setting it later changes
     * nothing.
     */
    private val retrofit = buildRetrofit(System.getProperty(API_URL_PROPERTY, ServiceConstants.BASE_URL))

    val languageService: LanguageService = retrofit.create(LanguageService::class.java)
    val locationService: LocationService = retrofit.create(LocationService::class.java)
    val orderService: OrderService = retrofit.create(OrderService::class.java)
    val restaurantService: RestaurantService = retrofit.create(RestaurantService::class.java)
    val shareService: ShareService = retrofit.create(ShareService::class.java)

    /**
     * A language file is fetched from its own URL, which must end in "/".
     */
    fun getSpecificLanguageService(url: String): LanguageService =
        buildRetrofit(url).create(LanguageService::class.java)

    fun toJson(obj: Any): String = gson.toJson(obj)

    /**
     * APP_NEEDS_UPDATE goes out as the APP_NEEDS_UPDATE broadcast; any other error is logged and,
     * with showDialog, shown to the user.
     */
    fun handleCommonError(context: Context, error: Throwable, tag: String = TAG, method: String = "", showDialog: Boolean = false) {
        if (error is ApiErrorThrowable && error.error == ResponseCode.APP_NEEDS_UPDATE) {
            val intent = Intent()
            intent.action = Constants.APP_NEEDS_UPDATE
            context.sendBroadcast(intent)
            return
        }
        // The method name is empty unless a caller passes one.
        Log.e(tag, "$method: $error", error)
        if (showDialog) {
            val message = ResourceMng.getInstance(context).getString(R.string.data_error_message, "data_error_message")
            // A Toast must be shown on the main thread. Posting lets this be called from OkHttp or
            // Rx threads.
            Handler(Looper.getMainLooper()).post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
        }
    }

    private fun buildRetrofit(baseUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    companion object {
        private const val TAG = "ApiHandler"
        private const val API_URL_PROPERTY = "qibilivraison.api.url"

        // Both access forms are in use: the property from Kotlin, the function from Kotlin and Java.
        @get:JvmName("apiHandlerInstanceProperty")
        val apiHandlerInstance = ApiHandler()

        fun getApiHandlerInstance(): ApiHandler = apiHandlerInstance
    }
}
