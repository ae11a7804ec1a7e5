/*
 * Stand-in for the Firebase Realtime Database (see FirebaseDatabase.kt beside it).
 */
package com.google.firebase.database

class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) : Query(database, path, false) {

    val key: String? get() = path.lastOrNull()

    fun child(pathString: String): DatabaseReference = DatabaseReference(database, path + FirebaseDatabase.split(pathString))

    fun setValue(value: Any?) = database.write(path, value)
}
