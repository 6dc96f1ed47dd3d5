package cn.velvatec.npc.client.gui.screen

import cn.velvatec.state_tree.pack.StateTreeIdRules
import dev.lambdaurora.spruceui.screen.SpruceScreen
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import java.util.Locale

class NpcBindingEditorScreen(title: Component) : SpruceScreen(title) {
    private val currentStateTreeBindings = mutableListOf<String>()
    private val availableStateTrees = mutableListOf<String>()
    private val stateTreePackageIds = mutableMapOf<String, String>()
    private val stateTreePackageDisplayNames = mutableMapOf<String, String>()
    private val stateTreePackageEntryTrees = mutableMapOf<String, String>()
    private val defaultStateTreePackages = mutableSetOf<String>()
    private var selectedPackageId: String? = null
    private var enabledScroll = 0
    private var disabledScroll = 0

    private fun scrollToTree(rows: List<StateTreeListRow>, id: String, slots: Int): Int {
        val selection = rows.indexOfFirst { it is StateTreeListRow.Tree && it.id == id }
        if (selection < 0) return 0
        // Clamping to size - slots keeps the last page full. Example: 10 rows, 4 slots, match at 8
        // gives 6, so rows 6..9 are shown. A missing id resets the scroll to 0.
        return selection.coerceIn(0, (rows.size - slots).coerceAtLeast(0))
    }

    private fun scrollToTreeId(ids: List<String>, id: String, slots: Int): Int {
        val selection = ids.indexOf(id)
        if (selection < 0) return 0
        // Same clamp as scrollToTree but over plain ids. If the list is shorter than the slots,
        // the offset is 0.
        return selection.coerceIn(0, (ids.size - slots).coerceAtLeast(0))
    }

    private fun scrollSelectedTreeIntoView(id: String) {
        val bounds = layout()
        // The tree's bound state decides which of the two lists, and so which scroll offset, is
        // moved.
        if (currentStateTreeBindings.contains(id)) {
            enabledScroll = scrollToTreeId(enabledStateTrees(), id, bounds.enabledSlots)
        } else {
            disabledScroll = scrollToTreeId(disabledStateTrees(), id, bounds.disabledSlots)
        }
    }

    private fun nextStateTreeId(): String {
        // Falls back to the first non-blank known package, then to "default_npc". It tries "main"
        // first and then "state_tree_2", "state_tree_3"… until an unused id is found.
        val packageId = selectedPackageId?.takeIf(String::isNotBlank)
            ?: allPackageIds().firstOrNull(String::isNotBlank)
            ?: "default_npc"
        val existing = availableStateTrees.toSet()
        val base = packagedTreeId(packageId, "main")
        if (base !in existing) return base
        var index = 2
        while (packagedTreeId(packageId, "state_tree_$index") in existing) {
            index++
        }
        return packagedTreeId(packageId, "state_tree_$index")
    }

    private fun nextPackageId(): String {
        val existing = allPackageIds().filter(String::isNotBlank).toSet()
        val base = "default_npc"
        if (base !in existing) return base
        var index = 2
        // Numbering starts at 2, so the sequence is "default_npc", "default_npc_2",
        // "default_npc_3"…
        while ("${base}_$index" in existing) index++
        return "${base}_$index"
    }

    private fun nextCopiedPackageId(sourcePackageId: String): String {
        val existing = allPackageIds().filter(String::isNotBlank).toSet()
        val base = "${sourcePackageId}_copy"
        if (base !in existing) return base
        var index = 2
        while ("${base}_$index" in existing) index++
        return "${base}_$index"
    }

    private fun nextCopiedStateTreeId(sourceId: String): String {
        val existing = availableStateTrees.toSet()
        val base = copiedStateTreeBaseId(sourceId)
        if (base !in existing) return base
        var index = 2
        while ("${base}_$index" in existing) index++
        return "${base}_$index"
    }

    private fun packageEntryTreeId(packageId: String): String? {
        val packageTrees = availableStateTrees.filter { packageIdForTree(it) == packageId }
        if (packageTrees.isEmpty()) return null
        val entryTree = packageEntryTreeForPackage(packageId)
        val entryId = packagedTreeId(packageId, entryTree)
        // The configured entry tree is preferred. If it is not among the package's trees, the
        // first tree in list order is used. Null only when the package has no trees.
        return packageTrees.firstOrNull { it == entryId } ?: packageTrees.firstOrNull()
    }

    // A blank local id falls back to the package's "main" tree.
    private fun packagedTreeId(packageId: String, localTreeId: String): String {
        // Always under the "dbe_npc" namespace. Example: packagedTreeId("guard", " ") gives
        // "dbe_npc:state_trees/guard/main".
        return "dbe_npc:state_trees/$packageId/${localTreeId.trim().ifBlank { "main" }}"
    }

    private fun copiedStateTreeBaseId(sourceId: String): String {
        // An id that does not parse as a ResourceLocation just gets "_copy" appended as it stands.
        val location = ResourceLocation.tryParse(sourceId.trim()) ?: return "${sourceId}_copy"
        val namespace = location.namespace.ifBlank { "dbe_npc" }
        val segments = StateTreeIdRules.treeSegments(location)
        // With two or more segments only the last one gets "_copy". Otherwise the copy goes into a
        // new "<package>_copy" package as its "main" tree, and an empty package falls back to
        // "default_npc".
        return if (segments.size >= 2) {
            "$namespace:state_trees/${segments.dropLast(1).joinToString("/")}/${segments.last()}_copy"
        } else {
            val packageId = segments.firstOrNull()?.takeIf(String::isNotBlank) ?: "default_npc"
            "$namespace:state_trees/${packageId}_copy/main"
        }
    }

    private fun registerStateTreePackage(
        treeId: String,
        packageId: String = "",
        packageDisplayName: String = "",
        packageEntryTree: String = "",
    ) {
        val cleanTreeId = treeId.trim()
        if (cleanTreeId.isBlank()) return
        // An explicit package id wins over one inferred from the tree id. If both are blank, any
        // earlier mapping is dropped so the tree is left without a package.
        val cleanPackageId = packageId.trim().ifBlank { inferPackageId(cleanTreeId) }
        if (cleanPackageId.isBlank()) {
            stateTreePackageIds.remove(cleanTreeId)
            return
        }
        stateTreePackageIds[cleanTreeId] = cleanPackageId
        val cleanDisplayName = packageDisplayName.trim()
        // A given name overwrites any earlier one. Without one, a stored name is kept and only a
        // missing name gets the fallback; the entry tree below follows the same rule.
        if (cleanDisplayName.isNotBlank()) {
            stateTreePackageDisplayNames[cleanPackageId] = cleanDisplayName
        } else if (stateTreePackageDisplayNames[cleanPackageId].isNullOrBlank()) {
            stateTreePackageDisplayNames[cleanPackageId] = packageDisplayNameFallback(cleanPackageId)
        }
        val entryTree = packageEntryTree.trim()
        if (entryTree.isNotBlank()) {
            stateTreePackageEntryTrees[cleanPackageId] = entryTree
        } else if (stateTreePackageEntryTrees[cleanPackageId].isNullOrBlank()) {
            stateTreePackageEntryTrees[cleanPackageId] = "main"
        }
    }

    private fun cleanupPackageIfEmpty(packageId: String) {
        if (packageId.isBlank()) return
        // Package metadata is removed only after the package's last tree is gone, because trees
        // that are still listed keep relying on it.
        if (availableStateTrees.any { packageIdForTree(it) == packageId }) return
        stateTreePackageDisplayNames.remove(packageId)
        stateTreePackageEntryTrees.remove(packageId)
        defaultStateTreePackages.remove(packageId)
    }

    private fun packageIdForTree(treeId: String): String {
        val id = treeId.trim()
        // A registered mapping takes priority over the id's path, so a tree can belong to a
        // package that its id does not name.
        stateTreePackageIds[id]?.takeIf(String::isNotBlank)?.let { return it }
        return inferPackageId(id)
    }

    private fun inferPackageId(treeId: String): String {
        val location = ResourceLocation.tryParse(treeId.trim()) ?: return ""
        return StateTreeIdRules.packageId(location).orEmpty()
    }

    private fun localTreeId(treeId: String): String {
        val location = ResourceLocation.tryParse(treeId.trim()) ?: return "main"
        return StateTreeIdRules.treeLocalId(location)
    }

    private fun allPackageIds(): List<String> {
        // Packages known only through metadata with no trees left are still listed. The blank id
        // of unassigned trees can appear too.
        return (stateTreePackageDisplayNames.keys + stateTreePackageEntryTrees.keys + availableStateTrees.map(::packageIdForTree))
            .distinct()
            .sortedWith(compareBy<String> { packageDisplayName(it).lowercase(Locale.ROOT) }.thenBy { it })
    }

    private fun packageDisplayName(packageId: String): String {
        if (packageId.isBlank()) return bindingText("list.unassigned")
        return stateTreePackageDisplayNames[packageId]?.takeIf(String::isNotBlank) ?: packageDisplayNameFallback(packageId)
    }

    private fun packageEntryTreeForPackage(packageId: String): String {
        return stateTreePackageEntryTrees[packageId]?.takeIf(String::isNotBlank) ?: "main"
    }

    private fun packageDisplayNameFallback(packageId: String): String {
        // Example: "town_guard" gives "town guard". An id made only of underscores trims to blank
        // and is returned unchanged.
        return packageId.replace('_', ' ').trim().ifBlank { packageId }
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // The background is drawn before super.render so the widgets show on top of it. The rename
        // dialog is drawn last so it covers everything else.
        renderBackground(guiGraphics, mouseX, mouseY, partialTick)
        super.render(guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.drawCenteredString(font, title, width / 2, 16, 0xFFFFFF)
        renderLabels(guiGraphics)
        renderList(guiGraphics, mouseX, mouseY)
        renderStatus(guiGraphics)
        renderHint(guiGraphics)
        renderRenameDialog(guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun renderBackground(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        guiGraphics.fill(0, 0, width, height, 0xFF15171B.toInt())
    }
}
