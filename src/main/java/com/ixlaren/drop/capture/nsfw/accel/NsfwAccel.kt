/*
 * Builds a hardware backend for the classifier by name and publishes what the accelerators are
 * doing through a StateFlow. For "nnapi" it builds an ONNX Runtime session directly. For
 * "litert-gpu" it needs a model file for the exact input size, fetched through store, plus a GPU
 * that LiteRT reports. For "qnn" it needs a package directory matched to the Hexagon architecture,
 * loads its native libraries once per process under a lock on QnnRuntime, and then builds a
 * session on an NPU device. store must be set before either of the last two can return anything
 * but null.
 */
package com.ixlaren.drop.capture.nsfw.accel

import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtHardwareDevice
import ai.onnxruntime.OrtSession
import android.system.Os
import android.util.Log
import com.google.ai.edge.litert.Accelerator
import com.google.ai.edge.litert.CompiledModel
import com.ixlaren.drop.capture.OrtSessions
import com.ixlaren.drop.capture.nsfw.NsfwBackend
import com.ixlaren.drop.capture.nsfw.NsfwModel
import com.ixlaren.drop.capture.nsfw.NsfwSession
import com.ixlaren.drop.capture.nsfw.OrtBackend
import com.ixlaren.drop.capture.nsfw.symbolicSize
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Request
import java.io.File

/**
 * The accelerators the classifier would rather run on, and the files each of
 * them needs before it can.
 */
internal object NsfwAccel {

    /**
     * Starts as Idle; report is the only writer.
     */
    private val _status = MutableStateFlow<AccelStatus>(AccelStatus.Idle)
    val status: StateFlow<AccelStatus> = _status.asStateFlow()

    /** Whether an unmetered network is up. */
    var unmetered: () -> Boolean = { false }

    /**
     * Left unset, this makes build return null for "litert-gpu" and "qnn", while "nnapi" still
     * works.
     */
    lateinit var store: Request
    lateinit var cacheDir: File

    /** How much of the files in flight have arrived, or null when nothing is. */
    fun downloading(): Float? {
        // Checked first so that reading store before it is set gives null rather than
        // UninitializedPropertyAccessException.
        if (!::store.isInitialized) return null
        val s = store
        val sizes = s.lazyCacheControl.value
        if (sizes.isEmpty()) return null
        // Returns one minus the mean of the map's values; for example, values 0.2 and 0.6 average
        // 0.4 and give 0.6.
        val average = sizes.values.average()
        return 1f - average.toFloat()
    }

    /**
     * Logs only on a change, so repeated reports of the same status add no log lines; the
     * assignment still runs every time.
     */
    fun report(status: AccelStatus) {
        if (status != _status.value) {
            Log.i("OrtNsfwDetector", "accel: $status")
        }
        _status.value = status
    }

    /**
     * Builds the backend called [name] for [model] at [width]x[height], fetching
     * the files it needs first where it may. Null if that backend is closed here.
     */
    suspend fun build(name: String, model: NsfwModel, file: File, width: Int, height: Int): NsfwBackend? =
        when (name) {
            "nnapi" -> {
                // Called before the session is built, so the attempt is recorded even if building
                // then throws.
                AccelVerdicts.trying(file, name)
                val session = NsfwSession.build(model, file, true, false, 1, width, height)
                OrtBackend(name, session)
            }
            "litert-gpu" -> {
                // Keyed by the exact (width, height) pair. A size with no file, an unset store or
                // an absent GPU all lead to null without any download.
                val litert = AccelFiles.litert[width to height]
                    ?.takeIf { ::store.isInitialized && LiteRtGpu.available }
                if (litert == null) null
                else store.ensure(litert)?.let {
                    AccelVerdicts.trying(file, name)
                    // The output shape handed on is [1, attrs, size / attrs]. For example, 8400
                    // floats with attrs 84 give [1, 84, 100].
                    LiteRtGpu.Backend(
                        CompiledModel.create(it.absolutePath, CompiledModel.Options(Accelerator.GPU), LiteRtGpu.env),
                        model.attrs,
                    )
                }
            }
            "qnn" -> {
                val arch = hexagonArch()
                val package_ =
                    if (::store.isInitialized) hexagonArch()?.let { AccelFiles.qnn[it] }
                    else null
                // A directory: the on-disk copy is used if there is one. Otherwise it is fetched
                // only while unmetered() is true, and is null if not.
                val premise = if (package_ != null) {
                    // Fetched only on an unmetered network when not already on disk.
                    store.local(package_) ?: if (unmetered()) store.ensure(package_) else null
                } else null
                when {
                    // A missing architecture or package returns null before anything is recorded
                    // or loaded.
                    arch == null || premise == null -> null
                    else -> {
                        AccelVerdicts.trying(file, name)
                        // The QNN libraries load once per process; a failed load is not retried.
                        val ready = synchronized(QnnRuntime) {
                            // Ready only if this same directory was loaded before. A package for a
                            // different directory, or any earlier failure, gives false, because
                            // libraries cannot be swapped once loaded.
                            if (QnnRuntime.loaded == premise) {
                                true
                            } else if (!QnnRuntime.failed && QnnRuntime.loaded == null) {
                                try {
                                    // Set before any System.load, with the package directory
                                    // listed ahead of the vendor and system paths and an existing
                                    // value overwritten.
                                    Os.setenv(
                                        "ADSP_LIBRARY_PATH",
                                        listOf(
                                            premise.absolutePath, "/vendor/dsp/cdsp", "/vendor/lib/rfsa/adsp",
                                            "/system/lib/rfsa/adsp", "/dsp",
                                        ).joinToString(";"),
                                        true,
                                    )
                                    premise.listFiles()?.forEach { it.setReadOnly() }
                                    // Loaded in this order; the stub's file name carries the
                                    // architecture, as in "libQnnHtpV${arch}Stub.so".
                                    for (library in listOf(
                                        "libQnnSystem.so", "libQnnHtpV${arch}Stub.so",
                                        "libQnnHtpPrepare.so", "libQnnHtp.so",
                                    )) {
                                        System.load(File(premise, library).absolutePath)
                                    }
                                    OrtEnvironment.getEnvironment().registerExecutionProviderLibrary(
                                        "QNNExecutionProvider",
                                        File(premise, "libonnxruntime_providers_qnn.so").absolutePath,
                                    )
                                    QnnRuntime.loaded = premise
                                    true
                                } catch (e: Throwable) {
                                    Log.w("OrtNsfwDetector", "accel: QNN would not load", e)
                                    QnnRuntime.failed = true
                                    false
                                }
                            } else {
                                false
                            }
                        }
                        if (!ready) {
                            null
                        } else {
                            // Read after the lock is released; ready being true means it was set
                            // inside the lock.
                            val loaded = QnnRuntime.loaded ?: throw IllegalStateException("QNN not loaded")
                            val devices = OrtEnvironment.getEnvironment().epDevices.filter {
                                it.epName == "QNNExecutionProvider" &&
                                    it.device.type == OrtHardwareDevice.OrtHardwareDeviceType.NPU
                            }
                            // Unlike the other paths, no NPU throws out of build instead of
                            // returning null.
                            if (devices.isEmpty()) throw IllegalStateException("QNN found no NPU")
                            val label = "qnn htp v$arch"
                            // use closes the options once the session has been created from them.
                            val session = OrtSession.SessionOptions().use { options ->
                                options.setIntraOpNumThreads(1)
                                options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                                options.addConfigEntry("session.intra_op.allow_spinning", "0")
                                // Fixes batch to 1 and the spatial dimensions to the requested
                                // size, so the session sees static shapes.
                                if (model.symbolicSize) {
                                    options.setSymbolicDimensionValue("batch", 1L)
                                    options.setSymbolicDimensionValue("height", height.toLong())
                                    options.setSymbolicDimensionValue("width", width.toLong())
                                }
                                // The QNN provider gets the HTP library from the loaded directory,
                                // along with the same architecture used to name the stub.
                                options.addExecutionProvider(
                                    devices,
                                    mapOf(
                                        "backend_path" to File(loaded, "libQnnHtp.so").absolutePath,
                                        "htp_arch" to arch,
                                        "htp_performance_mode" to "sustained_high_performance",
                                        "enable_htp_fp16_precision" to "1",
                                    ),
                                )
                                Log.i("OrtNsfwDetector", "nsfw: loading model from $file at ${width}x$height ($label)")
                                OrtSessions.create(file.absolutePath, options, false)
                            }
                            OrtBackend(name, session)
                        }
                    }
                }
            }
            else -> null
        }
}
