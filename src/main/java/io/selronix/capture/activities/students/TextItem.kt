/*
 * Holds one editable field of a job and loads its autocomplete suggestions from the repository off
 * the main thread. The suggestions are handed back on the main thread together with the item.
 */
package io.selronix.capture.activities.students

import io.selronix.capture.repo.JobsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

data class TextItem(val id: String,
                    var value: String?,
                    val key: String,
                    val description: String,
                    val jobId: String,
                    val repo: JobsRepository) {

    private var job = Job()
    private var scope = CoroutineScope(Dispatchers.IO + job)

    fun fetchAutocompleteList(complete: (List<String>, TextItem) -> Unit) {

        // The student_id key skips the repository and calls back at once with an empty list, on
        // the caller's thread.
        if (key == "student_id") {
            complete(listOf(), this)
            return
        }

        scope.launch {

            val list = repo.loadAutoCompleteForField(jobId, key).toList()

            withContext(Dispatchers.Main) {
                complete(list, this@TextItem)
            }
        }
    }
}
