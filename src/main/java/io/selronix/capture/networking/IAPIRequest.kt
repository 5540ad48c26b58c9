/*
 * Declares mutable canceled and complete flags for a request object.
 */
package io.selronix.capture.networking

interface IAPIRequest {
    var canceled: Boolean
    var complete: Boolean
}
