package norsanex.model

import java.io.Serializable

/**
 * Filled by JsonMapper.getOperators. Serializable because JourneyRequest.selectedOperators goes
 * into a Bundle.
 */
class Operator : Serializable {
    var id: String = ""
    var name: String = ""
    var group: Int = 0
    var index: Int = 0
    var selected: Boolean = false

    /**
     * The id: selectedOperators.joinToString(";") gives the planner's service_providers value.
     */
    override fun toString(): String = id
}
