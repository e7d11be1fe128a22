/*
 * Click callbacks that the auth fragments send to their hosting activity.
 */
package norsanex.domain.authentication

interface AuthFragmentsListener {
    fun onSignInClick()
    fun onCreateAccountClick()
    fun proceedAsGuest()
}
