/*
 * Click callbacks for favourite list rows, each given the row's position.
 */
package norsanex.domain.favourites

interface OnFavouriteItemClickListener {
    fun onViewClick(position: Int)
    fun onEditAlertsClick(position: Int)
    fun onDeleteClick(position: Int)
}
