package cn.tallenia.spark_core.sound

import javax.sound.sampled.AudioFormat

/**
 * Checks that bytes start an Ogg Vorbis stream: an "OggS" page whose first packet is the Vorbis
 * identification header, and reads its channel count and sample rate.
 */
object OggVorbisFormatValidator {
    @JvmField
    val VORBIS = AudioFormat.Encoding("VORBIS")

    data class Result(
        val supported: Boolean,
        val message: String? = null,
        val channels: Int = 0,
        val sampleRate: Int = 0,
    )

    @JvmStatic
    fun validate(bytes: ByteArray): Result {
        // 27 bytes is the fixed Ogg page header. Byte 26 holds its segment-table length.
        if (bytes.size < 27 || String(bytes, 0, 4, Charsets.ISO_8859_1) != "OggS") return Result(false, "不是 Ogg 文件")
        val segments = bytes[26].toInt() and 0xFF
        // The first packet starts after the segment table.
        val packetStart = 27 + segments
        // The identification header is read up to offset 15: type, "vorbis", 4 version bytes,
        // channels, then the rate.
        if (bytes.size < packetStart + 16) return Result(false, "Ogg 文件过短")
        if (bytes[packetStart].toInt() != 1 || String(bytes, packetStart + 1, 6, Charsets.ISO_8859_1) != "vorbis") {
            return Result(false, "不是 Vorbis 编码")
        }
        val channels = bytes[packetStart + 11].toInt() and 0xFF
        // Little-endian rate, e.g. bytes 44 AC 00 00 give 44100. A set top bit overflows to a
        // negative Int, which is rejected below.
        val sampleRate = (0..3).sumOf { (bytes[packetStart + 12 + it].toInt() and 0xFF) shl (8 * it) }
        if (channels == 0 || sampleRate <= 0) return Result(false, "Vorbis 头无效")
        return Result(true, null, channels, sampleRate)
    }
}
