/*
 * Keeps the signed-in PDUser in memory and reads or writes user and user-job rows through
 * CaptureDB's DAOs. setCurrentUser updates both the LiveData id and the cached user. The job-id
 * queries return an empty set while sCurrentUser is null. Most database calls run blocking on
 * Dispatchers.IO, so callers get results synchronously, even on the main thread.
 */
package io.selronix.capture.repo

import android.os.Looper
import androidx.lifecycle.MutableLiveData
import io.selronix.capture.database.CaptureDB
import io.selronix.capture.database.PDUser
import io.selronix.capture.database.UserJobRelationship
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class UserRepository(val db: CaptureDB) {
    var sCurrentUser: PDUser? = null
    val currentId: MutableLiveData<String?> = MutableLiveData()

    fun currentUser(): PDUser? = sCurrentUser

    protected suspend fun <T> dbAsync(block: suspend CoroutineScope.() -> T): T {
        return withContext(Dispatchers.IO, block)
    }

    /**
     * Blocks the caller until the DAO returns, then calls decryptAccessToken on the fetched user;
     * a null result skips that step.
     */
    fun fetchLoggedInUser(): PDUser? {
        var user: PDUser? = null
        runBlocking(Dispatchers.IO) { user = db.userDao().fetchLoggedIn() }
        user?.decryptAccessToken()
        return user
    }

    /**
     * The job ids come from fetchAllWithExpiredUserId; toSet collapses repeated ids into one
     * entry.
     */
    fun jobIdListAllForCurrentUser(): Set<String> {
        val currentUser = sCurrentUser ?: return setOf<String>()
        var relations: List<UserJobRelationship> = emptyList()
        // Room forbids queries on the main thread, so hop to IO when called from it
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runBlocking(Dispatchers.IO) {
                relations = db.userJobRelationshipDao().fetchAllWithExpiredUserId(currentUser.id)
            }
        } else {
            relations = db.userJobRelationshipDao().fetchAllWithExpiredUserId(currentUser.id)
        }
        return relations.map { it.jobId }.toSet()
    }

    fun jobIdListForCurrentUser(): Set<String> {
        val currentUser = sCurrentUser ?: return setOf<String>()
        var relations: List<UserJobRelationship> = emptyList()
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runBlocking(Dispatchers.IO) {
                relations = db.userJobRelationshipDao().fetchAllWithUserId(currentUser.id)
            }
        } else {
            relations = db.userJobRelationshipDao().fetchAllWithUserId(currentUser.id)
        }
        return relations.map { it.jobId }.toSet()
    }

    /**
     * LiveData.setValue must run on the main thread. Observers are notified before sCurrentUser
     * changes.
     */
    fun setCurrentUser(user: PDUser?) {
        currentId.setValue(user?.id)
        sCurrentUser = user
    }

    fun updateUser(user: PDUser) {
        user.encryptAccessToken()
        // Only the encrypted token is stored; the plain one stays in memory.
        val row = user.copy(accessToken = "")
        runBlocking(Dispatchers.IO) {
            // exists returns a count: above zero updates the row, zero inserts it.
            if (db.userDao().exists(user.id) > 0) {
                db.userDao().update(row)
            } else {
                db.userDao().insert(row)
            }
        }
    }
}
