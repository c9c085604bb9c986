package com.eltator.waiter

import com.google.gson.JsonObject

/**
 * Dashboard and Reports are read-only. Settings is the only singleton module.
 */
internal data class ManagementModule(
    val title: String,
    val path: String,
    val fields: List<FormField> = emptyList(),
    val editable: Boolean = true,
    val deletable: Boolean = true,
    val singleton: Boolean = false,
    // Only relabels the delete button as Archive; the request is the same DELETE.
    val archiveDelete: Boolean = false
)

/** One form field. kind is text, int, decimal, percentage, pin, bool, date, choice or reference. */
internal data class FormField(
    val key: String,
    val label: String,
    val kind: String = "text",
    val required: Boolean = true,
    val options: List<String> = emptyList(),
    val source: String = "",
    val initial: String = ""
)

/**
 * A form opened on path with method. initial prefills the fields; a blank method opens it read-only.
 */
internal class Editor(
    val title: String,
    val path: String,
    val method: String,
    val fields: List<FormField>,
    val initial: JsonObject? = null
)

/** A request that waits for the user's yes: method on path, with an optional body. */
internal data class Confirmation(
    val title: String,
    val path: String,
    val method: String,
    val body: Any? = null
)
