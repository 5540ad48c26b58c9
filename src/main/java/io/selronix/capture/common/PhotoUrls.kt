/*
 * Photo URL helpers: a request URL with a size constraint, and the file-name part of a URL.
 */
package io.selronix.capture.common

import java.net.URL

/**
 * The photo URL asking the server for an image of about width x height; each size is rounded up to
 * a multiple of 100 px, so that nearby view sizes share one cached image.
 */
fun String.urlStringWithSizeConstraintsRounded(width: Int, height: Int): String {
  // For example, width 250 and height 0 give 300 and 100: (250 + 99) / 100 * 100 is 300, and a
  // size under 1 counts as 1.
  fun rounded(size: Int) = ((size.coerceAtLeast(1) + 99) / 100) * 100
  // Uses & when the URL already carries a query.
  val separator = if (contains('?')) '&' else '?'
  return "$this${separator}width=${rounded(width)}&height=${rounded(height)}"
}

/**
 * The last segment of the URL's path (its file name).
 */
fun URL.lastPathSegment(): String = path.substringAfterLast('/')
