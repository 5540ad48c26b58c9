/*
 * Koin singletons that build AuthApi and JobsApi from the Retrofit instance in the graph.
 */
package io.selronix.capture.startup.di

import org.koin.dsl.module
import retrofit2.Retrofit
import io.selronix.capture.networking.AuthApi
import io.selronix.capture.networking.JobsApi

val apiModule = module {
    single { get<Retrofit>().create(AuthApi::class.java) }
    single { get<Retrofit>().create(JobsApi::class.java) }
}
