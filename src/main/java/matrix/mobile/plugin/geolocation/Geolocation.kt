/*
 * Bridges web-style geolocation requests to Android's LocationManager and returns results as JSON
 * through CallbackContext. execute dispatches on the action string; the position and watch actions
 * run inside matrixMobileScope, and the watch actions first parse rawArgs with Gson into a
 * GeolocationWatcher. A one-shot position request keeps its listener in a single field. Active
 * watches are kept in watchMap by watcherID until clearWatch removes them. Fixes are turned into a
 * coords-plus-timestamp object, and permission prompts are answered later in
 * onRequestPermissionResult through the callback that execute last stored.
 */
package matrix.mobile.plugin.geolocation

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import androidx.core.app.ActivityCompat
import com.google.gson.Gson
import kotlinx.coroutines.launch
import matrix.mobile.base.plugin.MatrixMobilePlugin
import matrix.mobile.utils.WLog
import matrix.mobile.view.core.CallbackContext
import matrix.mobile.view.core.CallbackStatus
import matrix.mobile.view.core.PermissionHelper
import matrix.mobile.view.core.PluginResult
import org.json.JSONObject

class Geolocation : MatrixMobilePlugin() {

    companion object {
        const val TAG = "GeolocationPlugin"
    }

    /**
     * Overwritten by every execute call, whatever the action, so onRequestPermissionResult replies
     * to whichever request came last, not necessarily the one that triggered the prompt.
     */
    var context: CallbackContext? = null
    /**
     * Resolved from pluginActivity on first access and then shared by the position and watch
     * methods; isGPSOn looks up its own instance instead.
     */
    private val locationManager by lazy {
        pluginActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }
    /**
     * Only one pending one-shot request exists at a time; a new getCurrentPosition unregisters the
     * previous listener, so that earlier caller gets no fix.
     */
    private var getCurrentLocationListener: LocationListener? = null
    /**
     * Maps watcherID to the callback and listener of a watch; clearWatchPosition looks entries up
     * here to release the callback and unregister the listener.
     */
    private val watchMap = hashMapOf<String, Pair<CallbackContext?, LocationListener>>()

    /**
     * Filled by Gson from rawArgs; keys absent from the JSON leave the matching properties null,
     * which is why they are nullable.
     */
    data class GeolocationWatcher(
        val watcherID: String,
        val maximumAge: Int?,
        val timeout: Long?,
        val enableHighAccuracy: Boolean?
    )

    @SuppressLint("MissingPermission")
    private fun getCurrentPosition(callbackContext: CallbackContext?) {
        val hasFineLocation = ActivityCompat.checkSelfPermission(
            pluginActivity,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val hasCoarseLocation = ActivityCompat.checkSelfPermission(
            pluginActivity,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Both permissions are required here, whereas startWatchPosition accepts either one.
        if (hasFineLocation && hasCoarseLocation) {
            try {
                // Clears any earlier pending request before the field is replaced, so that
                // listener is not left registered with no way to reach it.
                removeGetCurrentLocationListener()

                val isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                val isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

                // One-shot listener: reports the first fix and unregisters itself.
                getCurrentLocationListener = LocationListener { location ->
                    callbackContext?.success(convertToWebElement(location))
                    removeGetCurrentLocationListener()
                }

                // The network provider is preferred and GPS is used only when network is disabled;
                // the arguments ask for updates at most every 10 ms and after 1 m of movement.
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        10,
                        1f,
                        getCurrentLocationListener!!
                    )
                } else if (isGPSEnabled) {
                    locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        10,
                        1f,
                        getCurrentLocationListener!!
                    )
                } else {
                    callbackContext?.error(CallbackStatus.EXCEPTION, "not supported location provider in device.")
                }
            } catch (e: Exception) {
                // Catches whatever requestLocationUpdates or the provider checks throw and reports
                // the message as an EXCEPTION error.
                callbackContext?.error(CallbackStatus.EXCEPTION, "failed to getCurrentPosition (${e.message})")
            }
        } else {
            callbackContext?.error(CallbackStatus.NO_PERMISSION)
        }
    }

    private fun removeGetCurrentLocationListener() {
        if (getCurrentLocationListener != null) {
            locationManager.removeUpdates(getCurrentLocationListener!!)
            getCurrentLocationListener = null
        }
    }

    @SuppressLint("MissingPermission")
    internal fun startWatchPosition(watcherData: GeolocationWatcher, callbackContext: CallbackContext?) {
        // A missing or null flag selects the network provider below.
        val enableHighAccuracy = watcherData.enableHighAccuracy ?: false

        val locationListener = LocationListener { location ->
            WLog.d(TAG, "Location Listener. ${location.provider}, lat = ${location.latitude}, long = ${location.longitude}")
            val result = PluginResult(PluginResult.Status.OK, convertToWebElement(location))
            // keepCallback stays true so every later fix goes to the same web callback instead of
            // closing it after the first.
            result.keepCallback = true
            callbackContext?.sendPluginResult(result)
        }

        // Registered before the permission check, so clearWatchPosition can find the entry even
        // when the request below is refused or never made.
        watchMap[watcherData.watcherID] = Pair(callbackContext, locationListener)

        val hasFineLocation = ActivityCompat.checkSelfPermission(
            pluginActivity,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val hasCoarseLocation = ActivityCompat.checkSelfPermission(
            pluginActivity,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Either permission is enough here.
        if (hasFineLocation || hasCoarseLocation) {
            // High accuracy uses GPS only, otherwise network only, with no fallback between them.
            // If the chosen provider is disabled, nothing is requested and an error is sent.
            if (enableHighAccuracy) {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    try {
                        locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            10,
                            1f,
                            locationListener
                        )
                    } catch (e: SecurityException) {
                        // GPS needs fine location; coarse alone is refused.
                        callbackContext?.error(CallbackStatus.EXCEPTION, "failed to watchPosition (${e.message})")
                    }
                } else {
                    callbackContext?.error(CallbackStatus.EXCEPTION, "not supported location provider in device.")
                }
            } else {
                // Network is used only when high accuracy is off, and nothing falls back to GPS if
                // network is disabled.
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        10,
                        1f,
                        locationListener
                    )
                } else {
                    callbackContext?.error(CallbackStatus.EXCEPTION, "not supported location provider in device.")
                }
            }
        } else {
            callbackContext?.error(CallbackStatus.NO_PERMISSION)
        }
    }

    internal fun clearWatchPosition(watcherData: GeolocationWatcher, callbackContext: CallbackContext?) {
        // For an unknown watcherID both lookups are null; the removeUpdates call then throws on
        // the null listener, the catch swallows it, and success is still sent.
        val callbackContextNoResult = watchMap[watcherData.watcherID]?.first
        val locationListener = watchMap[watcherData.watcherID]?.second

        try {
            // Clean up params of previous callback.
            val result = PluginResult(PluginResult.Status.NO_RESULT)
            result.keepCallback = false
            callbackContextNoResult?.sendPluginResult(result)

            // Clean up location provider listener
            locationManager.removeUpdates(locationListener!!)
            // Removed only after removeUpdates succeeds, so a failed unregister leaves the entry
            // in place.
            watchMap.remove(watcherData.watcherID)
        } catch (ignore: Exception) {
        } finally {
            // Runs in every case, so the caller of clearWatch always sees success, even when
            // nothing was found or removed.
            callbackContext?.success()
        }
    }

    private fun convertToWebElement(location: Location): JSONObject {
        val webLocation = JSONObject()
        val coords = JSONObject()
        coords.put("accuracy", location.accuracy)
        coords.put("altitude", location.altitude)
        // altitudeAccuracy and heading are always sent as JSON null; altitude and speed are copied
        // as Location reports them, which is 0.0 when the fix lacks them.
        coords.put("altitudeAccuracy", JSONObject.NULL)
        coords.put("heading", JSONObject.NULL)
        coords.put("latitude", location.latitude)
        coords.put("longitude", location.longitude)
        coords.put("speed", location.speed)
        webLocation.put("coords", coords)
        // The time the fix was taken.
        webLocation.put("timestamp", location.time)
        return webLocation
    }

    /**
     * Checks GPS only, so getPermission reports "GPS is unavailable." even when the network
     * provider is on.
     */
    private fun isGPSOn(): Boolean {
        val locationManager = pluginActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * hasPermission checks this whole list, and getPermission requests it in one prompt.
     */
    var permissions = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    /**
     * Every action, including an unknown one, returns true. The coroutine actions return before
     * their work runs, and their results arrive later through callbackContext.
     */
    override fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean {
        context = callbackContext
        when (action) {
            "watchPosition" -> {
                matrixMobileScope.launch {
                    val watcherData = Gson().fromJson(rawArgs, GeolocationWatcher::class.java)
                    startWatchPosition(watcherData, callbackContext)
                }
                return true
            }
            "clearWatch" -> {
                matrixMobileScope.launch {
                    val watcherData = Gson().fromJson(rawArgs, GeolocationWatcher::class.java)
                    clearWatchPosition(watcherData, callbackContext)
                }
                return true
            }
            "getPermission" -> {
                // When permission is already held the reply is immediate; otherwise the answer
                // comes later in onRequestPermissionResult through the stored context.
                if (hasPermission()) {
                        if (isGPSOn()) {
                            callbackContext.success()
                        } else {
                            callbackContext.error(CallbackStatus.EXCEPTION, "GPS is unavailable.")
                        }
                } else {
                    // requestCode 0 is not checked by onRequestPermissionResult.
                    requestPermissions(this, 0, permissions)
                }
                return true
            }
            "getCurrentPosition" -> {
                matrixMobileScope.launch {
                    getCurrentPosition(callbackContext)
                }
                return true
            }
        }
        // Reached only when no branch above returned.
        callbackContext.error(CallbackStatus.NOT_DEFINED_ACTION, "Request Action: $action")
        return true
    }

    override fun onRequestPermissionResult(requestCode: Int, permissions: Map<String, Boolean>) {
        if (context != null) {
            val callbackContext = context
            // One denial is enough to answer ILLEGAL_ACCESS_EXCEPTION; for example, coarse granted
            // and fine denied is a denial. An empty map falls through to OK. Unlike the direct
            // path in getPermission, GPS state is not checked after a grant.
            for (isGranted in permissions.values) {
                if (!isGranted) {
                    WLog.d(TAG, "Permission Denied!")
                    val result = PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION)
                    callbackContext!!.sendPluginResult(result)
                    return
                }
            }
            val result = PluginResult(PluginResult.Status.OK)
            callbackContext!!.sendPluginResult(result)
        }
    }

    /**
     * Returns true only when every entry in permissions is granted according to PermissionHelper.
     */
    override fun hasPermission(): Boolean {
        for (p in permissions) {
            if (!PermissionHelper.hasPermission(this, p)) {
                return false
            }
        }
        return true
    }
}
