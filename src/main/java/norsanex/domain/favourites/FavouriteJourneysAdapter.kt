/*
 * Binds a nullable list of FavouriteJourney to rows titled "from - to". A tap on a row's view,
 * edit alerts or delete label is passed to an OnFavouriteItemClickListener together with the row's
 * current position. The listener then looks the journey up through getItem. A null list shows no
 * rows.
 */
package norsanex.domain.favourites

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.pelvodex.activity.R

import norsanex.util.extensions.inflate

class FavouriteJourneysAdapter(
    private var journeys: List<FavouriteJourney>?, private var onListItemClickListener: OnFavouriteItemClickListener
) : RecyclerView.Adapter<FavouriteJourneysAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.context.inflate(R.layout.row_favourite_item, parent))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getItemCount reports 0 for a null list, so binding only happens while journeys is
        // non-null and the position lies inside it.
        val favouriteJourney = journeys!![position]
        // A null end prints as the word null, e.g. from "Leeds" and to null gives "Leeds - null".
        holder.title.text = String.format("%s - %s", favouriteJourney.from, favouriteJourney.to)
        // adapterPosition is read when the tap happens, not when the row is bound, so it follows
        // later moves and removals; it can be NO_POSITION, which getItem turns into null.
        holder.view.setOnClickListener { onViewClick(holder.adapterPosition) }
        holder.editAlerts.setOnClickListener { onEditAlertsClick(holder.adapterPosition) }
        holder.delete.setOnClickListener { onDeleteClick(holder.adapterPosition) }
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

    override fun getItemCount(): Int {
        return journeys?.size ?: 0
    }

    fun getItem(position: Int): FavouriteJourney? {
        // Returns null for a null list or a position outside it, such as NO_POSITION (-1) from a
        // row tapped while it is re-laid out.
        return if (journeys != null) journeys!!.getOrNull(position) else null
    }

    /**
     * Looks up the row's child views once, when the holder is created, so onBindViewHolder can
     * reuse them without searching again.
     */
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        internal var rowRoot: ConstraintLayout
        internal var title: TextView
        internal var view: TextView
        internal var editAlerts: TextView
        internal var delete: TextView

        init {
            rowRoot = v.findViewById(R.id.rowFavouriteItemRoot)
            title = v.findViewById(R.id.rowFavouriteItemTitle)
            view = v.findViewById(R.id.rowFavouriteItemView)
            editAlerts = v.findViewById(R.id.rowFavouriteItemEditAlerts)
            delete = v.findViewById(R.id.rowFavouriteItemDelete)
        }
    }
}
