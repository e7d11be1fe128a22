package norsanex.util.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import norsanex.model.RecentAddress

@Dao
interface RecentAddressDao {

    @Query("SELECT * FROM recent_addresses")
    fun getAllRecentAddresses(): LiveData<List<RecentAddress>>

    /**
     * Blocking: call it off the main thread. An address already saved (same id) is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(recentAddress: RecentAddress)
}
