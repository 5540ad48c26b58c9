/*
 * Koin module that builds the app's HTTP stack as singletons. The Gson instance feeds the
 * converter factory, which Retrofit pairs with the OkHttpClient. The client uses the disk cache
 * and reads headers from Session. Retrofit and Session are marked createdAtStart, so starting Koin
 * resolves their dependencies at once.
 */
package io.selronix.capture.startup.di

import android.content.Context
import com.google.gson.GsonBuilder
import io.selronix.capture.database.Job
import io.selronix.capture.database.PDUser
import io.selronix.capture.networking.AuthInterceptor
import io.selronix.capture.startup.Session
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The API's base URL is a setting: the system property [API_URL], else the production server.
 */
const val API_URL = "capture.api_url"

val networkModule = org.koin.dsl.module {
    single { GsonConverterFactory.create(get()) }

    // Built eagerly at Koin start, so the client, cache, Session and Gson are all created then,
    // and a Context must already be resolvable.
    single<Retrofit>(createdAtStart = true) {
        Retrofit.Builder()
                .baseUrl(System.getProperty(API_URL, "https://api.service.example/")!!)
                .addConverterFactory(get<GsonConverterFactory>())
                .client(get())
                .build()
    }

    single<OkHttpClient> {
        val session = get<Session>()
        val provider = get<LoggerInterceptorProvider>()
        val builder = OkHttpClient.Builder()
                .connectTimeout(40, TimeUnit.SECONDS)
                .cache(get())
                .readTimeout(40, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(Interceptor {
                    val request = it.request()
                    // Read on every request, so a change to the session reaches the next call
                    // without rebuilding the client.
                    val auth = session.getAuthorizationHeader()

                    val req = request.newBuilder()
                            .addHeader("Selronix-Client", "Capture-Android")

                    // With no authorization pair, only the client header is added.
                    if (auth != null) {
                        req.addHeader(auth.first, auth.second)
                    }

                    it.proceed(req.build())
                })
                .addInterceptor(AuthInterceptor(session))
        // The logging interceptor is looked up but not attached to the client
        provider.getInterceptor()
        builder.build()
    }

    // 10 * 1024 * 1024 = 10,485,760 bytes.
    single { Cache(get<Context>().cacheDir, 10 * 1024 * 1024) }

    single { LoggerInterceptorProvider() }

    single(createdAtStart = true) { Session(get(), get(), get(), get(), get()) }

    // serializeNulls writes null fields as JSON null instead of omitting them.
    single {
        GsonBuilder()
                .serializeNulls()
                .registerTypeAdapter(Job::class.java, Job.instanceCreator())
                .registerTypeAdapter(PDUser::class.java, PDUser.instanceCreator())
                .create()
    }
}
