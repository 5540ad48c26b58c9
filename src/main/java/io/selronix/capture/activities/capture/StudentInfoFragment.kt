/*
 * Shows one subject's details as an editable data card, with a row for each field the view model
 * supplies. The view model's combined fields-and-subject data drives loadFieldsAndSubject, which
 * skips unchanged data, rebuilds the rows and clears pending edits. Text watchers and switch
 * listeners record edits in associatedFieldAndValue and call updateCTA. updateCTA builds a
 * candidate subject and, when the student id differs from the saved one, has the view model
 * validate it before enabling the save button. toggleEditMode flips isEditing and calls updateUI;
 * leaving edit mode forces a reload, which drops unsaved input.
 */
package io.selronix.capture.activities.capture

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText
import de.hdodenhof.circleimageview.CircleImageView
import io.selronix.capture.BaseFragment
import io.selronix.capture.R
import io.selronix.capture.activities.students.Field
import io.selronix.capture.activities.students.FieldType
import io.selronix.capture.activities.students.updateFieldWithValue
import io.selronix.capture.activities.students.valueForField
import io.selronix.capture.database.Subject
import io.selronix.capture.repo.JobsRepository
import io.selronix.capture.startup.Session
import io.selronix.capture.sync.SyncHelper
import io.selronix.capture.toPx
import io.selronix.capture.uihelpers.alert
import org.koin.android.ext.android.getKoin

/**
 * Fragment that serves as its own argument holder and click listener; a tapped TextView's text is
 * copied to the clipboard.
 */
class StudentInfoFragment : BaseFragment<StudentInfoArgsHolder>(),StudentInfoArgsHolder, View.OnClickListener {
    override val layoutId = R.layout.student_info_fragment
    private val _koin = getKoin()
    /**
     * Holds the TextInputEditText and Switch controls whose enabled state follows isEditing; the
     * access_id control is left out, so updateUI never enables it.
     */
    private var editableViews = listOf<Any>()
    lateinit var viewModel: StudentInfoViewModel
    /**
     * Rows and the spacer inserted into viewDetailList, kept so the next load can remove them; the
     * static first and last name inputs are not in it.
     */
    private val addedViews = mutableListOf<View>()
    /**
     * Pending edits in insertion order, applied by buildNewSubjectFromInput and emptied on every
     * full reload. updateCTA looks entries up with a newly built Field("student_id"), so it only
     * finds a match if Field equality treats that as equal to the stored field.
     */
    private val associatedFieldAndValue: LinkedHashMap<Field, String?> = LinkedHashMap()
    /**
     * Hashes of the last loaded subject and field array; setting either to 0 forces the next load
     * to rebuild.
     */
    private var _lastSubjectHash = 0
    private var _lastFieldHash = 0
    private var isEditing = false
    /**
     * Set on each load; tapSubjectImage uses it to choose between the camera and the preview.
     */
    private var photoExists = false



    /**
     * Inflates one row into viewDetailList and returns the control that holds its value: a Switch
     * for Flag fields, otherwise a TextInputEditText. The caller stores it in fieldValueViews and
     * may add it to editableViews.
     */
    private fun addField(field: Field, subject: Subject): Any {
        val inflater = LayoutInflater.from(context)
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if(field.info?.type == FieldType.Flag){
            val view = inflater.inflate(R.layout.student_detail_field_switch, null) as ViewGroup
            view.findViewById<TextView>(R.id.lblTitle).setText(field.placeHolder())
            val switch = view.findViewById<Switch>(R.id.switchField)
            val value = subject.valueForField(field)
            // String.toBoolean is true only for "true" in any letter case, so a missing value, "1"
            // or "yes" all leave the switch off.
            switch.isChecked = value?.toBoolean() ?: false
            // Attached after isChecked is set, so the initial state is not recorded as an edit;
            // each toggle stores "true" or "false".
            switch.setOnCheckedChangeListener { buttonView, isChecked ->
                associatedFieldAndValue[field] = isChecked.toString()
                updateCTA()
            }
            requireView().findViewById<LinearLayout>(R.id.viewDetailList).addView(view,params)
            addedViews.add(view)
            return switch
        } else {
            // Text field
            val view = inflater.inflate(R.layout.student_detail_field, null) as LinearLayout
            view.findViewById<TextView>(R.id.lblTitle).setText(field.placeHolder())
            val editText = view.findViewById<TextInputEditText>(R.id.field)
            setTextField(editText, subject, field)
            requireView().findViewById<LinearLayout>(R.id.viewDetailList).addView(view, params)
            addedViews.add(view)
            return editText
        }
    }

    /**
     * Returns without adding anything when the fragment has no context. The spacer goes into
     * addedViews so the next load removes it instead of stacking another one.
     */
    private fun addPadding() {
        val ctx = context ?: return
        // Spacer at the end of the detail list
        val spacingView = View(ctx).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 8.toPx())
            background = ContextCompat.getDrawable(ctx, R.color.white)
        }
        requireView().findViewById<LinearLayout>(R.id.viewDetailList).addView(spacingView)
        addedViews.add(spacingView)
    }

    // Infer a newSubject from the user's inputted data
    private fun buildNewSubjectFromInput() : Subject? {
        val oldSubject = viewModel.student.value ?: return null
        var newSubject = oldSubject.copy()
        var modified = false
        associatedFieldAndValue.forEach { fieldValue ->
            modified = modified or newSubject.updateFieldWithValue(fieldValue.key, fieldValue.value)
        }
        if(modified){
            newSubject.isDirty = true
            return newSubject
        }
        return null
    }

    /**
     * If the clipboard service cannot be obtained, nothing is copied.
     */
    private fun copyToClipBoard(text: String){
        val clipboard = ContextCompat.getSystemService(requireActivity(), ClipboardManager::class.java)
        val clip = ClipData.newPlainText("simple text", text)
        clipboard?.setPrimaryClip(clip)
    }

    /**
     * Does nothing if either part is null or if both hashes match the last load. Otherwise it
     * refreshes the photo and status icons, replaces the dynamic rows, rewires the name inputs and
     * recomputes the UI state.
     */
    private fun loadFieldsAndSubject(allFieldsAndStudents: FieldsAndSubject){
        if (allFieldsAndStudents.subject == null) return
        if (allFieldsAndStudents.fieldList == null) return

        val subject = allFieldsAndStudents.subject
        val fields = allFieldsAndStudents.fieldList

        val currSubjectHash = subject.hashCode()
        // fieldList is an array, so its elements are hashed, not its identity; a reload is skipped
        // only when both this and the subject hash match.
        val currFieldHash = fields.contentHashCode()

        // Only update the views if the subject has changed
        // Avoids reloading this layout too much
        if(currSubjectHash == _lastSubjectHash && currFieldHash == _lastFieldHash) {
            return
        }
        // The hashes are stored before the name-field checks below, so data that returns early
        // there is not processed again until a hash is reset.
        _lastSubjectHash = currSubjectHash
        _lastFieldHash = currFieldHash

        // Pixel size of the item icon dimension, passed to the photo loader as its resolution.
        val resolution = resources.getDimensionPixelSize(R.dimen.item_icon_size)

        // Fill image view
        val imageView = requireView().findViewById<CircleImageView>(R.id.imgStudent)
        subject.loadPhotoInto(imageView, resolution)

        photoExists = subject.photoExists()

        val syncErrorView = requireView().findViewById<ImageView>(R.id.syncErrorIcon)!!
        if(subject.syncError == null){
            syncErrorView.visibility = View.GONE
        } else {
            syncErrorView.visibility = View.VISIBLE
        }

        val syncInProgressImageView = requireView().findViewById<AppCompatImageView>(R.id.imgSyncCloud)!!

        // Shows the cloud icon only while the subject reports a sync in progress for the current
        // syncEnabled setting.
        if(!subject.syncInProgress(syncEnabled)){
            syncInProgressImageView.visibility = View.GONE
        } else {
            syncInProgressImageView.visibility = View.VISIBLE
        }

        // Remove previously added views
        addedViews.forEach { view: View ->
            requireView().findViewById<LinearLayout>(R.id.viewDetailList)?.removeView(view)
        }
        // Cleared so addedViews holds only rows created by this pass.
        addedViews.clear()

        // Always expect first_name and last_name to be in the fields set
        var fieldValueViews: LinkedHashMap<Field, Any> = linkedMapOf()
        
        // If either name field is missing, the load stops here, after the old rows were removed
        // and before any new ones are added.
        val firstNameField = fields.firstOrNull { field -> field.key == "first_name" } ?: return
        val lastNameField = fields.firstOrNull{ field -> field.key == "last_name" } ?: return

        // FirstName & LastName are statically inserted into Layout
        setTextField(requireView().findViewById(R.id.firstName), subject, firstNameField)
        setTextField(requireView().findViewById(R.id.lastName), subject, lastNameField)

        // This local list shadows the property until it is assigned below, so updateUI still sees
        // the previous controls until then.
        val editableViews = mutableListOf<Any>(requireView().findViewById<TextInputEditText>(R.id.lastName), requireView().findViewById<TextInputEditText>(R.id.firstName))
        fieldValueViews[firstNameField] = requireView().findViewById(R.id.firstName)
        fieldValueViews[lastNameField] = requireView().findViewById(R.id.lastName)

        fields.forEach { field ->
            if(field.key != "first_name" && field.key != "last_name") {
                val editTextField = addField(field, subject)
                fieldValueViews[field] = editTextField
                // An access_id text field is shown but disabled, and because it is not in
                // editableViews, edit mode never enables it.
                if(field.key == "access_id"){
                    (editTextField as? TextInputEditText)?.isEnabled = false
                } else {
                    editableViews.add(editTextField)
                }
            }
        }

        // Important! Needs to have fields added before adding padding.
        addPadding()

        this@StudentInfoFragment.editableViews = editableViews
        // Cleared after the views are filled, so that no unedited value counts as a change.
        this.associatedFieldAndValue.clear()
        updateUI()
        updateCTA()
    }

    private fun setTextField(fieldView: TextInputEditText, subject: Subject, field: Field){
        // The text is set before this watcher is attached, so this watcher does not record the
        // initial value. The watcher of an earlier pass (kept in the view's tag) is removed first.
        (fieldView.tag as? TextWatcher)?.let { old -> fieldView.removeTextChangedListener(old) }
        fieldView.setText(field.valueForSubject(subject))
        fieldView.addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Each change stores the field's whole current text, not the delta.
                associatedFieldAndValue[field] = s.toString()
                updateCTA()
            }
        }.also { watcher -> fieldView.tag = watcher })
    }

    /**
     * Tied to viewLifecycleOwner, so updates stop when the view is destroyed; null values are
     * ignored.
     */
    private fun subscribeOnViewModels(){
        viewModel.allFieldsAndStudents.observe(viewLifecycleOwner) {
            if (it != null) {
                loadFieldsAndSubject(it)
            }
        }
    }

    /**
     * With no photo it opens the capture screen, passing true as the last camera argument;
     * otherwise it opens the preview.
     */
    private fun tapSubjectImage(){
        if(!photoExists){
            // NavigateNext
            navigateNext(CaptureFragment(), CameraArgs(studentId, galleryId, galleryName, syncEnabled, true))
        } else {
            navigateNext(PreviewFragment(), StudentInfoArgs(studentId, galleryId, galleryName, syncEnabled))
        }
    }

    /**
     * Entering edit mode focuses the last name input and shows the keyboard. Leaving it hides the
     * keyboard and reloads.
     */
    private fun toggleEditMode(){
        isEditing = !isEditing
        updateUI()
        if(isEditing) {
            requireView().findViewById<TextInputEditText>(R.id.lastName)!!.requestFocus()
            (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
        } else {
            (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return)
                .hideSoftInputFromWindow(requireView().findViewById<TextInputEditText>(R.id.lastName)!!.windowToken, 0)

            viewModel.allFieldsAndStudents.value?.let {
                // Zeroing the hash makes the reload run on unchanged data, so the inputs get their
                // stored values back and pending edits are cleared.
                this._lastFieldHash = 0
                loadFieldsAndSubject(it)
            }
        }
    }

    /**
     * Enables the save button only if some edit changes the subject. If the student id was not
     * edited or equals the saved one, it enables at once. Example: saved id "123" and the user
     * types "124", so the button is disabled until isStudentIdValid answers. With no saved id,
     * every call goes through validation.
     */
    internal fun updateCTA(){
        val valid = buildNewSubjectFromInput() != null
        val btn = requireView().findViewById<Button>(R.id.btnCta) ?: return
        val savedStudentId = viewModel.student.value?.studentId
        val fieldValue = associatedFieldAndValue[Field("student_id")]
        val firstStudentIdChange = if(savedStudentId != null) {
            fieldValue == null || fieldValue == savedStudentId
        } else {
            false
        }
        if(!valid){
            btn.isEnabled = false
            return
        }
        if(!firstStudentIdChange){
            // The button stays disabled while the id is validated. The callback re-checks the
            // input because it may have changed before the result arrives; a reply for an id no
            // longer in the field is dropped.
            btn.isEnabled = false
            viewModel.isStudentIdValid(fieldValue){ valid ->
                if (associatedFieldAndValue[Field("student_id")] != fieldValue) return@isStudentIdValid
                requireView().findViewById<Button>(R.id.btnCta)?.isEnabled = valid && buildNewSubjectFromInput() != null
            }
        } else {
            btn.isEnabled = true
        }
    }

    /**
     * The save button is visible only in edit mode, and the toolbar button reads Cancel or Edit to
     * match.
     */
    private fun updateUI(){
        // Update navigation bar
        if(isEditing){
            requireView().findViewById<Button>(R.id.btnCta).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.toolbarRightTextButton).text = getString(R.string.cancel)
        } else {
            requireView().findViewById<Button>(R.id.btnCta).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.toolbarRightTextButton).text = getString(R.string.edit)
        }

        // Only TextInputEditText and Switch entries are toggled; anything else in the list is left
        // alone.
        editableViews.forEach {
            if(it is TextInputEditText){
                it.isEnabled = isEditing
            } else if(it is Switch){
                it.isEnabled = isEditing
            }
        }

    }

    /**
     * Only TextView sources react: their text is copied and a confirmation naming that text is
     * shown.
     */
    override fun onClick(view: View?) {
        if(view is TextView){
            copyToClipBoard(view.text.toString())
            val message = getString(R.string.copied_to_clipboard, view.text.toString())
            showMessage(message)
        }
    }

    /**
     * The hashes are reset so a recreated view loads even when the data has not changed. The view
     * model is built here from Koin dependencies, and it must exist before subscribeOnViewModels
     * and the listeners below use it.
     */
    override fun onViewCreated(savedInstanceState: Bundle?) {
        this._lastSubjectHash = 0
        this._lastFieldHash = 0
        viewModel = StudentInfoViewModel(studentId, galleryId, _koin.get<JobsRepository>(),
            _koin.get<SyncHelper>(), _koin.get<Session>(), _koin.get<Application>())

        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar, R.drawable.ic_action_back)
        requireView().findViewById<TextView>(R.id.toolbarTitle).setText(R.string.data_card)
        requireView().findViewById<TextView>(R.id.toolbarRightTextButton).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.toolbarRightTextButton).setOnClickListener {
            toggleEditMode()
        }

        subscribeOnViewModels()
        updateUI()

        // Does nothing when no edit changes the subject. With sync enabled the subject goes
        // through the view model; otherwise it goes to the API with the button disabled. A failure
        // reports the error and re-runs updateCTA; success only shows a message.
        requireView().findViewById<Button>(R.id.btnCta).setOnClickListener {
            var newSubject = buildNewSubjectFromInput() ?: return@setOnClickListener
            if(syncEnabled){
                // Save Changes to repo
                this@StudentInfoFragment.viewModel.updateSubject(newSubject)
            } else {
                // Save changes to the API
                showMessage("Saving Subject..")
                val btnCta = requireView().findViewById<Button>(R.id.btnCta)
                btnCta?.isEnabled = false

                viewModel.updateSubjectAPI(newSubject, {
                    showMessage("Saved subject successfully!")
                }, {
                    handleFailure(it.code, it.msg, it.errorMsg)
                    updateCTA()
                })
            }
        }

        // Shows the subject's stored sync error, or a generic message if there is none. Retry
        // passes the subject captured when the icon was tapped to retrySyncError.
        requireView().findViewById<ImageView>(R.id.syncErrorIcon).setOnClickListener {
            val subject = viewModel.student.value ?: return@setOnClickListener
            val syncError = subject.syncError ?: getString(R.string.error_unable_to_sync_student)
            activity!!.alert(syncError, null ) {
                positiveButton(R.string.ok) { dialog ->
                    dialog.dismiss() }
                negativeButton(R.string.retry) { dialog ->
                    dialog.dismiss()
                    viewModel.retrySyncError(subject) }
            }.show()
        }

        requireView().findViewById<CircleImageView>(R.id.imgStudent).setOnClickListener { tapSubjectImage() }
    }
}
