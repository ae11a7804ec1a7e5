package com.evnelia.maker.ServerSide

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

class FirebaseInstanceIDService : FirebaseInstanceIdService() {
    /**
     * The Firebase library calls this whenever the instance ID token is created or rotated.
     */
    override fun onTokenRefresh() {
        val instance = FirebaseInstanceId.getInstance()
        // The refreshed token is requested but not kept or sent anywhere
        instance.token

    }

    companion object {
        private val TAG = "MyFirebaseIIDService"
    }
}
