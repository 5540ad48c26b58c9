package io.selronix.capture.activities.jobs

import java.util.EnumSet

/**
 * True when other is empty.
 */
fun EnumSet<FilterOption>.allOf(other: EnumSet<FilterOption>): Boolean = this.containsAll(other)

/**
 * Builds a new set; an option already present is not duplicated.
 */
fun EnumSet<FilterOption>.and(other: FilterOption): EnumSet<FilterOption> = EnumSet.of(other, *(this.toTypedArray()))

/**
 * Always returns a new set and leaves the receiver unchanged; {SYNCED}.toggle(PUBLISHED) gives
 * {SYNCED, PUBLISHED}.
 */
fun EnumSet<FilterOption>.toggle(other: FilterOption): EnumSet<FilterOption> {
    return if (this.contains(other)) {
        (this.clone() as EnumSet<FilterOption>).apply {
            this.remove(other)
        }
    } else {
        EnumSet.of(other, *(this.toTypedArray()))
    }
}
