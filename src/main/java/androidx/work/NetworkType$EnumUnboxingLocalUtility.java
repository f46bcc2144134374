/*
 * Static helpers that turn the int codes 1 to 6 into network-requirement and work-state names,
 * join strings, build one-entry HashMaps keyed by Class, and make unmodifiable copies of maps.
 * closeAndAwait closes a resource or shuts down an executor and waits for it. buildFieldDescriptor
 * stores a value in an OperationImpl's map and builds a descriptor from that map. Most methods
 * work only on their arguments; buildFieldDescriptor is the one that changes an object passed in.
 */
package androidx.work;

import androidx.compose.ui.input.key.Key_androidKt;
import androidx.compose.ui.internal.InlineClassHelperKt;
import androidx.startup.StartupException;
import androidx.work.impl.OperationImpl;

import com.google.android.gms.internal.mlkit_vision_common.zzad;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbth;
import com.google.android.gms.internal.mlkit_vision_text_common.zzcs;
import com.google.android.gms.internal.mlkit_vision_text_common.zzcx;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.proto.AtProtobuf$ProtobufImpl;
import com.ixlaren.drop.ui.rules.TokenBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public abstract class NetworkType$EnumUnboxingLocalUtility {
    /**
     * Adds i2 and i3 to the value zbth.zbD gives for i, using plain int arithmetic, so a sum past
     * Integer.MAX_VALUE wraps.
     */
    public static int sumOfThree(int i, int i2, int i3) {
        return i2 + zbth.zbD(i) + i3;
    }

    /**
     * Codes 1 to 6 map in order, so 3 gives "UNMETERED"; 0, negatives or anything above 6 give the
     * four-letter text "null", not a null reference.
     */
    public static String stringValueOf(int i) {
        switch (i) {
            case 1:
                return "NOT_REQUIRED";
            case 2:
                return "CONNECTED";
            case 3:
                return "UNMETERED";
            case 4:
                return "NOT_ROAMING";
            case 5:
                return "METERED";
            case 6:
                return "TEMPORARILY_UNMETERED";
            default:
                return "null";
        }
    }

    /**
     * Same 1 to 6 numbering as the network names; codes 3, 4 and 6 here are the ones _isFinished
     * treats as finished.
     */
    public static String stringValueOfState(int i) {
        switch (i) {
            case 1:
                return "ENQUEUED";
            case 2:
                return "RUNNING";
            case 3:
                return "SUCCEEDED";
            case 4:
                return "FAILED";
            case 5:
                return "BLOCKED";
            case 6:
                return "CANCELLED";
            default:
                return "null";
        }
    }

    public static int sumOfFour(int i, int i2, int i3, int i4) {
        return i3 + i2 + zbth.zbD(i) + i4;
    }

    public static Map toUnmodifiableMap(HashMap hashMap) {
        // Copying first means later changes to hashMap do not show through the returned view; a
        // null map throws from the HashMap constructor.
        return Collections.unmodifiableMap(new HashMap(hashMap));
    }

    public static int hashCombine(List list, int seed, int it) {
        // For example, seed 0, an empty list (hash 1) and it 31 give (0 + 1) * 31 = 31; large
        // values wrap silently.
        return (seed + list.hashCode()) * it;
    }

    public static void invokeKeys(int i, int i2, int i3, int i4, int i5) {
        Key_androidKt.Key(i);
        Key_androidKt.Key(i2);
        Key_androidKt.Key(i3);
        Key_androidKt.Key(i4);
        Key_androidKt.Key(i5);
    }

    /**
     * The string is only null-checked, and a null string throws here; the exception is created
     * without it.
     */
    public static StartupException createStartupException(String str) {
        InlineClassHelperKt.throwIllegalStateExceptionForNullCheck(str);
        return new StartupException();
    }

    public static void closeAndAwait(AutoCloseable autoCloseable) throws Exception {
        if (autoCloseable instanceof AutoCloseable) {
            autoCloseable.close();
            return;
        }
        if (!(autoCloseable instanceof ExecutorService)) {
            throw new IllegalArgumentException();
        }
        ExecutorService executorService = (ExecutorService) autoCloseable;
        // The shared common ForkJoinPool is left running; only other executors are shut down and
        // waited on.
        if (executorService != ForkJoinPool.commonPool()) {
            boolean z = false;
            // An executor that has already terminated needs no shutdown.
            if ((!executorService.isTerminated()) == false) {
                return;
            }
            executorService.shutdown();
            boolean interrupted = false;
            // Waits in one-day steps until termination. The first interrupt calls shutdownNow to
            // cancel running tasks, and later interrupts are ignored so the wait keeps going.
            while (!z) {
                try {
                    z = executorService.awaitTermination(1L, TimeUnit.DAYS);
                } catch (InterruptedException e) {
                    if (!interrupted) {
                        executorService.shutdownNow();
                        interrupted = true;
                    }
                }
            }
            // Sets the interrupt flag again so the caller can still see that the thread was
            // interrupted.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static zzad createFromMapWithInt(HashMap hashMap, int i) {
        Collections.unmodifiableMap(new HashMap(hashMap));
        return new zzad(i);
    }

    public static zzcs createFromMapWithIntAlt(HashMap hashMap, int i) {
        Collections.unmodifiableMap(new HashMap(hashMap));
        return new zzcs(i);
    }

    public static void copyToUnmodifiableMap(HashMap hashMap) {
        Collections.unmodifiableMap(new HashMap(hashMap));
    }

    public static FieldDescriptor buildFieldDescriptor(int i, OperationImpl operationImpl) {
        zzcs zzcsVar = new zzcs(i);
        // The map on the operation is created on first use; a value of another type would fail
        // this cast.
        if (((HashMap) operationImpl.mOperationFuture) == null) {
            operationImpl.mOperationFuture = new HashMap();
        }
        ((HashMap) operationImpl.mOperationFuture).put(zzcx.class, zzcsVar);
        // The descriptor gets a snapshot of the map, so later puts on the operation do not change
        // it.
        return new FieldDescriptor((String) operationImpl.mOperationState, (HashMap) operationImpl.mOperationFuture == null ? Collections.EMPTY_MAP : Collections.unmodifiableMap(new HashMap((HashMap) operationImpl.mOperationFuture)));
    }

    /**
     * Returns a new TokenBuilder already moved to (x, y), so segments added later start from that
     * point.
     */
    public static TokenBuilder startPath(float x, float y) {
        TokenBuilder path = new TokenBuilder(1);
        path.moveTo(x, y);
        return path;
    }

    public static String concatIntAndString(int num, String str) {
        // For example, 7 and "px" give "7px"; a null str gives "7null".
        return num + str;
    }

    public static String concatThreeStrings(String s, String s2, String s3) {
        return s + s2 + s3;
    }

    /**
     * Returns a mutable map, so callers can add more entries after this first one.
     */
    public static HashMap singletonClassMapWithZzad(Class cls, zzad val) {
        HashMap hashMap = new HashMap();
        hashMap.put(cls, val);
        return hashMap;
    }

    public static HashMap singletonClassMapWithZzcs(Class cls, zzcs val) {
        HashMap hashMap = new HashMap();
        hashMap.put(cls, val);
        return hashMap;
    }

    public static HashMap singletonClassMapWithProtobuf(Class cls, AtProtobuf$ProtobufImpl val) {
        HashMap hashMap = new HashMap();
        hashMap.put(cls, val);
        return hashMap;
    }

    public static String concatFiveStrings(String s, String s2, String s3, String s4, String s5) {
        return new StringBuilder(s).append(s2).append(s3).append(s4).append(s5).toString();
    }

    public static void appendFourStrings(StringBuilder sb, String str, String str2, String str3, String str4) {
        sb.append(str);
        sb.append(str2);
        sb.append(str3);
        sb.append(str4);
    }

    /**
     * Returns the builder's full contents, including any text it held before these appends.
     */
    public static String appendStringAndChar(StringBuilder sb, String appended, char terminator) {
        sb.append(appended);
        sb.append(terminator);
        return sb.toString();
    }

    /**
     * Unlike concatFiveStrings, this returns the builder so callers can keep appending.
     */
    public static StringBuilder newStringBuilderConcat(String str, String str2, String str3, String str4, String str5) {
        return new StringBuilder(str).append(str2).append(str3).append(str4).append(str5);
    }

    /**
     * Only 3, 4 and 6 (SUCCEEDED, FAILED, CANCELLED) count as finished; ENQUEUED, RUNNING, BLOCKED
     * and unknown codes give false.
     */
    public static final boolean _isFinished(int state) {
        return state == 3 || state == 4 || state == 6;
    }
}
