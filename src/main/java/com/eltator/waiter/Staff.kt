/*
 * Staff member record; every field has a default, and accessToken defaults to null.
 */
package com.eltator.waiter

data class Staff(
    val id: Int = 0,
    val fullName: String = "",
    val role: String = "",
    val isActive: Boolean = true,
    val accessToken: String? = null
)
