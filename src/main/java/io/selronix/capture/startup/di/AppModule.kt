/*
 * Koin singletons for the app's shared objects: the private capture_prefs SharedPreferences, a
 * Handler on the main looper, the Room CaptureDB with its migrations, and SyncHelper. Each is
 * created once and reused wherever it is injected.
 */
package io.selronix.capture.startup.di

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.room.Room
import org.koin.dsl.module
import io.selronix.capture.database.CaptureDB
import io.selronix.capture.database.MIGRATION_10_14
import io.selronix.capture.database.MIGRATION_11_12
import io.selronix.capture.database.MIGRATION_12_13
import io.selronix.capture.database.MIGRATION_13_14
import io.selronix.capture.database.MIGRATION_14_15
import io.selronix.capture.database.MIGRATION_15_16
import io.selronix.capture.database.MIGRATION_16_17
import io.selronix.capture.database.MIGRATION_17_18
import io.selronix.capture.sync.SyncHelper
import org.koin.android.ext.koin.androidContext

val appModule = module {
    single {
        androidContext().getSharedPreferences("capture_prefs", Context.MODE_PRIVATE)
    }

    single {
        Handler(Looper.getMainLooper())
    }

    // Room matches migrations by their start and end versions, so the order of these calls does
    // not matter. A version-10 database can reach 14 through MIGRATION_10_14 and then continue
    // step by step to 18.
    single {
        Room.databaseBuilder(androidContext(), CaptureDB::class.java, "capture_database")
            .addMigrations(MIGRATION_11_12)
            .addMigrations(MIGRATION_12_13)
            .addMigrations(MIGRATION_13_14)
            .addMigrations(MIGRATION_14_15)
            .addMigrations(MIGRATION_10_14)
            .addMigrations(MIGRATION_15_16)
            .addMigrations(MIGRATION_16_17)
            .addMigrations(MIGRATION_17_18)
            .build()
    }

    single { SyncHelper() }
}
