package com.ixlaren.drop.capture.ocr

import android.os.SystemClock
import com.ixlaren.drop.stubs.ModelFileStub
import java.io.File
import java.net.URL
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OcrModelStoreTest {
  @Test
  fun keptFileIsNotFetchedAgainAndAWrongHashPutsTheNextTryOff() {
    ModelFileStub().use { stub ->
      System.setProperty("drop.download.base", stub.base)
      try {
        val dir = Files.createTempDirectory("ocr").toFile()
        File(dir, OcrModelStore.DET.file).writeBytes(byteArrayOf(1))
        val rec = URL(OcrModelStore.REC.url).path
        stub.files[rec] = ByteArray(1000) { 7 }
        val store = OcrModelStore(dir)
        assertNull(store.ready.value)
        store.busy.set(true)

        store.ensure()
        // Only the missing file is asked for; the served bytes fail the SHA-256 check.
        assertEquals(listOf(rec), stub.requests)
        assertNull(store.ready.value)
        assertFalse(File(dir, OcrModelStore.REC.file).exists())
        assertFalse(File(dir, OcrModelStore.REC.file + ".partial").exists())
        assertTrue(store.backoff.nextAtMs >= SystemClock.elapsedRealtime() + 30_000L)
        assertFalse(store.busy.get())

        // Both files at their final names are ready as they are, unhashed.
        File(dir, OcrModelStore.REC.file).writeBytes(byteArrayOf(2))
        store.ensure()
        assertEquals(OcrModelStore.Models(File(dir, OcrModelStore.DET.file), File(dir, OcrModelStore.REC.file)), store.ready.value)
        assertEquals(1, stub.requests.size)
        assertEquals(Long.MIN_VALUE, store.backoff.nextAtMs)
      } finally {
        System.clearProperty("drop.download.base")
      }
    }
  }
}
