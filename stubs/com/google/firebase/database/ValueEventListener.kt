/*
 * Stand-in for the Firebase Realtime Database (see FirebaseDatabase.kt beside it).
 */
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(dataSnapshot: DataSnapshot)
    fun onCancelled(databaseError: DatabaseError)
}
