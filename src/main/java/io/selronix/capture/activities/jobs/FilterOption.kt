/*
 * Lists the job filter choices; and() pairs two of them into an EnumSet.
 */
package io.selronix.capture.activities.jobs

import java.util.EnumSet

enum class FilterOption {
    ALL, SYNCED, PUBLISHED;

    fun and(other: FilterOption) = EnumSet.of(this, other)
}
