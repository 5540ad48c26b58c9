/*
 * Makes each item span totalSpans divided by its column count, using integer division; for
 * example, 6 spans over 3 columns gives 2.
 */
package io.selronix.capture.common

import androidx.recyclerview.widget.GridLayoutManager

class GridColumnSpanSizeLookup(
  val columnSpan: ColumnSpan
) : GridLayoutManager.SpanSizeLookup() {
  override fun getSpanSize(pos: Int) = columnSpan.totalSpans / columnSpan.columns(pos)
}
