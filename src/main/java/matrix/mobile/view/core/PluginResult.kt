/*
 * Holds one result sent to the host: a status, an optional JSON body and whether the callback
 * stays open.
 */
package matrix.mobile.view.core

import org.json.JSONObject

class PluginResult(val status: Status, val message: JSONObject? = null) {

    // When true, the host keeps the web callback open for later results.
    var keepCallback = false

    enum class Status { OK, NO_RESULT, ILLEGAL_ACCESS_EXCEPTION, ERROR }
}
