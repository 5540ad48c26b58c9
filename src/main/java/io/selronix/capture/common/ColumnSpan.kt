/*
 * Supplies a column count for each position and works out which row a position lands in.
 */
package io.selronix.capture.common

interface ColumnSpan {
  val totalSpans: Int

  fun columns(pos: Int): Int

  /**
   * Walks from one row start to the next, each row holding columns(start) items. With 2 columns,
   * pos 3 passes starts 2 and then 4, so it is in row 1.
   */
  fun row(pos: Int): Int {
    var tileStart = 0
    var row = -1
    do {
      tileStart += columns(tileStart)
      row += 1
    } while (pos >= tileStart)
    return row
  }
}
