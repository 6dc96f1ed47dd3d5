/*
 * Copies the blueprint binding of one state or transition from a server response document into the
 * matching element of the local authoring document. The response JSON is decoded under the given
 * tree id. The element is then looked up by kind and id, first in the response and then locally.
 * The result reports which step stopped the merge, or whether the local binding actually changed.
 */
package cn.velvatec.blueprint.client.state_tree.bridge

import cn.velvatec.state_tree.authoring.StateTreeAuthoringCodec
import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeBlueprintBinding
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind

object StateTreeBlueprintBindingMerge {
    enum class Result {
        CHANGED,
        UNCHANGED,
        TARGET_MISSING,
        BINDING_MISSING,
        INVALID_DOCUMENT
    }

    fun merge(
        current: StateTreeAuthoringDocument,
        treeId: String,
        elementKind: StateTreeEditorElementKind,
        elementId: String,
        responseDocumentJson: String
    ): Result {
        // Any exception from decoding is caught and reported as INVALID_DOCUMENT instead of
        // propagating.
        val response = runCatching {
            StateTreeAuthoringCodec.decode(responseDocumentJson, treeId)
        }.getOrNull() ?: return Result.INVALID_DOCUMENT
        // The response is checked before the local document, so when both lack the element the
        // result is BINDING_MISSING, not TARGET_MISSING.
        val incomingBlueprint = when (elementKind) {
            StateTreeEditorElementKind.STATE -> response.node(elementId)?.blueprint
            StateTreeEditorElementKind.TRANSITION -> response.transition(elementId)?.blueprint
        } ?: return Result.BINDING_MISSING
        val cloned = copyBinding(incomingBlueprint)
        return when (elementKind) {
            StateTreeEditorElementKind.STATE -> {
                val target = current.node(elementId) ?: return Result.TARGET_MISSING
                // Equality is tested against the copy, so merging the same response twice leaves
                // the target alone and returns UNCHANGED.
                if (target.blueprint == cloned) {
                    Result.UNCHANGED
                } else {
                    target.blueprint = cloned
                    Result.CHANGED
                }
            }

            StateTreeEditorElementKind.TRANSITION -> {
                val target = current.transition(elementId) ?: return Result.TARGET_MISSING
                if (target.blueprint == cloned) {
                    Result.UNCHANGED
                } else {
                    target.blueprint = cloned
                    Result.CHANGED
                }
            }
        }
    }

    // Copies the binding with its own phase list so it does not share state with the response document.
    private fun copyBinding(binding: StateTreeBlueprintBinding): StateTreeBlueprintBinding =
        binding.copy(phases = binding.phases.toMutableList())
}
