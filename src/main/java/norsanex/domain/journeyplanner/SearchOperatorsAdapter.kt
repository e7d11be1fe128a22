/*
 * Feeds a spinner of operators, showing each operator's name in a row_search_by_operator TextView,
 * both in the closed spinner and in its drop-down. Count and items come straight from the values
 * list passed in.
 */
package norsanex.domain.journeyplanner

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.pelvodex.activity.R
import norsanex.model.Operator

class SearchOperatorsAdapter(context: Context, private val values: List<Operator>)
  : ArrayAdapter<Operator>(context, R.layout.row_default_spinner_drop_down, values) {
  
  override fun getCount(): Int = values.size

  override fun getItem(position: Int): Operator? = values[position]

  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    // Reuses convertView when one is given, and otherwise inflates a row without attaching it to
    // the parent. The layout's root must be a TextView for the cast to succeed.
    val textView = (convertView as TextView?) ?: LayoutInflater.from(context).inflate(R.layout.row_search_by_operator, parent, false) as TextView
    textView.text = values[position].name

    return textView
  }
  
  override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
    // Builds drop-down rows the same way as getView, so open and closed entries look alike.
    val textView = (convertView as TextView?) ?: LayoutInflater.from(context).inflate(R.layout.row_search_by_operator, parent, false) as TextView
    textView.text = values[position].name
    
    return textView
  }
}
