/*
 * Checks one runtime permission through the plug-in's activity, so pluginActivity must be set
 * before this is called.
 */
package matrix.mobile.view.core

import android.content.pm.PackageManager
import matrix.mobile.base.plugin.MatrixMobilePlugin

object PermissionHelper {

    fun hasPermission(plugin: MatrixMobilePlugin, permission: String): Boolean =
        plugin.pluginActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
