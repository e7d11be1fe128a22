/*
 * Lets the user choose when a journey happens and writes that choice into the shared planner
 * request. When the view is created, it loads the request's stored time and mode into a private
 * working Calendar, or shows the current time if the request has none. It then wires the
 * leave/arrive tabs, the Now, Today and Tomorrow shortcuts, and the date and time dialogs, and
 * each of these edits the working Calendar and redraws the two text fields. Nothing reaches the
 * view model until Done is pressed, which writes the mode, the calendar and a formatted string,
 * notifies the request and goes back.
 */
package norsanex.domain.journeyplanner

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.pelvodex.activity.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class JourneyPlannerDateFragment : Fragment() {

    private lateinit var journeyViewModel: JourneyViewModel
    /**
     * Holds either "LeaveAfter" or "ArriveBy", and is copied into the request only when Done is
     * pressed.
     */
    private var timeMode: String? = "LeaveAfter" // or ArriveBy
    /**
     * The working date and time; every button and dialog edits this object, and the Now, Today and
     * Tomorrow buttons replace it.
     */
    private var journeyCalendar = Calendar.getInstance()

    companion object {
        private const val TIME_FORMAT = "HH:mm"
        private const val DATE_FORMAT = "dd-MM-yyyy"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_journey_date, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view model is scoped to the hosting activity, so this screen edits the same request
        // instance that the activity's other screens hold.
        journeyViewModel = ViewModelProviders.of(activity!!).get(JourneyViewModel::class.java)

        view.findViewById<AppCompatImageView>(R.id.toolbarBackBtn).setOnClickListener {
            activity?.onBackPressed()
        }

        view.findViewById<AppCompatTextView>(R.id.toolbarTitle).setText(R.string.planner___toolbar_title)


        // Selecting a tab shows it in white and the other tab in grey, so the white tab marks the
        // current timeMode.
        view.findViewById<AppCompatTextView>(R.id.journeyDateDepartingTextView).setOnClickListener {
            timeMode = "LeaveAfter"
            requireView().findViewById<AppCompatTextView>(R.id.journeyDateDepartingTextView).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.white))
            requireView().findViewById<AppCompatTextView>(R.id.journeyDateArrivingTextView).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.main_grey_bg))
        }

        view.findViewById<AppCompatTextView>(R.id.journeyDateArrivingTextView).setOnClickListener {
            timeMode = "ArriveBy"
            requireView().findViewById<AppCompatTextView>(R.id.journeyDateDepartingTextView).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.main_grey_bg))
            requireView().findViewById<AppCompatTextView>(R.id.journeyDateArrivingTextView).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.white))
        }

        view.findViewById<AppCompatTextView>(R.id.journeyDateBtnDone).setOnClickListener {
            setJourneyDateAndTime()
        }

        // The shortcut buttons all follow one pattern: every shortcut is reset to white, then the
        // pressed one is turned grey to mark it as selected.
        view.findViewById<AppCompatTextView>(R.id.journeyDateBtnNow).setOnClickListener {
            journeyCalendar = Calendar.getInstance()
            setTimeString(journeyCalendar.time)
            setDateString(journeyCalendar.time)
            resetNowTodayTomorrowPickers()
            requireView().findViewById<AppCompatTextView>(R.id.journeyDateBtnNow).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.main_grey_bg))
        }

        view.findViewById<AppCompatTextView>(R.id.journeyDateBtnToday).setOnClickListener {
            // A fresh calendar takes today's date; the hour and minute shown in the time field are
            // kept.
            journeyCalendar = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, journeyCalendar.get(Calendar.HOUR_OF_DAY))
                set(Calendar.MINUTE, journeyCalendar.get(Calendar.MINUTE))
            }
            setDateString(journeyCalendar.time)
            resetNowTodayTomorrowPickers()
            requireView().findViewById<AppCompatTextView>(R.id.journeyDateBtnToday).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.main_grey_bg))
        }

        view.findViewById<AppCompatTextView>(R.id.journeyDateBtnTomorrow).setOnClickListener {
            // Tomorrow's date, with the hour and minute shown in the time field kept.
            journeyCalendar = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, journeyCalendar.get(Calendar.HOUR_OF_DAY))
                set(Calendar.MINUTE, journeyCalendar.get(Calendar.MINUTE))
            }
            // Calendar.add carries over into the month and year, so adding a day to a month's last
            // day gives the first day of the next month.
            journeyCalendar.add(Calendar.DAY_OF_MONTH, 1)
            setDateString(journeyCalendar.time)
            resetNowTodayTomorrowPickers()
            requireView().findViewById<AppCompatTextView>(R.id.journeyDateBtnTomorrow).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.main_grey_bg))
        }

        setDateTimePickers()
    }

    /**
     * The dialogs always open at the clock time read here, not at the working Calendar's value,
     * because these values are captured once per view creation.
     */
    private fun setDateTimePickers(){
        val mCurrentTime = Calendar.getInstance()
        val year = mCurrentTime.get(Calendar.YEAR)
        val month = mCurrentTime.get(Calendar.MONTH)
        val day = mCurrentTime.get(Calendar.DAY_OF_MONTH)
        val hour = mCurrentTime.get(Calendar.HOUR_OF_DAY)
        val minute = mCurrentTime.get(Calendar.MINUTE)

        if (journeyViewModel.journeyPlannerRequest.dateCalendar != null){
            timeMode = journeyViewModel.journeyPlannerRequest.timeMode
            // callOnClick runs the Arriving tab's listener, which sets timeMode again and swaps
            // the tab highlight to match the stored mode.
            if (timeMode == "ArriveBy") requireView().findViewById<AppCompatTextView>(R.id.journeyDateArrivingTextView).callOnClick()
            // A copy of the request's Calendar, so picker edits reach the request only on Done.
            journeyCalendar = journeyViewModel.journeyPlannerRequest.dateCalendar?.clone() as Calendar
            setTimeString(journeyViewModel.journeyPlannerRequest.dateCalendar?.time)
            setDateString(journeyViewModel.journeyPlannerRequest.dateCalendar?.time)
        }else{
            setTimeString(mCurrentTime.time)
            setDateString(mCurrentTime.time)
        }

        // Only the hour and minute are changed, so the chosen date and the existing seconds are
        // kept; the shortcut highlights are cleared because the time is now custom.
        val mTimeSetListener = TimePickerDialog.OnTimeSetListener { view, hour, minute ->
            journeyCalendar.set(Calendar.HOUR_OF_DAY, hour)
            journeyCalendar.set(Calendar.MINUTE, minute)

            setTimeString(journeyCalendar.time)
            resetNowTodayTomorrowPickers()
        }

        // The indexed set assigns year, month and day together; DatePickerDialog gives a
        // zero-based month, which matches Calendar's own numbering.
        val mDateSetListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            journeyCalendar[year, monthOfYear] = dayOfMonth

            setDateString(journeyCalendar.time)
            resetNowTodayTomorrowPickers()
        }

        requireView().findViewById<AppCompatTextView>(R.id.journeyDateTextView).setOnClickListener {
            DatePickerDialog(
                    context!!,
                    mDateSetListener,
                    year, month, day
            ).show()
        }

        requireView().findViewById<AppCompatTextView>(R.id.journeyTimeTextView).setOnClickListener {
            TimePickerDialog(
                    context!!,
                    mTimeSetListener,
                    hour, minute, true).show()
        }
    }

    /**
     * Turns all three shortcut buttons white so that none looks selected, and is called before a
     * shortcut marks itself and after any manual edit.
     */
    private fun resetNowTodayTomorrowPickers(){
        requireView().findViewById<AppCompatTextView>(R.id.journeyDateBtnNow).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.white))
        requireView().findViewById<AppCompatTextView>(R.id.journeyDateBtnToday).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.white))
        requireView().findViewById<AppCompatTextView>(R.id.journeyDateBtnTomorrow).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.white))
    }

    private fun setTimeString(date: Date?){
        // A pattern of HH:mm gives 24-hour time, so 9:05 pm is shown as "21:05".
        val timeFormat = SimpleDateFormat(TIME_FORMAT, Locale.UK)
        requireView().findViewById<AppCompatTextView>(R.id.journeyTimeTextView).setText(timeFormat.format(date))
    }

    private fun setDateString(date: Date?){
        // A Locale is built on each call; a null date passed from the request path would make
        // format throw.
        val dateFormat = SimpleDateFormat(DATE_FORMAT, Locale.UK)
        requireView().findViewById<AppCompatTextView>(R.id.journeyDateTextView).setText(dateFormat.format(date))
    }

    private fun setJourneyDateAndTime(){
        // The working Calendar object itself is stored rather than a copy, along with a
        // "yyyy-MM-dd HH:mm:ss" string of the same instant; the request is notified only after all
        // three fields are set, and then the screen closes.
        journeyViewModel.journeyPlannerRequest.timeMode = timeMode
        journeyViewModel.journeyPlannerRequest.dateCalendar = journeyCalendar

        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK)
        journeyViewModel.journeyPlannerRequest.dateTime = dateFormat.format(journeyCalendar.time)
        journeyViewModel.journeyPlannerRequest.notifyDataSetChanged()
        activity?.onBackPressed()
    }

}
