/*
 * Saves an animation edited in the in-game editor into a JSON file in the server's overlay pack,
 * then reloads the pack and pushes the result to every client. save checks permission, the server
 * level, the name and the submitted JSON, in that order. It then looks up the one source file that
 * holds the animation and resolves a path under the overlay root that cannot escape the model
 * directory. Next it merges the animation into that file's existing set and writes it back. Every
 * problem becomes a SaveResult with ok = false and a translation key, instead of an exception
 * reaching the caller.
 */
package cn.velvatec.npc.backend.animation_editor

import cn.velvatec.npc.network.editor.animation.C2SSaveAnimationEditorDocumentPayload
import cn.tallenia.spark_core.animation.anim.origin.AnimationAssetNaming
import cn.tallenia.spark_core.animation.anim.origin.OAnimation
import cn.tallenia.spark_core.animation.anim.origin.OAnimationSet
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphRuntimeReloader
import cn.tallenia.spark_core.animation.parallel_graph.variable.dictionary.AnimationClipDictionary
import cn.tallenia.spark_core.pack.SparkPackLoader
import cn.tallenia.spark_core.pack.SparkPackResourceLoader
import cn.tallenia.spark_core.pack.sync.SparkPackageReloadPayload
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.storage.LevelResource
import net.neoforged.neoforge.network.PacketDistributor

object AnimationEditorAuthoringService {
    fun save(
        player: ServerPlayer,
        payload: C2SSaveAnimationEditorDocumentPayload,
    ): SaveResult {
        // Permission level 2 is checked first, so a player without it never causes a disk read or
        // write.
        if (!player.hasPermissions(2)) {
            return failed(payload, "screen.dbe_npc.animation_editor.save.permission")
        }

        val level = player.level() as? ServerLevel ?: return failed(
            payload,
            "screen.dbe_npc.animation_editor.save.server_level",
        )
        val animationName = normalizeAnimationName(payload.animationName) ?: return failed(
            payload,
            "screen.dbe_npc.animation_editor.save.name_required",
        )
        // Bad JSON, or JSON the OAnimation codec rejects outright, gives null here and is reported
        // as validation_failed.
        val decoded = payload.notificationJson.parseAnimation() ?: return failed(
            payload,
            "screen.dbe_npc.animation_editor.save.validation_failed",
        )

        return try {
            val sourceFiles = AnimationClipDictionary.getSourceFilesForModel(payload.modelIndex)
            // The name must map to exactly one source file. With no entry, or with two files
            // listing it, singleOrNull is null and error throws, which the catch below turns into
            // save.failed.
            val sourceFileName = sourceFiles[animationName].orEmpty().singleOrNull()
                ?: error("无法确定动画来源文件: $animationName")
            val target = animationFile(level, payload.modelIndex, sourceFileName)
            // The existing file is read first, so other animations stored in the same file are
            // kept.
            val animations = mergeAnimationMetadata(
                readAnimationSet(target),
                sourceFileName,
                animationName,
                decoded,
            )
            val json = encodeAnimationSet(animations)
            // The model directory may not exist yet in the overlay, for example on the first save
            // for a model.
            target.parent.createDirectories()
            Files.writeString(target, json, StandardCharsets.UTF_8)

            // The reload steps run only after the file is written, so they read the new content.
            // The broadcast to all players comes after the local refresh.
            SparkPackResourceLoader.reload()
            SparkPackLoader.readPackageGraph(false)
            SparkPackLoader.readPackageContent(false)
            GraphRuntimeReloader.refreshAllControllers("animation_editor_save")
            PacketDistributor.sendToAllPlayers(
                SparkPackageReloadPayload(SparkPackLoader.collectRemote()),
            )

            SaveResult(
                modelIndex = payload.modelIndex,
                animationName = animationName,
                ok = true,
                messageKey = "screen.dbe_npc.animation_editor.save.saved",
                messageArgs = listOf(animationName),
                savedPath = target.toAbsolutePath().normalize().toString(),
            )
        } catch (error: Throwable) {
            // Any Throwable is caught here, including require failures in animationFile, codec
            // orThrow errors and IO errors. The exception message becomes the message argument, or
            // the class name if the message is null.
            failed(
                payload,
                "screen.dbe_npc.animation_editor.save.failed",
                error.message ?: error.javaClass.simpleName,
            )
        }
    }

    /**
     * The qualified name is turned into the key used inside the file. An existing key keeps its
     * position in the LinkedHashMap and has its value replaced; a new key is added at the end. The
     * editor's animation is stored as a copy.
     */
    internal fun mergeAnimationMetadata(
        existing: Map<String, OAnimation>,
        sourceFileName: String,
        qualifiedName: String,
        animation: OAnimation,
    ): LinkedHashMap<String, OAnimation> {
        val animationName = AnimationAssetNaming.innerName(sourceFileName, qualifiedName)
        return LinkedHashMap<String, OAnimation>().apply {
            putAll(existing)
            put(animationName, animation.copy())
        }
    }

    /**
     * Failed results carry the untrimmed payload name and an empty savedPath. Successful ones
     * carry the trimmed name and the absolute, normalized file path.
     */
    data class SaveResult(
        val modelIndex: ModelIndex,
        val animationName: String,
        val ok: Boolean,
        val messageKey: String,
        val messageArgs: List<String> = emptyList(),
        val savedPath: String = "",
    )

    /**
     * With HTML escaping off, characters such as < and = are written as-is. Pretty printing keeps
     * the saved file readable.
     */
    private val gson: Gson = GsonBuilder()
        .disableHtmlEscaping()
        .setPrettyPrinting()
        .create()

    private fun String.parseAnimation(): OAnimation? {
        /**
         * If the codec fails, resultOrPartial logs the error and can still return a partial
         * result. Such an animation is accepted, and null is returned only when nothing was
         * decoded.
         */
        val json = runCatching { JsonParser.parseString(this) }.getOrNull() ?: return null
        return OAnimation.CODEC.parse(JsonOps.INSTANCE, json)
            .resultOrPartial { error ->
                SparkPackLoader.LOGGER.warn("Animation editor JSON validation failed: {}", error)
            }
            .orElse(null)
    }

    private fun readAnimationSet(file: Path): LinkedHashMap<String, OAnimation> {
        // A missing file counts as an empty set, so the first save creates it. A malformed
        // existing file throws through orThrow and the save fails.
        if (!file.exists()) return linkedMapOf()
        val json = JsonParser.parseString(file.readText(StandardCharsets.UTF_8))
        val set = OAnimationSet.CODEC.decode(JsonOps.INSTANCE, json).orThrow.first
        return LinkedHashMap<String, OAnimation>().apply {
            putAll(set.animations)
        }
    }

    private fun encodeAnimationSet(animations: LinkedHashMap<String, OAnimation>): String {
        val set = OAnimationSet(animations = animations)
        val encoded = OAnimationSet.CODEC.encodeStart(JsonOps.INSTANCE, set).orThrow
        return gson.toJson(encoded)
    }

    private fun animationFile(
        level: ServerLevel,
        modelIndex: ModelIndex,
        sourceFileName: String,
    ): Path {
        val overlayRoot = overlayRoot(level).normalize()
        // The path is root/animations/namespace/type/path segments. Blank segments are dropped, so
        // "npc//guard" gives npc/guard.
        val modelRoot = overlayRoot
            .resolve("animations")
            .resolve(modelIndex.location.namespace)
            .resolve(modelIndex.type)
            .let { base ->
                modelIndex.location.path.split('/').filter { it.isNotBlank() }
                    .fold(base) { parent, segment -> parent.resolve(segment) }
            }
            .normalize()
        // After normalization, ".." segments in the model location could climb above the overlay
        // root. For example, "../../x" fails this check.
        require(modelRoot.startsWith(overlayRoot)) {
            "Animation model path escapes overlay root: $modelIndex"
        }
        // The name must be a recognized animation file and a single path element.
        require(AnimationAssetNaming.isAnimationFile(sourceFileName) && '/' !in sourceFileName && '\\' !in sourceFileName) {
            "动画来源文件名无效: $sourceFileName"
        }
        // The name is resolved and normalized, then checked again, so the final file stays inside
        // the model directory.
        return modelRoot.resolve(sourceFileName).normalize().also {
            require(it.startsWith(modelRoot)) { "动画来源文件超出模型目录: $sourceFileName" }
        }
    }

    /**
     * A blank or unset property falls back to the world's spark_core folder. A directory given by
     * the property is created if it does not exist.
     */
    private fun overlayRoot(level: ServerLevel): Path =
        System.getProperty("spark.overlay.root")
            ?.takeIf { it.isNotBlank() }
            ?.let(Path::of)
            ?.also { directory ->
                if (!directory.exists()) directory.createDirectories()
            }
            ?: level.server.getWorldPath(LevelResource.ROOT).resolve("spark_core")

    private fun normalizeAnimationName(raw: String): String? =
        raw.trim().takeIf { it.isNotBlank() }

    private fun failed(
        payload: C2SSaveAnimationEditorDocumentPayload,
        messageKey: String,
        vararg args: String,
    ): SaveResult =
        SaveResult(
            modelIndex = payload.modelIndex,
            animationName = payload.animationName,
            ok = false,
            messageKey = messageKey,
            messageArgs = args.toList(),
        )
}
