/*
 * Implements several unrelated callback and factory interfaces in one class, so each override
 * stands alone and no instance state links them. The create step wires up and starts a cleaner,
 * selectModule picks a module version, then unwraps a notification intent, and the rest are
 * pass-throughs or no-ops.
 */
package androidx.collection.internal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.profileinstaller.ProfileInstaller.DiagnosticsCallback
import com.google.android.gms.cloudmessaging.CloudMessage
import com.google.android.gms.dynamite.DynamiteModule.VersionPolicy
import com.google.android.gms.dynamite.DynamiteModule.VersionPolicy.IVersions
import com.google.android.gms.dynamite.DynamiteModule.VersionPolicy.SelectionResult
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbkf
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zboi
import com.google.android.gms.internal.mlkit_vision_text_common.zzu
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.zzc
import com.google.android.gms.tasks.zzw
import com.google.android.play.core.assetpacks.bf
import com.google.firebase.components.ComponentFactory
import com.google.mlkit.common.sdkinternal.Cleaner
import com.google.mlkit.common.sdkinternal.zzd
import com.google.mlkit.vision.text.Text.TextBlock
import okhttp3.Request.Builder
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class Lock : DiagnosticsCallback, Continuation<Any?, Any?>, VersionPolicy, bf, ComponentFactory<Any>,
    zzu, zbkf {

    /**
     * Identity mapping: any input, including zero or negatives, is returned unchanged.
     */
    override fun a(value: Int): Int = value

    /** Builds an ML Kit cleaner and starts its daemon thread. */
    override fun create(builder: Builder): Any {
        val cleaner = Cleaner()
        val action = com.google.mlkit.common.sdkinternal.zza(0)
        val queue = cleaner.zza
        val refs = cleaner.zzb
        refs.add(zzd(cleaner, queue, refs, action))
        val runnable = zzc(queue, refs, false, 27)
        val thread = Thread(runnable, "MlKitCleaner")
        // The daemon flag keeps this thread from holding the process alive, and it is set before
        // start because it cannot change afterwards.
        thread.isDaemon = true
        thread.start()
        return cleaner
    }

    /**
     * Both callbacks ignore their input.
     */
    override fun onDiagnosticReceived() {}

    override fun onResultReceived(code: Int, data: Any?) {}

    /** Prefers the local module version, falling back to the remote one. */
    override fun selectModule(context: Context, moduleId: String, versions: IVersions): SelectionResult {
        val result = SelectionResult()
        result.localVersion = versions.zzb(context, moduleId)
        // A local version of 5 returns selection -1 at once and skips the remote query; local 0
        // with remote 3 gives selection 1; both 0 leaves selection untouched.
        if (result.localVersion != 0) {
            result.selection = -1
            return result
        }
        result.remoteVersion = versions.zza(context, moduleId, true)
        if (result.remoteVersion != 0) {
            result.selection = 1
        }
        return result
    }

    override fun then(task: zzw): Any? {
        // A null or non-Bundle result throws on the cast, while a Bundle without notification_data
        // yields null.
        val data = (task.result as Bundle).getParcelable<Intent>("notification_data")
        if (data != null) {
            return CloudMessage(data)
        }
        return null
    }

    /**
     * Unchecked casts throw ClassCastException when handed any other type.
     */
    override fun zba(o: Any?): String = (o as zboi).zba

    override fun zza(o: Any?): Any? = (o as TextBlock).zza()

    companion object {
        @JvmField
        var DEFAULT: Lock? = null

        @JvmField
        var singleton: Lock? = null

        @JvmField
        var instance: Lock? = null

        // Only shared is built when the companion loads; the three nullable fields stay null
        // unless assigned.
        @JvmField
        val shared = Lock()
    }
}
