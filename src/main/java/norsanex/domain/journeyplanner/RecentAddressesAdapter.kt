/*
 * Shows recent addresses in a RecyclerView, each row with its name and actualName. Row taps pass
 * the holder's current adapter position to the supplied OnListItemClickListener, and callers turn
 * that position back into an address through getItem.
 */
package norsanex.domain.journeyplanner

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvodex.activity.R
import norsanex.model.RecentAddress
import norsanex.util.extensions.inflate
import norsanex.util.view.OnListItemClickListener

class RecentAddressesAdapter(private val recents: List<RecentAddress>?, private val onListItemClickListener: OnListItemClickListener)
  : RecyclerView.Adapter<RecentAddressesAdapter.ViewHolder>() {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    return ViewHolder(parent.context.inflate(R.layout.row_recent_address, parent))
  }

  /**
   * The list must be non-null, because item count, binding and getItem all read it through !!.
   */
  override fun getItemCount(): Int = recents!!.size

  override fun onBindViewHolder(h: ViewHolder, position: Int) {
    val recentAddress: RecentAddress = recents!![position]

    h.name.text = recentAddress.name
    h.actualName.text = recentAddress.actualName

    // The position is read at click time rather than captured at bind time, so it stays correct if
    // rows move after binding.
    h.rowRoot.setOnClickListener {
      onRootClick(h.adapterPosition)
    }
  }

  fun getItem(position: Int): RecentAddress {
    return recents!![position]
  }

  private fun onRootClick(position: Int) {
    onListItemClickListener.onItemClick(position)
  }

  inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    var rowRoot: LinearLayout = v.findViewById(R.id.rowRecentAddressRoot)
    internal var actualName: TextView = v.findViewById(R.id.rowRecentAddressActualName)
    internal var name: TextView = v.findViewById(R.id.rowRecentAddressName)
  }
}
