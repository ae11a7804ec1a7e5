package com.evnelia.maker.Utils

import com.evnelia.maker.Models.MusicType

object Constants {
    // SuggestionsService passes it to FilterMusicByDate as the music type, while the overlay
    // stores the set tone's URI under it, so it must equal MusicType.RINGTONE.toString().
    val RINGTONE_KEY = MusicType.RINGTONE.toString()

    // The values the settings screen stores for KEY_PREF_PUSH_NOTIFICATION_SCHEDULE
    const val WEEKLY_ALARM = "Weekly"
    const val BIWEEKLY_ALARM = "Biweekly"
    const val MONTHLY_ALARM = "Monthly"

    // Both the remote config key and the preference key of the recognition toggle
    const val KEY_REC_CHECK = "rec_check"

    const val KEY_SAVED_RINGTONE_PATH = "saved_ringtone_path"
    const val KEY_TONE_DURATION = "tone_duration"
    const val Displayed_Check_key = "displayed_check"
    const val NOTIFICATION_ID = 1001

    const val FIREBASE_MUISC_TITLE_NODE = "title"
    const val FIREBASE_MUISC_PATH_NODE = "path"
    const val FIREBASE_MUISC_DURATION_NODE = "duration"
    const val FIREBASE_MUISC_START_POINT_NODE = "start_point"
    const val FIREBASE_MUISC_END_POINT_NODE = "end_point"
    const val FIREBASE_MUISC_TYPE_NODE = "type"
    const val FIREBASE_MUISC_ALBUM_NODE = "album"
    const val FIREBASE_MUISC_ARTIST_NODE = "artist"
}
