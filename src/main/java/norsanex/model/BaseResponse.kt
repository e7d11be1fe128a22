/*
 * Declares an empty class with no members or behaviour.
 */
package norsanex.model

class BaseResponse
