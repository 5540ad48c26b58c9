/*
 * Binds one TextItem to a row holding a title and a switch, storing the switch state in the item's
 * value as the text "true" or "false". Each toggle writes that text back and then calls the
 * adapter's onDataUpdate callback.
 */
package io.selronix.capture.activities.students

import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.selronix.capture.R

class SwitchNodeViewHolder(
    view: View,
    adapter: TextNodesAdapter?) : RecyclerView.ViewHolder(view)
{
    /**
     * Set by bind and read by the listener, so the switch must not toggle before the first bind.
     */
    private lateinit var textNode: TextItem

    private val title = view.findViewById<TextView>(R.id.lblTitle)
    private val switchField = view.findViewById<Switch>(R.id.switchField)

    private val switchWatcher = object : CompoundButton.OnCheckedChangeListener {

        var adapter: TextNodesAdapter? = null

        override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {

            textNode.value = switchField.isChecked.toString()
            adapter?.onDataUpdate?.invoke()
        }
    }

    init {

        switchWatcher.adapter = adapter
        switchField.setOnCheckedChangeListener(switchWatcher)
    }

    fun bind(textNode: TextItem) {

        // The listener is detached while isChecked is set, so loading a value doesn't write back or
        // fire onDataUpdate.
        this.textNode = textNode
        title.text = textNode.description
        switchField.setOnCheckedChangeListener(null)
        // A null value, or any text other than "true", shows as off; toBoolean ignores case, so
        // "TRUE" shows as on.
        switchField.isChecked = textNode.value?.toBoolean() ?: false
        switchField.setOnCheckedChangeListener(switchWatcher)
    }
}
