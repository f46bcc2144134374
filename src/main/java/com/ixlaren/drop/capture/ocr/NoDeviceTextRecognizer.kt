package com.ixlaren.drop.capture.ocr

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.Image
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.odml.image.MlImage
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.interfaces.Detector
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognizer
import java.nio.ByteBuffer

/**
 * Stand-in for ML Kit's text recognizer where ML Kit can't run (off an Android device, as under
 * Robolectric): every pass fails, so the detector reads with PP-OCR or skips the frame.
 */
object NoDeviceTextRecognizer : TextRecognizer {
  private fun <T> none(): Task<T> = Tasks.forException(IllegalStateException("ML Kit text recognition needs a device"))

  override fun process(image: MlImage): Task<Text> = none()
  override fun process(image: InputImage): Task<Text> = none()
  override fun process(bitmap: Bitmap, rotation: Int): Task<Text> = none()
  override fun process(image: Image, rotation: Int): Task<Text> = none()
  override fun process(image: Image, rotation: Int, matrix: Matrix): Task<Text> = none()
  override fun process(buffer: ByteBuffer, width: Int, height: Int, rotation: Int, format: Int): Task<Text> = none()
  override fun getDetectorType(): Int = Detector.TYPE_TEXT_RECOGNITION
  override fun getOptionalFeatures(): Array<Feature> = emptyArray()
  override fun close() {}
}
