/*
 * Renames one action id inside animation graphs, both official and draft, wherever an
 * action-section-jump node refers to the given pack. Each graph's blueprint and config JSON is
 * deep-copied and walked recursively, and only graphs whose copy changed are kept as
 * original/updated pairs. Every rewrite is computed before anything is written, so a failed write
 * can put the originals back from those pairs.
 */
package cn.velvatec.storage.animation_graph

import cn.velvatec.storage.pack.LocalPackRoots
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import net.minecraft.resources.ResourceLocation

object AnimationGraphActionReferenceRewriter {
    private const val ACTION_SECTION_JUMP_TYPE = "sparkcore:action_section_jump"

    private val PARAMETER_CONTAINERS = listOf(
        "default_params",
        "defaultParams",
        "inputValues",
        "input_values",
        "parameters",
        "params",
    )
    private val ACTION_KEYS = listOf("actionId", "action_id")
    private val PACK_KEYS = listOf("packId", "pack_id")

    fun rewrite(packId: String, sourceId: String, destinationId: String): Set<ResourceLocation> {
        // Identical ids would change nothing, so no sources are listed or written.
        if (sourceId == destinationId) return emptySet()
        // Normalised the same way as the referenced pack id in rewriteNode, so both sides compare
        // in one form.
        val safePackId = LocalPackRoots.safePackId(packId)
        val officialSources = AnimationGraphFileStore.listSources(true)
        val draftSources = AnimationGraphFileStore.listDraftSources(true)

        val officialUpdates = rewriteAll(officialSources, safePackId, sourceId, destinationId)
        val draftUpdates = rewriteAll(draftSources, safePackId, sourceId, destinationId)

        // Official graphs are written before drafts; if a draft write fails, the restore re-writes
        // every original, including ones not yet replaced.
        try {
            officialUpdates.forEach { (_, updated) -> AnimationGraphFileStore.write(updated) }
            draftUpdates.forEach { (_, updated) -> AnimationGraphFileStore.writeDraft(updated) }
        } catch (error: Throwable) {
            // Restore the original sources on a best-effort basis before rethrowing.
            officialUpdates.forEach { (source, _) -> runCatching { AnimationGraphFileStore.write(source) } }
            draftUpdates.forEach { (source, _) -> runCatching { AnimationGraphFileStore.writeDraft(source) } }
            // Restore failures are swallowed by runCatching, so the caller sees the first write
            // error.
            throw error
        }

        // A graph changed in both its official and draft form adds one id, since the lists merge
        // into a set.
        return (officialUpdates.map { (_, updated) -> updated.graphId } +
            draftUpdates.map { (_, updated) -> updated.graphId }).toSet()
    }

    private fun rewriteAll(
        sources: List<AnimationGraphFileStore.AnimationGraphSource>,
        packId: String,
        sourceActionId: String,
        destinationActionId: String,
    ): List<Pair<AnimationGraphFileStore.AnimationGraphSource, AnimationGraphFileStore.AnimationGraphSource>> =
        sources.mapNotNull { source ->
            val updated = rewriteSource(source, packId, sourceActionId, destinationActionId)
            updated?.let { source to it }
        }

    private fun rewriteSource(
        source: AnimationGraphFileStore.AnimationGraphSource,
        packId: String,
        sourceActionId: String,
        destinationActionId: String,
    ): AnimationGraphFileStore.AnimationGraphSource? {
        // Working on copies leaves the original source intact to serve as the restore copy.
        val blueprint = source.blueprint.deepCopy()
        val config = source.config.deepCopy()
        // The non-short-circuit `or` still rewrites config when blueprint already changed.
        val changed = rewriteElement(blueprint, packId, sourceActionId, destinationActionId) or
            rewriteElement(config, packId, sourceActionId, destinationActionId)
        // Null when nothing changed, which rewriteAll drops through mapNotNull.
        return source.copy(blueprint = blueprint, config = config).takeIf { changed }
    }

    private fun rewriteElement(
        element: JsonElement,
        packId: String,
        sourceActionId: String,
        destinationActionId: String,
    ): Boolean = when {
        element.isJsonObject -> {
            val obj = element.asJsonObject
            // The node is checked before its children, so objects nested inside a jump node are
            // searched too.
            var changed = rewriteNode(obj, packId, sourceActionId, destinationActionId)
            obj.entrySet().toList().forEach { (_, child) ->
                changed = rewriteElement(child, packId, sourceActionId, destinationActionId) || changed
            }
            changed
        }

        element.isJsonArray -> {
            val array: JsonArray = element.asJsonArray
            var changed = false
            array.forEach { child ->
                changed = rewriteElement(child, packId, sourceActionId, destinationActionId) || changed
            }
            changed
        }

        else -> false
    }

    private fun rewriteNode(
        node: JsonObject,
        packId: String,
        sourceActionId: String,
        destinationActionId: String,
    ): Boolean {
        // "type" wins over "defId": a string type that is not the jump type stops here without
        // checking defId.
        val type = node.string("type") ?: node.string("defId") ?: return false
        if (type != ACTION_SECTION_JUMP_TYPE) return false
        val containers = PARAMETER_CONTAINERS.mapNotNull { key -> node.get(key)?.takeIf(JsonElement::isJsonObject)?.asJsonObject }
        // The first container holding a string packId or pack_id decides; missing or blank gives
        // "default", so params {"actionId":"a"} matches only when safePackId("default") equals
        // packId.
        val referencedPackId = containers.firstNotNullOfOrNull { container ->
            PACK_KEYS.firstNotNullOfOrNull { container.string(it) }
        }.orEmpty().ifBlank { "default" }
        if (LocalPackRoots.safePackId(referencedPackId) != packId) return false

        var changed = false
        // Every container and both key spellings are rewritten, so actionId in both params and
        // parameters changes twice.
        containers.forEach { container ->
            ACTION_KEYS.forEach { key ->
                if (container.string(key) == sourceActionId) {
                    container.add(key, JsonPrimitive(destinationActionId))
                    changed = true
                }
            }
        }
        return changed
    }

    /**
     * Null for missing, non-primitive, numeric or boolean values.
     */
    private fun JsonObject.string(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
}
