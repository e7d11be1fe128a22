/*
 * Pairs a Gson-mapped key with a display name, and toString returns only the name.
 */
package norsanex.model

import com.google.gson.annotations.SerializedName

open class Region(
    @field:SerializedName("key") var key: String,
    @field:SerializedName("name") var name: String
) {
    override fun toString(): String = name
}
