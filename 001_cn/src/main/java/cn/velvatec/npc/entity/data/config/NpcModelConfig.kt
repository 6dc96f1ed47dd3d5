/*
 * Keeps an NPC's model index and animation graph binding as strings. Non-blank values are saved to
 * NBT, and blank ones remove their keys. Setters turn typed values into strings, and resolvers
 * turn them back. The graph resolvers return null for unset or unusable values. The model index
 * resolver falls back through the live animation model, the entity's default index and finally the
 * entity type.
 */
package cn.velvatec.npc.entity.data.config

import cn.velvatec.npc.entity.data.NpcDataComponent
import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.model.ModelIndex
import net.minecraft.nbt.CompoundTag
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Mob

/**
 * 模型配置。
 */
class NpcModelConfig(
    private val mob: Mob
) : NpcDataComponent {
    /** 模型索引字符串。 */
    var modelIndex: String = ""

    /** 动画图资源 ID。 */
    var animationGraphId: String = ""

    /** 动画图蓝图名称。 */
    var animationGraphBlueprintName: String = ""

    /**
     * 将模型配置写入 attachment 的 `compound_tag`。
     * @param tag 目标 tag。
     * @return 回写后的 tag。
     */
    override fun save(tag: CompoundTag): CompoundTag {
        // Removing the key for a blank value clears any old entry left in a reused tag, and load
        // reads an absent key back as an empty string.
        if (modelIndex.isNotBlank()) tag.putString(TAG_MODEL_INDEX, modelIndex) else tag.remove(TAG_MODEL_INDEX)
        if (animationGraphId.isNotBlank()) tag.putString(TAG_ANIMATION_GRAPH_ID, animationGraphId) else tag.remove(TAG_ANIMATION_GRAPH_ID)
        if (animationGraphBlueprintName.isNotBlank()) {
            tag.putString(TAG_ANIMATION_GRAPH_BLUEPRINT_NAME, animationGraphBlueprintName)
        } else {
            tag.remove(TAG_ANIMATION_GRAPH_BLUEPRINT_NAME)
        }
        return tag
    }

    /**
     * 从 `compound_tag` 读取模型配置。
     * @param tag 源 tag。
     */
    override fun load(tag: CompoundTag) {
        // Absent keys come back as empty strings, which matches the blank values that save leaves
        // out.
        modelIndex = tag.getString(TAG_MODEL_INDEX)
        animationGraphId = tag.getString(TAG_ANIMATION_GRAPH_ID)
        animationGraphBlueprintName = tag.getString(TAG_ANIMATION_GRAPH_BLUEPRINT_NAME)
    }

    /**
     * 将模型配置重置为空字符串。
     */
    override fun reset() {
        modelIndex = ""
        animationGraphId = ""
        animationGraphBlueprintName = ""
    }

    /**
     * 设置模型索引。
     * @param index 新模型索引。
     */
    fun setModelIndex(index: ModelIndex) {
        modelIndex = index.toString()
    }

    /**
     * 设置动画图资源 ID。
     * @param graphId 动画图资源 ID；传空会清空。
     */
    fun setAnimationGraphId(graphId: ResourceLocation?) {
        // A null id stores an empty string, which save then drops from the tag.
        animationGraphId = graphId?.toString().orEmpty()
    }

    /**
     * 更新蓝图名称（自动 `trim`，空值清空）。
     * @param blueprintName 蓝图名称。
     */
    fun updateAnimationGraphBlueprintName(blueprintName: String?) {
        // " walk " becomes "walk"; null or whitespace-only input becomes an empty string.
        animationGraphBlueprintName = blueprintName?.trim().orEmpty()
    }

    /**
     * 同时更新图 ID 与蓝图名称。
     * @param graphId 动画图资源 ID。
     * @param blueprintName 蓝图名称。
     */
    fun setAnimationGraphBinding(
        graphId: ResourceLocation?,
        blueprintName: String?
    ) {
        // Both fields are replaced together, so a null argument clears its half of the binding
        // rather than keeping the old value.
        setAnimationGraphId(graphId)
        updateAnimationGraphBlueprintName(blueprintName)
    }

    /**
     * 解析动画图资源 ID。
     * @return 合法 ID；未配置或非法时返回 null。
     */
    fun resolveAnimationGraphId(): ResourceLocation? = animationGraphId
        .let(ResourceLocation::tryParse)
        ?.takeIf { it.path.isNotBlank() }

    /**
     * 解析蓝图名称。
     * @return 去空白后的名称；为空返回 null。
     */
    fun resolveAnimationGraphBlueprintName(): String? = animationGraphBlueprintName.trim().ifBlank { null }

    /**
     * 解析模型索引。
     *
     * 解析顺序：
     * 1. config 中缓存字符串
     * 2. 运行中模型缓存
     * 3. 实体默认模型索引
     * 4. `ModelIndex.of(mob.type)` 兜底
     */
    fun resolveModelIndex(): ModelIndex {
        // A cached string that parses wins; when parse yields null, as with a value that cannot be
        // parsed, resolution falls through to the entity.
        ModelIndex.parse(modelIndex)?.let { return it }
        // Mobs that do not implement IEntityAnimatable skip the model checks and go straight to
        // the entity-type fallback.
        val animatable = mob as? IEntityAnimatable<*>
        // A loaded model's index comes before the entity's default, so a model swapped in at
        // runtime is reported even when nothing is cached in config.
        return animatable?.modelController?.model?.index
            ?: animatable?.defaultModelIndex
            ?: ModelIndex.of(mob.type)
    }

    companion object {
        /**
         * These keys are shared by save and load, so renaming one leaves previously saved values
         * unreadable.
         */
        private const val TAG_MODEL_INDEX = "NpcModelIndex"
        private const val TAG_ANIMATION_GRAPH_ID = "NpcAnimationGraphId"
        private const val TAG_ANIMATION_GRAPH_BLUEPRINT_NAME = "NpcAnimationGraphBlueprintName"
    }
}
