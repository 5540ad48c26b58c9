/*
 * Runs the screen for entering a new student: it lists editable fields, checks the names and the
 * student ID, turns the entered values into a Subject through JSON and passes it to the view
 * model. The adapter's list of TextItem rows is the one store of entered values, and the
 * validation, JSON building and button logic all read it. The _waitingForValidation flag is shared
 * by tapAddSubject and refreshCta, so a tap made while refreshCta's ID check is pending is
 * ignored. The Add button stays at alpha 0.5 until both names are filled, nothing is loading and
 * the ID check passes.
 */
package io.selronix.capture.activities.students

import android.app.AlertDialog
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.JsonSyntaxException
import io.selronix.capture.BaseFragment
import io.selronix.capture.PDUtility
import io.selronix.capture.R
import io.selronix.capture.buildJson
import io.selronix.capture.common.GalleryArgsHolder
import io.selronix.capture.database.Subject
import io.selronix.capture.hideKeyboard
import io.selronix.capture.networking.Status
import io.selronix.capture.uihelpers.setupAppBarOnScrollAnimation
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import java.util.UUID

class AddStudentFragment : BaseFragment<GalleryArgsHolder>(),GalleryArgsHolder {
    override val layoutId: Int
        get() = R.layout.add_student_fragment

    /**
     * The view model is built with this fragment's galleryId as its parameter.
     */
    private val viewModel: AddStudentViewModel by viewModel { parametersOf(galleryId) }
    private lateinit var _adapter: TextNodesAdapter
    // Set while a student ID validation is pending, so validations do not overlap
    private var _waitingForValidation = false


    /**
     * setupTextList must run before refreshCta, because refreshCta reads the lateinit _adapter and
     * would throw if it were not yet assigned.
     */
    override fun onViewCreated(savedInstanceState: Bundle?) {
        setupToolbar()
        subscribeOnViewModels()
        requireView().findViewById<Button>(R.id.btnAdd).setOnClickListener { tapAddSubject() }
        setupTextList()
        refreshCta()
    }

    private fun setupToolbar(){
        setupToolbar(requireView().findViewById<Toolbar>(R.id.toolbar), R.drawable.ic_action_back)

        requireView().findViewById<TextView>(R.id.toolbarTitle).setText(R.string.add_person)

        val scrollView = requireView().findViewById<RecyclerView>(R.id.textNodes)
        val appBarLayout = requireView().findViewById<AppBarLayout>(R.id.appBarLayout)
        setupAppBarOnScrollAnimation(scrollView, appBarLayout)
    }

    private fun setupTextList() {

        _adapter = TextNodesAdapter()
        requireView().findViewById<RecyclerView>(R.id.textNodes).apply {
            layoutManager = LinearLayoutManager(this@AddStudentFragment.context, LinearLayoutManager.VERTICAL,false)
            adapter = _adapter
        }

        // Every edit in a row re-evaluates the state of the Add button.
        _adapter.onDataUpdate = {
            refreshCta()
        }

        refreshAdapter()
    }

    private fun refreshAdapter(){

        // Rows are ordered as the fetched fields sorted by sortValue, then any fields the user
        // added, then an "Add Field" row at the end.
        viewModel.getFieldList { fullFields ->
            val fields = fullFields.sortedBy { it.sortValue }
            val additionalFields = viewModel.addedFields.value ?: listOf()

            val allFields = fields.toMutableList()
            allFields.addAll(additionalFields)
            allFields.add(Field("Add Field"))

            val oldList = _adapter.list
            // An existing TextItem with the same key is reused so typed values survive a rebuild,
            // while new keys start with a null value; if first_name already holds "Ann", that item
            // is kept as it is.
            _adapter.list = allFields.map { field->
                oldList?.find { it.key == field.key } ?: TextItem(field.key, null, field.key, field.placeHolder(), galleryId, viewModel.jobsRepository)
            }

            _adapter.notifyDataSetChanged()
            _adapter.onAddField = {
                displayAddFieldDialog(allFields)
            }
        }
    }

    private fun displayAddFieldDialog(fields:List<Field>){

        // Only fields from Field.allFields that are not already on screen are offered, with
        // matching done by Field equality.
        val unusedFields = Field.allFields.filter { fields.contains(it) == false }

        val displayStrList = unusedFields.map { it.placeHolder() }.toTypedArray()

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.add_field)
        builder.setCancelable(true)
        builder.setItems(
            displayStrList
        ) { dialog, which ->
            val dataStr = displayStrList[which]
            // The chosen label is mapped back to its Field by placeholder text, and if no field
            // matches, the tap does nothing.
            val selectedField = Field.allFields.find { it.placeHolder() == dataStr } ?: return@setItems
            val currentAdditionalFields = viewModel.addedFields.value ?: listOf()
           // The union keeps a field from being added twice.
           viewModel.addedFields.setValue((currentAdditionalFields union listOf(selectedField)).toList())
            refreshAdapter()
        }

        builder.show()
    }

    private fun tapAddSubject(){
        if (_waitingForValidation) return
        _waitingForValidation = true
        errorForInput {
            if (it == null){
                addStudent()
            }
            else {
                showErrorMessage(it)
            }
            // The flag is cleared after either outcome, so the next tap can validate again.
            _waitingForValidation = false
        }
    }

    private fun addStudent(){
        val rawMap = mutableMapOf<String, Any?>()
        val fields = _adapter.list ?: listOf()

        // Each row's value is converted by field type before being keyed by its JSON name: a Flag
        // becomes true only for "true" in any case, a Number like "12a" becomes null, and an
        // unknown type is kept as a string.
        fields.map { item ->

            val key = Field(item.key).keyToJsonKey()

            /** Transform types */
            val jsonValue = when(Field.info(item.key)?.type ?: FieldType.String){
                FieldType.Flag -> item.value?.toBoolean()
                FieldType.Number -> item.value?.toDoubleOrNull()
                else -> item.value
            }

            rawMap[key] = jsonValue
        }

        val jsonData = buildJson(map = rawMap)

        // If the JSON is empty or Gson rejects it, data stays null and the method returns without
        // adding anything.
        val data: Subject? = if (jsonData.isNotEmpty()) {
            try {
                PDUtility.gsonShared.fromJson(jsonData, Subject::class.java)
            } catch (e: JsonSyntaxException) {
                System.out.print(e.localizedMessage)
                null
            }
        } else {
            null
        }

        if (data == null) return
        // The same random UUID serves as both id and uploadMarker.
        val id = UUID.randomUUID().toString()
        data.id = id
        data.uploadMarker = data.id
        data.addedBy = "capture"
        data.jobId = this@AddStudentFragment.galleryId

        viewModel.addStudent(subject = data, syncEnabled = syncEnabled)
    }

    private fun valueForKey(rawData:List<TextItem>, key:String):String?{
        val value = rawData.firstOrNull { it.key == key }
        return value?.value
    }

    /**
     * A null value and "" both count as missing, but a value of spaces counts as filled.
     */
    private fun allFieldsCompleted():Boolean{

        val fields = _adapter.list ?: listOf()
        val last = valueForKey(fields, "last_name").orEmpty() != ""
        val first = valueForKey(fields, "first_name").orEmpty() != ""
        return last && first
    }

    private fun errorForFields():String?{
        val fields = _adapter.list ?: listOf()
        val lastName = valueForKey(fields, "last_name").orEmpty() != ""
        val firstName = valueForKey(fields, "first_name").orEmpty() != ""

        // The last name is checked first, so when both names are empty only the last-name message
        // is shown.
        if (lastName == false){
            return "Please input a last name."
        }
        if (firstName == false){
            return "Please input a first name."
        }
        return null
    }

    /**
     * The names are checked at once, then the student ID is checked asynchronously, and the names
     * are checked again in the callback because the fields may have changed while it waited.
     */
    private fun errorForInput(onComplete:((String?)->Unit)){
        val error = errorForFields()
        if (error != null){
            onComplete(error)
            return
        }

        val rawData = _adapter.list ?: listOf()
        val studentId = rawData.firstOrNull { it.key == "student_id" }?.value

        viewModel.isStudentIdValid(studentId = studentId){
            val isValid = it

            val error = errorForFields()
            if (error != null){
                onComplete(error)
                return@isStudentIdValid
            }

            if (isValid == false){
                // Only an empty ID gets the "input" message, while a null ID falls through to the
                // generic message because null?.isEmpty() is not true.
                if (studentId?.isEmpty() == true){
                    onComplete("Please input a student ID.")
                    return@isStudentIdValid
                }

                onComplete("The student ID already exists or is invalid.")
                return@isStudentIdValid
            }

            // A pending add blocks a second one, even when the input is valid.
            if (viewModel.isLoading()) {
                onComplete("Currently adding a subject. Please wait a moment.")
                return@isStudentIdValid
            }
            onComplete(null)
        }
    }

    private fun subscribeOnViewModels() {
        // SUCCESS leaves the screen, FAILED with a message shows it, and RUNNING alone turns on
        // the refresh indicator.
        viewModel.state.observe(viewLifecycleOwner) {
            val msg = it?.msg
            if (it?.status == Status.SUCCESS) {
                onNavigationClick()
            }
            if (msg != null && it?.status == Status.FAILED) {
                showErrorMessage(msg)
            }
            setRefreshing(it?.status == Status.RUNNING)

            refreshCta()
        }
    }

    private fun refreshCta(){

        val isAllCompleted = allFieldsCompleted() && viewModel.isLoading() == false
        if (isAllCompleted == false){
            requireView().findViewById<Button>(R.id.btnAdd).alpha = 0.5f
            return
        }

        // The button is dimmed while the asynchronous ID check runs, and if another check is
        // already pending, this call adds none.
        requireView().findViewById<Button>(R.id.btnAdd).alpha = 0.5f
        if (_waitingForValidation) {
            return
        }
        _waitingForValidation = true

        val fields = _adapter.list ?: listOf()

        val studentId = fields.firstOrNull { it.key == "student_id" }?.value

        viewModel.isStudentIdValid(studentId = studentId){
            // Completeness and loading are read again because they may have changed during the
            // check.
            val isValid = allFieldsCompleted() && viewModel.isLoading() == false && it
            requireView().findViewById<Button>(R.id.btnAdd)?.alpha = if(isValid) 1.0f else 0.5f
            _waitingForValidation = false
        }
    }

    override fun doEndingActions() {
        // Hides the keyboard when the screen finishes.
        hideKeyboard()
    }
}
