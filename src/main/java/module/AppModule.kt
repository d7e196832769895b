/*
 * Builds the app-wide objects for Dagger as singletons: one Gson, one Retrofit for the backend,
 * and the two backend interfaces made from that Retrofit. Gson must exist before the Retrofit, and
 * the Retrofit before the interfaces. The payment directory gets a Retrofit of its own, with no
 * OkHttp client set, so its calls do not carry the session token. Its base URL is sbp_base_url
 * resolved against the backend's address, so a relative path stays on the backend host. If that
 * URL cannot be resolved, the !! throws while the graph is built.
 */
package module

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import ru.obterel.android.ObterelApplication
import ru.obterel.android.R
import ru.obterel.android.data.Utility.NullableTypeAdapterFactory
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.data.net.ApiMethods
import ru.obterel.android.data.net.service.ApiService
import ru.obterel.android.data.sbp.SbpApiMethods

@Module
class AppModule(private val application: ObterelApplication) {
    /**
     * The context is the application, so it outlives any activity that receives it.
     */
    @Provides
    fun context(): Context = application

    /**
     * One cache is shared, and the interceptor reads the token from it.
     */
    @Provides
    @Singleton
    fun appCache(): AppCache = AppCache(application)

    /**
     * Every converter here uses this Gson, so the date adapter applies to every Date field read
     * from the backend.
     */
    @Provides
    @Singleton
    fun gson(): Gson = GsonBuilder().registerTypeAdapterFactory(NullableTypeAdapterFactory())
        .registerTypeAdapter(java.util.Date::class.java, ru.obterel.android.data.Utility.DateTypeAdapter()).create()

    /** The backend's address: the `api_base_url` setting, unless the host gives `obterel.api.url`. */
    @Provides
    @Singleton
    fun retrofit(gson: Gson, cache: AppCache): Retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("obterel.api.url") ?: application.getString(R.string.api_base_url))
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            // A signed-in user's calls carry the session token.
            val token = cache.getToken()
            // The token is read on every call, so signing in or out takes effect on the next
            // request without rebuilding the client; with no token the request goes as it is.
            chain.proceed(
                if (token == null) chain.request()
                else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
            )
        }.build())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()

    /**
     * Both interfaces come from the same Retrofit, so they share its client, token header and base
     * URL.
     */
    @Provides
    @Singleton
    fun apiService(retrofit: Retrofit): ApiService = retrofit.create(ApiService::class.java)

    @Provides
    @Singleton
    fun apiMethods(retrofit: Retrofit): ApiMethods = retrofit.create(ApiMethods::class.java)

    /** The fast payment system's directory: the `sbp_base_url` setting, resolved against the backend's address. */
    @Provides
    @Singleton
    fun sbpApiMethods(retrofit: Retrofit, gson: Gson): SbpApiMethods = Retrofit.Builder()
        .baseUrl(retrofit.baseUrl().resolve(application.getString(R.string.sbp_base_url))!!)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(SbpApiMethods::class.java)
}
