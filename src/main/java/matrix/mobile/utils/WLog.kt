/*
 * Sends debug messages straight to Android's Log with the same tag and text.
 */
package matrix.mobile.utils

import android.util.Log

object WLog {

    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }
}
