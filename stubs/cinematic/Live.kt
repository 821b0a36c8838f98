/*
 * Stand-in for the `cinematic` observable-value library, whose JVM build is not served by the
 * package registries. Only the members this project calls: a read-only [Live], its mutable form
 * [MutableLive] that the editors publish state through, and the watchers that observe changes.
 */
package cinematic

/** A value that can be read and watched for changes. */
interface Live<out S> {
    val value: S

    /** Calls [callback] on every later change of [value], not with the current one. */
    fun watchLazily(callback: (S) -> Unit): Watcher

    /** Calls [callback] with the current value now and on every later change. */
    fun watchEagerly(callback: (S) -> Unit): Watcher
}

/** A registration made by a watch call; [stop] ends it. */
fun interface Watcher {
    fun stop()
}

/** A [Live] whose value is set by its owner; each set reaches every watcher. */
class MutableLive<S>(initial: S) : Live<S> {
    private val watchers = mutableListOf<(S) -> Unit>()

    override var value: S = initial
        set(v) {
            field = v
            synchronized(watchers) { watchers.toList() }.forEach { it(v) }
        }

    override fun watchLazily(callback: (S) -> Unit): Watcher {
        synchronized(watchers) { watchers.add(callback) }
        return Watcher { synchronized(watchers) { watchers.remove(callback) } }
    }

    override fun watchEagerly(callback: (S) -> Unit): Watcher {
        callback(value)
        return watchLazily(callback)
    }
}

fun <S> mutableLiveOf(value: S): MutableLive<S> = MutableLive(value)
