/*
 * Holds two filter selections for a stack of filter fragments: a proposed list being edited and a
 * saved current list. Each assignment to filterList pushes the proposed list into a LiveData that
 * re-queries the repository. availableFields then merges the fields found on the matching students
 * with the fields already filtered on. Callers edit the proposal, then commit it with
 * saveProposedAsCurrent or discard it with resetProposedToCurrent; both copy every item, so
 * in-place edits on one list never reach the other.
 */
package io.selronix.capture.activities.students.filter

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import io.selronix.capture.activities.students.Field
import io.selronix.capture.common.BaseViewModel
import io.selronix.capture.database.Subject
import io.selronix.capture.repo.JobsRepository
import kotlinx.coroutines.launch

// note that this isn't really a view - it's backing a stack of filter fragments...
class FilterViewModel(private val galleryId: String, val repo: JobsRepository, app: Application) :
    BaseViewModel(app) {


    /**
     * Starts as an empty list, so the first observer triggers a query with no filters.
     */
    private val _proposedFilterList = MutableLiveData<List<FilterTypeItem>>(listOf())
    /**
     * switchMap drops the previous repository LiveData on each new proposed list, so only results
     * for the latest list reach availableFields.
     */
    private val filteredSubjects: LiveData<List<Subject>> = Transformations.switchMap(_proposedFilterList) { proposedList ->
        repo.loadStudents(galleryId, proposedList, null)
    }
    val availableFields = MediatorLiveData<List<Field>>()
    /**
     * Each source's last value is cached so that either source alone can rebuild the merged list.
     */
    private var fieldsFromSubjects = listOf<Field>()
    private var fieldsActive = listOf<Field>()
    val currentFilterList = MutableLiveData<List<FilterTypeItem>>()

    /**
     * Writing this directly skips the LiveData update that the filterList setter performs.
     */
    var _lastList = listOf<FilterTypeItem>()
    var filterList: List<FilterTypeItem>
        get() = _lastList
        set(value) {
            _lastList = value
            _proposedFilterList.value = _lastList
        }


    fun anyFiltersSelected(): Boolean {
        // Items whose current value is null are counted too.
        return filterList.size > 0
    }

    fun clearProposedFilters() {
        filterList = listOf()
    }

    /**
     * For example, with grade=1 and room=A applied and ignoreField grade, the query uses only
     * room=A, so every grade still present in that room can be offered.
     */
    fun filteredSubjects(ignoreField: Field, proposedFilter: Boolean = false, onComplete: (List<Subject>) -> Unit) {
        uiScope.launch {
            dbAsync {
                // are we showing proposed or current filter selections
                val filter =
                    if (proposedFilter) filterList
                    else currentFilterList.value ?: listOf()

                // remove the filter for the field we're adding a value to
                val adjustedFilterList = filter.filter { it.field.key != ignoreField.key }

                // this query needs to have filters applied but for the field we're adding to
                val subjects = repo.loadSubjectsQuery(galleryId, adjustedFilterList, null)

                // The result is handed back through uiScope, so onComplete runs there rather than
                // inside dbAsync.
                uiScope.launch {
                    onComplete(subjects)
                }
            }
        }
    }

    fun isProposedDifferentFromCurrent() : Boolean {
        // Items with a null value are dropped on both sides before comparing.
        val currentList = currentFilterList.value?.filter { it.current != null } ?: listOf()
        val proposedList = filterList.filter { it.current != null }
        return areFiltersDifferent(currentList, proposedList)
    }

    fun updatedFilter(key: String, value: String, newValue: String?) {
        // Matches on key and old value, and changes only the first match in place; filterList is
        // not reassigned, so observers get no new value.
        val filter = filterList.firstOrNull { it.field.key == key && it.current == value }
        filter?.let { it.current = newValue }
    }

    init {
        availableFields.addSource(filteredSubjects) { subjects ->
            fieldsFromSubjects = Field.buildFromSubjectList(subjects, false)
            updateValue(fieldsFromSubjects, fieldsActive, availableFields)
        }
        availableFields.addSource(_proposedFilterList) { filterList ->
            fieldsActive = filterList.map { item -> item.field }
            updateValue(fieldsFromSubjects, fieldsActive, availableFields)
        }
    }

    private fun updateValue(
        fieldsFromSubjects: List<Field>, fieldsActive: List<Field>,
        mediatorLiveData: MediatorLiveData<List<Field>>
    ) {
        val fieldListCombined = fieldsFromSubjects.toMutableList()
        fieldListCombined.addAll(fieldsActive)

        // distinctBy keeps the first occurrence, so a field built from subjects wins over an
        // active filter field with the same key.
        mediatorLiveData.value = fieldListCombined.distinctBy { it.key }.sortedBy { it.sortValue }
    }

    fun proposeFilter(value: String?, key: String) {
        // A fresh list is built so the setter receives a new value; the same key and value may be
        // added more than once.
        val filterList = filterList.toList().toMutableList()
        filterList.add(FilterTypeItem(Field(key), value))
        this.filterList = filterList
    }


    fun removeFilter(item: FilterTypeItem) =
        removeFilter(item.field.key, item.current)

    fun removeFilter(fieldKey: String, fieldValue: String?) {

        val position =
            filterList.indexOfFirst { item -> item.field.key == fieldKey && item.current == fieldValue }
        // When nothing matches, the list is left as is and no update is emitted.
        if (position == -1) return

        val filterList = filterList.toMutableList()
        filterList.removeAt(position)

        this.filterList = filterList
    }

    fun resetProposedToCurrent() {
        // Emits an empty proposal first, then the copied current list, so observers see two
        // updates.
        clearProposedFilters()
        val current = currentFilterList.value?.map { it.copy() } ?: listOf()
        filterList = current
    }

    fun saveProposedAsCurrent() {
        // Copies each item so that later in-place edits to the proposal leave the saved list
        // unchanged.
        currentFilterList.value = filterList.map { it.copy() }
    }

    companion object {
        /**
         * Keys and current values are compared, pairwise after sorting by key. The sort is stable, so
         * [grade=1, grade=2] against [grade=2, grade=1] counts as different.
         */
        fun areFiltersDifferent(filterListA: List<FilterTypeItem>, filterListB: List<FilterTypeItem>): Boolean {
            if (filterListA.size != filterListB.size) {
                return true
            } else {
                val filterListASorted = filterListA.sortedBy { it.field.key }
                val filterListBSorted = filterListB.sortedBy { it.field.key }
                // The sizes are equal here, so both sorted lists share the same indices.
                for (index in filterListASorted.indices) {
                    val itemA = filterListASorted[index]
                    val itemB = filterListBSorted[index]
                    if (itemA.field.key != itemB.field.key || itemA.current != itemB.current) {
                        return true
                    }
                }

                return false
            }
        }
    }

}
