/*
 * Keeps two concurrent tables of sound data: pack sounds, which onStart empties and read refills
 * on each load, and generated sounds, which no load clears. Lookups by location prefer a generated
 * sound over a pack sound with the same location.
 */
package cn.tallenia.spark_core.pack.modules

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.pack.graph.SparkPackage
import cn.tallenia.spark_core.sound.OggVorbisFormatValidator
import cn.tallenia.spark_core.sound.SoundData
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import net.minecraft.resources.ResourceLocation

/**
 * Reads `sounds/<namespace>/<path>.ogg` (or `.wav`) as sound `<namespace>:<path>`. WAV files are
 * decoded to PCM; Ogg Vorbis files are kept encoded with the format their identification header
 * gives. Sounds generated in code join the same table through [registerGeneratedSound].
 */
object SoundModule : SparkPackModule {
    override val id: String = "sounds"

    private val logger = SparkCore.logger("声音模块")
    private val packSounds = ConcurrentHashMap<ResourceLocation, SoundData>()
    private val generatedSounds = ConcurrentHashMap<ResourceLocation, SoundData>()

    @JvmStatic
    fun registerGeneratedSound(location: ResourceLocation, data: SoundData) {
        // Replaces any earlier generated sound at this location. It outlives reloads, because
        // onStart clears only packSounds.
        generatedSounds[location] = data
    }

    @JvmStatic
    fun getSounds(): Map<ResourceLocation, SoundData> = packSounds + generatedSounds

    @JvmStatic
    fun getSound(location: ResourceLocation): SoundData? = generatedSounds[location] ?: packSounds[location]

    override fun onStart(isClientSide: Boolean) {
        packSounds.clear()
    }

    override fun read(pathSegments: List<String>, fileName: String, content: ByteArray, pack: SparkPackage, isClientSide: Boolean) {
        // With no segments there is no namespace, so the file is ignored.
        if (pathSegments.isEmpty()) return
        val lower = fileName.lowercase(Locale.ROOT)
        // Example: segments [mymod, ui] and file click.ogg give location mymod:ui/click. Only the
        // last extension is cut, so a.b.wav gives path a.b.
        val path = (pathSegments.drop(1) + fileName.substringBeforeLast('.')).joinToString("/")
        val location = ResourceLocation.fromNamespaceAndPath(pathSegments[0], path)
        val data = when {
            // The whole decoded stream is read into memory and tagged with the format AudioSystem
            // reports. A WAV that AudioSystem cannot read throws, and the exception leaves read.
            lower.endsWith(".wav") -> AudioSystem.getAudioInputStream(ByteArrayInputStream(content)).use { stream ->
                SoundData(ByteBuffer.wrap(stream.readAllBytes()), stream.format)
            }
            lower.endsWith(".ogg") -> {
                val result = OggVorbisFormatValidator.validate(content)
                if (!result.supported) {
                    logger.warn("Sound {} from {} skipped: {}", location, pack.meta.id, result.message)
                    // An unsupported Ogg is skipped with a warning, and any sound already stored
                    // at this location stays.
                    return
                }
                // The -1 values are AudioSystem's not-specified marker for sample size, frame size
                // and frame rate, and false means little-endian.
                SoundData(
                    ByteBuffer.wrap(content),
                    AudioFormat(OggVorbisFormatValidator.VORBIS, result.sampleRate.toFloat(), -1, result.channels, -1, -1f, false),
                )
            }
            else -> return
        }
        // A later file in load order replaces an earlier sound at the same location. Files with
        // other extensions return before reaching this line.
        packSounds[location] = data
    }

    override fun onFinish(isClientSide: Boolean) {
        // The count covers pack sounds only, not generated ones.
        logger.info("已读取声音 {} 个", packSounds.size)
    }
}
