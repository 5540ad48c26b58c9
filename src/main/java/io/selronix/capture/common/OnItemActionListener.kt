/*
 * Only onItemClick must be implemented; long clicks and numbered row actions do nothing by
 * default.
 */
package io.selronix.capture.common

/**
 * Row callbacks of the list adapters; the item is null for rows that hold none.
 */
interface OnItemActionListener<T> {
    fun onItemClick(item: T?, position: Int)

    fun onItemClickLong(item: T?, position: Int) {}

    fun onItemAction(item: T?, position: Int, action: Int) {}
}
