/*
 * Holds the waiter app's screen state in one StateFlow and runs every server request through go,
 * which launches it in viewModelScope, tracks the job and turns failures into a screen message.
 * The order of use is connect, which loads the shop's usable staff, then login, which checks the
 * chosen account against that list and loads the restaurant data. Each action that changes orders
 * or tables reloads all restaurant data afterwards. Logout cancels the tracked jobs and clears the
 * signed-in data, while changeShop also resets the shop.
 */
package com.eltator.waiter

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class WaiterViewModel : ViewModel() {
    internal val api = Api()
    private val jobs = mutableListOf<Job>()
    // Visible requests still running: the loading flag stays on until the last of them ends.
    private var visibleRequests = 0
    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    fun connect(shop: String) = go {
        val cleanShop = shop.trim()
        // Only accounts that are both active and allowed in the app are offered; an empty result
        // fails through check, and go shows its message.
        val staff = api.staff(cleanShop).filter { it.isActive && it.canUseApp }
        check(staff.isNotEmpty()) { "Shop found, but no active staff accounts exist. Create a staff member first." }
        _ui.value = _ui.value.copy(shop = cleanShop, staffMembers = staff)
    }

    fun login(staffId: Int, pin: String) = go {
        val ready = _ui.value
        // Relies on connect having filled staffMembers, so an id from a stale or empty list is
        // rejected before any request.
        check(ready.staffMembers.any { it.id == staffId }) { "Please choose a staff account." }
        val user = api.login(ready.shop, staffId, pin)
        check(user.canUseApp) { "This role does not have access to this app." }
        _ui.value = ready.copy(waiter = user)
        loadRestaurantData(ready.shop)
    }

    fun refresh() = go {
        val shop = _ui.value.shop
        if (shop.isNotBlank() && _ui.value.waiter != null) loadRestaurantData(shop)
    }

    fun autoRefresh() {
        // Skips while a visible request is showing loading; the quiet request itself neither sets
        // loading nor replaces the error on screen.
        if (_ui.value.loading) return
        go(showLoading = false, reportErrors = false) {
            val shop = _ui.value.shop
            if (shop.isNotBlank() && _ui.value.waiter != null) loadRestaurantData(shop)
        }
    }

    /**
     * The six requests run in parallel, and a failure in any of them except settings fails the
     * whole reload, so nothing is written.
     */
    private suspend fun loadRestaurantData(shop: String) = coroutineScope {
        val floorsJob = async { api.floors(shop) }
        val categoriesJob = async { api.categories(shop) }
        val tablesJob = async { api.tables(shop) }
        val menuJob = async { api.menu(shop) }
        val ordersJob = async { api.orders(shop) }
        // Settings are optional: any failure yields null and the current values are kept.
        val settingsJob = async {
            runCatching {
                JsonParser.parseString(api.call("api/settings", shop)).asJsonObject
            }.getOrNull()
        }
        val floors = floorsJob.await()
        val categories = categoriesJob.await()
        val tables = tablesJob.await()
        val menu = menuJob.await().filter { it.isAvailable }
        val orders = ordersJob.await()
        val systemSettings = settingsJob.await()
        // Fields not set in the copy below come from this snapshot, taken after every request
        // finishes, so what other requests changed meanwhile stays.
        val current = _ui.value
        _ui.value = current.copy(
            categories = categories,
            floors = floors,
            tables = tables,
            menu = menu,
            orders = orders,
            language = systemSettings
                ?.text("language")
                .orEmpty()
                .ifBlank { _ui.value.language },
            taxRate = systemSettings
                ?.text("taxRate")
                ?.toDoubleOrNull()
                ?: _ui.value.taxRate
        )
    }

    fun applyLanguage(language: String) {
        // Any other code is ignored and the language stays as it is.
        if (language in setOf("en-US", "my-MM")) {
            _ui.value = _ui.value.copy(language = language)
        }
    }

    fun order(
        table: Int?,
        isTakeaway: Boolean,
        lines: List<CartLine>,
        notes: String,
        checkout: Map<String, Double>? = null,
        done: (Order) -> Unit
    ) = go {
        val state = _ui.value
        val waiter = state.waiter ?: error("Please sign in again.")
        // The callback gets the created order before the reload, so it still runs if the reload
        // then fails.
        done(api.create(state.shop, table, isTakeaway, waiter.id, lines, notes, checkout))
        loadRestaurantData(state.shop)
    }

    fun move(order: Int, table: Int) = go {
        val shop = _ui.value.shop
        api.move(shop, order, table)
        loadRestaurantData(_ui.value.shop)
    }

    fun releasePaidTable(table: Int, done: () -> Unit) = go {
        api.call("api/tables/$table/release-paid", _ui.value.shop, "POST")
        loadRestaurantData(_ui.value.shop)
        // Runs only after the reload succeeds, so a failed reload skips it.
        done()
    }

    fun requestCheckout(order: Int) = go {
        val shop = _ui.value.shop
        api.requestCheckout(shop, order)
        loadRestaurantData(_ui.value.shop)
    }

    fun logout() {
        // Running requests are cancelled first so none of them writes restaurant data back after
        // the reset below.
        jobs.forEach { it.cancel() }
        jobs.clear()
        api.logout()
        _ui.value = _ui.value.copy(
            waiter = null,
            categories = emptyList(),
            floors = emptyList(),
            tables = emptyList(),
            menu = emptyList(),
            orders = emptyList(),
            error = "",
            myShift = ShiftState.Off,
        )
    }

    fun clockIn() {
        // Stores only the start time in milliseconds in local state; no request is made.
        _ui.value = _ui.value.copy(myShift = ShiftState.On(System.currentTimeMillis()))
    }

    fun clockOut() {
        _ui.value = _ui.value.copy(myShift = ShiftState.Off)
    }

    fun changeShop() {
        logout()
        // logout clears the signed-in data, and this also drops the shop and staff list so connect
        // must run again.
        _ui.value = UiState()
    }

    fun clearError() {
        _ui.value = _ui.value.copy(error = "")
    }

    private fun go(
        showLoading: Boolean = true,
        reportErrors: Boolean = true,
        block: suspend () -> Unit
    ): Job {
        val job = viewModelScope.launch {
            // Counter example: two visible requests raise it to 2; when one ends it falls to 1 and
            // loading stays true.
            if (showLoading) visibleRequests++
            // A background refresh leaves the visible state alone, the error on screen included.
            _ui.value = _ui.value.copy(loading = visibleRequests > 0, error = if (reportErrors) "" else _ui.value.error)
            try {
                block()
            } catch (error: CancellationException) {
                // Cancellation is passed on, so a cancelled request ends quietly without an error
                // message.
                throw error
            } catch (error: Exception) {
                // A 401 status signs the waiter out before the message is set.
                if (error is ApiException && error.status == 401) logout()
                val message = if (error is IOException) {
                    "Cannot reach the restaurant server. Check your internet connection and try again."
                } else {
                    error.message ?: "Request failed."
                }
                if (reportErrors) _ui.value = _ui.value.copy(error = message)
            } finally {
                // Runs on success, failure and cancellation alike, so the counter returns to its
                // earlier value.
                if (showLoading) visibleRequests--
                _ui.value = _ui.value.copy(loading = visibleRequests > 0)
            }
        }
        // Finished jobs are dropped on each launch so the list used by logout does not keep
        // growing.
        jobs.removeAll { it.isCompleted }
        jobs.add(job)
        return job
    }
}
