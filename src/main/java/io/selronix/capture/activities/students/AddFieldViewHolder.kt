/*
 * Wires a row's add-field button so each tap runs the adapter's onAddField callback.
 */
package io.selronix.capture.activities.students

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import io.selronix.capture.R

class AddFieldViewHolder(view: View, private val adapter: TextNodesAdapter?) : RecyclerView.ViewHolder(view) {
    private val btnAddField: Button = view.findViewById(R.id.btnAddField)
    init {
        btnAddField.setOnClickListener {
            // A tap does nothing when the adapter or its onAddField is null.
            adapter?.onAddField?.invoke()
        }
    }
}
