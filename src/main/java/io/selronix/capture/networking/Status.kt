/*
 * Four plain states; declaration order fixes each constant's ordinal value.
 */
package io.selronix.capture.networking

enum class Status {
    RUNNING,
    SUCCESS,
    FAILED,
    CANCELED
}
