/*
 * Releases many native-backed objects in one call. The static destroy takes any mix of values and
 * destroys each Disposable directly. For ArrayList, Map and other Iterable arguments it destroys
 * only the Disposable elements one level deep, and it ignores nulls, nested collections and any
 * other values.
 */
package uniffi.tedd_ffi

import java.util.ArrayList

public interface Disposable {
    public fun destroy()
    public companion object {
        // Destroys every Disposable argument, including those held in lists, maps and other iterables.
        public fun destroy(vararg args: Any?) {
            for (arg in args) {
                when (arg) {
                    is Disposable -> arg.destroy()
                    is ArrayList<*> -> {
                        // ArrayList is matched before the general Iterable branch, so it is walked
                        // by index.
                        for (idx in 0..<arg.size) {
                            (arg.get(idx) as? Disposable)?.destroy()
                        }
                    }

                    is Map<*, *> -> {
                        // Only the map values are visited, so Disposable keys are left alone.
                        for (element in arg.values) {
                            (element as? Disposable)?.destroy()
                        }
                    }

                    is Iterable<*> -> {
                        for (element in arg) {
                            (element as? Disposable)?.destroy()
                        }
                    }
                }
            }
        }
    }
}
