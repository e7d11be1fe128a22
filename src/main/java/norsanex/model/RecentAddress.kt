package norsanex.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * An address the user picked in the planner, kept in the local database. id is the address's
 * localzId; an address without one gets a generated id.
 */
@Entity(tableName = "recent_addresses")
class RecentAddress() {
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null
    var name: String? = null
    var actualName: String? = null
    var actualArea: String? = null
    var actualCounty: String? = null
    var category: String? = null
    var latitude: Double? = null
    var longitude: Double? = null

    @Ignore
    constructor(address: Address) : this() {
        id = address.localzId
        name = address.name
        actualName = address.actualName
        actualArea = address.actualArea
        actualCounty = address.actualCounty
        category = address.category
        latitude = address.latitude
        longitude = address.longitude
    }
}
