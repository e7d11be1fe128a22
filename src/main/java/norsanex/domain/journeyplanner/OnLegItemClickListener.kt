/*
 * Receives taps on a leg row and its fares and ticket buttons, by position.
 */
package norsanex.domain.journeyplanner

interface OnLegItemClickListener {
  fun onRootClick(position: Int)
  fun onViewFaresClick(position: Int)
  fun onBuyTicketClick(position: Int)
}
