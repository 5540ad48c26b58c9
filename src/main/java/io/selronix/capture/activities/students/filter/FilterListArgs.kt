/*
 * Packs the arguments for FilterListFragment into a Bundle: gallery id, name and sync flag, plus
 * the field key and an optional selected value.
 */
package io.selronix.capture.activities.students.filter

import android.os.Bundle

import io.selronix.capture.common.BaseArgsHolder

class FilterListArgs private constructor(override val data: Bundle) : BaseArgsHolder,
    FilterListArgsHolder {

    @Suppress("PrivatePropertyName")
    private companion object {
        private const val GALLERY_ID = "GALLERY_ID"
        private const val GALLERY_NAME = "GALLERY_NAME"
        private const val GALLERY_SYNC = "GALLERY_SYNC"

        /**
         * These two key strings must match the literals that FilterListArgsHolder reads, or
         * fieldKey fails and selectedValue reads null.
         */
        private const val FIELD_KEY = "FIELD_KEY"
        private const val SELECTED_VALUE = "SELECTED_VALUE"
    }

    constructor(
        galleryId: String,
        galleryName: String,
        syncEnabled: Boolean,
        fieldKey: String,
        selectedValue: String?
    ) : this(
        data = Bundle().apply {
            putString(GALLERY_ID, galleryId)
            putString(GALLERY_NAME, galleryName)
            putBoolean(GALLERY_SYNC, syncEnabled)

            putString(FIELD_KEY, fieldKey)
            putString(SELECTED_VALUE, selectedValue)
        }
    )
}
