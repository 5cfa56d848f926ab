/*
 * Drives the geolocation plug-in through one scripted session and prints each result without
 * asserting anything. It asks for permission, grants it, enables both providers, takes a single
 * position, watches through two fixes and then clears the watch. Each execute call idles the main
 * looper, so work the plug-in posts finishes before the next step starts.
 */
package matrix.mobile.plugin.geolocation

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.location.LocationManager
import android.os.Looper
import matrix.mobile.view.core.CallbackContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the host app that loads the plug-in: it attaches Geolocation to an activity, calls
 * execute as the web view would and prints every result. Robolectric's shadow LocationManager
 * stands in for the device's location providers. Run: mvn -B test -Dtest=GeolocationExample
 */
@RunWith(RobolectricTestRunner::class)
class GeolocationExample {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val plugin = Geolocation().apply { pluginActivity = activity }
        val locations = shadowOf(activity.getSystemService(LocationManager::class.java))
        // Running the queued main-looper tasks lets the plug-in's main-scope work and the location
        // callbacks reach the printing callback.
        fun idle() = shadowOf(Looper.getMainLooper()).idle()
        fun execute(action: String, rawArgs: String = "{}") {
            plugin.execute(action, rawArgs, CallbackContext {
                println("$action: ${it.status} keepCallback=${it.keepCallback} ${it.message ?: ""}")
            })
            idle()
        }
        fun fix(provider: String, latitude: Double, longitude: Double) {
            println("-- fix from $provider at $latitude, $longitude")
            simulateFix(locations, provider, latitude, longitude)
        }

        execute("getPermission")
        println("-- activity asked for: " + shadowOf(activity).lastRequestedPermission.requestedPermissions.joinToString())
        // Granting on the application makes later self-permission checks pass; the answer map
        // passed next does not change that state.
        shadowOf(activity.application).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // Request code 0 matches the code that the tests expect getPermission to request with.
        plugin.onRequestPermissionResult(0, mapOf(ACCESS_FINE_LOCATION to true, ACCESS_COARSE_LOCATION to true))

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)

        execute("getCurrentPosition")
        fix(LocationManager.NETWORK_PROVIDER, 37.5665, 126.978)

        execute("watchPosition", """{"watcherID": "example", "enableHighAccuracy": true}""")
        fix(LocationManager.GPS_PROVIDER, 35.1796, 129.0756)
        fix(LocationManager.GPS_PROVIDER, 33.4996, 126.5312)

        execute("clearWatch", """{"watcherID": "example"}""")
        // The tests expect a watch to get no further results after clearWatch, so this fix should
        // print only its own marker line.
        fix(LocationManager.GPS_PROVIDER, 36.3504, 127.3845)
    }
}
