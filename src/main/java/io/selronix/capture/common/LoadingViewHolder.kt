/*
 * Holds the progress bar of a list's loading row and shows or hides it on each bind.
 */
package io.selronix.capture.common

import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import io.selronix.capture.R

/**
 * The row of item_loading_page: the progress shows while loading, else the row stays blank.
 */
class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
  private val progress = view.findViewById<ProgressBar>(R.id.loadingProgress)

  fun bind(isLoading: Boolean) {
    // INVISIBLE rather than GONE keeps the row the same height whether or not it is loading.
    progress.visibility = if (isLoading) View.VISIBLE else View.INVISIBLE
  }
}
