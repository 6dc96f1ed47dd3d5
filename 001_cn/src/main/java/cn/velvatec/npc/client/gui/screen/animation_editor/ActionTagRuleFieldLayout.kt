/*
 * Holds one Int y-position or Rect for each tag-rule field, toggle and section title.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

/**
 * As a data class, two layouts with the same positions and areas compare equal.
 */
data class ActionTagRuleFieldLayout(
    val toggleY: Int,
    val identity: Rect,
    val activationAll: Rect,
    val activationAny: Rect,
    val activationNone: Rect,
    val granted: Rect,
    val blocked: Rect,
    val cancelled: Rect,
    val interrupters: Rect,
    val interruptibleY: Int,
    val sectionTitleY: Int,
    val sectionName: Rect,
    val sectionAll: Rect,
    val sectionAny: Rect,
    val sectionNone: Rect,
)
