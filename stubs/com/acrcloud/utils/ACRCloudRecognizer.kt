/*
 * Stand-in for the ACRCloud music recognition server (its SDK and service can't be had): it answers
 * recognizeByFile with the JSON shape ACRCloud gives, taken from the file's own ID3v2 tags
 * (TIT2 title, TPE1 artist, TALB album; TPUB label, TYER/TDRC release date, TLEN duration, TSRC isrc
 * when present), or with "No result" when title, artist or album is missing or the file can't be read.
 */
package com.acrcloud.utils

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.nio.charset.Charset

class ACRCloudRecognizer(config: Map<String, Any?>) {

    fun recognizeByFile(filePath: String?, startSeconds: Int): String {
        val tags = try { readTags(File(filePath!!).readBytes()) } catch (e: Exception) { emptyMap<String, String>() }
        val mapper = ObjectMapper()
        val root = mapper.createObjectNode()
        if (tags["TIT2"] == null || tags["TPE1"] == null || tags["TALB"] == null) {
            root.putObject("status").put("msg", "No result").put("code", 1001)
            return mapper.writeValueAsString(root)
        }
        root.putObject("status").put("msg", "Success").put("code", 0)
        val music = root.putObject("metadata").putArray("music").addObject()
        music.put("title", tags["TIT2"])
        music.putArray("artists").addObject().put("name", tags["TPE1"])
        music.putObject("album").put("name", tags["TALB"])
        tags["TPUB"]?.let { music.put("label", it) }
        (tags["TDRC"] ?: tags["TYER"])?.let { music.put("release_date", it) }
        tags["TLEN"]?.toIntOrNull()?.let { music.put("duration_ms", it) }
        tags["TSRC"]?.let { music.putObject("external_ids").put("isrc", it) }
        return mapper.writeValueAsString(root)
    }

    /** The text frames of an ID3v2.3 or v2.4 tag at the file's start. */
    private fun readTags(data: ByteArray): Map<String, String> {
        val tags = HashMap<String, String>()
        if (String(data, 0, 3, Charsets.ISO_8859_1) != "ID3") return tags
        val version = data[3].toInt()
        if (version != 3 && version != 4) return tags
        val end = 10 + syncsafe(data, 6)
        var pos = 10
        // An extended header follows when flag bit 6 is set; v2.4 counts its own size bytes
        if (data[5].toInt() and 0x40 != 0) pos += if (version == 4) syncsafe(data, 10) else 4 + plain(data, 10)
        while (pos + 10 <= end && data[pos] != 0.toByte()) {
            val id = String(data, pos, 4, Charsets.ISO_8859_1)
            val size = if (version == 4) syncsafe(data, pos + 4) else plain(data, pos + 4)
            val start = pos + 10
            pos = start + size
            if (id[0] != 'T' || size < 1 || pos > end) continue
            val charset: Charset = when (data[start].toInt()) {
                1 -> Charsets.UTF_16
                2 -> Charsets.UTF_16BE
                3 -> Charsets.UTF_8
                else -> Charsets.ISO_8859_1
            }
            val text = String(data, start + 1, size - 1, charset).trimEnd('\u0000').substringBefore('\u0000')
            if (text.isNotEmpty()) tags[id] = text
        }
        return tags
    }

    private fun plain(b: ByteArray, at: Int) = (0..3).fold(0) { n, i -> (n shl 8) or (b[at + i].toInt() and 0xFF) }

    private fun syncsafe(b: ByteArray, at: Int) = (0..3).fold(0) { n, i -> (n shl 7) or (b[at + i].toInt() and 0x7F) }
}
