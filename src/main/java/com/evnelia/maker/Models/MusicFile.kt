package com.evnelia.maker.Models

/**
 * A song as the database and the media store describe it; duration is in ms.
 */
data class MusicFile(var musicTitle: String?,
                     var musicPath: String?,
                     var artist: String?,
                     var album: String?,
                     var duration: Int?,
                     var type: String?)
