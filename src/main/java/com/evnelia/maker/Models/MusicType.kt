/*
 * Music kinds. RINGTONE's name is also used as Constants.RINGTONE_KEY.
 */
package com.evnelia.maker.Models

enum class MusicType {
    RINGTONE
}
