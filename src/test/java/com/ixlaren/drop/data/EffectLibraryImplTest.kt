package com.ixlaren.drop.data

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EffectLibraryImplTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun userEffectIsImportedFromAUriListedAndDeleted() = runBlocking {
        val resolver = ApplicationProvider.getApplicationContext<Context>().contentResolver
        val library = EffectLibraryImpl(tmp.root, resolver, Dispatchers.IO)
        val builtIns = library.effects.first()
        assertTrue(builtIns.any { it.name == "hypno_spiral" })
        assertEquals(EffectLibraryImpl.BUILT_INS, builtIns)

        val uri = Uri.parse("content://docs.example/fx/My Pixels.dropeffect")
        val text = """{"type":"pixelate","name":"My Pixels","version":1,"params":{}}"""
        shadowOf(resolver).registerInputStream(uri, ByteArrayInputStream(text.toByteArray()))
        val imported = library.import(uri).getOrThrow()
        assertEquals("My Pixels", imported.name)
        assertTrue(File(tmp.root, "effects/my_pixels.dropeffect").isFile)
        // A fresh library on the same folder finds the file.
        val again = EffectLibraryImpl(tmp.root, resolver, Dispatchers.IO)
        assertEquals(imported, again.effects.first().last())

        again.delete("My Pixels")
        assertFalse(File(tmp.root, "effects/my_pixels.dropeffect").exists())
        assertEquals(EffectLibraryImpl.BUILT_INS, again.effects.first())
    }

    @Test
    fun builtInsCannotBeDeletedAndBadFilesAreRefused() = runBlocking {
        val resolver = ApplicationProvider.getApplicationContext<Context>().contentResolver
        val library = EffectLibraryImpl(tmp.root, resolver, Dispatchers.IO)
        assertTrue(runCatching { library.delete("hypno_spiral") }.isFailure)
        val uri = Uri.parse("content://docs.example/fx/bad.dropeffect")
        shadowOf(resolver).registerInputStream(uri, ByteArrayInputStream("{\"type\":\"no_such\",\"name\":\"x\"}".toByteArray()))
        assertTrue(library.import(uri).isFailure)
    }
}
