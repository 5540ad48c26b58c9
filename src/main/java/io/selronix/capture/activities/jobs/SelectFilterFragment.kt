/*
 * Lets the user pick job list filters, where ALL stands alone and PUBLISHED and SYNCED may be
 * combined. Taps change a working set, and the check icons are redrawn from it after each change.
 * The Done button hands the set to the callback and navigates back. An instance restored by the
 * system removes itself from the back stack at once.
 */
package io.selronix.capture.activities.jobs

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import io.selronix.capture.BaseFragment
import io.selronix.capture.R
import io.selronix.capture.common.BaseArgsHolder

import java.util.EnumSet

class SelectFilterFragment(val initialFilters: EnumSet<FilterOption>, val onFilterUpdate: (EnumSet<FilterOption>) -> Unit) : BaseFragment<BaseArgsHolder>() {
    override val layoutId: Int
        get() = R.layout.select_filter_fragment

    /**
     * A copy, so that removing ALL in place never changes the set the caller passed in.
     */
    var _currentFilters = EnumSet.copyOf(initialFilters)

    /**
     * The system re-creates this screen (after a rotation or a process restore) through this
     * constructor; the job list's callback is gone then, so that copy goes back to the list.
     */
    constructor() : this(EnumSet.of(FilterOption.ALL), {})

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored instance was built by the no-argument constructor with a do-nothing callback,
        // so it leaves instead of collecting filters it could not deliver.
        if (savedInstanceState != null) parentFragmentManager.popBackStack()
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = requireView().findViewById(R.id.toolbar)
        this.setupToolbar(toolbar, navigationIcon = 0)
        requireView().findViewById<TextView>(R.id.toolbarTitle).setText(R.string.filters)
        setRightButtonText(R.string.done) {
            // The caller only learns of changes here; going back any other way drops them.
            onFilterUpdate(_currentFilters)
            onNavigationClick()
        }
    }

    // Falls back to ALL when no other option remains selected.
    private fun toggleNonAllOption(o: FilterOption) {
        // Example: from {ALL}, tapping PUBLISHED removes ALL, giving {}, and the toggle gives
        // {PUBLISHED}. Tapping PUBLISHED again toggles it off, and the empty set is then replaced
        // by {ALL}.
        _currentFilters.remove(FilterOption.ALL)
        updateSelectedFilter(_currentFilters.toggle(o))
        if (_currentFilters.isEmpty()) {
            updateSelectedFilter(EnumSet.of(FilterOption.ALL))
        }
    }

    private fun updateSelectedFilter(value: EnumSet<FilterOption>) {
        _currentFilters = value
        updateUI()
    }

    private fun updateUI() {
        requireView().findViewById<ImageView>(R.id.imgAllGalleriesCheck).visibility = if (_currentFilters.contains(FilterOption.ALL)) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(R.id.imgSyncedCheck).visibility = if (_currentFilters.contains(FilterOption.SYNCED)) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(R.id.imgPublishedCheck).visibility = if (_currentFilters.contains(FilterOption.PUBLISHED)) View.VISIBLE else View.GONE
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        setupToolbar()
        updateUI()

        // ALL replaces the whole set, which clears PUBLISHED and SYNCED.
        requireView().findViewById<TextView>(R.id.lblAllGalleries).setOnClickListener { updateSelectedFilter(EnumSet.of(FilterOption.ALL)) }
        requireView().findViewById<TextView>((R.id.lblPublished)).setOnClickListener { toggleNonAllOption(FilterOption.PUBLISHED) }
        requireView().findViewById<TextView>((R.id.lblSynced)).setOnClickListener { toggleNonAllOption(FilterOption.SYNCED) }
    }
}
