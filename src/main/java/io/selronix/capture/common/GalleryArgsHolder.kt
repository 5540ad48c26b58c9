/*
 * Reads gallery arguments from the Bundle; missing strings become empty and a missing flag becomes
 * false.
 */
package io.selronix.capture.common

interface GalleryArgsHolder : BaseArgsHolder {
  val galleryId: String
    get() = data.getString(GALLERY_ID) ?: ""

  val galleryName: String
    get() = data.getString(GALLERY_NAME) ?: ""

  val syncEnabled: Boolean
    get() = data.getBoolean(GALLERY_SYNC)
}
