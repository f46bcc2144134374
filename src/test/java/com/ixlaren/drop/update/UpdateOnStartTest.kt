package com.ixlaren.drop.update

import com.ixlaren.drop.MainActivity
import com.ixlaren.drop.stubs.UpdateManifestStub
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app checks the update manifest on start (DropApplication's keeper) and offers a newer build. */
@RunWith(RobolectricTestRunner::class)
class UpdateOnStartTest {
    companion object {
        private val stub = UpdateManifestStub("9.0", mapOf("android" to "https://dl.example/drop.apk"))

        // Set before the application starts, so its first check reads the stand-in manifest.
        @JvmStatic @BeforeClass
        fun url() { System.setProperty("drop.update.url", stub.url) }

        @JvmStatic @AfterClass
        fun close() {
            stub.close()
            System.clearProperty("drop.update.url")
        }
    }

    @Test
    fun theStartCheckOffersTheNewerAndroidBuild() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val end = System.currentTimeMillis() + 30_000
        while (UpdateChecker.available.value == null && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(UpdateChecker.UpdateInfo("9.0", "https://dl.example/drop.apk"), UpdateChecker.available.value)
        controller.pause().stop().destroy()
    }
}
