/*
 * Singleton marker; the private constructor leaves INSTANCE as its only object.
 */
package uniffi.drop_ffi;

public final class NoPointer {
    private NoPointer() {
    }

    public static final NoPointer INSTANCE = new NoPointer();
    public static final int $stable = 0;
}
