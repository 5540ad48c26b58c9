/*
 * Packs a gallery's id, name and sync flag into a Bundle that GalleryArgsHolder reads back.
 */
package io.selronix.capture.common

import android.os.Bundle

class GalleryArgs private constructor(
  override val data: Bundle
) : GalleryArgsHolder {
  constructor(
    galleryId: String,
    galleryName: String,
    syncEnabled: Boolean
  ) : this(Bundle().apply {
    putString(GALLERY_ID, galleryId)
    putString(GALLERY_NAME, galleryName)
    putBoolean(GALLERY_SYNC, syncEnabled)
  })
}
