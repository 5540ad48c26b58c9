/*
 * Holds the text view of an empty-list row, found once by id, and sets its message from either a
 * string or a string resource.
 */
package io.selronix.capture.common

import android.view.View
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView

import io.selronix.capture.R

class EmptyViewHolder(view: View): RecyclerView.ViewHolder(view) {
  private val emptyView = view.findViewById<TextView>(R.id.emptyListText)

  fun bind(text: String) {
    emptyView.text = text
  }

  fun bind(@StringRes resId: Int) {
    emptyView.setText(resId)
  }
}
