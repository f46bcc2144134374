/*
 * Failure kinds for a profile bundle, each with a display message.
 */
package com.ixlaren.drop.core.model

sealed class BundleError(val message: String) {
    class BadProfile(message: String) : BundleError(message)

    class Json(detail: String) :
        BundleError("not a Sub Control profile file ($detail)")

    class NewerFormat(message: String) : BundleError(message)
}
