package com.ixlaren.drop.data

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
class MediaAssetsTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun importedImageLandsInTheMediaFolderAndIsListed() = runBlocking {
        val resolver = ApplicationProvider.getApplicationContext<Context>().contentResolver
        val uri = Uri.parse("content://docs.example/media/cat.png")
        val bytes = byteArrayOf(1, 2, 3, 4)
        shadowOf(resolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        val assets = MediaAssets(File(tmp.root, "media"), resolver)

        val entry = assets.import(uri).getOrThrow()
        assertEquals(MediaAssets.Entry("cat.png", "cat.png", MediaAssets.Kind.Image, 4L), entry)
        assertTrue(File(tmp.root, "media/cat.png").readBytes().contentEquals(bytes))
        assertEquals(listOf(entry), assets.list())

        // A second copy under the same name gets a free name instead of overwriting.
        shadowOf(resolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        assertEquals("cat (2).png", assets.import(uri).getOrThrow().name)
    }

    @Test
    fun aFileThatIsNeitherImageNorAudioIsRefused() = runBlocking {
        val resolver = ApplicationProvider.getApplicationContext<Context>().contentResolver
        val uri = Uri.parse("content://docs.example/media/notes.txt")
        shadowOf(resolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(1)))
        val assets = MediaAssets(File(tmp.root, "media"), resolver)
        assertTrue(assets.import(uri).isFailure)
        assertEquals(emptyList<MediaAssets.Entry>(), assets.list())
    }
}
