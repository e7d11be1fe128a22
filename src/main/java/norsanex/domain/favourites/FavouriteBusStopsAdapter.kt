/*
 * Shows a list of favourite bus stops in a RecyclerView, one inflated row per stop with its
 * reference as the title. Each row's view, edit-alerts and delete labels report taps to the
 * OnFavouriteItemClickListener as a position rather than as the stop, so the listener calls
 * getItem to get the FavouriteBusStop back. A null list is treated as empty.
 */
package norsanex.domain.favourites

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.pelvodex.activity.R

import norsanex.util.extensions.inflate

class FavouriteBusStopsAdapter(
    busStops: List<FavouriteBusStop>?,
    onListItemClickListener: OnFavouriteItemClickListener
) : RecyclerView.Adapter<FavouriteBusStopsAdapter.ViewHolder>() {
    private var busStops: List<FavouriteBusStop>?
    private var onListItemClickListener: OnFavouriteItemClickListener

    init {
        this.busStops = busStops
        this.onListItemClickListener = onListItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = parent.context.inflate(R.layout.row_favourite_item, parent)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The !! holds because getItemCount returns 0 for a null list, so RecyclerView never binds
        // a position in that case.
        val busStop = busStops!!.get(position)
        holder.title.text = busStop.reference
        // The position is read when the tap happens, not captured at bind time, so it still points
        // at the right stop after rows above it are inserted or removed.
        holder.view.setOnClickListener(View.OnClickListener { view: View? -> onViewClick(holder.adapterPosition) })
        holder.editAlerts.setOnClickListener(View.OnClickListener { view: View? -> onEditAlertsClick(holder.adapterPosition) })
        holder.delete.setOnClickListener(View.OnClickListener { view: View? -> onDeleteClick(holder.adapterPosition) })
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
        return if (busStops == null) 0 else busStops!!.size
    }

    /**
     * Returns null when the list is null or the position is outside it, such as NO_POSITION (-1)
     * from a row tapped while it is re-laid out.
     */
    fun getItem(position: Int): FavouriteBusStop? {
        return if (busStops == null) null else busStops!!.getOrNull(position)
    }

    /**
     * Looks up the row's views once, when the holder is created, so binding only sets text and
     * listeners.
     */
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        internal var rowRoot: ConstraintLayout
        internal var title: TextView
        /**
         * A text label bound to the onViewClick action, distinct from the row view v.
         */
        internal var view: TextView
        internal var editAlerts: TextView
        internal var delete: TextView

        init {
            rowRoot = v.findViewById<ConstraintLayout>(R.id.rowFavouriteItemRoot)
            title = v.findViewById<AppCompatTextView>(R.id.rowFavouriteItemTitle)
            view = v.findViewById<AppCompatTextView>(R.id.rowFavouriteItemView)
            editAlerts = v.findViewById<AppCompatTextView>(R.id.rowFavouriteItemEditAlerts)
            delete = v.findViewById<AppCompatTextView>(R.id.rowFavouriteItemDelete)
        }
    }
}
