package com.ixlaren.drop.unlock

import android.view.View
import com.ixlaren.drop.overlay.OverlayLifecycleOwner

/** The floating unlock window shown over other apps, and the lifecycle owner of its composition. */
object UnlockWindow {
    var view: View? = null
    var owner: OverlayLifecycleOwner? = null
}
