/*
 * Binds the search row of a list. Every change to the text field is passed to the onSearch
 * callback, and the clear button empties the field.
 */
package io.selronix.capture.activities.jobs

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputEditText

import io.selronix.capture.R

class SearchViewHolder(view: View, onSearch: (String) -> Unit) : RecyclerView.ViewHolder(view) {
    private val txtSearch: TextInputEditText = view.findViewById(R.id.txtSearch)
    private val btnClear: Button = view.findViewById(R.id.btnClear)

    init {
        // The keyboard shows a Done action instead of moving to another field.
        txtSearch.imeOptions = EditorInfo.IME_ACTION_DONE
        btnClear.setOnClickListener { txtSearch.setText("") }

        txtSearch.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The clear button empties the field through setText, which runs this same
                // listener. So clearing also reaches onSearch with an empty string and hides the
                // button again.
                btnClear.visibility = if(s != null && s.isNotEmpty()) View.VISIBLE else View.GONE
                s?.let { onSearch(s.toString()) }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }
}
