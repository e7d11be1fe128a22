/*
 * Serializable set of travel modes a journey can be tagged with.
 */
package norsanex.model.journey

import java.io.Serializable

enum class JourneyMode : Serializable {
    WALKING,
    BUS,
    TRAIN,
    PLAIN,
    BOAT
}
