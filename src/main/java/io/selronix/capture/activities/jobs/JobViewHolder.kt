/*
 * Renders one school card showing its name, date, checked-in count and sync state. bind()
 * refreshes everything, while softUpdate, softSyncProgress and updateProgress each refresh one
 * part and are called alone for adapter payloads. Each of these records the item, so the click
 * listeners set up in init pass the latest item to onTapJob and onTapSync. An active sync shows a
 * progress bar and a dimmer that fade in while a 30-second animation fills the bar, and both fade
 * out once the sync ends or is disabled.
 */
package io.selronix.capture.activities.jobs

import android.animation.ObjectAnimator
import android.content.res.ColorStateList
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import io.selronix.capture.R
import io.selronix.capture.toStringWithFormat

class JobViewHolder(
    val view: View,
    private val onTapJob: (SchoolItem) -> Unit,
    private val onTapSync: (SchoolItem) -> Unit
) : RecyclerView.ViewHolder(view) {
    /**
     * Assigned by every refresh method, so taps report the item most recently shown; a tap before
     * the first bind would throw UninitializedPropertyAccessException.
     */
    private lateinit var item: SchoolItem


    private val progressJob = view.findViewById<ProgressBar>(R.id.progressJob)
    private val icon = view.findViewById<ImageView>(R.id.icon)
    private val imgFace = view.findViewById<ImageView>(R.id.imgFace)
    private val imgDimmer = view.findViewById<ImageView>(R.id.imgDimmer)
    private val imgSync = view.findViewById<ImageView>(R.id.imgSync)
    private val name = view.findViewById<TextView>(R.id.lblName)
    private val lblDate = view.findViewById<TextView>(R.id.lblDate)
    private val lblCheckedIn = view.findViewById<TextView>(R.id.lblCheckedIn)
    private val topPadding = view.findViewById<View>(R.id.topPaddingView)
    private val bottomPadding = view.findViewById<View>(R.id.bottomPaddingView)
    private val viewSyncButton = view.findViewById<View>(R.id.viewSyncButton)

    init {
        view.setOnClickListener {
            onTapJob(item)
        }
        viewSyncButton.setOnClickListener {
            onTapSync(item)
        }
    }

    fun bind(item: SchoolItem) {
        this.softUpdate(item)
        this.softSyncProgress(item, false)

        // The top padding is visible only at adapter position 1 and gone everywhere else,
        // including NO_POSITION.
        topPadding.visibility = if (bindingAdapterPosition != 1) View.GONE else View.VISIBLE

        updateProgress(item)
        this.name.text = item.name
        this.lblDate.text = item.date.toStringWithFormat()
    }

    fun softSyncProgress(item: SchoolItem, animated: Boolean) {
        this.item = item
        softUpdate(item)
        // An unfinished, enabled sync takes this branch. Animated calls fade in and restart from
        // 0, while a full bind shows the bar at once at 30. setAutoCancel cancels any earlier
        // progress animator on this bar, so rebinds do not stack fills.
        if (!item.syncCompleted && item.syncEnabled) {
            if (animated) {
                progressJob.animate().alpha(1.0f).duration = 333
                imgDimmer.animate().alpha(1.0f).duration = 333
                progressJob.progress = 0
            } else {
                progressJob.alpha = 1.0f
                imgDimmer.alpha = 1.0f
                progressJob.progress = 30
            }
            ObjectAnimator.ofInt(progressJob, "progress", 100).apply {
                duration = 30000.toLong()
                interpolator = AccelerateDecelerateInterpolator()
                setAutoCancel(true)
            }.start()
        } else if (animated) {
            val animate: Boolean
            if (progressJob.progress != 0) {
                ObjectAnimator.ofInt(progressJob, "progress", 100).apply {
                    duration = 333
                    interpolator = AccelerateInterpolator()
                }.start()
                animate = true
            } else {
                animate = false
            }

            progressJob.animate().alpha(0.0f).duration = 333
            progressJob.animate().startDelay = if (animate) 333 else 0

            imgDimmer.animate().alpha(0.0f).duration = 333
            imgDimmer.animate().startDelay = if (animate) 333 else 0
        } else {
            progressJob.alpha = 0.0f
            imgDimmer.alpha = 0.0f
        }
    }


    fun softUpdate(item: SchoolItem) {
        this.item = item
        // The sync icon uses progress_color when sync is enabled and border_line otherwise.
        val tint = ColorStateList.valueOf(
            if (item.syncEnabled)
                ContextCompat.getColor(itemView.context, R.color.progress_color)
            else
                ContextCompat.getColor(itemView.context, R.color.border_line)
        )

        ImageViewCompat.setImageTintList(imgSync, tint)
    }

    fun updateProgress(item: SchoolItem) {
        this.item = item
        icon.isSelected = item.checkedIn > 0
        imgFace.isSelected = item.checkedIn > 0

        // The text is filled only when checkedIn is positive. For example, 4 of 20 passes 4 and 20
        // to checked_in_progress; zero clears the label.
        if (item.checkedIn > 0) {
            lblCheckedIn.text = view.context.getString(
                    R.string.checked_in_progress,
                    item.checkedIn,
                    item.totalSubjects
            )
        } else {
            lblCheckedIn.text = ""
        }
    }
}
