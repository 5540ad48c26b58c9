/*
 * Enumerates the kinds of value a Field's StaticInfo can declare.
 */
package io.selronix.capture.activities.students

enum class FieldType {
    String,
    Number,
    Date,
    Flag,
}
