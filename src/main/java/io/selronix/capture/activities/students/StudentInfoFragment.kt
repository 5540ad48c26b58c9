/*
 * Shows one student's details as read-only rows in a frameless dialog. A view model built from the
 * student and gallery ids sends the subject with its field list. Each update redraws the photo,
 * the sync icons and the name fields, and rebuilds the rows beneath them. onCreateDialog inflates
 * the layout that onCreateView later returns, and onViewCreated sizes the content, subscribes and
 * wires the buttons. Marking absent goes through the view model, while capture and opening the
 * detail close the dialog before running the caller's callbacks.
 */
package io.selronix.capture.activities.students

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.google.android.material.textfield.TextInputEditText

import de.hdodenhof.circleimageview.CircleImageView

import io.selronix.capture.R
import io.selronix.capture.handleFailure
import io.selronix.capture.activities.capture.FieldsAndSubject
import io.selronix.capture.activities.capture.StudentInfoViewModel
import io.selronix.capture.database.Subject
import io.selronix.capture.networking.NetworkState
import io.selronix.capture.networking.Status
import io.selronix.capture.toPx

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

/**
 * The ids go to the view model, syncEnabled decides whether the cloud icon can show and is passed
 * when marking absent, and the two lambdas run after the dialog is dismissed.
 */
class StudentInfoFragment(
    val studentId: String,
    val galleryId: String,
    val syncEnabled: Boolean,
    val onCapture: () -> Unit,
    val onOpenDetail: () -> Unit
) : DialogFragment() {
    companion object {
        val TAG = "StayConnectedTag"

        /**
         * Builds a fresh instance with the given subject and callbacks and shows it under the tag
         * "STAY_CONNECTED".
         */
        @JvmStatic
        fun show(
            fm: FragmentManager,
            studentId: String,
            galleryId: String,
            syncEnabled: Boolean,
            onCapture: () -> Unit,
            onOpenDetail: () -> Unit
        ) {
            val instance = StudentInfoFragment(studentId, galleryId, syncEnabled, onCapture, onOpenDetail)
            instance.show(fm, "STAY_CONNECTED")
        }
    }

    /**
     * The system re-creates a shown dialog (after a rotation or a process restore) through this
     * constructor; its subject and callbacks are gone then, so that copy closes itself.
     */
    constructor() : this("", "", false, {}, {})

    /**
     * Holds the window of the dialog built in onCreateDialog, after its background has been made
     * transparent.
     */
    var cachedWindow: Window? = null
    /**
     * Set in onCreateDialog, which DialogFragment runs before onCreateView, so onCreateView can
     * return it without inflating again.
     */
    private lateinit var customView: View
    val layoutId: Int = R.layout.student_info_fragment
    private val viewModel: StudentInfoViewModel by viewModel { parametersOf(studentId, galleryId) }
    /**
     * Holds both TextInputEditText and Switch views, hence Any?; updateUI disables every entry of
     * those two types.
     */
    private var editableViews:List<Any?> = listOf()
    // we have to store all added views and remove all of them
    // when we clear UI, otherwise we'll have duplications of fields
    private val addedViews: MutableList<View> = mutableListOf()
    private val associatedFieldAndValue: MutableMap<Field, String> = mutableMapOf()

    /**
     * Inflates one row for a non-name field, appends it to viewDetailList, records the row in
     * addedViews for the next rebuild and returns the inner input view so the caller can track it.
     */
    private fun addField(field: Field, subject: Subject): Any? {
        val inflater = LayoutInflater.from(context)
        val layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Flag fields become a switch row; every other type, including a null info, becomes a text
        // row.
        if (field.info?.type == FieldType.Flag) {
            val parent = inflater.inflate(R.layout.student_detail_field_switch, null)
            val parentView = parent as ViewGroup
            // Rows and their children are made non-clickable so taps are not consumed by them and
            // reach the list's own click listener, which opens the detail.
            parentView.isClickable = false
            val lblTitleView = parentView.findViewById<TextView>(R.id.lblTitle)
            lblTitleView.text = field.placeHolder()
            lblTitleView.isClickable = false
            val switchField = parentView.findViewById<Switch>(R.id.switchField)
            // A null value from the subject leaves the switch off.
            switchField.isChecked = subject.valueForField(field)?.toBoolean() ?: false
            switchField.isClickable = false
            requireView().findViewById<LinearLayout>(R.id.viewDetailList).addView(parentView, layoutParams)
            addedViews.add(parentView)
            return switchField
        } else {
            val parent = inflater.inflate(R.layout.student_detail_field, null)
            val parentView = parent as LinearLayout
            parentView.isClickable = false
            val lblTitleView = parentView.findViewById<TextView>(R.id.lblTitle)
            lblTitleView.text = field.placeHolder()
            lblTitleView.isClickable = false
            val fieldView = parentView.findViewById<TextInputEditText>(R.id.field)
            setTextField(fieldView, subject, field)
            requireView().findViewById<LinearLayout>(R.id.viewDetailList).addView(parentView, layoutParams)
            addedViews.add(parentView)
            return fieldView
        }
    }

    // some weird views which working like separators
    private fun addPadding() {
        // Returns silently when the fragment is no longer attached, since the drawable needs a
        // context.
        val ctx = context ?: return
        val paddingView = View(ctx)
        paddingView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            8.toPx()
        )
        // The white block, 8 passed through toPx tall, is added after the last field row and
        // tracked like the rows so it is also removed on rebuild.
        paddingView.background = AppCompatResources.getDrawable(ctx, R.color.white)
        paddingView.isClickable = false
        requireView().findViewById<LinearLayout>(R.id.viewDetailList).addView(paddingView)
        addedViews.add(paddingView)
    }

    /**
     * Turns an input field into a plain display: it shows the subject's value but cannot gain
     * focus, scroll by touch or accept typing.
     */
    private fun setTextField(fieldView: TextInputEditText, subject: Subject, field: Field) {
        fieldView.setText(field.valueForSubject(subject))
        fieldView.isClickable = false
        fieldView.isFocusableInTouchMode = false
        fieldView.isFocusable = false
        fieldView.movementMethod = null
        fieldView.keyListener = null
    }

    private fun subscribeOnViewModels() {
        // Each emission is handled in full; a missing wrapper, subject or field list skips the
        // update and keeps the current rows.
        viewModel.allFieldsAndStudents.observe(viewLifecycleOwner) { fieldsAndSubject: FieldsAndSubject? ->
            if (fieldsAndSubject == null) return@observe
            val student = fieldsAndSubject.subject ?: return@observe
            val fields = fieldsAndSubject.fieldList ?: return@observe
            // photo
            val iconSize = resources.getDimensionPixelSize(R.dimen.item_icon_size)
            // The photo is loaded at the size of item_icon_size in pixels.
            student.loadPhotoInto(requireView().findViewById<CircleImageView>(R.id.imgStudent), iconSize)
            // sync error
            val syncErrorView = requireView().findViewById<ImageView>(R.id.syncErrorIcon)
            if (student.syncError == null) syncErrorView.visibility = View.GONE
            else syncErrorView.visibility = View.VISIBLE

            val syncCloud = requireView().findViewById<AppCompatImageView>(R.id.imgSyncCloud)
            // The cloud icon shows only while the subject reports sync in progress for the current
            // syncEnabled value.
            if (!student.syncInProgress(syncEnabled)) syncCloud.visibility = View.GONE
            else syncCloud.visibility = View.VISIBLE

            val studentIconView = requireView().findViewById<CircleImageView>(R.id.imgStudent)
            studentIconView.setClickable(false)
            val imgSyncErrorView = requireView().findViewById<ImageView>(R.id.syncErrorIcon)
            imgSyncErrorView.setClickable(false)
            val imgSyncCloudView = requireView().findViewById<AppCompatImageView>(R.id.imgSyncCloud)
            imgSyncCloudView.setClickable(false)


            // Rows from the previous emission are removed first; without this every update would
            // append a second copy of each field.
            for (view in addedViews) {
              requireView().findViewById<LinearLayout>(R.id.viewDetailList).removeView(view)
            }
            addedViews.clear()

            val associatedFieldAndValue = mutableMapOf<Field, Any>()
            // Both name fields must be in the list. If either is missing, the update stops after
            // the old rows were removed, leaving the list empty.
            val firstNameField = fields.find { it.key == "first_name" } ?: return@observe
            val lastNameField = fields.find { it.key == "last_name" } ?: return@observe
            setTextField(requireView().findViewById<TextInputEditText>(R.id.firstName), student, firstNameField)
            setTextField(requireView().findViewById<TextInputEditText>(R.id.lastName), student, lastNameField)

            // Name fields start the list of views to disable; every other field is appended in
            // list order.
            val fieldViews = mutableListOf<Any?>(
                requireView().findViewById<TextInputEditText>(R.id.lastName),
                requireView().findViewById<TextInputEditText>(R.id.firstName)
            )
            associatedFieldAndValue.put(firstNameField, requireView().findViewById<TextInputEditText>(R.id.firstName))
            associatedFieldAndValue.put(lastNameField, requireView().findViewById<TextInputEditText>(R.id.lastName))
            fields.forEach { field ->
                if (field.key != "first_name" && field.key != "last_name") {
                    // dynamic field
                    val fieldView = addField(field, student) ?: return@forEach
                    associatedFieldAndValue[field] = fieldView
                    // The access_id row is disabled at once and kept out of editableViews, so
                    // updateUI never touches it.
                    if (field.key == "access_id") {
                        val textView = fieldView as? TextInputEditText
                        textView?.isEnabled = false
                        return@forEach
                    }

                    fieldViews.add(fieldView)
                }
            }

            // Runs after the loop, so the white block always sits below the last dynamic row.
            addPadding()

            this.editableViews = fieldViews
            this.associatedFieldAndValue.clear()
            // Applies the disabled state to the views gathered in this pass.
            updateUI()
        }

        viewModel.markAbsentState.observe(viewLifecycleOwner) { state ->
            if (state.status == Status.FAILED) {
                // On failure the error is reported when a context exists, and the button disabled
                // by the click is enabled again so the user can retry.
                context?.let { ctx -> ctx.handleFailure(state.code, state.msg, state.errorMsg) }
                requireView().findViewById<Button>(R.id.btnMarkAbsent).isEnabled = true
            }
        else if (state == NetworkState.LOADED) {
                // Success closes the dialog; other states leave the button disabled.
                dismiss()
            }
        }
    }

    private fun updateUI() {
       // Before the first emission the list is still empty, so the call from onViewCreated changes
       // nothing.
       editableViews.forEach { view ->
          when (view) {
             is TextInputEditText -> view.isEnabled = false
             is Switch -> view.isEnabled = false
          }
       }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.AppTheme_Welcome)
        // A non-null bundle means the fragment was re-created by the system; it is dismissed
        // allowing state loss because this runs while state is being restored.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = requireActivity().layoutInflater
        // Inflated with no parent, since the AlertDialog attaches it through setView.
        customView = inflater.inflate(R.layout.student_preview_fragment, null)
        builder.setView(customView)
        isCancelable = true
        val dialog = builder.create()
        val window = dialog.window
        // Making the window background transparent lets only the layout's own drawing show around
        // the content.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        cachedWindow = dialog.window
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return customView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val content = requireView().findViewById<ConstraintLayout>(R.id.content)
        val layoutParams = content.layoutParams
        val displayMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
        // The content height is the screen height less 220 passed through toPx; on a 1920 px
        // screen where toPx(220) gives 660, it becomes 1260.
        layoutParams.height = displayMetrics.heightPixels - (88 + 132).toPx()
        content.layoutParams = layoutParams
        subscribeOnViewModels()
        updateUI()
        requireView().findViewById<Button>(R.id.btnCapture).setOnClickListener {
            dismiss()
            onCapture.invoke()
        }
        requireView().findViewById<Button>(R.id.btnMarkAbsent).setOnClickListener {
            // The button is disabled before the request so repeated taps cannot send it twice; the
            // markAbsentState observer decides when it is enabled again.
            requireView().findViewById<Button>(R.id.btnMarkAbsent).isEnabled = false
            viewModel.markAbsent(syncEnabled)
        }
        requireView().findViewById<LinearLayout>(R.id.viewDetailList).setOnClickListener {
            dismiss()
            onOpenDetail.invoke()
        }

        // Taps that reach the root view, outside any control that consumes them, close the dialog.
        customView.setOnClickListener {
            dismiss()
        }
    }

}
