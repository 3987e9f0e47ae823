/*
 * Carries a numeric status or API code with the server's message.
 */
package com.welverex.webapp.network

class ApiException(val code: Int, override val message: String) : Exception(message)
