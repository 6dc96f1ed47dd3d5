package cn.velvatec.state_tree.parser

import cn.velvatec.npc.DbeNpc
import cn.velvatec.storage.state_tree.StateTreeStorageService
import net.minecraft.resources.ResourceLocation
import org.apache.commons.scxml2.PathResolver

/**
 * Supports resolving relative script src/paths based on the SCXML resource location.
 * Paths are resolved relative to the current state tree JSON location.
 *
 * Rules:
 * - Relative path without namespace, e.g. "js/flow1.js" -> [namespace of base] + folder of base + src
 * - Relative path with explicit namespace, e.g. "dbe_flow:js/flow1.js"
 * - Parent/self navigation: "../shared/util.js", "./local.js"
 * - Absolute/remote: http(s), file, jar schemes are returned as-is
 */
class StateTreePathResolver(
    private val baseResourceLocation: ResourceLocation
) : PathResolver {

    override fun resolvePath(ctxPath: String?): String? {
        // No explicit src: return an empty path
        if (ctxPath == null || ctxPath.isBlank()) {
            DbeNpc.LOGGER.warn("SCXML PathResolver: empty script src detected under {}", baseResourceLocation)
            // A blank src yields an empty string rather than null, unlike the missing-resource
            // case below.
            return ""
        }

        // Absolute/remote paths are returned unchanged
        if (ctxPath.startsWith("http://") ||
            ctxPath.startsWith("https://") ||
            ctxPath.startsWith("file:") ||
            ctxPath.startsWith("jar:")
        ) {
            // These schemes skip the namespace lookup and are not checked for existence.
            return ctxPath
        }

        // Parse failures from ResourceLocation are caught here and logged, and null is returned,
        // the same as a missing resource.
        return try {
            val targetLoc = resolveRelativePath(ctxPath)
            DbeNpc.LOGGER.debug("SCXML PathResolver: resolved '{}' to '{}'", ctxPath, targetLoc)

            val url = resolveResourceUrl(targetLoc)
            if (url == null) {
                DbeNpc.LOGGER.warn(
                    "SCXML PathResolver: resource not found for {} (base {}), fallback to reader default",
                    ctxPath,
                    baseResourceLocation
                )
                null
            } else {
                url
            }
        } catch (e: Exception) {
            DbeNpc.LOGGER.error("Failed to resolve SCXML path: {}", ctxPath, e)
            null
        }
    }

    override fun getResolver(ctxPath: String?): PathResolver? {
        if (ctxPath.isNullOrEmpty()) return null
        return try {
            // The child resolver is based on the resolved target itself, so paths inside that file
            // resolve against the target's folder.
            StateTreePathResolver(resolveRelativePath(ctxPath))
        } catch (e: Exception) {
            DbeNpc.LOGGER.error("Failed to create resolver for path: {}", ctxPath, e)
            null
        }
    }

    /**
     * Worked example, base "ns:trees/a/flow.json": "js/x.js" gives ns:trees/a/js/x.js, "./x.js"
     * gives ns:trees/a/x.js, "../x.js" gives ns:trees/x.js.
     */
    private fun resolveRelativePath(relativePath: String): ResourceLocation {
        // 如果路径包含冒号，说明是带命名空间的完整路径
        // If the path contains a colon, it is already a full path with namespace
        if (relativePath.contains(':')) {
            // Any colon counts as a namespace separator, so the text before the first colon
            // becomes the namespace and no base directory is applied.
            return ResourceLocation.parse(relativePath)
        }

        // 如果不带命名空间，基于当前文件的命名空间和目录进行转换
        // If there is no namespace, resolve relative to the current file's namespace and directory
        val namespace = baseResourceLocation.namespace
        val basePath = baseResourceLocation.path
        // 获取目录部分
        // Extract the parent directory
        val parent = basePath.substringBeforeLast('/', "")

        val resolvedPath =
            if (relativePath.startsWith("../")) {
                // 相对路径向上跳转
                // Relative paths that climb upward
                var upParent = parent.substringBeforeLast('/', "")
                // Every leading "../" is consumed, each one climbing a further directory level.
                var remaining = relativePath.removePrefix("../")
                while (remaining.startsWith("../")) {
                    upParent = upParent.substringBeforeLast('/', "")
                    remaining = remaining.removePrefix("../")
                }
                // When the base sits one level deep or at the root, the climb ends at the
                // namespace root instead of failing.
                if (upParent.isEmpty()) remaining else "$upParent/$remaining"
            } else if (relativePath.startsWith("./")) {
                // 当前目录
                // Current directory
                val remaining = relativePath.removePrefix("./")
                if (parent.isEmpty()) remaining else "$parent/$remaining"
            } else {
                // 相对于当前 JSON 文件目录的路径
                // Path relative to the current JSON file directory
                if (parent.isEmpty()) relativePath else "$parent/$relativePath"
            }

        return ResourceLocation.fromNamespaceAndPath(namespace, resolvedPath)
    }

    /**
     * 查找资源，返回可用的 URL 字符串，找不到返回 null。
     */
    private fun resolveResourceUrl(resourceLocation: ResourceLocation): String? {
        val url = StateTreeStorageService.resourceUrl(resourceLocation)
        return url?.toString()
    }

}
