/*
 * Binds one subject row of a student list and passes taps on to an OnItemActionListener. The click
 * listeners set up in init read the item and subject that bind stores, so a tap must not be
 * handled before bind has run. Edit mode changes what a tap does: it stops opening the subject and
 * instead toggles the item's isSelected flag, which the toggle image shows.
 */
package io.selronix.capture.activities.students

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.selronix.capture.R
import io.selronix.capture.common.OnItemActionListener
import io.selronix.capture.database.Subject
import io.selronix.capture.uihelpers.res

class StudentViewHolder(
    view: View,
    var syncEnabled: Boolean,
    private val itemActionListener: OnItemActionListener<Subject>
) :
    RecyclerView.ViewHolder(view) {

    private val icon = view.findViewById<ImageView>(R.id.icon)
    private val syncError = view.findViewById<ImageView>(R.id.syncError)
    private val syncIcon = view.findViewById<ImageView>(R.id.syncIcon)
    private val name = view.findViewById<TextView>(R.id.name)
    private val absent = view.findViewById<TextView>(R.id.absent)
    private val divider = view.findViewById<View>(R.id.bottomDivider)
    private val header = view.findViewById<TextView>(R.id.header)
    private val imgToggle = view.findViewById<ImageView>(R.id.imgToggle)

    /**
     * Pixel size passed to loadPhotoInto along with the icon view.
     */
    private val iconWidth: Int =
        res.getDimensionPixelSize(R.dimen.item_icon_size)

    private var editMode = false
    private lateinit var item: SubjectListItem
    private lateinit var subject: Subject

    init {
        view.setOnLongClickListener {
            // A long press reports the subject only outside edit mode. In edit mode it returns
            // false, so the event is left unconsumed.
            if (editMode.not())
                itemActionListener.onItemClickLong(subject, adapterPosition)
            else
                return@setOnLongClickListener false
            return@setOnLongClickListener true
        }
        view.setOnClickListener {
            if (editMode)
                onSelect()
            else
                itemActionListener.onItemClick(subject, adapterPosition)
        }
        syncError.setOnClickListener {
            itemActionListener.onItemAction(subject, adapterPosition, ACTION_SYNC_ERROR)
        }
    }

    private fun onSelect() {
        // The flag is flipped on the list item itself, so updateEditMode reads the same selection
        // again when this holder is rebound to that item.
        item.isSelected = !item.isSelected
        updateToggle()
    }

    private fun updateToggle() {
        if (item.isSelected)
            imgToggle.setImageResource(R.drawable.ic_circle_fill)
        else
            imgToggle.setImageResource(R.drawable.ic_circle)
    }

    fun bind(item: SubjectListItem, isLast: Boolean, lastHeader: String, editMode: Boolean) {
        this.item = item
        this.subject = item.subject
        // The last row hides its bottom divider but keeps its space, because INVISIBLE is used
        // rather than GONE.
        if (isLast)
            divider.visibility = View.INVISIBLE
        else
            divider.visibility = View.VISIBLE

        name.text = subject.mergedName()
        icon.let {
            subject.loadPhotoInto(it, iconWidth)
        }
        val head = subject.header()
        // The header is shown only when it differs from the previous row's header. For example,
        // rows with headers A, A, B show it on rows one and three. The adapter passes an empty
        // string for the first row.
        if (head != lastHeader) {
            header.visibility = View.VISIBLE
            header.text = head
        } else
            header.visibility = View.GONE

        absent.visibility = if (!subject.absent) View.GONE else View.VISIBLE
        syncError.visibility = if (subject.syncError == null) View.GONE else View.VISIBLE
        // syncInProgress gets this holder's syncEnabled, which the adapter sets before each bind.
        syncIcon.visibility = if (!subject.syncInProgress(syncEnabled)) View.GONE else View.VISIBLE
        // This runs last, so the toggle shows the selection of the item just bound.
        updateEditMode(editMode)
    }

    fun updateEditMode(editMode: Boolean) {
        this.editMode = editMode
        if (editMode) {
            imgToggle.visibility = View.VISIBLE
            updateToggle()
        } else
            imgToggle.visibility = View.GONE
    }
}
