package com.ixlaren.drop.capture.nsfw

import com.ixlaren.drop.stubs.ModelFileStub
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NsfwModelStoreTest {
  private lateinit var stub: ModelFileStub
  private lateinit var dir: File
  private val path = "/example-author/MobileNetV2-nsfw/resolve/main/model.onnx"

  @Before
  fun setUp() {
    stub = ModelFileStub()
    System.setProperty("drop.download.base", stub.base)
    dir = Files.createTempDirectory("models").toFile()
  }

  @After
  fun tearDown() {
    System.clearProperty("drop.download.base")
    stub.close()
  }

  @Test
  fun downloadFromTheStandInIsKeptOnlyWhenItsHashMatches() = runBlocking {
    // The stand-in serves bytes that are not the published model: the SHA-256 check refuses them.
    stub.files[path] = ByteArray(4096) { it.toByte() }
    val store = NsfwModelStore(dir, NsfwModel.MOBILENET_V2)
    assertEquals(ModelState.Missing, store.state.value)
    assertNull(store.ensure())
    assertEquals(listOf(path), stub.requests)
    val failed = store.state.value as ModelState.Failed
    assertTrue(failed.reason, failed.reason.contains("sha256 mismatch"))
    assertFalse(File(dir, "nsfw-mobilenet-v2.onnx").exists())
    assertFalse(File(dir, "nsfw-mobilenet-v2.onnx.partial").exists())

    // A failure clears the in-flight download, so the next ensure asks again.
    stub.files.remove(path)
    assertNull(store.ensure())
    assertEquals(2, stub.requests.size)
    assertTrue((store.state.value as ModelState.Failed).reason.contains("HTTP 404"))
  }

  @Test
  fun aFileAtItsFinalNameIsReadyWithoutADownload() = runBlocking {
    val kept = File(dir, "nsfw-mobilenet-v2.onnx").apply { writeBytes(byteArrayOf(1, 2, 3)) }
    val store = NsfwModelStore(dir, NsfwModel.MOBILENET_V2)
    assertEquals(ModelState.Ready(kept), store.state.value)
    assertEquals(kept, store.ensure())
    assertEquals(emptyList<String>(), stub.requests)

    // A model made by a desktop script has nothing to download.
    val scripted = NsfwModelStore(dir, NsfwModel.NUDENET_320N)
    assertTrue(scripted.state.value is ModelState.Failed)
    assertNull(scripted.ensure())
    assertEquals(emptyList<String>(), stub.requests)
  }
}
