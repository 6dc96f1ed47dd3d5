/*
 * Builds translation keys from the descriptor type, the field schema name and the option, and
 * passes each key to aeText. All keys for one notify type therefore share the prefix
 * notify.type.<type>.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import cn.velvatec.authoring.AuthoringFieldSchema
import cn.tallenia.spark_core.animation.anim.AnimNotifyDescriptor

/**
 * 集中派生 AnimNotify 的名称、描述、分类、字段和枚举选项的翻译 key。
 */
object AnimationEditorNotifyI18n {

    fun descriptorName(descriptor: AnimNotifyDescriptor): String {
        return aeText("notify.type.${descriptor.type}.name")
    }

    fun descriptorDescription(descriptor: AnimNotifyDescriptor): String {
        return aeText("notify.type.${descriptor.type}.description")
    }

    fun category(category: String): String {
        return aeText("notify.category.$category")
    }

    fun fieldLabel(descriptor: AnimNotifyDescriptor, schema: AuthoringFieldSchema): String {
        // For example, a type sound with a field volume gives notify.type.sound.field.volume, and
        // enumOption appends .option.<option> to that same key.
        return aeText("notify.type.${descriptor.type}.field.${schema.name}")
    }

    fun enumOption(descriptor: AnimNotifyDescriptor, schema: AuthoringFieldSchema, option: String): String {
        return aeText("notify.type.${descriptor.type}.field.${schema.name}.option.$option")
    }
}
