/*
 * Lays out the typed field editors for a notify node in the inspector, stacked below the node's
 * built-in fields. startY finds where the stack begins, using the inspector layout. controls walks
 * the visible schema fields from top to bottom, giving each a label row and a 16px field inset 8px
 * from both sides. contentBottom and textFieldBindings each re-run controls, to get the total
 * height and the text boxes that take typed input. VEC3 fields are split into three side-by-side
 * boxes.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import cn.velvatec.authoring.AuthoringFieldEditorPlacement
import cn.velvatec.authoring.AuthoringFieldSchema
import cn.velvatec.authoring.AuthoringFieldType
import cn.tallenia.spark_core.animation.anim.AnimNotifyDescriptor

internal object AnimationEditorTypedNotifyFieldLayout {
    fun controls(
        rect: Rect,
        node: AnimationEditorNotifyNode,
        descriptor: AnimNotifyDescriptor,
        libraryTemplate: Boolean = false,
    ): List<TypedNotifyFieldControl> {
        val leftX = rect.x + 8
        val width = (rect.width - 16).coerceAtLeast(1)
        var y = startY(rect, node, descriptor, libraryTemplate)
        // y is carried across map iterations, so each control sits under the previous one, and the
        // order of descriptor.fields fixes the vertical order.
        return visibleFields(descriptor, node).map { schema ->
            val labelY = y
            // The field sits 9px of label plus a 3px gap below its label, and VEC3 adds 11px more.
            // With labelY 100 the field is at 112 (123 for VEC3), and the next label is at field
            // bottom + 8, that is 136 (or 147).
            val fieldY = labelY + 9 + 3 + if (schema.type == AuthoringFieldType.VEC3) 11 else 0
            val fieldRect = Rect(leftX, fieldY, width, 16)
            y = fieldRect.bottom + 8
            TypedNotifyFieldControl(
                schema = schema,
                kind = controlKind(schema.type),
                labelY = labelY,
                rect = fieldRect,
                componentRects = if (schema.type == AuthoringFieldType.VEC3) vec3Rects(fieldRect) else listOf(fieldRect),
                bottom = y,
            )
        }
    }

    fun contentBottom(
        rect: Rect,
        node: AnimationEditorNotifyNode,
        descriptor: AnimNotifyDescriptor,
        libraryTemplate: Boolean = false,
    ): Int {
        val control = controls(rect, node, descriptor, libraryTemplate).lastOrNull()
        // With no visible fields the content ends at the start position.
        return control?.bottom ?: startY(rect, node, descriptor, libraryTemplate)
    }

    fun textFieldBindings(
        rect: Rect,
        node: AnimationEditorNotifyNode,
        descriptor: AnimNotifyDescriptor,
        libraryTemplate: Boolean = false,
    ): List<TypedNotifyTextFieldBinding> =
        controls(rect, node, descriptor, libraryTemplate).flatMap { control ->
            when (control.kind) {
                // Text and number controls yield one binding with a null component index, VEC3
                // yields one per box with index 0 to 2, and boolean and enum controls yield none.
                TypedNotifyFieldControlKind.TEXT, TypedNotifyFieldControlKind.NUMBER -> listOf(
                    TypedNotifyTextFieldBinding(control.schema.name, control.schema.type, null, control.rect),
                )
                TypedNotifyFieldControlKind.VEC3 -> control.componentRects.mapIndexed { index, component ->
                    TypedNotifyTextFieldBinding(control.schema.name, control.schema.type, index, component)
                }
                TypedNotifyFieldControlKind.BOOLEAN, TypedNotifyFieldControlKind.ENUM -> emptyList()
            }
        }

    fun startY(
        rect: Rect,
        node: AnimationEditorNotifyNode,
        descriptor: AnimNotifyDescriptor? = null,
        libraryTemplate: Boolean = false,
    ): Int {
        val base = AnimationEditorInspectorLayout.nodeFields(rect, node, descriptor, libraryTemplate)
        // Branch order matters. Library templates anchor on payload, duration or name before node
        // type is checked. Sync markers anchor on triggerWeight even if they use the raw payload
        // editor, and other regular nodes anchor on payload only when they use it.
        val anchorBottom = when {
            libraryTemplate && node.usesRawPayloadEditor -> base.payload.bottom
            libraryTemplate && node.nodeType == AnimationEditorNodeType.NOTIFY_STATE -> base.durationSeconds.bottom
            libraryTemplate -> base.name.bottom
            node.nodeType == AnimationEditorNodeType.SYNC_MARKER -> base.triggerWeight.bottom
            node.usesRawPayloadEditor -> base.payload.bottom
            else -> base.triggerWeight.bottom
        }
        return anchorBottom + 8
    }

    private fun controlKind(type: AuthoringFieldType): TypedNotifyFieldControlKind = when (type) {
        AuthoringFieldType.BOOLEAN -> TypedNotifyFieldControlKind.BOOLEAN
        AuthoringFieldType.INT, AuthoringFieldType.FLOAT -> TypedNotifyFieldControlKind.NUMBER
        AuthoringFieldType.ENUM -> TypedNotifyFieldControlKind.ENUM
        AuthoringFieldType.VEC3 -> TypedNotifyFieldControlKind.VEC3
        AuthoringFieldType.STRING,
        AuthoringFieldType.BONE,
        AuthoringFieldType.SOCKET,
        AuthoringFieldType.GAMEPLAY_TAG -> TypedNotifyFieldControlKind.TEXT
    }

    private fun visibleFields(
        descriptor: AnimNotifyDescriptor,
        node: AnimationEditorNotifyNode,
    ): List<AuthoringFieldSchema> {
        // The node's typedFields are laid over the descriptor defaults, so visibility rules see
        // the node's current values, with defaults filling any missing keys. Only
        // STANDARD-placement fields that pass isVisible are laid out.
        val values = descriptor.defaultFields().apply { putAll(node.typedFields) }
        return descriptor.fields.filter { schema ->
            schema.editorPlacement == AuthoringFieldEditorPlacement.STANDARD && schema.isVisible(values)
        }
    }

    private fun vec3Rects(rect: Rect): List<Rect> {
        val gap = 6
        // For a 200px field the box width is (200 - 12) / 3 = 62, with boxes at x, x + 68 and x +
        // 136. The last box runs to the right edge, 64px, taking up the remainder.
        val width = ((rect.width - gap * 2) / 3).coerceAtLeast(1)
        return (0 until 3).map { index ->
            val x = rect.x + index * (width + gap)
            val widthPx = if (index == 2) rect.right - x else width
            Rect(x, rect.y, widthPx.coerceAtLeast(1), rect.height)
        }
    }
}
