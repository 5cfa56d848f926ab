/*
 * Defines what every plug-in supports: the host sets pluginActivity before any call, because the
 * permission helpers read it and reading an unset lateinit throws. Answers to permission requests
 * come back through the overridable hook, and the dispatch itself is left to execute.
 */
package matrix.mobile.base.plugin

import android.app.Activity
import androidx.core.app.ActivityCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import matrix.mobile.view.core.CallbackContext

/**
 * Base class of plug-ins. The host constructs a plug-in, sets its [pluginActivity], calls [execute]
 * for each request and hands permission answers back through [onRequestPermissionResult].
 */
abstract class MatrixMobilePlugin {

    lateinit var pluginActivity: Activity

    // Work launched here runs on the Android main thread, which has a Looper.
    val matrixMobileScope: CoroutineScope = MainScope()

    abstract fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean

    open fun onRequestPermissionResult(requestCode: Int, permissions: Map<String, Boolean>) {}

    open fun hasPermission(): Boolean = true

    /**
     * Uses the activity of the plug-in that is passed in, which need not be this one, together
     * with the caller's request code.
     */
    fun requestPermissions(plugin: MatrixMobilePlugin, requestCode: Int, permissions: Array<String>) {
        ActivityCompat.requestPermissions(plugin.pluginActivity, permissions, requestCode)
    }
}
