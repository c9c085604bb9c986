/*
 * Exception that carries a numeric status alongside its message text.
 */
package com.eltator.waiter

class ApiException(val status: Int, message: String) : Exception(message)
