/*
 * Finds overlay animation files that carry a single animation and whose file name matches the old
 * name-plus-hash form, and merges each one into the single sibling file that the source packages
 * list for that animation name under the same namespace, category and model. The source packages
 * are indexed once before any file is processed. Each legacy file is then handled on its own, and
 * an exception only adds to the failure count, so one bad file does not stop the rest. A
 * successful merge rewrites the target through a temporary file and then moves the legacy file
 * into a backup tree next to the root.
 */
package cn.tallenia.spark_core.pack

import cn.tallenia.spark_core.animation.anim.origin.AnimationAssetNaming
import cn.tallenia.spark_core.animation.anim.origin.OAnimation
import cn.tallenia.spark_core.animation.anim.origin.OAnimationSet
import cn.tallenia.spark_core.pack.graph.SparkPackage
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * 迁移旧版 overlay animations 布局。
 *
 * 旧版把单个动画按内部名称写成独立文件。这里使用同名源包找到唯一目标文件，
 * 将旧动画合并进去，并把旧文件移入备份目录。
 */
object LegacyAnimationOverlayMigrator {
    private val gson = GsonBuilder().setPrettyPrinting().create()
    /**
     * This only filters cheaply: any name that ends in a dash, hex digits and .json passes, and
     * tryMigrate later checks the exact name rebuilt from the animation inside.
     */
    private val legacyFilePattern = Regex(""".+-[0-9a-f]+\.json""", RegexOption.IGNORE_CASE)

    /**
     * Each legacy file adds to exactly one count: migrated and backed up, skipped because a check
     * did not hold, or failed because an exception was thrown.
     */
    data class Result(
        val migratedFiles: Int,
        val unresolvedFiles: Int,
        val failedFiles: Int,
    )

    fun migrate(overlayAnimationRoot: Path, sourcePackages: Collection<SparkPackage>): Result {
        return migrate(overlayAnimationRoot, buildSourceIndex(sourcePackages))
    }

    internal fun migrate(
        overlayAnimationRoot: Path,
        sourceFilesByAnimation: Map<AnimationKey, Set<String>>,
    ): Result {
        // A missing root, or a root that is not a directory, returns all-zero counts without
        // walking anything.
        if (!Files.isDirectory(overlayAnimationRoot)) return Result(0, 0, 0)

        // The whole list is collected and the stream is closed before any file is written or
        // moved.
        val legacyFiles = Files.walk(overlayAnimationRoot).use { paths ->
            paths.filter { it.isLegacyFile() }.toList()
        }
        var migrated = 0
        var unresolved = 0
        var failed = 0
        legacyFiles.forEach { legacyFile ->
            runCatching { tryMigrate(overlayAnimationRoot, legacyFile, sourceFilesByAnimation) }
                .onSuccess { if (it) migrated++ else unresolved++ }
                .onFailure { failed++ }
        }
        return Result(migrated, unresolved, failed)
    }

    private fun tryMigrate(
        overlayAnimationRoot: Path,
        legacyFile: Path,
        sourceFilesByAnimation: Map<AnimationKey, Set<String>>,
    ): Boolean {
        val segments = overlayAnimationRoot.relativize(legacyFile).map(Path::toString)
        // The path needs namespace, category and model directories plus the file name, as in
        // a/b/c/x-1f.json; shallower files are skipped.
        if (segments.size < 4) return false

        val legacyAnimations = readAnimationSet(legacyFile)
        if (legacyAnimations.size != 1) return false
        val innerName = legacyAnimations.keys.single()
        // This rejects files that only look legacy, because the name must equal the name rebuilt
        // from the one animation the file contains.
        if (legacyFile.fileName.toString() != legacyFileName(innerName)) return false

        val key = AnimationKey(segments[0], segments[1], segments[2], innerName)
        val targetFiles = sourceFilesByAnimation[key].orEmpty()
        // If no source file has this name, or several do, the legacy file is left untouched and
        // counted as unresolved.
        if (targetFiles.size != 1) return false

        val target = legacyFile.parent.resolve(targetFiles.single())
        val merged = if (Files.exists(target)) readAnimationSet(target) else linkedMapOf()
        // putIfAbsent keeps animations already present in the target, so existing overlay content
        // wins over the legacy copy.
        legacyAnimations.forEach { (name, animation) -> merged.putIfAbsent(name, animation) }
        writeAnimationSet(target, merged)
        // The legacy file is moved only after the write succeeds; if writing throws, it stays
        // where it is.
        moveToBackup(overlayAnimationRoot, legacyFile)
        return true
    }

    private fun buildSourceIndex(sourcePackages: Collection<SparkPackage>): Map<AnimationKey, Set<String>> {
        val index = linkedMapOf<AnimationKey, MutableSet<String>>()
        sourcePackages.forEach { pack ->
            pack.entries["animations"].orEmpty().forEach { (path, content) ->
                val segments = path.replace('\\', '/').split('/').filter { it.isNotBlank() }
                if (segments.size < 4) return@forEach
                val fileName = segments.last()
                if (!AnimationAssetNaming.isAnimationFile(fileName)) return@forEach

                // A source entry that fails to decode adds no names instead of aborting the whole
                // index.
                runCatching { decodeAnimationSet(content).keys }
                    .getOrDefault(emptySet())
                    .forEach { innerName ->
                        index.getOrPut(AnimationKey(segments[0], segments[1], segments[2], innerName)) { linkedSetOf() }
                            .add(fileName)
                    }
            }
        }
        return index.mapValues { it.value.toSet() }
    }

    private fun readAnimationSet(file: Path): LinkedHashMap<String, OAnimation> {
        return LinkedHashMap(decodeAnimationSet(Files.readAllBytes(file)))
    }

    private fun decodeAnimationSet(content: ByteArray): Map<String, OAnimation> {
        val json = JsonParser.parseString(String(content, StandardCharsets.UTF_8))
        // orThrow raises on a decode error, which the runCatching in migrate or buildSourceIndex
        // catches.
        return OAnimationSet.CODEC.decode(JsonOps.INSTANCE, json).orThrow.first.animations
    }

    private fun writeAnimationSet(file: Path, animations: LinkedHashMap<String, OAnimation>) {
        Files.createDirectories(file.parent)
        val encoded = OAnimationSet.CODEC.encodeStart(
            JsonOps.INSTANCE,
            OAnimationSet(animations),
        ).orThrow
        // The temporary file sits in the target's directory so the move stays on one file store;
        // it is atomic where supported, otherwise a plain replace.
        val temp = Files.createTempFile(file.parent, file.fileName.toString(), ".tmp")
        Files.writeString(temp, gson.toJson(encoded), StandardCharsets.UTF_8)
        try {
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun moveToBackup(root: Path, legacyFile: Path) {
        // For a root named animations, the backup root is the sibling animations_migration_backup,
        // and it mirrors the relative path.
        val backupRoot = root.resolveSibling("${root.fileName}_migration_backup")
        var target = backupRoot.resolve(root.relativize(legacyFile))
        Files.createDirectories(target.parent)
        var suffix = 1
        // Existing backups are never overwritten: the name becomes x-1f.json.1, then x-1f.json.2,
        // and so on.
        while (Files.exists(target)) {
            target = target.resolveSibling(legacyFile.fileName.toString() + "." + suffix)
            suffix++
        }
        Files.move(legacyFile, target)
    }

    // 旧版文件名：清理后的动画名 + 动画名哈希的十六进制
    private fun legacyFileName(animationName: String): String {
        // Example: "  my anim!" is trimmed to "my anim!", becomes "my_anim_", and then "my_anim"
        // after the underscores are trimmed.
        val safe = animationName.trim()
            .replace(Regex("""[^A-Za-z0-9_.-]"""), "_")
            .trim('_')
            .ifBlank { "animation" }
        // The String hash is read as unsigned, so negative hashes still give plain hex digits with
        // no minus sign.
        return "$safe-${animationName.hashCode().toUInt().toString(16)}.json"
    }

    private fun Path.isLegacyFile(): Boolean {
        return Files.isRegularFile(this) && legacyFilePattern.matches(fileName.toString())
    }

    internal data class AnimationKey(
        val namespace: String,
        val category: String,
        val model: String,
        val innerName: String,
    )
}
