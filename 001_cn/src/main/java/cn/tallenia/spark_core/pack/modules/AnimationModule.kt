package cn.tallenia.spark_core.pack.modules

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.anim.origin.AnimationAssetNaming
import cn.tallenia.spark_core.animation.anim.origin.OAnimation
import cn.tallenia.spark_core.animation.anim.origin.OAnimationSet
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.parallel_graph.variable.dictionary.AnimationClipDictionary
import cn.tallenia.spark_core.pack.LegacyAnimationOverlayMigrator
import cn.tallenia.spark_core.pack.SparkPackResourceLoader
import cn.tallenia.spark_core.pack.graph.SparkPackage
import net.minecraft.resources.ResourceLocation
import org.slf4j.Logger

/**
 * Reads `animations/<namespace>/<type>/<model path>/<name>.animation.json` into the model's
 * [OAnimationSet]: each animation under its full name `<name>.<inner name>`, and its source file
 * recorded in [AnimationClipDictionary]. A later file (the overlay last) replaces animations of the
 * same name.
 */
class AnimationModule : SparkPackModule {
    override val id: String = "animations"

    private val logger: Logger = SparkCore.logger("动画加载器")

    /**
     * Gathered during one load, keyed by model; onStart empties it.
     */
    private val loaded = linkedMapOf<ModelIndex, LinkedHashMap<String, OAnimation>>()

    override fun onStart(isClientSide: Boolean) {
        loaded.clear()
        // Source records are reset with the animations so files removed since the last load leave
        // none behind.
        AnimationClipDictionary.clearSources()
    }

    override fun read(pathSegments: List<String>, fileName: String, content: ByteArray, pack: SparkPackage, isClientSide: Boolean) {
        if (!AnimationAssetNaming.isAnimationFile(fileName)) return
        // Segments are namespace, type, then at least one model path part. Example:
        // ["spark_core","entity","player"] gives ModelIndex("entity", spark_core:player).
        require(pathSegments.size >= 3) { "动画路径必须形如 animations/<namespace>/<type>/<model>/<name>.animation.json" }
        // drop(2) skips the namespace and type segments.
        val location = ResourceLocation.fromNamespaceAndPath(pathSegments[0], pathSegments.drop(2).joinToString("/"))
        val modelIndex = ModelIndex(pathSegments[1], location)
        val animations = OAnimationSet.parse(content.toString(Charsets.UTF_8)).animations
            .mapKeys { (name, _) -> AnimationAssetNaming.qualify(fileName, name) }
        // putAll lets a later file replace animations of the same full name.
        loaded.getOrPut(modelIndex) { linkedMapOf() }.putAll(animations)
        AnimationClipDictionary.recordSources(modelIndex, fileName, animations.keys)
    }

    override fun onFinish(isClientSide: Boolean) {
        // The built-in sets come back as they were; the packages' animations are added to them.
        OAnimationSet.ORIGINS.keys.retainAll(OAnimationSet.BUILTINS.keys)
        // Undoes earlier package merges into the built-in sets.
        OAnimationSet.ORIGINS.putAll(OAnimationSet.BUILTINS)
        loaded.forEach { (modelIndex, animations) ->
            val builtin = OAnimationSet.BUILTINS[modelIndex]?.animations.orEmpty()
            // Package animations win over built-ins of the same name; a new map leaves BUILTINS
            // untouched.
            OAnimationSet.ORIGINS[modelIndex] = OAnimationSet(LinkedHashMap(builtin + animations))
        }
        // Runs after ORIGINS holds its final sets.
        AnimationClipDictionary.refresh()
        logger.info("Loaded animations of {} models", loaded.size)
    }

    override fun collectOverlayEntries(context: SparkPackModule.OverlayCollectContext): Map<String, ByteArray> {
        val path = context.overlayRoot.resolve(id)
        // Single-animation files of the old overlay layout are merged into their source files first.
        LegacyAnimationOverlayMigrator.migrate(path, SparkPackResourceLoader.packages)
        return OverlayEntryScanner.collectJsonFiles(path, id, logger)
    }
}
