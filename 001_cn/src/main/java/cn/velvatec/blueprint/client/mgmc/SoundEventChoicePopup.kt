/*
 * Builds a searchable picker for the sound_id port of the play_sound_at_entity node. shouldHandle
 * tests the node and port first; open then merges registered, loaded and catalogued sound ids,
 * labels each by namespace group, and passes them to MgmcInputChoicePopup.
 */
package cn.velvatec.blueprint.client.mgmc

import cn.velvatec.sound.client.ActionSoundResourceCatalog
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode
import net.minecraft.client.Minecraft
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation

/** 为 play_sound_at_entity 的 sound_id 提供可搜索音效选择。 */
object SoundEventChoicePopup {
    private val NODE_TYPE: String = "dbe_npc:play_sound_at_entity"
    const val PORT_ID: String = "sound_id"

    /**
     * Both the node type and the port id must match, so a null node or port gives false.
     */
    @JvmStatic
    fun shouldHandle(node: GuiNode?, port: GuiNode.NodePort?): Boolean =
        node?.typeId == NODE_TYPE && port?.id == PORT_ID

    @JvmStatic
    fun open(blueprintName: String, state: BlueprintState, node: GuiNode): Boolean {
        // A label reads like "<minecraft group text> | minecraft:entity.pig.ambient", and search
        // matches namespace and path as separate words.
        val choices = soundEventChoiceIds(
            BuiltInRegistries.SOUND_EVENT.keySet(),
            Minecraft.getInstance().soundManager.getAvailableSounds(),
            ActionSoundResourceCatalog.identifiers()
        ).map { soundId ->
            MgmcInputChoicePopup.Choice(
                value = soundId.toString(),
                label = "${groupLabel(soundId)} | $soundId",
                searchTerms = "${soundId.namespace} ${soundId.path}"
            )
        }
        return MgmcInputChoicePopup.open(
            blueprintName = blueprintName,
            state = state,
            node = node,
            portId = PORT_ID,
            choices = choices,
            emptyMessage = mgmcChoiceText("sound.empty"),
            searchable = true,
            customChoice = { raw ->
                raw.takeIf { ':' in it }?.let(ResourceLocation::tryParse)?.let {
                    // Typed text is only offered if it contains a colon and parses; otherwise the
                    // lambda returns null, so "ambient.cave" alone is rejected.
                    MgmcInputChoicePopup.Choice(
                        value = it.toString(),
                        label = mgmcChoiceText("sound.manual", it)
                    )
                }
            }
        )
    }

    /**
     * spark_core and dbe_npc share one DBE group, and other namespaces show raw.
     */
    private fun groupLabel(id: ResourceLocation): String = when (id.namespace) {
        "minecraft" -> mgmcChoiceText("sound.minecraft")
        "spark_core", "dbe_npc" -> "DBE"
        else -> id.namespace
    }
}
