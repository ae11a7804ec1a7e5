/*
 * Stand-in for the Firebase Realtime Database (see FirebaseDatabase.kt beside it).
 */
package com.google.firebase.database

class DataSnapshot internal constructor(val key: String?, val value: Any?, private val byValue: Boolean = false) {

    fun exists(): Boolean = value != null

    /** In key order, or in value order (numbers, then text) after orderByValue. */
    val children: Iterable<DataSnapshot>
        get() {
            val entries = (value as? Map<*, *>)?.entries ?: return emptyList()
            val snapshots = entries.map { DataSnapshot(it.key as String, it.value) }
            return if (!byValue) snapshots else snapshots.sortedWith(compareBy<DataSnapshot>(
                    { it.value !is Number }, { (it.value as? Number)?.toDouble() }, { it.value?.toString() }))
        }

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(valueType: Class<T>): T? = value as T?
}
