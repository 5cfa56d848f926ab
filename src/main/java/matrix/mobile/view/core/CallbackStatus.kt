/*
 * Only the names of these values are sent, as the "code" field of error results.
 */
package matrix.mobile.view.core

enum class CallbackStatus { EXCEPTION, NO_PERMISSION, NOT_DEFINED_ACTION }
