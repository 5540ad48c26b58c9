/*
 * Wraps a single insertStudents call as a no-argument action, made even for an empty list.
 */
package io.selronix.capture.repo

import io.selronix.capture.database.Subject

internal class InsertServerStudents(
    private val repository: JobsRepository,
    private val saveIds: List<Subject>
) : () -> Unit {
    override fun invoke() {
        repository.insertStudents(saveIds)
    }
}
