/*
 * Gzips and gunzips whole byte arrays in memory and reports how far compression shrank them.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.buffer

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

object GZipUtils {

    fun compress(data: ByteArray, level: Int = 6): ByteArray {
        val bos = ByteArrayOutputStream(data.size)
        // Closing the stream through use writes the gzip trailer before the buffer is read.
        GZIPOutputStream(bos).use { it.write(data) }
        return bos.toByteArray()
    }

    fun decompress(compressedData: ByteArray): ByteArray {
        val bis = ByteArrayInputStream(compressedData)
        return GZIPInputStream(bis).use { it.readBytes() }
    }

    fun compressionRatio(originalSize: Int, compressedSize: Int): Float {
        // A non-positive original size yields 1; for example, 100 bytes packed to 25 gives 0.25.
        if (originalSize <= 0) return 1f
        return compressedSize.toFloat() / originalSize
    }

}
