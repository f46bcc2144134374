package com.ixlaren.drop.core.model

import androidx.core.app.NotificationCompat

interface BundleError {
    class BadProfile(message: String) : NotificationCompat.Style(message)

    /**
     * Json puts the given detail inside a fixed message saying the file is not a profile.
     */
    class Json(detail: String) :
        NotificationCompat.Style("not a Sub Control profile file ($detail)")

    class NewerFormat(message: String) : NotificationCompat.Style(message)
}
