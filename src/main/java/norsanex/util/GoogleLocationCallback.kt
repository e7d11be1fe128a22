package norsanex.util

interface GoogleLocationCallback {
    /**
     * Either argument may be null when an update carries no location.
     */
    fun updateLocationListener(lat: Double?, lng: Double?)
}
