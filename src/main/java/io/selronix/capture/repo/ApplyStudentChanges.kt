/*
 * Applies batched student changes to the repository as a no-argument action: removals first, then
 * inserts, then updates.
 */
package io.selronix.capture.repo

import io.selronix.capture.database.Subject

internal class ApplyStudentChanges(
    private val deleteIds: List<Subject>,
    private val repository: JobsRepository,
    private val saveIds: List<Subject>,
    private val updateIds: List<Subject>
) : () -> Unit {
    /**
     * An empty list skips its repository call entirely.
     */
    override fun invoke() {
        if (deleteIds.isNotEmpty()) {
            repository.removeStudents(deleteIds)
        }
        if (saveIds.isNotEmpty()) {
            repository.insertStudents(saveIds)
        }
        if (updateIds.isNotEmpty()) {
            repository._updateStudents(updateIds)
        }
    }
}
