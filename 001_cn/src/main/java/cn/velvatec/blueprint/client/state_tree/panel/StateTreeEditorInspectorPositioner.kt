/*
 * Computes the vertical positions of inspector fields from a supplied content top, stacking each
 * field a fixed step below the previous one. The top lambda is read again on every call, so each
 * snapshot from inspectorLayout or fieldLayout reflects the current top. Tree fields and detail
 * fields both start from that same top.
 */
package cn.velvatec.blueprint.client.state_tree.panel

internal class StateTreeEditorInspectorPositioner(
    private val detailsContentTop: () -> Int
) {
    /** 树分区的起始 Y。 */
    private fun treeSectionTop(): Int = detailsContentTop()

    /**
     * The first field sits 18 pixels below the section top, so a top of 100 gives 118.
     */
    private fun treeNameY(): Int = treeSectionTop() + 18

    private fun treeIdY(): Int = treeNameY() + FIELD_BLOCK

    /** 树描述字段的 Y，按 [FIELD_BLOCK] 逐段堆叠。 */
    private fun treeDescriptionY(): Int = treeIdY() + FIELD_BLOCK

    /** 树版本字段的 Y。 */
    private fun treeVersionY(): Int = treeDescriptionY() + FIELD_BLOCK

    /** 树事件字段的 Y。 */
    private fun treeEventsY(): Int = treeVersionY() + FIELD_BLOCK

    /** 树变量字段的 Y，紧随事件字段之后的下一个 [FIELD_BLOCK] 段。 */
    private fun treeVariablesY(): Int = treeEventsY() + FIELD_BLOCK

    /** 详情分区的起始 Y。 */
    private fun detailTopY(): Int = detailsContentTop()

    private fun nodeIdY(): Int = detailTopY() + 18

    private fun nodeTitleY(): Int = nodeIdY() + FIELD_BLOCK

    /**
     * Adds 4 extra pixels, so with a top of 100 the title at 150 puts the type at 186 and the
     * blueprint at 224.
     */
    private fun nodeTypeY(): Int = nodeTitleY() + FIELD_BLOCK + 4

    private fun nodeBlueprintY(): Int = nodeTypeY() + 38

    private fun transitionKindY(): Int = detailTopY() + 18

    /** 位于转换触发分组之下，另留 12 像素间距。 */
    private fun transitionEventY(): Int = transitionKindY() + TRANSITION_TRIGGER_GROUP_H + 12

    /**
     * With a top of 100, the kind at 118 puts the event at 158 and the priority at 190.
     */
    private fun transitionPriorityY(): Int = transitionEventY() + FIELD_BLOCK

    /** 普通转换事件/优先级框的起始 Y。 */
    private fun transitionPlainEventY(): Int = detailTopY() + 18

    private fun transitionPlainPriorityY(): Int = transitionPlainEventY() + FIELD_BLOCK

    /**
     * These field positions use the plain layout rather than the trigger-group offsets, so they
     * resolve to 118 and 150 for a top of 100.
     */
    private fun transitionEventFieldY(): Int = transitionPlainEventY()

    private fun transitionPriorityFieldY(): Int = transitionPlainPriorityY()

    fun inspectorLayout(): StateTreeEditorInspectorLayout = StateTreeEditorInspectorLayout(
        treeNameY = treeNameY(),
        treeIdY = treeIdY(),
        nodeIdY = nodeIdY(),
        nodeTitleY = nodeTitleY(),
        nodeTypeY = nodeTypeY(),
        nodeBlueprintY = nodeBlueprintY(),
        transitionKindY = transitionKindY(),
        transitionEventFieldY = transitionEventFieldY(),
        transitionPriorityFieldY = transitionPriorityFieldY()
    )

    /**
     * The arguments are positional, so their order must match the field layout constructor's
     * parameters.
     */
    fun fieldLayout(): StateTreeEditorInspectorFieldLayout = StateTreeEditorInspectorFieldLayout(
        treeNameY(),
        treeIdY(),
        treeDescriptionY(),
        treeVersionY(),
        treeEventsY(),
        treeVariablesY(),
        nodeIdY(),
        nodeTitleY(),
        transitionEventY(),
        transitionPriorityY(),
        transitionEventFieldY(),
        transitionPriorityFieldY()
    )

    private companion object {
        // Vertical step between consecutive stacked fields.
        const val FIELD_BLOCK = 32
        const val TRANSITION_TRIGGER_GROUP_H = 28
    }
}
