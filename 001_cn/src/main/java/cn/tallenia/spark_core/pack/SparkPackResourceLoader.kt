/*
 * Scans this side's pack root for packages and turns each into a SparkPackage of module folders
 * and raw file bytes. reload lists the root in sorted path order, reads each folder or zip, puts
 * the built-in package in front and stores the list in packages for the loader's graph read.
 * Folders, zips and the built-in package all end in build, which splits files by their first path
 * segment, and readMeta, which reads the id, version and dependencies from pack.json.
 */
package cn.tallenia.spark_core.pack

import cn.tallenia.spark_core.pack.graph.DependencyType
import cn.tallenia.spark_core.pack.graph.SparkPackage
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Locale
import java.util.zip.ZipFile
import net.minecraft.resources.ResourceLocation
import net.neoforged.fml.loading.FMLPaths

/**
 * Finds the packages on this side's disk: every folder or `.zip` under the pack root
 * (`<game dir>/spark_core`, or the `spark_core.packRoot` property) that holds a `pack.json`.
 * Each top-level folder of a package is one module's folder. The mod's own package ([BUILTIN_PACK] in its
 * resources) comes first, so a package on disk can override what it holds.
 */
object SparkPackResourceLoader {
    const val ROOT_PROPERTY = "spark_core.packRoot"
    const val PACK_INFO_FILE = "pack.json"
    const val BUILTIN_PACK = "spark_core/builtin"

    @Volatile
    var packages: List<SparkPackage> = emptyList()
        private set

    fun root(): Path {
        // A blank or whitespace-only property is ignored.
        val configured = System.getProperty(ROOT_PROPERTY)?.trim()?.takeIf { it.isNotBlank() }?.let(Paths::get)
        // Outside a running FML game the lookup can fail; the fallback is then relative to the
        // working directory.
        val fallback = runCatching { FMLPaths.GAMEDIR.get().resolve("spark_core") }.getOrElse { Paths.get("spark_core") }
        return (configured ?: fallback).toAbsolutePath().normalize()
    }

    fun reload(): List<SparkPackage> {
        val root = root()
        // A missing root gives no disk packages; sorting makes load order follow file names, e.g.
        // "a_pack" before "b_pack.zip".
        val found = if (!Files.isDirectory(root)) emptyList() else Files.list(root).use { stream ->
            stream.sorted().toList().mapNotNull { path ->
                runCatching {
                    when {
                        // Folders without pack.json and plain files give null and are dropped.
                        Files.isDirectory(path) -> readDirectory(path)
                        // The extension check ignores case, so ".ZIP" counts.
                        path.fileName.toString().lowercase(Locale.ROOT).endsWith(".zip") -> readZip(path)
                        else -> null
                    }
                }.onFailure { SparkPackLoader.LOGGER.warn("Failed to read package {}: {}", path, it.message) }.getOrNull()
            }
        }
        // The built-in package goes first; if it cannot be read, that is logged and only disk
        // packages remain.
        packages = listOfNotNull(runCatching { readBuiltin() }
            .onFailure { SparkPackLoader.LOGGER.warn("Failed to read the built-in package: {}", it.message) }.getOrNull()) + found
        // The count covers disk packages only.
        SparkPackLoader.LOGGER.info("Found {} package(s) under {}", found.size, root)
        return packages
    }

    private fun readBuiltin(): SparkPackage? {
        val uri = SparkPackResourceLoader::class.java.classLoader.getResource("$BUILTIN_PACK/$PACK_INFO_FILE")?.toURI() ?: return null
        if (uri.scheme != "jar") return readDirectory(Paths.get(uri).parent)
        // Inside a jar a zip file system is opened for the read and closed afterwards;
        // readDirectory has read all bytes by then.
        return FileSystems.newFileSystem(uri, emptyMap<String, Any>()).use { readDirectory(it.getPath("/$BUILTIN_PACK")) }
    }

    private fun readDirectory(dir: Path): SparkPackage? {
        val info = dir.resolve(PACK_INFO_FILE)
        // A folder without a regular pack.json file is not a package.
        if (!Files.isRegularFile(info)) return null
        val files = linkedMapOf<String, ByteArray>()
        // A sorted walk fixes file order; paths are made relative with '/' separators, so
        // "animation\a.json" becomes "animation/a.json".
        Files.walk(dir).use { stream ->
            stream.filter { Files.isRegularFile(it) }.sorted().forEach { file ->
                files[dir.relativize(file).toString().replace('\\', '/')] = Files.readAllBytes(file)
            }
        }
        // pack.json is among the files, and build drops it as a top-level file; the folder name is
        // the id fallback.
        return build(dir.fileName.toString(), Files.readString(info), files)
    }

    private fun readZip(zip: Path): SparkPackage? = ZipFile(zip.toFile()).use { archive ->
        val files = linkedMapOf<String, ByteArray>()
        // Directory entries are skipped and names sorted for a stable order.
        archive.entries().toList().filterNot { it.isDirectory }.sortedBy { it.name }.forEach { entry ->
            files[entry.name.replace('\\', '/')] = archive.getInputStream(entry).use { it.readAllBytes() }
        }
        // Only a pack.json at the archive's root counts; without it the zip is not a package.
        val info = files[PACK_INFO_FILE] ?: return null
        // The id fallback is the file name without ".zip".
        build(zip.fileName.toString().removeSuffix(".zip"), String(info, Charsets.UTF_8), files)
    }

    /** Splits "module/a/b.json" files into module folders; files at the package's top level are not module entries. */
    internal fun build(folderName: String, infoJson: String, files: Map<String, ByteArray>): SparkPackage {
        // A pack.json that is not a JSON object throws here, and reload logs and skips the
        // package.
        val json = JsonParser.parseString(infoJson).asJsonObject
        val entries = linkedMapOf<String, MutableMap<String, ByteArray>>()
        files.forEach { (path, bytes) ->
            val slash = path.indexOf('/')
            // An index of -1 is a top-level file such as pack.json and 0 a leading slash; both are
            // skipped.
            if (slash <= 0) return@forEach
            // Example: "animation/a/b.json" goes to module "animation" under key "a/b.json".
            entries.getOrPut(path.substring(0, slash)) { linkedMapOf() }[path.substring(slash + 1)] = bytes
        }
        return SparkPackage(readMeta(json, folderName), entries)
    }

    private fun readMeta(json: JsonObject, folderName: String): SparkPackage.Meta {
        // A missing, non-primitive or blank "id" falls back to the folder or zip name.
        val rawId = json.get("id")?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() } ?: folderName
        val dependencies = linkedMapOf<ResourceLocation, DependencyType>()
        // Type names are upper-cased for valueOf, so "hard" reads as HARD; an unknown name throws
        // and the package is skipped.
        json.getAsJsonObject("dependencies")?.entrySet()?.forEach { (id, type) ->
            dependencies[packId(id)] = DependencyType.valueOf(type.asString.uppercase(Locale.ROOT))
        }
        // A missing version reads as "1.0".
        return SparkPackage.Meta(
            packId(rawId),
            json.get("version")?.takeIf { it.isJsonPrimitive }?.asString ?: "1.0",
            dependencies,
        )
    }

    /** "ns:path" is kept; a plain id "x" becomes "spark_core:x". */
    fun packId(raw: String): ResourceLocation {
        val clean = raw.trim().lowercase(Locale.ROOT)
        // Example: " My Pack " becomes "my pack", has no colon, and turns into spark_core:my_pack
        // once each character outside a-z, 0-9, '/', '.', '_' and '-' is replaced; an id with a
        // colon is parsed as it is and throws if invalid.
        return if (':' in clean) ResourceLocation.parse(clean)
        else ResourceLocation.fromNamespaceAndPath("spark_core", clean.replace(Regex("[^a-z0-9/._-]"), "_"))
    }
}
