/*
 * Caches the viewer's city and state in private shared preferences, counting them as present only
 * within a day of the last save. resolveIfNeeded asks the fused location client for one
 * balanced-power fix, looks up its address on an IO coroutine with a Brazilian Portuguese locale,
 * saves the result and then calls onResolved. The resolving flag stops overlapping calls from
 * starting a second lookup.
 */
package com.lorvero.lorvero.ui.circle

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Geocoder

import androidx.core.content.ContextCompat
import androidx.core.content.edit

import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.lorvero.lorvero.Graph

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object ViewerCityStore {
    private const val PREF = "viewer_city"

    private val prefs: SharedPreferences
        get() = Graph.appContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    // Cached city is valid for one day.
    private val fresh: Boolean
        get() = System.currentTimeMillis() - prefs.getLong("at", 0L) < 24L * 60 * 60 * 1000

    /**
     * Without a saved "at", the timestamp reads 0, so both getters return null; a save made 25
     * hours ago also reads null.
     */
    val cidade: String?
        get() = if (fresh) prefs.getString("cidade", null) else null
    val estado: String?
        get() = if (fresh) prefs.getString("estado", null) else null

    fun hasPermission(context: Context): Boolean {
        val coarse = Manifest.permission.ACCESS_COARSE_LOCATION
        return ContextCompat.checkSelfPermission(context, coarse) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Volatile because the listener callbacks and the IO coroutine both read and write it.
     */
    @Volatile var resolving = false

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun resolveIfNeeded(context: Context, onResolved: () -> Unit) {
        // Returns without calling onResolved when the cache is fresh, a lookup is already running,
        // or coarse location isn't granted.
        if (fresh || resolving || !hasPermission(context)) return
        resolving = true
        runCatching {
            LocationServices.getFusedLocationProviderClient(context.applicationContext)
                .getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null)
                .addOnSuccessListener { location ->
                    if (location == null) {
                        resolving = false
                        return@addOnSuccessListener
                    }
                    // getFromLocation blocks, so it runs on the IO dispatcher; SupervisorJob stops
                    // one failed launch from cancelling later ones.
                    scope.launch {
                        runCatching {
                            @Suppress("DEPRECATION")
                            val address = Geocoder(Graph.appContext, Locale("pt", "BR"))
                                .getFromLocation(location.latitude, location.longitude, 1)
                                ?.firstOrNull()
                            // A null or empty city saves nothing and skips onResolved.
                            val city = address?.locality ?: address?.subAdminArea
                            if (!city.isNullOrEmpty()) {
                                prefs.edit {
                                    putString("cidade", city)
                                    putString("estado", BrazilStates.code(address?.adminArea))
                                    putLong("at", System.currentTimeMillis())
                                }
                                // Runs on the IO thread after the edit, so cidade and estado
                                // already return the new values.
                                onResolved()
                            }
                        }
                        // Cleared whether the lookup saved a city, found none, or threw inside
                        // runCatching.
                        resolving = false
                    }
                }
                .addOnFailureListener { resolving = false }
        }.onFailure { resolving = false }
    }
}
