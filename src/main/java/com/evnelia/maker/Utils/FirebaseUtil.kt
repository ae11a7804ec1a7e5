package com.evnelia.maker.Utils

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

object FirebaseUtil {

    /**
     * Song details and their cuts are kept under artist/album/title below this reference.
     */
    fun GetMusicDataRef(): DatabaseReference = FirebaseDatabase.getInstance().getReference("music_data")
}
