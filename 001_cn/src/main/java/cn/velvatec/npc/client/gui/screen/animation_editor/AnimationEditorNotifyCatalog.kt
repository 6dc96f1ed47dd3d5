/*
 * Builds notify descriptors for the animation editor by merging action window types from the
 * standard registry and two action marker types with the base catalog, then serves lookups and
 * category-grouped lists. Both private maps are getters, so each access rebuilds them from their
 * sources.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import cn.velvatec.action.window.ActionWindowTypeRegistry
import cn.velvatec.authoring.AuthoringFieldSchema
import cn.velvatec.authoring.AuthoringFieldType
import cn.tallenia.spark_core.animation.anim.AnimNotifyCatalog
import cn.tallenia.spark_core.animation.anim.AnimNotifyDescriptor
import cn.tallenia.spark_core.animation.anim.AnimNotifyKind

object AnimationEditorNotifyCatalog {
    /**
     * Each action window definition becomes a STATE descriptor keyed by its id; only
     * dbe:blade_trail_window is flagged legacy and gets aliases mapping planeLength to length and
     * planeBandWidth to width.
     */
    private val actionDescriptors: Map<String, AnimNotifyDescriptor>
        get() = ActionWindowTypeRegistry.standard().definitions().associate { definition ->
            definition.id to AnimNotifyDescriptor(
                type = definition.id,
                kind = AnimNotifyKind.STATE,
                fields = definition.fields,
                displayName = definition.displayName,
                category = "Action",
                description = definition.description,
                iconKey = definition.iconKey,
                legacy = definition.id == "dbe:blade_trail_window",
                legacyFieldAliases = if (definition.id == "dbe:blade_trail_window") {
                    mapOf(
                        "planeLength" to listOf("length"),
                        "planeBandWidth" to listOf("width"),
                    )
                } else {
                    emptyMap()
                },
            )
        }

    /**
     * The footstep entry is the base catalog's Footstep retyped to dbe:footstep, and listOfNotNull
     * drops it when the catalog has none; nextSection is visible only while endAction is false.
     */
    private val actionMarkerDescriptors: Map<String, AnimNotifyDescriptor>
        get() = listOfNotNull(
            AnimNotifyCatalog.descriptor("Footstep")?.copy(type = "dbe:footstep"),
            AnimNotifyDescriptor(
                type = "dbe:section",
                kind = AnimNotifyKind.POINT,
                fields = listOf(
                    AuthoringFieldSchema("nextSection", AuthoringFieldType.STRING, "", visibleWhen = mapOf("endAction" to setOf("false"))),
                    AuthoringFieldSchema("endAction", AuthoringFieldType.BOOLEAN, false),
                ),
                displayName = "Section",
                category = "Action",
                description = "Action 内可跳转的命名片段。",
                iconKey = "section",
            ),
        ).associateBy { it.type }

    /**
     * Action windows are checked before markers and markers before the base catalog, so a type
     * found in several sources returns the first match.
     */
    fun descriptor(type: String): AnimNotifyDescriptor? =
        actionDescriptors[type] ?: actionMarkerDescriptors[type] ?: AnimNotifyCatalog.descriptor(type)

    fun isActionType(type: String): Boolean =
        actionDescriptors.containsKey(type) || actionMarkerDescriptors.containsKey(type)

    /**
     * With includeActionTypes, base STATE entries give way to action windows; for kind POINT no
     * action window passes, since all are STATE, leaving only base POINT entries. Without it, the
     * base list passes unchanged.
     */
    fun descriptorsByCategory(
        kind: AnimNotifyKind? = null,
        includeActionTypes: Boolean = false,
    ): Map<String, List<AnimNotifyDescriptor>> =
        ((AnimNotifyCatalog.editableDescriptors(kind)
            .filterNot { includeActionTypes && it.kind == AnimNotifyKind.STATE }) +
            actionDescriptors.values.filter { includeActionTypes && (kind == null || it.kind == kind) })
            .distinctBy { it.type }
            .groupBy { it.category }

    /**
     * For POINT, dbe:section is excluded, leaving at most the retyped footstep.
     */
    fun libraryCreationDescriptors(kind: AnimNotifyKind): Map<String, List<AnimNotifyDescriptor>> =
        when (kind) {
            AnimNotifyKind.STATE -> actionDescriptors.values.groupBy { it.category }
            AnimNotifyKind.POINT -> actionMarkerDescriptors.values
                .filterNot { it.type == "dbe:section" }
                .groupBy { it.category }
        }

    /**
     * The base Footstep is removed only when kind is POINT.
     */
    fun legacyTimelineCreationDescriptors(kind: AnimNotifyKind): Map<String, List<AnimNotifyDescriptor>> =
        AnimNotifyCatalog.editableDescriptors(kind)
            .filterNot { kind == AnimNotifyKind.POINT && it.type == "Footstep" }
            .groupBy { it.category }
}
