/*
 * Defines a destroy contract, plus a companion helper that releases many values at once, reaching
 * into common collection types so that their Disposable elements are destroyed too.
 */
package uniffi.drop_ffi

/**
 * @suppress
 */
public interface Disposable {
    public fun destroy()
    public companion object {
        // Arguments are handled in order, and null or unmatched values are skipped. Only a single
        // level is searched, so a collection nested inside another is not entered. ArrayList is
        // matched before Iterable, and for a Map only the values are destroyed, never the keys.
        public fun destroy(vararg args: Any?) {
            for (arg in args) {
                when (arg) {
                    is Disposable -> arg.destroy()
                    is ArrayList<*> -> {
                        for (idx in 0 until arg.size) {
                            val element = arg[idx]
                            if (element is Disposable) {
                                element.destroy()
                            }
                        }
                    }
                    is Map<*, *> -> {
                        for (element in arg.values) {
                            if (element is Disposable) {
                                element.destroy()
                            }
                        }
                    }
                    is Iterable<*> -> {
                        for (element in arg) {
                            if (element is Disposable) {
                                element.destroy()
                            }
                        }
                    }
                }
            }
        }
    }
}
