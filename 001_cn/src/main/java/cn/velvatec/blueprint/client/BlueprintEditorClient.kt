package cn.velvatec.blueprint.client

import ltd.opens.mg.mc.client.gui.screens.BlueprintScreen
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen

/** Opens DBE blueprints in the MGMC blueprint editor. */
object BlueprintEditorClient {
    /**
     * Remembers the session (kind and metadata) under the blueprint name, then opens the editor on the given JSON
     * with [parent] to return to. A blank name opens nothing and gives false.
     */
    fun openMgmcBlueprint(
        parent: Screen?,
        blueprintName: String,
        kind: String = "",
        initialJson: String = "",
        metadata: Map<String, String> = emptyMap(),
    ): Boolean {
        // Keys the session and the editor by the same normalized name, so " trees\\a.json" opens
        // as "trees/a".
        val name = MgmcBlueprintEditorSession.normalizeBlueprintName(blueprintName)
        if (name.isEmpty()) return false
        // Stored before the screen is built, so the entry already exists when the editor is
        // constructed.
        MgmcBlueprintEditorSession.remember(name, kind, metadata)
        Minecraft.getInstance().setScreen(BlueprintScreen(parent, name, initialJson))
        return true
    }
}
