/*
 * Shows a frameless sort and filter menu pinned near the top of the screen and hands each choice
 * back to the caller through three callbacks. show() creates the fragment with those callbacks.
 * onCreateDialog inflates the layout into customView, and onCreateView positions the window and
 * returns that same view. onViewCreated then wires each label to its callback followed by
 * dismiss(). A copy that the system re-creates from saved state closes itself in onCreate, before
 * any of this runs.
 */
package io.selronix.capture.activities.jobs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import io.selronix.capture.R
import io.selronix.capture.toPx

class FilterSortOptionDialog(
    val onTapFilter: () -> Unit,
    val onTapSortByName: (Boolean) -> Unit,
    val onTapSortByDate: (Boolean) -> Unit
) : DialogFragment() {
    /**
     * Set in onCreateDialog, which DialogFragment calls before onCreateView, so it is initialised
     * by the time onCreateView returns it.
     */
    private lateinit var customView: View

    /**
     * The system re-creates a shown dialog (after a rotation or a process restore) through this
     * constructor; its callbacks are gone then, so that copy closes itself.
     */
    constructor() : this({}, {}, {})

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.AppTheme_Welcome)
        // A non-null state marks the re-created copy with empty callbacks.
        // dismissAllowingStateLoss does not throw if the fragment state has already been saved.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())

        val inflater = requireActivity().layoutInflater

        // Inflated with no parent because the AlertDialog supplies its own container; the same
        // view is later handed back from onCreateView.
        customView = inflater.inflate(R.layout.filter_sort_options_dialog, null)

        builder.setView(customView)
        isCancelable = true
        val dialog = builder.create()
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Full width, anchored top-centre and pushed down by toPx(56). The soft input mode asks
        // for the keyboard to be shown while the dialog is up.
        dialog?.window?.apply {
            setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)
            attributes = attributes.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                y = toPx(56)
            }
        }
        return customView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each label runs its callback before dismissing. The sort callbacks get true from the Asc
        // labels and false from the Desc labels.
        view.findViewById<TextView>(R.id.lblFilters).setOnClickListener {
            onTapFilter()
            dismiss()
        }
        view.findViewById<TextView>(R.id.lblSortByDateAsc).setOnClickListener {
            onTapSortByDate(true)
            dismiss()
        }
        view.findViewById<TextView>(R.id.lblSortByDateDesc).setOnClickListener {
            onTapSortByDate(false)
            dismiss()
        }
        view.findViewById<TextView>(R.id.lblSortByNameAsc).setOnClickListener {
            onTapSortByName(true)
            dismiss()
        }
        view.findViewById<TextView>(R.id.lblSortByNameDesc).setOnClickListener {
            onTapSortByName(false)
            dismiss()
        }
    }

    companion object {
        @JvmStatic
        fun show(
            fm: FragmentManager,
            onTapFilter: () -> Unit,
            onTapSortByName: (Boolean) -> Unit,
            onTapSortByDate: (Boolean) -> Unit
        ) {
            // The tag "FilterSortOption" names the fragment in the FragmentManager transaction.
            FilterSortOptionDialog(onTapFilter, onTapSortByName, onTapSortByDate).show(
                fm,
                "FilterSortOption"
            )
        }
    }
}
