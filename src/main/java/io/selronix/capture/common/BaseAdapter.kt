/*
 * Base RecyclerView adapter that shows a single loading row while the list is null. When
 * emptyViewType is nonzero it also shows a single empty row for an empty list; otherwise it shows
 * the list's items. The framework overrides are final and route by view type to LoadingViewHolder,
 * the empty hooks, or the subclass's typed create and bind methods. Layout resource ids serve as
 * view types, so a subclass's own types must not equal the loading or empty ids.
 */
package io.selronix.capture.common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

import io.selronix.capture.R

abstract class BaseAdapter<VH : RecyclerView.ViewHolder, T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  private var _list: List<T>? = null
  var list: List<T>?
    get() = _list
    set(value) {
      val oldList = _list
      _list = value
      onListChanged(oldList, value)
    }

  protected fun get_list(): List<T>? = _list

  /**
   * Replaces the list without calling onListChanged, so no change is notified.
   */
  fun set_list(list: List<T>?) {
    _list = list
  }

  var isLoading = true
    set(value) {
      field = value
      // Only a lone loading row is re-bound so its holder sees the new flag; while items are
      // shown, nothing is notified.
      if (itemCount == 1 && getItemViewType(0) == loadingViewType) {
        notifyItemChanged(0)
      }
    }

  open val loadingViewType: Int
    @LayoutRes get() = R.layout.item_loading_page

  @LayoutRes
  open val emptyViewType: Int = 0

  fun getItem(position: Int) = list!![position]

  /**
   * A null list counts 1 for the loading row. An empty list counts 1 only when an empty layout is
   * set, and 0 otherwise.
   */
  override fun getItemCount(): Int = list?.let {
    return if (emptyViewType != 0 && it.isEmpty()) 1 else it.size
  } ?: 1

  abstract fun itemViewType(position: Int): Int

  open fun onCreateEmptyViewHolder(view: View): RecyclerView.ViewHolder {
    throw NotImplementedError()
  }

  abstract fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup, viewType: Int): VH

  final override fun getItemViewType(position: Int): Int {
    return list?.let {
      if (emptyViewType != 0 && it.isEmpty()) {
        return emptyViewType
      }
      itemViewType(position)
    } ?: loadingViewType
  }

  protected open fun onListChanged(oldList: List<T>?, newList: List<T>?) {
    notifyDataSetChanged()
  }

  open fun onBindEmptyViewHolder(holder: RecyclerView.ViewHolder) {}

  @CallSuper
  final override fun onCreateViewHolder(
    parent: ViewGroup,
    @ViewRes viewType: Int
  ): RecyclerView.ViewHolder {
    val inflater = LayoutInflater.from(parent.context)
    return when (viewType) {
      loadingViewType -> LoadingViewHolder(inflater.inflate(viewType, parent, false))
      emptyViewType -> onCreateEmptyViewHolder(inflater.inflate(viewType, parent, false))
      else -> onCreateViewHolder(inflater, parent, viewType)
    }
  }

  abstract fun onBindViewHolder(viewHolder: VH, @ViewRes viewType: Int, position: Int)

  open fun onBindViewHolder(
    viewHolder: VH,
    @ViewRes viewType: Int,
    position: Int,
    payloads: MutableList<Any>
  ) {
    onBindViewHolder(viewHolder, viewType, position)
  }

  /**
   * Routes the bind by view type to the loading, empty or item path; the holder is cast to VH only
   * for item rows.
   */
  final override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val currentViewType = getItemViewType(position)
    when (currentViewType) {
      loadingViewType -> (holder as LoadingViewHolder).bind(isLoading)
      emptyViewType -> onBindEmptyViewHolder(holder)
      else -> {
        @Suppress("UNCHECKED_CAST")
        onBindViewHolder(holder as VH, currentViewType, position)
      }
    }
  }

  @CallSuper
  final override fun onBindViewHolder(
    holder: RecyclerView.ViewHolder,
    position: Int,
    payloads: MutableList<Any>
  ) {
    // With payloads, the same routing reaches the payload overload. Without them, the default
    // Adapter path calls the two-argument bind above.
    if (payloads.isNotEmpty()) {
      val currentViewType = getItemViewType(position)
      when (currentViewType) {
        loadingViewType -> (holder as LoadingViewHolder).bind(isLoading)
        emptyViewType -> onBindEmptyViewHolder(holder)
        else -> {
          @Suppress("UNCHECKED_CAST")
          onBindViewHolder(holder as VH, currentViewType, position, payloads)
        }
      }
    } else {
      super.onBindViewHolder(holder, position, payloads)
    }
  }
}
