/*
 * Supplies plain strings to a spinner and shows each string as is in a TextView. getView draws the
 * closed spinner from row_default_spinner_view, and getDropDownView draws each open-list row from
 * row_default_spinner_drop_down. Both methods reuse a recycled view when one is given, otherwise
 * they inflate a layout whose root must be a TextView. They then color position 0 text_grey and
 * all later positions text_black.
 */
package norsanex.domain.authentication.createaccount

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.pelvodex.activity.R

class NewsLettersAdapter(
  context: Context,
  private val values: List<String>
) : ArrayAdapter<String>(context, R.layout.row_default_spinner_drop_down, values) {
  /**
   * Only indexes below values.size are requested, so with an empty list neither view method runs.
   */
  override fun getCount(): Int {
    return values.size
  }

  override fun getItem(position: Int): String {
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
      textView = convertView as TextView
    }
    // The color is written in both branches since recycled views keep the color of whatever row
    // they showed before.
    if (position == 0) {
      textView.setTextColor(ContextCompat.getColor(context, R.color.text_grey))
    } else {
      textView.setTextColor(ContextCompat.getColor(context, R.color.text_black))
    }
    textView.text = values[position]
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
    if (position == 0) {
      textView.setTextColor(ContextCompat.getColor(context, R.color.text_grey))
    } else {
      textView.setTextColor(ContextCompat.getColor(context, R.color.text_black))
    }
    // Unlike the model-backed adapters, the string itself is the label, with no name property
    // involved.
    textView.text = values[position]
    return textView
  }
}
