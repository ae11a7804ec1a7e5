/*
 * Stand-in for the Firebase Realtime Database (see FirebaseDatabase.kt beside it).
 */
package com.google.firebase.database

/**
 * Answers from the in-memory tree and never calls onCancelled, which Firebase calls when a read is
 * denied.
 */
open class Query internal constructor(internal val database: FirebaseDatabase,
                                      internal val path: List<String>,
                                      private val byValue: Boolean) {

    fun orderByValue(): Query = Query(database, path, true)

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        listener.onDataChange(DataSnapshot(path.lastOrNull(), database.read(path), byValue))
    }

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(path, listener)
        addListenerForSingleValueEvent(listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        database.unlisten(listener)
    }
}
