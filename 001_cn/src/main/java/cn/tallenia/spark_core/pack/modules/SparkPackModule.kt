package cn.tallenia.spark_core.pack.modules

import cn.tallenia.spark_core.pack.graph.SparkPackage
import java.nio.file.Path

/**
 * Reads one top-level folder (named [id]) of every package. A load calls [onStart], then [read] for
 * each file of each package in dependency order (the overlay entries last), then [onFinish].
 */
interface SparkPackModule {
    val id: String
    /**
     * Default: entries go to clients too.
     */
    val mode: ReadMode get() = ReadMode.SYNCED

    fun onStart(isClientSide: Boolean) {}

    /**
     * pathSegments are the folders below the module folder; fileName is the last part.
     */
    fun read(pathSegments: List<String>, fileName: String, content: ByteArray, pack: SparkPackage, isClientSide: Boolean)

    fun onFinish(isClientSide: Boolean) {}

    /** Entries (path relative to this module's folder -> bytes) found outside packages, in the overlay or level folder. */
    fun collectOverlayEntries(context: OverlayCollectContext): Map<String, ByteArray> = emptyMap()

    data class OverlayCollectContext(
        val overlayRoot: Path,
        val levelRoot: Path?,
        val isClientSide: Boolean,
    )
}
