/*
 * Base view holder for rows of string filter options, keeping the listener that row taps are
 * reported to.
 */
package io.selronix.capture.activities.students.filter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import io.selronix.capture.common.OnItemActionListener

abstract class FilterItemHolder(
    view: View,
    protected val itemActionListener: OnItemActionListener<String>
) :
    RecyclerView.ViewHolder(view)
