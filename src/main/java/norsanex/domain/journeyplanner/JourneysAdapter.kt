/*
 * Shows planned journeys in a RecyclerView, one row each with departure and arrival times,
 * duration, change count, highlighted travel-mode icons and a date header. onBindViewHolder parses
 * departTime and arriveTime with the shared formatter and reformats them as HH:mm. It then calls
 * setDateHeader, which compares this row's formatted departure day with the previous row's. Row
 * taps pass the holder's current adapter position to the supplied OnListItemClickListener, and
 * getItem maps that position back to a journey.
 */
package norsanex.domain.journeyplanner

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.pelvodex.activity.R
import java.text.SimpleDateFormat
import java.util.Locale
import norsanex.model.journey.JourneyMode
import norsanex.model.journey.JourneyModel
import norsanex.util.extensions.inflate
import norsanex.util.extensions.makeGone
import norsanex.util.extensions.makeVisible
import norsanex.util.view.OnListItemClickListener

class JourneysAdapter(
  private val context: Context,
  private val journeys: List<JourneyModel>?,
  private val onListItemClickListener: OnListItemClickListener)
  : RecyclerView.Adapter<JourneysAdapter.ViewHolder>() {

  /**
   * Parses the "yyyy-MM-dd'T'HH:mm" strings in departTime and arriveTime; onBindViewHolder and
   * getJourneyDate both reuse this one instance.
   */
  private val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.UK)

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    return ViewHolder(parent.context.inflate(R.layout.row_journeys, parent))
  }

  /**
   * A null list reports zero rows, so onBindViewHolder and its !! are never reached for it.
   */
  override fun getItemCount(): Int = journeys?.size ?: 0

  override fun onBindViewHolder(h: ViewHolder, position: Int) {
    val journey = journeys!![position]

    val departTime = sdf.parse(journey.departTime)
    // Keeps only hours and minutes, so a value ending "T08:15" is shown as "08:15".
    val sdfOnlyDepartTime = SimpleDateFormat("HH:mm").format(departTime)

    val arriveTime = sdf.parse(journey.arriveTime)
    val sdfOnlyArriveTime = SimpleDateFormat("HH:mm").format(arriveTime)

    h.timetable.text = context.getString(R.string.journey__timetable, sdfOnlyDepartTime, sdfOnlyArriveTime)

    // A missing or non-numeric durationMinutes falls back to 0 and is shown as minutes.
    val durationMinutes: Int = journey.durationMinutes?.toIntOrNull() ?: 0

    // For example, 45 uses the minutes-only string, while 135 splits into 2 hours and 15 minutes.
    if (durationMinutes < 60) {
      h.duration.text = context.getString(R.string.journey__duration_mins, durationMinutes)
    }
    else {
      val hours = durationMinutes / 60
      val mins = durationMinutes % 60

      h.duration.text = context.getString(R.string.journey__duration_hours_mins, hours, mins)
    }

    h.changes.text = context.getString(R.string.journey__changes, journey.changeCount)

    // The position is read at click time rather than captured at bind time, so it stays correct if
    // rows move after binding.
    h.rowRoot.setOnClickListener {
      onRootClick(h.adapterPosition)
    }

    // Every icon is dimmed first because holders are recycled and would otherwise keep the
    // previous row's highlights.
    h.typeWalking.alpha = 0.2f
    h.typeBus.alpha = 0.2f
    h.typeTrain.alpha = 0.2f
    h.typePlain.alpha = 0.2f
    h.typeBoat.alpha = 0.2f

    // Each mode in the journey lights its own icon; a repeated mode just sets the same alpha
    // again.
    journey.journeyModes.forEach {
      when(it) {
        JourneyMode.WALKING -> h.typeWalking.alpha = 1.0f
        JourneyMode.BUS -> h.typeBus.alpha = 1.0f
        JourneyMode.TRAIN -> h.typeTrain.alpha = 1.0f
        JourneyMode.PLAIN -> h.typePlain.alpha = 1.0f
        JourneyMode.BOAT -> h.typeBoat.alpha = 1.0f
      }
    }

    setDateHeader(h, position)
  }

  // Shows the date header only on the first journey of each day
  private fun setDateHeader(h: ViewHolder, position: Int) {
    if (position > 0) {
      val prevDepartTime = getJourneyDate(journeys?.get(position-1))
      val thisDepartTime = getJourneyDate(journeys?.get(position))

      // An empty date is never treated as the same day, so rows whose date could not be formatted
      // keep their header.
      if (prevDepartTime != "" && prevDepartTime == thisDepartTime) {
        h.rowDateHeader.makeGone()
      } else {
        h.rowDateHeader.makeVisible()
      }
    } else {
      h.rowDateHeader.makeVisible()
    }

    // The date text is set even when the header is hidden, so a recycled holder never carries
    // another row's date.
    h.rowJourneyDate.text = getJourneyDate(journeys?.get(position))
  }

  /**
   * Formats the departure day with the pattern "E, d MMM y". Returns an empty string for a null
   * journey or when formatting throws IllegalArgumentException.
   */
  private fun getJourneyDate(journey: JourneyModel?): String {
    return if (journey != null) {
      val date = sdf.parse(journey.departTime)

      try {
        return SimpleDateFormat("E, d MMM y").format(date)
      } catch (e: IllegalArgumentException) {
      }

      return ""
    }
    else {
      ""
    }
  }

  /**
   * Returns null only when the list itself is null; an out-of-range position throws from List.get.
   */
  fun getItem(position: Int): JourneyModel? {
    return journeys?.get(position)
  }

  private fun onRootClick(position: Int) {
    onListItemClickListener.onItemClick(position)
  }

  /**
   * Looks up each row's child views once, when the row is inflated, so binding does not repeat
   * findViewById.
   */
  inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    internal var rowDateHeader: LinearLayout = v.findViewById(R.id.rowJourneysHeader)
    internal var rowJourneyDate: TextView = v.findViewById(R.id.rowJourneysHeaderDate)
    internal var rowRoot: ConstraintLayout = v.findViewById(R.id.rowJourneysRoot)
    internal var timetable: TextView = v.findViewById(R.id.rowJourneysTimetableTextView)
    internal var duration: TextView = v.findViewById(R.id.rowJourneysDurationTextView)
    internal var changes: TextView = v.findViewById(R.id.rowJourneysChangesTextView)
    internal var typeWalking: AppCompatImageView = v.findViewById(R.id.rowJourneysModeWalking)
    internal var typeBus: AppCompatImageView = v.findViewById(R.id.rowJourneysModeBus)
    internal var typeTrain: AppCompatImageView = v.findViewById(R.id.rowJourneysModeTrain)
    internal var typePlain: AppCompatImageView = v.findViewById(R.id.rowJourneysModePlain)
    internal var typeBoat: AppCompatImageView = v.findViewById(R.id.rowJourneysModeBoat)
  }
}
