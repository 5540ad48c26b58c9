/*
 * Base row holder that keeps the click listener its subclasses call when a row is tapped.
 */
package io.selronix.capture.activities.students.filter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import io.selronix.capture.common.OnItemActionListener

abstract class StringHolder<T : IHasTitle>(
    view: View,
    protected val itemActionListener: OnItemActionListener<T>
): RecyclerView.ViewHolder(view)
