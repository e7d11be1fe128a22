/*
 * Plain holder for a sign-up account's fields, each defaulting to zero or an empty string.
 */
package norsanex.domain.authentication

open class SignUpResponse {
    var id: Int = 0
    var status: Int = 0
    var email: String = ""
    var firstName: String = ""
    var lastName: String = ""
    var phone: String = ""
    var statusLevel: String = ""
    var created: String = ""
    var language: String = ""
}
