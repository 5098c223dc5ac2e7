/*
 * Builds the value once from the first get argument using double-checked locking; later arguments
 * are ignored.
 */
package unnamed

abstract class SynchronizedLazy<T, A>(creator: (A) -> T) {
    private var initializer: ((A) -> T)? = creator

    @Volatile
    private var value: T? = null

    fun get(arg: A): T = value ?: synchronized(this) {
        value ?: initializer!!.invoke(arg).also {
            this.value = it
            // Dropping the creator after first use releases anything its lambda captured.
            initializer = null
        }
    }
}
