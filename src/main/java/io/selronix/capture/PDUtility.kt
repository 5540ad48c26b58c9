/*
 * Supplies shared UTC date formatters for four fixed patterns, one shared Gson instance, and a
 * camelCase-to-snake_case converter. Each cached formatter is paired with the default locale it
 * was built for. Its getter compares that locale with the current Locale.getDefault() and rebuilds
 * the formatter when they differ. Only the getters follow a locale change; reading a field
 * directly returns whatever instance was built last.
 */
package io.selronix.capture

import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class PDUtility {
    companion object {
        /**
         * The default locale the UTC formatter was last built for; each cached formatter keeps its
         * own, so that every getter rebuilds its formatter after a change.
         */
        var locale = Locale.getDefault()
        /**
         * These start equal to locale, so the first getter call reuses the formatter built below
         * unless the default locale has changed since the class loaded.
         */
        private var simpleLocale = locale
        private var simpleSlashLocale = locale
        private var hhmmssLocale = locale
        /**
         * The initial instances use the same patterns as the constants below and UTC, so a rebuilt
         * formatter formats the same way apart from locale.
         */
        var formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", locale).apply { timeZone = TimeZone.getTimeZone("UTC") }
        var simpleFormatter = SimpleDateFormat("yyyy-MM-dd", locale).apply { timeZone = TimeZone.getTimeZone("UTC") }
        var simpleFormatterSlash = SimpleDateFormat("MM/dd/yyyy", locale).apply { timeZone = TimeZone.getTimeZone("UTC") }
        var sfHHMMSS = SimpleDateFormat("HH:mm:ss", locale).apply { timeZone = TimeZone.getTimeZone("UTC") }

        val gsonShared: Gson = Gson()

        const val serverDatePattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        const val simpleDatePattern = "yyyy-MM-dd"
        const val simpleDatePatternSlash = "MM/dd/yyyy"
        const val hhmmssPattern = "HH:mm:ss"

        fun getUTCDateFormatter(): SimpleDateFormat {
            val loc = Locale.getDefault()
            // A rebuild assigns a new object, so a formatter a caller obtained earlier keeps the
            // old locale. UTC must be set again because a new SimpleDateFormat starts in the
            // default time zone.
            if (locale != loc) {
                locale = loc
                formatter = SimpleDateFormat(serverDatePattern, loc)
                formatter.timeZone = TimeZone.getTimeZone("UTC")
            }
            return formatter
        }

        fun getHHMMSSFormatter(): SimpleDateFormat {
            val loc = Locale.getDefault()
            if (hhmmssLocale != loc) {
                hhmmssLocale = loc
                sfHHMMSS = SimpleDateFormat(hhmmssPattern, loc)
                sfHHMMSS.timeZone = TimeZone.getTimeZone("UTC")
            }
            return sfHHMMSS
        }

        /**
         * This returns a new, uncached instance on every call, so the caller alone holds it. The
         * cached formatters are shared by every caller, and SimpleDateFormat keeps mutable state.
         */
        fun getNewUTCDateFormatter(): SimpleDateFormat {
            val f = SimpleDateFormat(serverDatePattern, Locale.getDefault())
            f.timeZone = TimeZone.getTimeZone("UTC")

            return f
        }

        fun getSimpleDateFormatter(): SimpleDateFormat {
            val loc = Locale.getDefault()
            if (simpleLocale != loc) {
                simpleLocale = loc
                simpleFormatter = SimpleDateFormat(simpleDatePattern, loc)
                simpleFormatter.timeZone = TimeZone.getTimeZone("UTC")
            }
            return simpleFormatter
        }

        fun getSimpleDateFormatterSlash(): SimpleDateFormat {
            val loc = Locale.getDefault()
            if (simpleSlashLocale != loc) {
                simpleSlashLocale = loc
                simpleFormatterSlash = SimpleDateFormat(simpleDatePatternSlash, loc)
                simpleFormatterSlash.timeZone = TimeZone.getTimeZone("UTC")
            }
            return simpleFormatterSlash
        }

        // Inserts an underscore between a lowercase letter and the following uppercase run, lowercasing the run.
        fun camelToSnake(str: String): String {
            // Each match keeps its lowercase letter and the whole uppercase run, so "userID"
            // becomes "user_id". Text without such a pair is returned unchanged.
            return str.replace(Regex("([a-z])([A-Z]+)"), {
                val groups = it.groupValues
                if (groups.size < 2) {
                    return@replace groups.firstOrNull() ?: it.value
                }
                // Example: "selroNixID" becomes "photo_day_id"; a leading capital has no lowercase
                // letter before it, so "SelroNix" becomes "Photo_day".
                return@replace "${groups[1]}_${groups[2].lowercase()}"
            })
        }
    }
}
