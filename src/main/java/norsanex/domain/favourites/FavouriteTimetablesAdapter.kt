/*
 * Supplies RecyclerView rows for a list of favourite timetables, each showing its description and
 * three tappable actions. onCreateViewHolder inflates a row and caches its views in ViewHolder,
 * and onBindViewHolder sets the title. It also attaches listeners that pass the row's current
 * position to the OnFavouriteItemClickListener, which reads the entry back with getItem. The
 * adapter keeps a reference to the list it was given, so a caller that changes that list must call
 * a notify method before the rows update.
 */
package norsanex.domain.favourites

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.pelvodex.activity.R
import norsanex.util.extensions.inflate

class FavouriteTimetablesAdapter(
    private var timetables: List<FavouriteTimetable>,
    private var onListItemClickListener: OnFavouriteItemClickListener
) : RecyclerView.Adapter<FavouriteTimetablesAdapter.ViewHolder>() {

    override fun getItemCount() = timetables.size

    /**
     * Returns null for a position outside the list, such as NO_POSITION (-1) from a row tapped
     * while it is re-laid out.
     */
    fun getItem(position: Int) = timetables.getOrNull(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.context.inflate(R.layout.row_favourite_item, parent))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = timetables[position]

        holder.title.text = item.description

        // Each listener reads adapterPosition at tap time, not the bound position, so after rows
        // shift (for example a deletion followed by notifyDataSetChanged) a tap still reports the
        // row's current index.
        holder.view.setOnClickListener {
            onViewClick(holder.adapterPosition)
        }

        holder.editAlerts.setOnClickListener {
            onEditAlertsClick(holder.adapterPosition)
        }

        holder.delete.setOnClickListener {
            onDeleteClick(holder.adapterPosition)
        }
    }

    private fun onViewClick(position: Int) {
        onListItemClickListener.onViewClick(position)
    }

    private fun onEditAlertsClick(position: Int) {
        onListItemClickListener.onEditAlertsClick(position)
    }

    private fun onDeleteClick(position: Int) {
        onListItemClickListener.onDeleteClick(position)
    }

    // ========= ViewHolder class ========= //

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        internal var rowRoot: ConstraintLayout = v.findViewById(R.id.rowFavouriteItemRoot)
        internal var title: TextView = v.findViewById(R.id.rowFavouriteItemTitle)
        internal var view: TextView = v.findViewById(R.id.rowFavouriteItemView)
        internal var editAlerts: TextView = v.findViewById(R.id.rowFavouriteItemEditAlerts)
        internal var delete: TextView = v.findViewById(R.id.rowFavouriteItemDelete)
    }
}
