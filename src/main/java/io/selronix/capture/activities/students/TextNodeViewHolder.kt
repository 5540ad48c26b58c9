/*
 * Binds one TextItem to an autocomplete text field. bind loads the value without triggering the
 * watcher, picks a keyboard type from the key and requests suggestions, which arrive later through
 * receivedAutoComplete. After bind, each edit copies the full text into the item's value and calls
 * the adapter's onDataUpdate.
 */
package io.selronix.capture.activities.students

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import androidx.recyclerview.widget.RecyclerView
import io.selronix.capture.R
import io.selronix.capture.uihelpers.TextWatcherAdapter

class TextNodeViewHolder(
    view: View,
    adapter: TextNodesAdapter? ) : RecyclerView.ViewHolder(view)
{
    private lateinit var textNode: TextItem
    private val field = view.findViewById<AutoCompleteTextView>(R.id.inputField)
    private val context = view.context

    private val textWatcher = object : TextWatcherAdapter() {

        var adapter: TextNodesAdapter? = null

        override fun afterTextChanged(editable: Editable) {

            textNode.value = field.text.toString()
            adapter?.onDataUpdate?.invoke()
        }
    }

    init {

        textWatcher.adapter = adapter
        field.addTextChangedListener(textWatcher)
    }

    private fun receivedAutoComplete(list: List<String>, item: TextItem) {

        // The holder may have been rebound to another item before the fetch returned, so results
        // for any item not equal to the current one are dropped. TextItem is a data class, so this
        // compares its fields.
        if (textNode != item) return

        val adapter = ArrayAdapter<String>(
            context,
            android.R.layout.select_dialog_item,
            list)

        field.setAdapter(adapter)
        adapter.notifyDataSetChanged()
    }

    fun bind(textNode: TextItem, lastInGroup: Boolean) {

        // The watcher is removed around setText so that showing the stored value neither writes it
        // back nor notifies the adapter.
        field.removeTextChangedListener(textWatcher)
        this.textNode = textNode
        field.setText(textNode.value)
        field.hint = textNode.description
        field.addTextChangedListener(textWatcher)

        // The input type rules run in order and the last match wins. For example, a phone key
        // whose field info is Number ends as TYPE_CLASS_PHONE.
        field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS

        val key = textNode.key

        // Keys unknown to Field get no key-specific input type and no suggestion fetch below.
        val info = Field.info(key)

        if (info?.isName == true) {
            field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        }

        if (info?.type == FieldType.Number) {
            field.inputType = InputType.TYPE_CLASS_NUMBER
        }

        if (key == "phone") {
            field.inputType = InputType.TYPE_CLASS_PHONE
        }

        when (key) {

            "email" -> field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            "email_2" -> field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            "email_3" -> field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }

        // Until the fetch returns, this empty list replaces any suggestions left from the item
        // this recycled view showed before. A threshold of 1 lets suggestions appear after one
        // typed character.
        val adapter = ArrayAdapter<String>(
            context,
            android.R.layout.select_dialog_item,
            listOf())

        field.setAdapter(adapter)
        field.threshold = 1

        if (lastInGroup) {
            field.imeOptions = EditorInfo.IME_ACTION_DONE
        } else {
            field.imeOptions = EditorInfo.IME_ACTION_NEXT
        }

        if (info != null) textNode.fetchAutocompleteList { a, b -> receivedAutoComplete(a, b) }
    }
}
