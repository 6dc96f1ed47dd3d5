/*
 * Carries a snapshot of one NPC's editable settings, plus the faction, state-tree and model
 * choices, from server to client, then opens the basic editor screen when it arrives. The
 * companion's STREAM_CODEC writes every field to a ByteBuf in one fixed order and reads it back in
 * the same order. Each nested list goes on the wire as a VAR_INT count followed by its elements.
 * handle() is the receive entry point: it hands the decoded payload and its context to
 * NpcBasicEditorClient.openEditor through the context's work queue.
 */
package cn.velvatec.npc.network.editor.basic

import cn.velvatec.npc.client.gui.NpcBasicEditorClient
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * The last four properties have defaults, so a caller may omit them when building the payload, but
 * the codec still writes and reads all of them on every send.
 */
data class S2COpenNpcBasicEditorPayload(
    val entityId: Int,
    val name: String,
    val health: Float,
    val visionFov: Float,
    val visionRange: Float,
    val speed: Float,
    val attackDamage: Float,
    val attackInterval: Int,
    val attackRange: Float,
    val attackDistance: Double,
    val factionId: String,
    val factions: List<NpcFactionOptionPayload>,
    val stateTreeBindings: List<String>,
    val availableStateTrees: List<String>,
    val availableStateTreeOptions: List<NpcStateTreeOptionPayload>,
    val currentModelIndex: String = "",
    val models: List<NpcModelOptionPayload> = emptyList(),
    val currentAnimationGraphBlueprintName: String = "",
    val currentAnimationGraphId: String = ""
) : CustomPacketPayload {
    companion object {
        /**
         * The id under namespace dbe_npc and path editor/open is what both sides match on to route
         * the packet to this type's codec and handler.
         */
        val TYPE = CustomPacketPayload.Type<S2COpenNpcBasicEditorPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor/open")
        )
        /**
         * Written by hand rather than composed, so encode and decode must stay in step field for
         * field; adding, removing or reordering a field on only one side shifts every later read.
         */
        val STREAM_CODEC = object : StreamCodec<ByteBuf, S2COpenNpcBasicEditorPayload> {
            override fun encode(buf: ByteBuf, value: S2COpenNpcBasicEditorPayload) {
                ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.name)
                ByteBufCodecs.FLOAT.encode(buf, value.health)
                ByteBufCodecs.FLOAT.encode(buf, value.visionFov)
                ByteBufCodecs.FLOAT.encode(buf, value.visionRange)
                ByteBufCodecs.FLOAT.encode(buf, value.speed)
                ByteBufCodecs.FLOAT.encode(buf, value.attackDamage)
                ByteBufCodecs.VAR_INT.encode(buf, value.attackInterval)
                ByteBufCodecs.FLOAT.encode(buf, value.attackRange)
                ByteBufCodecs.DOUBLE.encode(buf, value.attackDistance)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.factionId)
                // The count goes out before the elements so decode knows how many entries to
                // rebuild; each faction then carries its own count for its relations list.
                ByteBufCodecs.VAR_INT.encode(buf, value.factions.size)
                value.factions.forEach { faction ->
                    ByteBufCodecs.STRING_UTF8.encode(buf, faction.id)
                    ByteBufCodecs.STRING_UTF8.encode(buf, faction.displayName)
                    ByteBufCodecs.STRING_UTF8.encode(buf, faction.defaultPlayerRelation)
                    ByteBufCodecs.VAR_INT.encode(buf, faction.relations.size)
                    faction.relations.forEach { relation ->
                        ByteBufCodecs.STRING_UTF8.encode(buf, relation.targetFactionId)
                        ByteBufCodecs.STRING_UTF8.encode(buf, relation.relation)
                    }
                }
                // Two plain string lists are written through the shared helper below, in the same
                // order decode reads them.
                encodeStringList(buf, value.stateTreeBindings)
                encodeStringList(buf, value.availableStateTrees)
                ByteBufCodecs.VAR_INT.encode(buf, value.availableStateTreeOptions.size)
                value.availableStateTreeOptions.forEach { stateTree ->
                    ByteBufCodecs.STRING_UTF8.encode(buf, stateTree.id)
                    ByteBufCodecs.STRING_UTF8.encode(buf, stateTree.displayName)
                    ByteBufCodecs.STRING_UTF8.encode(buf, stateTree.packageId)
                    ByteBufCodecs.STRING_UTF8.encode(buf, stateTree.packageDisplayName)
                    ByteBufCodecs.STRING_UTF8.encode(buf, stateTree.packageEntryTree)
                    ByteBufCodecs.BOOL.encode(buf, stateTree.isDefaultTree)
                    ByteBufCodecs.BOOL.encode(buf, stateTree.isDefaultPackage)
                }
                // The current model index is written ahead of the model list, matching the read
                // order in decode.
                ByteBufCodecs.STRING_UTF8.encode(buf, value.currentModelIndex)
                ByteBufCodecs.VAR_INT.encode(buf, value.models.size)
                value.models.forEach { model ->
                    ByteBufCodecs.STRING_UTF8.encode(buf, model.modelIndex)
                    ByteBufCodecs.STRING_UTF8.encode(buf, model.displayName)
                }
                ByteBufCodecs.STRING_UTF8.encode(buf, value.currentAnimationGraphBlueprintName)
                ByteBufCodecs.STRING_UTF8.encode(buf, value.currentAnimationGraphId)
            }

            override fun decode(buf: ByteBuf): S2COpenNpcBasicEditorPayload {
                val entityId = ByteBufCodecs.VAR_INT.decode(buf)
                val name = ByteBufCodecs.STRING_UTF8.decode(buf)
                val health = ByteBufCodecs.FLOAT.decode(buf)
                val visionFov = ByteBufCodecs.FLOAT.decode(buf)
                val visionRange = ByteBufCodecs.FLOAT.decode(buf)
                val speed = ByteBufCodecs.FLOAT.decode(buf)
                val attackDamage = ByteBufCodecs.FLOAT.decode(buf)
                val attackInterval = ByteBufCodecs.VAR_INT.decode(buf)
                val attackRange = ByteBufCodecs.FLOAT.decode(buf)
                val attackDistance = ByteBufCodecs.DOUBLE.decode(buf)
                val factionId = ByteBufCodecs.STRING_UTF8.decode(buf)
                // A negative count read from the buffer is clamped to zero, for example -3 becomes
                // 0, so List() gets an empty list instead of throwing on a negative size.
                val factionCount = ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)
                // List(n) runs its builder once per index in ascending order, so each entry reads
                // its fields straight off the buffer in the same sequence encode wrote them.
                val factions = List(factionCount) {
                    val id = ByteBufCodecs.STRING_UTF8.decode(buf)
                    val displayName = ByteBufCodecs.STRING_UTF8.decode(buf)
                    val defaultPlayerRelation = ByteBufCodecs.STRING_UTF8.decode(buf)
                    val relationCount = ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)
                    val relations = List(relationCount) {
                        // Kotlin evaluates named arguments in the order they are written at the
                        // call site, so targetFactionId is read before relation, matching encode.
                        NpcFactionRelationOptionPayload(
                            targetFactionId = ByteBufCodecs.STRING_UTF8.decode(buf),
                            relation = ByteBufCodecs.STRING_UTF8.decode(buf)
                        )
                    }
                    NpcFactionOptionPayload(id, displayName, defaultPlayerRelation, relations)
                }
                val stateTreeBindings = decodeStringList(buf)
                val availableStateTrees = decodeStringList(buf)
                val stateTreeOptionCount = ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)
                val availableStateTreeOptions = List(stateTreeOptionCount) {
                    // The seven named arguments are read in the order listed, ending with the two
                    // BOOL fields, which mirrors the write order in encode.
                    NpcStateTreeOptionPayload(
                        id = ByteBufCodecs.STRING_UTF8.decode(buf),
                        displayName = ByteBufCodecs.STRING_UTF8.decode(buf),
                        packageId = ByteBufCodecs.STRING_UTF8.decode(buf),
                        packageDisplayName = ByteBufCodecs.STRING_UTF8.decode(buf),
                        packageEntryTree = ByteBufCodecs.STRING_UTF8.decode(buf),
                        isDefaultTree = ByteBufCodecs.BOOL.decode(buf),
                        isDefaultPackage = ByteBufCodecs.BOOL.decode(buf)
                    )
                }
                val currentModelIndex = ByteBufCodecs.STRING_UTF8.decode(buf)
                val modelCount = ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)
                val models = List(modelCount) {
                    NpcModelOptionPayload(
                        modelIndex = ByteBufCodecs.STRING_UTF8.decode(buf),
                        displayName = ByteBufCodecs.STRING_UTF8.decode(buf)
                    )
                }
                val currentAnimationGraphBlueprintName = ByteBufCodecs.STRING_UTF8.decode(buf)
                val currentAnimationGraphId = ByteBufCodecs.STRING_UTF8.decode(buf)
                // Arguments are positional and must follow the constructor's parameter order; two
                // adjacent values of the same type swapped here would compile but land in the
                // wrong fields.
                return S2COpenNpcBasicEditorPayload(
                    entityId,
                    name,
                    health,
                    visionFov,
                    visionRange,
                    speed,
                    attackDamage,
                    attackInterval,
                    attackRange,
                    attackDistance,
                    factionId,
                    factions,
                    stateTreeBindings,
                    availableStateTrees,
                    availableStateTreeOptions,
                    currentModelIndex,
                    models,
                    currentAnimationGraphBlueprintName,
                    currentAnimationGraphId
                )
            }

            // Writes the list size as a VAR_INT, then each string in list order; an empty list
            // writes only a zero count.
            private fun encodeStringList(buf: ByteBuf, values: List<String>) {
                ByteBufCodecs.VAR_INT.encode(buf, values.size)
                values.forEach { ByteBufCodecs.STRING_UTF8.encode(buf, it) }
            }

            // Reverses encodeStringList and applies the same clamp, so a negative count yields an
            // empty list.
            private fun decodeStringList(buf: ByteBuf): List<String> {
                val count = ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)
                return List(count) { ByteBufCodecs.STRING_UTF8.decode(buf) }
            }
        }

        /**
         * The work is queued instead of run inline, because payload handlers may run off the game
         * thread and opening a screen belongs on the client main thread.
         */
        fun handle(payload: S2COpenNpcBasicEditorPayload, context: IPayloadContext) {
            context.enqueueWork {
                NpcBasicEditorClient.openEditor(payload, context)
            }
        }
    }

    /**
     * Returns the shared TYPE, so every instance reports the same id that the codec is registered
     * under.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
}
