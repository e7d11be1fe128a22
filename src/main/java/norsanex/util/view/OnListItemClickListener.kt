/*
 * Callback that receives the position of a tapped list item.
 */
package norsanex.util.view

interface OnListItemClickListener {
    fun onItemClick(position: Int)
}
