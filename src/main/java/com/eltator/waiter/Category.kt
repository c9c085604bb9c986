/*
 * Category record; both fields have defaults, so it builds without arguments.
 */
package com.eltator.waiter

data class Category(
    val id: Int = 0,
    val name: String = ""
)
