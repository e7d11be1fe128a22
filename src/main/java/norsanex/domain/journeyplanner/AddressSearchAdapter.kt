/*
 * Feeds a list of addresses into a drop-down, showing each row's actual name and name, and reports
 * a click by its position to the listener given at construction. The count and the items are read
 * straight from the list passed in.
 */
package norsanex.domain.journeyplanner

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatTextView
import com.pelvodex.activity.R
import norsanex.model.Address
import norsanex.util.view.OnListItemClickListener

class AddressSearchAdapter(
    context: Context,
    private val values: List<Address>,
    private val onListItemClickListener: OnListItemClickListener
) : ArrayAdapter<Address>(
    context,
    R.layout.row_default_spinner_drop_down,
    values
) {

    override fun getCount(): Int {
        return values.size
    }

    override fun getItem(position: Int): Address? {
        return values[position]
    }

    /**
     * Rows are recycled: convertView is reused and inflated only when null. Both texts and the
     * click listener are set again on every call, so a reused row shows nothing from its old
     * position, and a click reports the position it now shows.
     */
    override fun getView(
        position: Int, convertView: View?, parent: ViewGroup
    ): View {
        var view = convertView
        if (view == null) {
            view = LayoutInflater.from(context).inflate(
                R.layout.row_address_search_drop_down,
                parent,
                false
            )
        }
        view?.findViewById<AppCompatTextView>(R.id.rowAddressSearchActualName)?.text = values[position].actualName
        view?.findViewById<AppCompatTextView>(R.id.rowAddressSearchName)?.text = values[position].name
        view?.setOnClickListener {
            onListItemClickListener.onItemClick(position)
        }
        return view!!
    }
}
