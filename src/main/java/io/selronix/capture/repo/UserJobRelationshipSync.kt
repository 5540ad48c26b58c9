/*
 * Keeps this user's job links in step with a job diff. Deleted jobs unlink the user, added jobs
 * get new links, and the repository's cached job id sets are emptied.
 */
package io.selronix.capture.repo

import io.selronix.capture.database.Job
import io.selronix.capture.database.UserJobRelationship
import io.selronix.capture.database.UserJobRelationshipDao

internal class UserJobRelationshipSync(
    private val userJobRelationships: UserJobRelationshipDao,
    private val userId: String,
    private val repository: JobsRepository
) : (List<Job>, List<Job>, List<Job>) -> Unit {

    override fun invoke(added: List<Job>, deleted: List<Job>, modified: List<Job>) {
        deleted.forEach { userJobRelationships.deleteListWithUserId(listOf(userId), it.id) }
        repository.userRepo.db.userJobRelationshipDao()
            .insertList(added.map { UserJobRelationship(0, it.id, userId) })
        // Both sets are reset after the writes on every call, even when all three lists are empty.
        repository._jobIdList = emptySet()
        repository._jobIdAllList = emptySet()
    }
}
