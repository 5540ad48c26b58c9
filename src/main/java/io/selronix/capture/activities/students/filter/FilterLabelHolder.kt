/*
 * Base view holder for FilterTypeItem label rows, keeping the listener that label taps are
 * reported to.
 */
package io.selronix.capture.activities.students.filter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import io.selronix.capture.common.OnItemActionListener

abstract class FilterLabelHolder(
    view: View,
    protected val itemActionListener: OnItemActionListener<FilterTypeItem>
) :
    RecyclerView.ViewHolder(view)
