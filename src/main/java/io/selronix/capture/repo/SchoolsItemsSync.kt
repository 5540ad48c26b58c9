/*
 * Applies a three-way job diff to the schools DAO: added jobs go to insertList, modified ones to
 * updateList.
 */
package io.selronix.capture.repo

import io.selronix.capture.database.Job
import io.selronix.capture.database.SchoolsDao

internal class SchoolsItemsSync(
    private val schoolsDao: SchoolsDao
) : (List<Job>, List<Job>, List<Job>) -> Unit {

    override fun invoke(added: List<Job>, deleted: List<Job>, modified: List<Job>) {
        schoolsDao.insertList(added)
        schoolsDao.updateList(modified)
    }
}
