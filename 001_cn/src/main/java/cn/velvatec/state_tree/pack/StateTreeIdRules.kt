/*
 * Turns raw state tree ids into ResourceLocations under the state_trees root and splits them back
 * into package and tree parts. packageId and treeLocalId both read treeSegments, so they agree
 * that two or more segments mean a package.
 */
package cn.velvatec.state_tree.pack

import net.minecraft.resources.ResourceLocation

/**
 * 状态树 id 规则：id 形如 `namespace:state_trees/<包>/<树>`。
 * 路径去掉 `state_trees/` 后至少两段时属于一个包，第一段是包 id，其余是包内的树 id；
 * 与 StateTreeFileStore.StateTreePathParts 的划分一致。
 */
object StateTreeIdRules {
    private const val ROOT = "state_trees"
    private const val LEGACY_DEFAULT = "default"

    /** "guard/main"、"state_trees/guard/main" 与 "dbe_npc:state_trees/guard/main" 得到同一个 id。 */
    fun normalizeTreeId(raw: String, defaultNamespace: String = "dbe_npc"): ResourceLocation {
        // Backslashes become slashes so both separators split the path alike.
        val text = raw.trim().replace('\\', '/')
        // With no colon, substringBefore returns "", so the default namespace is used.
        val namespace = text.substringBefore(':', "").ifBlank { defaultNamespace }
        // Blank segments from doubled or trailing slashes are dropped, e.g. "guard//main/" gives
        // [guard, main].
        val segments = text.substringAfter(':').split('/').map { it.trim() }.filter { it.isNotBlank() }
        // Only one leading root segment is stripped.
        val local = if (segments.firstOrNull() == ROOT) segments.drop(1) else segments
        return ResourceLocation.fromNamespaceAndPath(namespace, (listOf(ROOT) + local).joinToString("/"))
    }

    /** 新建的树总是放进一个包：只有一段时，这一段作包 id，树 id 为 "main"。 */
    fun normalizeNewTreeId(raw: String, defaultNamespace: String = "dbe_npc"): ResourceLocation {
        val treeId = normalizeTreeId(raw, defaultNamespace)
        val segments = treeSegments(treeId)
        if (segments.size >= 2) return treeId
        // "guard" becomes state_trees/guard/main, and an empty id becomes
        // state_trees/default_npc/main.
        val packageId = segments.firstOrNull() ?: "default_npc"
        return ResourceLocation.fromNamespaceAndPath(treeId.namespace, "$ROOT/$packageId/main")
    }

    fun treeSegments(treeId: ResourceLocation): List<String> {
        val segments = treeId.path.split('/').filter { it.isNotBlank() }
        return if (segments.firstOrNull() == ROOT) segments.drop(1) else segments
    }

    fun packageId(treeId: ResourceLocation): String? {
        val segments = treeSegments(treeId)
        return if (segments.size >= 2) segments.first() else null
    }

    fun treeLocalId(treeId: ResourceLocation): String {
        val segments = treeSegments(treeId)
        // With one segment, that segment is the local id, e.g. "state_trees/x" has no package and
        // local id "x".
        return (if (segments.size >= 2) segments.drop(1) else segments).joinToString("/").ifBlank { "main" }
    }

    /** 旧版不分包的默认树 `state_trees/default` 已停用。 */
    fun isLegacyDefaultTree(treeId: ResourceLocation): Boolean = treeSegments(treeId) == listOf(LEGACY_DEFAULT)

    fun isLegacyDefaultPackage(packageId: String): Boolean = packageId.trim() == LEGACY_DEFAULT
}
