/*
 * Has one abstract method, so a lambda can implement it, and the default methods build OK or ERROR
 * results and pass them to it.
 */
package matrix.mobile.view.core

import org.json.JSONObject

/**
 * The host hands one in with each call and receives every result through [sendPluginResult].
 */
fun interface CallbackContext {

    fun sendPluginResult(result: PluginResult)

    fun success() = sendPluginResult(PluginResult(PluginResult.Status.OK))

    fun success(message: JSONObject) = sendPluginResult(PluginResult(PluginResult.Status.OK, message))

    /**
     * The status name goes in as "code", for example "NO_PERMISSION". JSONObject.put removes the
     * key for a null value, so a null message leaves no "message" field.
     */
    fun error(status: CallbackStatus, message: String? = null) = sendPluginResult(
        PluginResult(PluginResult.Status.ERROR, JSONObject().put("code", status.name).put("message", message))
    )
}
