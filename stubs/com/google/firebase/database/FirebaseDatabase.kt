/*
 * Stand-in for the Firebase Realtime Database (no served package; its server can't be had):
 * an in-memory tree kept for the life of the app's process. Listeners are called at once, on the
 * calling thread. ".info/connected" reads true until something sets it.
 */
package com.google.firebase.database

import com.google.firebase.StandInScope

class FirebaseDatabase private constructor() {

    internal val root = sortedMapOf<String, Any?>(keyOrder, ".info" to sortedMapOf<String, Any?>(keyOrder, "connected" to true))
    private val valueListeners = mutableListOf<Pair<List<String>, ValueEventListener>>()

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, split(path))

    @Synchronized
    internal fun read(path: List<String>): Any? {
        var node: Any? = root
        for (key in path) node = (node as? Map<*, *>)?.get(key) ?: return null
        return node
    }

    internal fun write(path: List<String>, value: Any?) {
        synchronized(this) {
            var parent: MutableMap<String, Any?> = root
            for (key in path.dropLast(1)) {
                @Suppress("UNCHECKED_CAST")
                parent = parent[key] as? MutableMap<String, Any?> ?: sortedMapOf<String, Any?>(keyOrder).also { parent[key] = it }
            }
            val stored = normalize(value)
            if (stored == null) parent.remove(path.last()) else parent[path.last()] = stored
        }
        // Value listeners at, above or below the written path hear the change
        val affected = synchronized(this) {
            valueListeners.filter { (at, _) -> at == path.take(at.size) || path == at.take(path.size) }
        }
        for ((at, listener) in affected) listener.onDataChange(DataSnapshot(at.lastOrNull(), read(at)))
    }

    @Synchronized
    internal fun listen(path: List<String>, listener: ValueEventListener) {
        valueListeners += path to listener
    }

    @Synchronized
    internal fun unlisten(listener: ValueEventListener) {
        valueListeners.removeAll { it.second === listener }
    }

    companion object {
        private val instances = StandInScope { FirebaseDatabase() }

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instances.get()

        /** Keys that are whole numbers come first, in numeric order, then the rest by text. */
        internal val keyOrder = Comparator<String> { a, b ->
            val x = a.toLongOrNull()
            val y = b.toLongOrNull()
            when {
                x != null && y != null -> x.compareTo(y)
                x != null -> -1
                y != null -> 1
                else -> a.compareTo(b)
            }
        }

        internal fun split(path: String) = path.split('/').filter { it.isNotEmpty() }

        /** Whole numbers are kept as Long, other numbers as Double. */
        private fun normalize(value: Any?): Any? = when (value) {
            is Byte, is Short, is Int, is Long -> (value as Number).toLong()
            is Float, is Double -> (value as Number).toDouble().let { if (it % 1.0 == 0.0) it.toLong() else it }
            else -> value
        }
    }
}
