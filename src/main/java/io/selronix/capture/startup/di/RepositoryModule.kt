/*
 * Registers the user API and the two repositories as Koin singletons, filling constructor
 * arguments by type.
 */
package io.selronix.capture.startup.di

import io.selronix.capture.repo.JobsRepository
import io.selronix.capture.repo.UserAPI
import io.selronix.capture.repo.UserRepository

val repositoryModule = org.koin.dsl.module {

    single { UserAPI(get(), get()) }

    single { UserRepository(get()) }

    single { JobsRepository(get(), get(), get(), get()) }
}
