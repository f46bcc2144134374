/*
 * Bundles several unrelated helper roles into one class, with `classId` recording which role an
 * instance plays and the untyped `lock` and `runs` fields holding that role's state. Each
 * constructor sets `classId` and fills the two fields with the objects its role needs. Each method
 * then casts those fields to the types its role expects, so a method only works on an instance
 * built by the matching constructor; on any other it fails at the cast. The token-registry role
 * keeps a map of `StartStopToken`s keyed by `WorkGenerationalId`, guarded by the `lock` object.
 * Other roles cover a cross-process file lock, text cursor boundaries, a binder messenger, emoji
 * text-watcher setup and a Compose measure policy.
 */
package androidx.work.impl

import android.content.Context
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.Messenger
import android.os.Parcel
import android.os.RemoteException
import android.text.TextPaint
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.collection.MutableObjectList
import androidx.collection.MutableScatterMap
import androidx.compose.runtime.MovableContentStateReference
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.text.android.selection.SegmentFinder
import androidx.core.provider.`CallbackWrapper$2`
import androidx.core.provider.FontRequestWorker
import androidx.datastore.core.AtomicInt
import androidx.emoji2.viewsintegration.EmojiEditableFactory
import androidx.emoji2.viewsintegration.EmojiTextWatcher
import androidx.work.impl.model.WorkGenerationalId
import com.google.android.gms.cloudmessaging.RegisterRequest
import com.google.android.gms.common.api.ApiMetadata
import com.google.android.gms.common.api.ComplianceOptions
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.common.api.internal.zabp
import com.google.android.gms.common.wrappers.Wrappers
import com.google.android.gms.internal.cloudmessaging.zzd
import com.google.android.gms.internal.cloudmessaging.zze
import com.google.android.gms.internal.cloudmessaging.zzi
import com.google.android.gms.internal.cloudmessaging.zzm
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.zza
import com.google.android.play.core.assetpacks.bm
import com.google.android.play.core.assetpacks.et
import com.google.android.play.core.assetpacks.ew
import com.google.android.play.core.assetpacks.fi
import com.google.android.play.core.assetpacks.internal.aq
import com.google.android.play.core.assetpacks.internal.`as`
import com.google.android.play.core.assetpacks.p
import okhttp3.ConnectionPool
import okhttp3.internal.cache.CacheStrategy
import kotlinx.coroutines.internal.ContextScope
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException

/** A collection of {@link StartStopToken}s for a Processor. */
class StartStopTokens : AppCompatTextView.SuperCaller, SegmentFinder, OnCompleteListener<Any?>,
    RemoteCall<Any?, Any?>, `as` {
    /** Selects which of the roles of this class an instance plays. */
    @JvmField
    var classId: Int = 0

    /**
     * Role-dependent state: the token registry's monitor, a file channel, a text, a layout node, a
     * binder `Messenger`, or a lazy input method manager, depending on the constructor used.
     */
    @JvmField
    var lock: Any? = null

    /**
     * Role-dependent companion to `lock`: the token map, a `FileLock`, a `TextPaint`, a
     * `MutableState`, or a watcher, as set by the constructor.
     */
    @JvmField
    var runs: Any? = null

    /**
     * Generic constructor that stores both fields unchanged; `acquire` uses it with classId 14 to
     * pair a channel with its file lock.
     */
    constructor(lock: Any?, runs: Any?, classId: Int) {
        this.classId = classId
        this.lock = lock
        this.runs = runs
    }

    /**
     * Wraps a binder by its interface descriptor, leaving exactly one field non-null: a platform
     * `Messenger` in `lock` or a compat wrapper in `runs`.
     */
    @Throws(RemoteException::class)
    constructor(binder: IBinder) {
        classId = 9
        val interfaceDescriptor = binder.interfaceDescriptor
        if (interfaceDescriptor == "android.os.IMessenger") {
            lock = Messenger(binder)
            runs = null
        } else {
            // Any descriptor other than the two accepted ones is logged and rejected with
            // `RemoteException`.
            if (interfaceDescriptor != "com.google.android.gms.iid.IMessengerCompat") {
                Log.w("MessengerIpcClient", "Invalid interface descriptor: $interfaceDescriptor")
                throw RemoteException()
            }
            runs = com.google.android.gms.cloudmessaging.zzd(binder)
            lock = null
        }
    }

    /**
     * Pairs a completion source with the object whose `cacheResponse` map `onComplete` later
     * removes it from.
     */
    constructor(runs: CacheStrategy, lock: TaskCompletionSource<*>) {
        classId = 10
        this.lock = lock
        this.runs = runs
    }

    constructor(lock: LayoutNode, policy: MeasurePolicy) {
        classId = 5
        this.lock = lock
        // Wrapping the policy in snapshot state makes reads through `getMeasurePolicyState`
        // observable by Compose.
        runs = mutableStateOf(policy)
    }

    constructor(classId: Int) {
        this.classId = classId
        // Only classId 4 gets two scatter maps and 16 leaves both fields null; every other id
        // becomes a token registry whose `tokenFor`, `contains` and `remove` need the non-null
        // `lock`.
        when (classId) {
            4 -> {
                lock = MutableScatterMap<Any?, Any?>()
                runs = MutableScatterMap<Any?, Any?>()
            }
            16 -> {}
            else -> {
                lock = Any()
                runs = LinkedHashMap<WorkGenerationalId, StartStopToken>()
            }
        }
    }

    /**
     * Stores only the scope; `runs` stays null.
     */
    constructor(lock: ContextScope) {
        classId = 15
        this.lock = lock
    }

    constructor(runs: View) {
        classId = 1
        this.runs = runs
        // `NONE` mode has no synchronization, so `getImm` should be used from a single thread; the
        // service is looked up on first access through the view in `runs`.
        lock = lazy(LazyThreadSafetyMode.NONE) {
            (this.runs as View).context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        }
    }

    constructor(lock: AppCompatAutoCompleteTextView) {
        classId = 8
        this.lock = lock
        val watcher = EmojiTextWatcher(lock)
        runs = watcher
        // The watcher is attached before the editable factory is set.
        lock.addTextChangedListener(watcher)
        // Double-checked locking creates the shared factory once per process; the outer check
        // skips the monitor once it exists.
        if (EmojiEditableFactory.sInstance == null) {
            synchronized(EmojiEditableFactory.INSTANCE_LOCK) {
                if (EmojiEditableFactory.sInstance == null) {
                    val factory = EmojiEditableFactory()
                    try {
                        // Loading with `initialize = false` only resolves the class without
                        // running its static initializers.
                        EmojiEditableFactory.sWatcherClass = Class.forName(
                            "android.text.DynamicLayout\$ChangeWatcher",
                            false,
                            EmojiEditableFactory::class.java.classLoader
                        )
                    } catch (ignored: Throwable) {
                        // the watcher class stays unset when it cannot be loaded
                    }
                    EmojiEditableFactory.sInstance = factory
                }
            }
        }
        // Every view built this way shares the same factory instance.
        lock.setEditableFactory(EmojiEditableFactory.sInstance)
    }

    constructor(view: AppCompatTextView) {
        classId = 2
        runs = view
        lock = view
    }

    override fun a(): Any? {
        // classId 12 builds its result from the delegate of `lock` and a dependency from `runs`;
        // every other id treats `lock` as the dependency source and `runs` as the `fi` passed on.
        when (classId) {
            12 -> {
                val context = ((lock as ConnectionPool).delegate as p).a
                val dependency = (runs as aq).a()
                return bm(context, dependency as et)
            }
            else -> {
                val dependency = (lock as aq).a()
                val runs = this.runs as fi
                val provider = aq(zza(16, runs))
                return ew(dependency as bm, provider)
            }
        }
    }

    override fun accept(clientObject: Any?, source: TaskCompletionSource<Any?>) {
        val api = lock as zzm
        val client = clientObject as zzd
        val callback = zzi(api, source)
        val context = api.zab
        // Falls back to 0 when the app's own package info cannot be found, and this value is
        // stored in the request before it is parceled.
        var versionCode = 0
        try {
            val wrapper = Wrappers.packageManager(context)
            val packageName = context.packageName
            versionCode = wrapper.a.packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (ignored: PackageManager.NameNotFoundException) {
            // the version code stays 0 when the package cannot be found
        }
        val request = runs as RegisterRequest
        request.zzf = versionCode
        val service = client.service as zze
        val options = ComplianceOptions(-1, -1, 0, true)
        val metadata = ApiMetadata(options, false)
        metadata.zze = false
        val metadataFlag = metadata.zze
        val requestMetadata = ApiMetadata(metadata.zzc, true)
        requestMetadata.zze = metadataFlag
        // Follows the binder call layout: interface token, callback binder, then a 1 before each
        // parcelable to mark it non-null.
        val data = Parcel.obtain()
        data.writeInterfaceToken("com.google.android.gms.cloudmessaging.internal.ICloudMessagingService")
        data.writeStrongBinder(callback)
        data.writeInt(1)
        request.writeToParcel(data, 0)
        data.writeInt(1)
        requestMetadata.writeToParcel(data, 0)
        val reply = Parcel.obtain()
        try {
            // Transaction code 1 with flags 0 is a blocking call; `readException` rethrows any
            // exception reported by the remote side.
            service.zza.transact(1, data, reply, 0)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Gets or creates a [StartStopToken] for the provided {@param id}.
     * There is *only* 1 [StartStopToken] per [WorkGenerationalId] - hence the use of an ID.
     */
    @Suppress("UNCHECKED_CAST")
    fun tokenFor(id: WorkGenerationalId): StartStopToken {
        // The map is only read or changed while holding `lock`, so concurrent callers see one
        // token per id: the first call creates it and later calls return the same instance.
        synchronized(lock!!) {
            return (runs as LinkedHashMap<WorkGenerationalId, StartStopToken>).getOrPut(id) { StartStopToken(id) }
        }
    }

    operator fun contains(id: WorkGenerationalId): Boolean {
        synchronized(lock!!) {
            return (runs as LinkedHashMap<*, *>).containsKey(id)
        }
    }

    fun getImm(): InputMethodManager {
        return (lock as Lazy<*>).value as InputMethodManager
    }

    /**
     * Reading the value inside a composition or snapshot observer records a dependency on the
     * policy.
     */
    fun getMeasurePolicyState(): MeasurePolicy {
        return (runs as MutableState<*>).value as MeasurePolicy
    }

    override fun nextEndBoundary(offset: Int): Int {
        val paint = runs as TextPaint
        val text = lock as CharSequence
        // Cursor option 0 is `Paint.CURSOR_AFTER`; the result is -1 when no valid cursor position
        // follows `offset`.
        return paint.getTextRunCursor(text, 0, text.length, false, offset, 0)
    }

    override fun nextStartBoundary(offset: Int): Int {
        val paint = runs as TextPaint
        val text = lock as CharSequence
        val textRunCursor = paint.getTextRunCursor(text, 0, text.length, false, offset, 0)
        // A start boundary is accepted only if another cursor position exists after it, so the
        // last position in the text yields -1.
        if (textRunCursor == -1 ||
            (runs as TextPaint).getTextRunCursor(text, 0, text.length, false, textRunCursor, 0) == -1
        ) {
            return -1
        }
        return textRunCursor
    }

    @Suppress("UNCHECKED_CAST")
    override fun onComplete(task: Task<Any?>) {
        ((runs as CacheStrategy).cacheResponse as MutableMap<Any?, Any?>).remove(lock as TaskCompletionSource<*>)
    }

    fun onTypefaceResult(result: FontRequestWorker.TypefaceResult) {
        val executor = runs as zabp
        val callback = lock as AtomicInt
        val resultCode = result.mResult
        if (resultCode == 0) {
            val typeface = result.mTypeface
            executor.execute(com.google.android.gms.tasks.zzc(callback, typeface, false, 2))
            return
        }
        executor.execute(`CallbackWrapper$2`(resultCode, 0, callback))
    }

    override fun previousEndBoundary(offset: Int): Int {
        val paint = runs as TextPaint
        val text = lock as CharSequence
        // Option 2 is `Paint.CURSOR_BEFORE`; the found position must itself have a position before
        // it, or -1 is returned.
        val textRunCursor = paint.getTextRunCursor(text, 0, text.length, false, offset, 2)
        if (textRunCursor == -1 ||
            (runs as TextPaint).getTextRunCursor(text, 0, text.length, false, textRunCursor, 2) == -1
        ) {
            return -1
        }
        return textRunCursor
    }

    override fun previousStartBoundary(offset: Int): Int {
        val paint = runs as TextPaint
        val text = lock as CharSequence
        // Returns the nearest cursor position before `offset`, or -1 when there is none.
        return paint.getTextRunCursor(text, 0, text.length, false, offset, 2)
    }

    /**
     * Expects the classId 14 layout from `acquire`: the file lock is released before its channel
     * is closed, and I/O errors are only logged.
     */
    fun releaseAndClose() {
        try {
            (runs as FileLock).release()
            (lock as FileChannel).close()
        } catch (e: IOException) {
            Log.e("CrossProcessLock", "encountered error while releasing, ignoring", e)
        }
    }

    /**
     * Removes one exact generation; returns null when no token was registered for it.
     */
    fun remove(id: WorkGenerationalId): StartStopToken? {
        synchronized(lock!!) {
            return (runs as LinkedHashMap<*, *>).remove(id) as StartStopToken?
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun remove(workSpecId: String): List<StartStopToken> {
        synchronized(lock!!) {
            val runs = this.runs as LinkedHashMap<WorkGenerationalId, StartStopToken>
            // `filter` builds a separate map first, so removing matches from `runs` inside
            // `onEach` does not touch the map being iterated; for entries (a, gen 0), (a, gen 1),
            // (b, gen 0), removing "a" returns two tokens and leaves b's.
            val result =
                runs
                    .filter {
                        // iterate over everything
                        // map though the workSpecId property for each entry in the map to filter
                        it.key.workSpecId == workSpecId
                    }
                    .onEach {
                        // iterate over everything that matches to remove it
                        runs.remove(it.key)
                    }
                    .values
            // Copies the values so the returned list does not depend on the temporary filtered
            // map.
            return result.toList()
        }
    }

    override fun setFirstBaselineToTopHeight(height: Int) {
        // Forwards to the text view held in `runs` (classId 2) through its synthetic accessor.
        AppCompatTextView.`access$1001`(runs as AppCompatTextView, height)
    }

    override fun setLastBaselineToBottomHeight(height: Int) {
        AppCompatTextView.`access$1101`(runs as AppCompatTextView, height)
    }

    @Suppress("UNCHECKED_CAST")
    fun usedContainer(reference: MovableContentStateReference) {
        // Returns quietly when the reference is absent or maps to an empty list; a non-empty list
        // ends in an exception.
        val value = (runs as MutableScatterMap<Any?, Any?>)[reference]
        if (value != null) {
            val list = value as MutableObjectList<*>
            if (list.size > 0) {
                throw ClassCastException()
            }
        }
    }

    companion object {
        @JvmStatic
        fun acquire(context: Context): StartStopTokens? {
            var fileLock: FileLock? = null
            var channel: FileChannel? = null
            try {
                // The lock file lives in the app's private files directory, so processes of the
                // same app contend on it.
                val file = File(context.filesDir, "generatefid.lock")
                channel = RandomAccessFile(file, "rw").channel
                // `FileChannel.lock` blocks until this process holds an exclusive lock on the
                // whole file.
                fileLock = channel.lock()
                return StartStopTokens(channel, fileLock, 14)
            } catch (e: Throwable) {
                // Only I/O errors, JVM `Error`s and `OverlappingFileLockException` (thrown when
                // this JVM already holds the lock) are absorbed; anything else propagates.
                if (e !is IOException && e !is Error && e !is OverlappingFileLockException) {
                    throw e
                }
                Log.e("CrossProcessLock", "encountered error while creating and acquiring the lock, ignoring", e)
                // Partially acquired resources are released best-effort, with any further I/O
                // error ignored.
                if (fileLock != null) {
                    try {
                        fileLock.release()
                    } catch (ignored: IOException) {
                    }
                }
                if (channel != null) {
                    try {
                        channel.close()
                    } catch (ignored: IOException) {
                    }
                }
                // Returning null signals that no lock is held, so callers must check for null
                // before using the result.
                return null
            }
        }
    }
}
