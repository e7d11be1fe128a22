/*
 * Pairs a Gson-mapped key with a display name, and toString returns the name. The companion holds
 * two key constants for the time modes.
 */
package norsanex.model

import com.google.gson.annotations.SerializedName

open class TimeMode(
    @field:SerializedName("key") var key: String,
    @field:SerializedName("name") var name: String
) {
    override fun toString(): String = name

    companion object {
        const val LEAVE_AFTER = "LeaveAfter"
        const val ARRIVE_BY = "ArriveBy"
    }
}
