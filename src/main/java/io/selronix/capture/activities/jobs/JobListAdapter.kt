/*
 * Shows schools in a RecyclerView where a null item stands for the search bar row and every other
 * item is a school card bound by JobViewHolder. The view type is the layout resource id, so
 * onCreateViewHolder inflates it directly. When one non-empty list replaces another,
 * SchoolItemsDiffCallback compares them and tags each changed row with a payload string. The
 * payload-aware onBindViewHolder turns that string into a partial holder update instead of a full
 * bind. columnSpan reports how many of COLUMNS_COUNT spans each row takes.
 */
package io.selronix.capture.activities.jobs

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import io.selronix.capture.R
import io.selronix.capture.common.BaseAdapter
import io.selronix.capture.common.ColumnSpan
import io.selronix.capture.common.EmptyViewHolder

class JobListAdapter(
    private val onTapJob: (SchoolItem) -> Unit,
    private val onTapSync: (SchoolItem) -> Unit,
    private val onSearch: (String) -> Unit
) : BaseAdapter<RecyclerView.ViewHolder, SchoolItem?>() {

    override val emptyViewType = R.layout.item_empty

    companion object {
        const val COLUMNS_COUNT = 3
        /**
         * Payload markers; onBindViewHolder matches them by string equality in its when.
         */
        const val UPDATE_PROGRESS = "UPDATE_PROGRESS"
        const val UPDATE_SUBJECT_SYNC = "UPDATE_SUBJECT_SYNC"
        const val SOFT_UPDATE = "SOFT_UPDATE"
    }

    /**
     * Items match by id and contents match by SchoolItem equality; two nulls count as the same
     * search bar row.
     */
    class SchoolItemsDiffCallback(
        private val oldList: List<SchoolItem?>,
        private val newList: List<SchoolItem?>
    ) :
        DiffUtil.Callback() {

        override fun getOldListSize() = oldList.size

        override fun getNewListSize() = newList.size

        override fun areItemsTheSame(
            oldItemPosition: Int,
            newItemPosition: Int
        ): Boolean {
            val oldItem = oldList[oldItemPosition]
            val newItem = newList[newItemPosition]


            // A null never matches a school, so moving the search row against a card is treated as
            // a removal plus an insertion.
            return if (oldItem == null || newItem == null) {
                oldItem == null && newItem == null
            } else {
                oldItem.id == newItem.id
            }
        }

        override fun areContentsTheSame(
            oldItemPosition: Int,
            newItemPosition: Int
        ): Boolean {
            val oldItem = oldList[oldItemPosition]
            val newItem = newList[newItemPosition]

            return if (oldItem == null || newItem == null) {
                oldItem == null && newItem == null
            } else {
                oldItem == newItem
            }
        }


        /**
         * The checks run in order, so a progress change wins. For example, if checkedIn goes from
         * 3 to 4 while syncCompleted goes from false to true, the result is UPDATE_PROGRESS. That
         * path also calls softSyncProgress, so the sync change still shows.
         */
        override fun getChangePayload(
            oldItemPosition: Int,
            newItemPosition: Int
        ): Any? {
            val oldItem = oldList[oldItemPosition]
            val newItem = newList[newItemPosition]
            return if (oldItem == null || newItem == null) {
                SOFT_UPDATE
            } else {
                when {
                    oldItem.checkedIn != newItem.checkedIn -> UPDATE_PROGRESS
                    oldItem.totalSubjects != newItem.totalSubjects -> UPDATE_PROGRESS
                    oldItem.syncCompleted != newItem.syncCompleted -> {
                        Log.d("changedpayload","Sync changed between ${oldItem.name} ${newItem.name}")
                        UPDATE_SUBJECT_SYNC
                    }
                    else -> {
                        SOFT_UPDATE
                    }
                }
            }
        }
    }

    override fun itemViewType(position: Int): Int {
        // A null item stands for the search bar row
        return if (getItem(position) == null)
            R.layout.item_search_bar
        else
            R.layout.item_gallery
    }

    override fun onBindEmptyViewHolder(holder: RecyclerView.ViewHolder) {
        (holder as EmptyViewHolder).bind(R.string.no_schools_available)
    }

    /**
     * Only school cards get a full bind. getItem is non-null here because the item_gallery type is
     * chosen only for non-null items.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, viewType: Int, position: Int) {
        if (viewHolder is JobViewHolder) {
            viewHolder.bind(getItem(position)!!)
        }

    }

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Any view type other than item_gallery gets a SearchViewHolder.
        return if (viewType == R.layout.item_gallery) {
            val itemView = inflater.inflate(viewType, parent, false)
            JobViewHolder(itemView, onTapJob, onTapSync)
        } else {
            val itemView = inflater.inflate(viewType, parent, false)
            SearchViewHolder(itemView, onSearch)
        }
    }

    /**
     * Diffs only when both lists are non-null and non-empty; otherwise the base class's
     * onListChanged handles the change.
     */
    override fun onListChanged(previousList: List<SchoolItem?>?, currentList: List<SchoolItem?>?) {
        if (previousList != null && currentList != null) {
            if(!previousList.isNullOrEmpty() && !currentList.isNullOrEmpty()) {
                val diffResult = DiffUtil.calculateDiff(
                        SchoolItemsDiffCallback(
                                previousList,
                                currentList
                        )
                )
                // Issues fine-grained notify calls carrying the payloads from getChangePayload,
                // which reach the payload overload of onBindViewHolder.
                diffResult.dispatchUpdatesTo(this)
            }else{
                super.onListChanged(previousList, currentList)
            }
        } else {
            super.onListChanged(previousList, currentList)
        }
    }

    private fun numberOfFullColumnItems(): Int {
        return 1
    }

    /**
     * Applies each payload in the order it arrives; unrecognised payloads and non-school holders
     * are ignored.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, viewType: Int, position: Int, payloads: MutableList<Any>) {
        if (viewHolder is JobViewHolder) {
            val school = getItem(position)!!
            payloads.forEach {
                when (it) {
                    UPDATE_PROGRESS -> {
                        viewHolder.updateProgress(school)
                        viewHolder.softSyncProgress(school, true)
                    }
                    SOFT_UPDATE -> viewHolder.softUpdate(school)
                    UPDATE_SUBJECT_SYNC -> viewHolder.softSyncProgress(school, true)
                }
            }
        }
    }

    override fun onCreateEmptyViewHolder(view: View) = EmptyViewHolder(view)

    /**
     * Loading, empty and search bar rows report 1 span and every other row reports 3, with
     * totalSpans set to COLUMNS_COUNT (3).
     */
    val columnSpan = object : ColumnSpan {
        override fun columns(position: Int): Int {
            val viewType = getItemViewType(position)
            return when (viewType) {
                loadingViewType,
                emptyViewType,
                R.layout.item_search_bar -> 1
                else -> 3
            }
        }

        override val totalSpans = COLUMNS_COUNT
    }

}
