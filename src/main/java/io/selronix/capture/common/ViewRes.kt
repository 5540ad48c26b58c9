package io.selronix.capture.common

/**
 * Marks an adapter view type: the layout resource id of the row.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class ViewRes
