package com.ixlaren.drop

import android.content.Intent
import android.net.Uri
import com.ixlaren.drop.ui.control.ControlSheets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app's start from MainActivity: the intents and deep links it takes in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @org.junit.Before
    fun graph() = freshGraph()

    private fun view(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    /** Starts MainActivity with [intent]; true when it took a link (the intent is then consumed). */
    private fun takesLink(intent: Intent): Boolean {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val taken = controller.get().intent.data == null
        controller.pause().stop().destroy()
        return taken
    }

    @Test
    fun deepLinksAndOpenedFilesAreTakenOthersLeft() {
        assertTrue(takesLink(view("subcontrol://marketplace")))
        assertTrue(takesLink(view("SUBCONTROL://marketplace/shares/")))
        assertTrue(takesLink(view("subcontrol://marketplace/ab-1/c_2/install/invite")))
        assertTrue(takesLink(view("subcontrol://effects/glow%2Dv2")))
        // A content Uri opens as a file (the profile import).
        assertTrue(takesLink(view("content://downloads/profile.drop")))

        assertTrue(!takesLink(view("subcontrol://marketplace/ab/cd/bogus")))
        assertTrue(!takesLink(view("subcontrol://effects/.hidden")))
        assertTrue(!takesLink(view("subcontrol://nowhere")))
    }

    @Test
    fun notificationAndPauseExtrasOpenTheInboxAndThePauseSheet() {
        ControlSheets._open.value = null
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent().putExtra("kind", "notification").putExtra("open", "control_pause")).setup()
        val activity = controller.get()
        assertTrue(AppGraph.notifications.sheetOpen.value)
        assertEquals(ControlSheets.Sheet.Pause, ControlSheets.open.value)
        // Both markers are consumed, so a recreation does not reopen them.
        assertNull(activity.intent.getStringExtra("kind"))
        assertNull(activity.intent.getStringExtra("open"))
        controller.pause().stop().destroy()
    }
}
