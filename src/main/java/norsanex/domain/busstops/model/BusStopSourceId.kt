package norsanex.domain.busstops.model

import java.io.Serializable

/**
 * An entry of "SourceIds" / "TripSourceIds". Nothing reads its contents.
 */
class BusStopSourceId : Serializable
