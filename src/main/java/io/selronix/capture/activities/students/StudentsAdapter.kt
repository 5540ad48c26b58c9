package io.selronix.capture.activities.students

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.DiffUtil

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import io.selronix.capture.R
import io.selronix.capture.common.BaseAdapter
import io.selronix.capture.common.EmptyViewHolder
import io.selronix.capture.common.OnItemActionListener
import io.selronix.capture.database.Subject

import java.lang.ref.WeakReference

/**
 * Action codes passed to onItemAction. The sync-error icon sends ACTION_SYNC_ERROR.
 */
const val ACTION_SYNC_ERROR = 1
const val ACTION_DELETE = 2

class StudentsAdapter(
    private var syncEnabled: Boolean,
    private val itemActionListener: OnItemActionListener<Subject>,
    recyclerView: RecyclerView
) : BaseAdapter<StudentViewHolder, SubjectListItem>() {
    private var _recyclerView = WeakReference(recyclerView)
    private var _editMode = false
    /**
     * Counts updateList calls, so that only the latest background diff is applied.
     */
    private var _listUpdates = 0

    override val emptyViewType: Int =
        R.layout.item_empty

    override fun itemViewType(position: Int): Int =
        R.layout.item_student

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup, viewType: Int): StudentViewHolder {
        return StudentViewHolder(inflater.inflate(viewType, parent, false), syncEnabled, itemActionListener)
    }

    override fun onCreateEmptyViewHolder(view: View): EmptyViewHolder =
        EmptyViewHolder(view)

    override fun onBindEmptyViewHolder(holder: RecyclerView.ViewHolder) {
        (holder as EmptyViewHolder).bind(R.string.no_subjects_found)
    }

    /**
     * position + 1 == itemCount marks the last row. The previous row's header decides whether this
     * row starts a new group.
     */
    override fun onBindViewHolder(viewHolder: StudentViewHolder, viewType: Int, position: Int) {
        viewHolder.syncEnabled = syncEnabled
        viewHolder.bind(
            getItem(position), position + 1 == itemCount,
            if (position > 0) getItem(position - 1).subject.header() else "",
            _editMode
        )
    }


    /**
     * A non-empty payload, such as "SOFT_UPDATE", refreshes only the edit-mode toggle. Any other
     * rebind runs the full bind.
     */
    override fun onBindViewHolder(viewHolder: StudentViewHolder, viewType: Int, position: Int, payloads: MutableList<Any>) {
        if (payloads.isNotEmpty())
            viewHolder.updateEditMode(_editMode)
        else
            onBindViewHolder(viewHolder, viewType, position)
    }

    fun changedAllSelection() {
        // The payload makes every row take the toggle-only path instead of a full rebind.
        notifyItemRangeChanged(0, itemCount, "SOFT_UPDATE")
    }


    override fun onListChanged(
        oldList: List<SubjectListItem>?,
        newList: List<SubjectListItem>?
    ) {
        // A null or empty list on either side leaves nothing to match, so the base handler runs.
        // Otherwise rows are matched by subject id.
        if (oldList == null || newList == null || oldList.isEmpty() || newList.isEmpty())
            super.onListChanged(oldList, newList)
        else
            DiffUtil.calculateDiff(SchoolItemsDiffCallback(oldList, newList)).dispatchUpdatesTo(this)
    }

    fun toggleEditMode(editMode: Boolean) {
        // Rows are notified only when the mode actually changes.
        if (_editMode != editMode) {
            _editMode = editMode
            notifyItemRangeChanged(0, itemCount, "SOFT_UPDATE")
        }
    }

    /**
     * onComplete runs after newList is installed: at once on the empty paths, and later after the
     * diff on the other path. A list that a later update replaces before its diff is applied is
     * never installed, and its onComplete does not run.
     */
    fun updateList(newList: List<SubjectListItem>, onComplete: () -> Unit) {
        val update = ++_listUpdates
        val currentList = get_list()
        if (currentList == null || currentList.isEmpty() || newList.isEmpty()) {
            set_list(newList)
            super.onListChanged(currentList, newList)
            onComplete()
        } else {
            // _list keeps the old list until the diff is dispatched, so the adapter keeps
            // reporting the rows already on screen.
            set_list(currentList)
            // The diff is computed in the background and applied on the UI thread, unless a later
            // update has come in meanwhile: that one replaces it, and its diff starts from the
            // same list still shown.
            doAsync {
                val diffResult =
                    DiffUtil.calculateDiff(SchoolItemsDiffCallback(currentList, newList))
                uiThread {
                    if (update != _listUpdates) return@uiThread
                    set_list(newList)
                    diffResult.dispatchUpdatesTo(this@StudentsAdapter)
                    onComplete()
                }
            }

        }
    }

    fun updateSync(syncEnabled: Boolean) {
        this.syncEnabled = syncEnabled
        // A full rebind, so each row's sync icon follows the new flag.
        notifyItemRangeChanged(0, itemCount)
    }

    /**
     * Rows match by subject id. Contents are compared with Subject equality, so a row rebinds when
     * its Subject differs.
     */
    class SchoolItemsDiffCallback(
        private val oldList: List<SubjectListItem>,
        private val newList: List<SubjectListItem>
    ) : DiffUtil.Callback() {
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList[oldItemPosition]
            val newItem = newList[newItemPosition]
            return oldItem.subject.id == newItem.subject.id
        }

        override fun getOldListSize(): Int =
            oldList.size

        override fun getNewListSize(): Int =
            newList.size

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList[oldItemPosition]
            val newItem = newList[newItemPosition]
            return oldItem.subject == newItem.subject
        }
    }
}
