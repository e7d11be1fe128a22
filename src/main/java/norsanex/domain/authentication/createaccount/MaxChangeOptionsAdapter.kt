/*
 * Supplies a list of MaxChangeOption values to a spinner and shows each one's name in a TextView.
 * getView builds the closed spinner from row_default_spinner_view, and getDropDownView builds each
 * open-list row from row_default_spinner_drop_down. Neither method recolors rows, so every
 * position keeps the layout's own text color.
 */
package norsanex.domain.authentication.createaccount

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.pelvodex.activity.R

import norsanex.model.MaxChangeOption

class MaxChangeOptionsAdapter(context: Context, private val values: List<MaxChangeOption>) :
    ArrayAdapter<MaxChangeOption>(context, R.layout.row_default_spinner_drop_down, values) {
    /**
     * The count is taken from values, so an empty list gives a spinner with no rows and positions
     * never exceed values.size - 1.
     */
    override fun getCount(): Int {
        return values.size
    }

    override fun getItem(position: Int): MaxChangeOption {
        return values[position]
    }

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val textView: TextView
        if (convertView == null) {
            textView = LayoutInflater.from(context)
                .inflate(R.layout.row_default_spinner_view, parent, false) as TextView
        } else {
            // A recycled view only gets new text, and the cast holds because every view this
            // adapter returns is a TextView.
            textView = convertView as TextView
        }
        textView.text = values[position].name
        return textView
    }

    override fun getDropDownView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val textView: TextView
        if (convertView == null) {
            textView = LayoutInflater.from(context)
                .inflate(R.layout.row_default_spinner_drop_down, parent, false) as TextView
        } else {
            textView = convertView as TextView
        }
        textView.text = values[position].name
        return textView
    }
}
