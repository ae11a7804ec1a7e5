/*
 * Stand-in for the Firebase Realtime Database (see FirebaseDatabase.kt beside it).
 */
package com.google.firebase.database

class DatabaseError(val message: String)
