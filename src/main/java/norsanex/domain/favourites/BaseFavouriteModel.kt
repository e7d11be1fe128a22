/*
 * Turns the three kinds of favourite (journeys, bus stops and timetables) into one common shape:
 * an id, a TYPE tag, a display description and the two notification flags. The constructor is
 * private, so instances come only from the companion's factory methods. Each factory copies its
 * source's id and flags and sets its own TYPE.
 */
package norsanex.domain.favourites

import java.io.Serializable

open class BaseFavouriteModel private constructor() : Serializable {
    var id: Int? = null
    var type: TYPE? = null
    var description: String? = null
    var notifyByEmail: Boolean = false
    var notifyBySms: Boolean = false

    enum class TYPE {
        JOURNEY,
        BUS_STOP,
        TIMETABLE
    }

    companion object {
        fun fromFavouriteJourney(journey: FavouriteJourney): BaseFavouriteModel {
            return BaseFavouriteModel().apply {
                id = journey.id
                type = TYPE.JOURNEY
                // Joins from and to with " - ", so "A" and "B" give "A - B", and a null end is
                // printed as "null".
                description = String.format("%s - %s", journey.from, journey.to)
                notifyByEmail = journey.notifyByEmail
                notifyBySms = journey.notifyBySms
            }
        }

        fun fromFavouriteBusStop(busStop: FavouriteBusStop): BaseFavouriteModel {
            return BaseFavouriteModel().apply {
                id = busStop.id
                type = TYPE.BUS_STOP
                description = busStop.reference
                notifyByEmail = busStop.notifyByEmail
                notifyBySms = busStop.notifyBySms
            }
        }

        fun fromFavouriteTimeTable(timeTable: FavouriteTimetable): BaseFavouriteModel{
            return BaseFavouriteModel().apply {
                id = timeTable.id
                type = TYPE.TIMETABLE
                description = timeTable.description
                notifyByEmail = timeTable.notifyByEmail
                notifyBySms = timeTable.notifyBySms
            }
        }
    }
}
