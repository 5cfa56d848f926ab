/*
 * Checks the geolocation plug-in against Robolectric's location and permission shadows. Each test
 * builds a fresh activity and plug-in, grants permissions on the application, calls execute with a
 * collecting callback and idles the main looper. It then feeds fixes through simulateFix and
 * compares the results that arrived. The result list is captured by the callback, so fixes
 * delivered after call returns still land in the same list.
 */
package matrix.mobile.plugin.geolocation

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import android.os.SystemClock
import matrix.mobile.view.core.CallbackContext
import matrix.mobile.view.core.PluginResult
import matrix.mobile.view.core.PluginResult.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLocationManager
import java.time.Duration

/** Delivers a fix a second after the last, so the request's 10 ms and 1 m limits keep it. */
fun simulateFix(locations: ShadowLocationManager, provider: String, latitude: Double, longitude: Double) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    locations.simulateLocation(Location(provider).apply {
        this.latitude = latitude
        this.longitude = longitude
        time = System.currentTimeMillis()
        // Elapsed realtime is read after the one-second idle, so each fix is newer than the one
        // before.
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
    // Runs the listener callbacks that the simulated location posted, so results are already in
    // the list when simulateFix returns.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Like a device, and unlike Robolectric's own shadow, refuses GPS updates without fine location. */
@Implements(LocationManager::class)
class FineLocationGpsShadow : ShadowLocationManager() {
    @Implementation
    override fun requestLocationUpdates(provider: String, minTime: Long, minDistance: Float, listener: LocationListener) {
        // Requests on any other provider, or any request made while fine location is granted, fall
        // through to the normal shadow.
        if (provider == GPS_PROVIDER && RuntimeEnvironment.getApplication().checkSelfPermission(ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
            throw SecurityException("\"gps\" location provider requires ACCESS_FINE_LOCATION permission.")
        }
        super.requestLocationUpdates(provider, minTime, minDistance, listener)
    }
}

@RunWith(RobolectricTestRunner::class)
class GeolocationTest {

    private lateinit var activity: Activity
    private lateinit var plugin: Geolocation
    private lateinit var locations: ShadowLocationManager

    @Before
    fun attach() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        plugin = Geolocation().apply { pluginActivity = activity }
        locations = shadowOf(activity.getSystemService(LocationManager::class.java))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    /**
     * Asserts that execute returns true for every action, even unknown ones. It then idles so that
     * results posted from the main scope are collected.
     */
    private fun call(action: String, rawArgs: String = "{}"): List<PluginResult> {
        val results = mutableListOf<PluginResult>()
        assertTrue(plugin.execute(action, rawArgs, CallbackContext { results += it }))
        idle()
        return results
    }

    /**
     * Every fix uses longitude 2.0, so the tests tell fixes apart by latitude alone.
     */
    private fun fix(provider: String, latitude: Double) = simulateFix(locations, provider, latitude, 2.0)

    private fun latitudes(results: List<PluginResult>) =
        results.map { it.message!!.getJSONObject("coords").getDouble("latitude") }

    private fun assertError(code: String, results: List<PluginResult>) {
        // Requires exactly one result, with status ERROR and a "code" equal to the CallbackStatus
        // name.
        assertEquals(listOf(Status.ERROR to code), results.map { it.status to it.message!!.getString("code") })
    }

    @Test
    fun getCurrentPositionReportsTheFirstFixOnce() {
        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val results = call("getCurrentPosition")
        fix(GPS_PROVIDER, 10.0)
        fix(GPS_PROVIDER, 20.0)
        assertEquals(listOf(Status.OK), results.map { it.status })
        assertEquals(listOf(10.0), latitudes(results))
        val coords = results[0].message!!.getJSONObject("coords")
        // Pairing has with isNull checks that the key is present with a JSON null; isNull alone is
        // also true when the key is absent.
        assertTrue(coords.isNull("altitudeAccuracy") && coords.has("altitudeAccuracy"))
        assertTrue(coords.isNull("heading") && coords.has("heading"))
    }

    @Test
    fun watchPositionKeepsReportingWithEitherPermission() {
        grant(ACCESS_FINE_LOCATION)
        val results = call("watchPosition", """{"watcherID": "w", "enableHighAccuracy": true}""")
        fix(GPS_PROVIDER, 1.0)
        fix(GPS_PROVIDER, 2.0)
        assertEquals(listOf(1.0, 2.0), latitudes(results))
        // Each watch result keeps the callback open, so later fixes reach the same call.
        assertTrue(results.all { it.status == Status.OK && it.keepCallback })
    }

    @Test
    @Config(shadows = [FineLocationGpsShadow::class])
    fun highAccuracyWatchWithApproximateLocationOnlyAnswersAnError() {
        // With only coarse location the shadow throws on GPS. The test expects that exception to
        // reach the caller as one EXCEPTION error rather than escape.
        grant(ACCESS_COARSE_LOCATION)
        assertError("EXCEPTION", call("watchPosition", """{"watcherID": "w", "enableHighAccuracy": true}"""))
    }

    @Test
    fun clearWatchClosesTheWatchAndStopsItsUpdates() {
        grant(ACCESS_COARSE_LOCATION)
        locations.setProviderEnabled(NETWORK_PROVIDER, true)
        val watch = call("watchPosition", """{"watcherID": "w"}""")
        fix(NETWORK_PROVIDER, 1.0)
        assertEquals(listOf(Status.OK), call("clearWatch", """{"watcherID": "w"}""").map { it.status })
        fix(NETWORK_PROVIDER, 2.0)
        // The watch list ends with its fix and then a closing NO_RESULT with keepCallback false;
        // the fix after clearWatch adds nothing.
        assertEquals(listOf(Status.OK to true, Status.NO_RESULT to false), watch.map { it.status to it.keepCallback })
    }

    @Test
    fun getPermissionAsksForBothAndAnswersWithTheResult() {
        val results = call("getPermission")
        val request = shadowOf(activity).lastRequestedPermission
        // The request code must be 0, the value later passed to onRequestPermissionResult.
        assertEquals(0, request.requestCode)
        assertEquals(setOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), request.requestedPermissions.toSet())
        // No answer is sent until the permission result comes back.
        assertTrue(results.isEmpty())
        plugin.onRequestPermissionResult(0, mapOf(ACCESS_FINE_LOCATION to true, ACCESS_COARSE_LOCATION to true))
        assertEquals(listOf(Status.OK), results.map { it.status })
    }

    @Test
    fun permissionAnswersAndGrantedState() {
        val denied = call("getPermission")
        // One denied permission is enough for ILLEGAL_ACCESS_EXCEPTION.
        plugin.onRequestPermissionResult(0, mapOf(ACCESS_FINE_LOCATION to true, ACCESS_COARSE_LOCATION to false))
        assertEquals(listOf(Status.ILLEGAL_ACCESS_EXCEPTION), denied.map { it.status })

        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // With both permissions already granted, getPermission answers OK on its own, without
        // waiting for a permission result.
        assertEquals(listOf(Status.OK), call("getPermission").map { it.status })
        locations.setProviderEnabled(GPS_PROVIDER, false)
        // Granted permissions are not enough: with GPS disabled, the same call gives an EXCEPTION
        // error.
        assertError("EXCEPTION", call("getPermission"))
    }

    @Test
    fun missingPermissionGivesNoPermission() {
        // With nothing granted, even a watch without high accuracy is refused.
        assertError("NO_PERMISSION", call("watchPosition", """{"watcherID": "w"}"""))
        grant(ACCESS_FINE_LOCATION)
        // getCurrentPosition needs both permissions.
        assertError("NO_PERMISSION", call("getCurrentPosition"))
    }

    @Test
    fun providerChoice() {
        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        locations.setProviderEnabled(GPS_PROVIDER, false)
        // GPS is disabled and this test has not enabled the network provider, so
        // getCurrentPosition is expected to fail with EXCEPTION.
        assertError("EXCEPTION", call("getCurrentPosition"))

        locations.setProviderEnabled(GPS_PROVIDER, true)
        locations.setProviderEnabled(NETWORK_PROVIDER, true)
        val current = call("getCurrentPosition")
        val watch = call("watchPosition", """{"watcherID": "w", "enableHighAccuracy": true}""")
        // The GPS fix comes first at latitude 1.0 and the network fix second at 2.0, so each
        // call's single latitude shows which provider it listened to.
        fix(GPS_PROVIDER, 1.0)
        fix(NETWORK_PROVIDER, 2.0)
        // getCurrentPosition prefers the network; a high-accuracy watch uses GPS alone.
        assertEquals(listOf(2.0), latitudes(current))
        assertEquals(listOf(1.0), latitudes(watch))
    }

    @Test
    fun clearWatchOfUnknownWatcherStillSucceeds() {
        // No permission is granted in this test, yet clearWatch answers OK.
        assertEquals(listOf(Status.OK), call("clearWatch", """{"watcherID": "none"}""").map { it.status })
    }

    @Test
    fun unknownActionGivesNotDefinedAction() {
        // An unknown action still makes execute return true; the failure is reported only through
        // the callback.
        val results = call("fly")
        assertError("NOT_DEFINED_ACTION", results)
        assertEquals("Request Action: fly", results[0].message!!.getString("message"))
    }
}
