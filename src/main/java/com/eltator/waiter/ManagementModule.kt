package com.eltator.waiter

/**
 * Dashboard and Reports are read-only. Settings is the only singleton module.
 */
internal data class ManagementModule(
    val title: String,
    val path: String,
    val fields: List<FormField> = emptyList(),
    val editable: Boolean = true,
    val deletable: Boolean = true,
    val singleton: Boolean = false
)
