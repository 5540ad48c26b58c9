package io.selronix.capture.activities.students

/**
 * Simple data class which keeps Student static info
 */
data class StaticInfo(
    /**
     * label name
     */
    val placeHolder: String,
    /**
     * Field type
     */
    val type: FieldType,
    /**
     * Field value to be sorted in UI
     */
    val sortValue: Int,
    /**
     * Whether it's a name field (first or last)
     */
    val isName: Boolean = false
)
