package norsanex.domain.authentication

/**
 * token is "" when the response had none.
 */
class SignInResponse(val token: String)
