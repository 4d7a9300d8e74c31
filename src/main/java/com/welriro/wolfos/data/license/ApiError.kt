/*
 * Holds the optional code and message read from a server error body.
 */
package com.welriro.wolfos.data.license

data class ApiError(val code: String?, val message: String?)
