package cn.tallenia.spark_core.animation.model

import net.minecraft.resources.ResourceLocation

/**
 * The built-in humanoid model that NPCs and players use unless another model is chosen, its slim
 * player variant, and the index that stands for the vanilla player look (no model of ours).
 */
object DefaultHumanoidModel {

    /**
     * The index NPCs fall back to; its files are listed in builtinModelResources and
     * builtinAnimationResources.
     */
    @JvmStatic
    val index: ModelIndex = ModelIndex("entity", ResourceLocation.fromNamespaceAndPath("spark_core", "humanoid"))

    /** The slim-armed body variant; it shares the skeleton of [index]. */
    @JvmStatic
    val playerSlimIndex: ModelIndex = ModelIndex("entity", ResourceLocation.fromNamespaceAndPath("spark_core", "humanoid_slim"))

    /** Stands for the vanilla player look: no model of ours is drawn. */
    @JvmStatic
    val playerVanillaIndex: ModelIndex = ModelIndex("entity", ResourceLocation.withDefaultNamespace("player"))

    /** Built-in models and the classpath files they are read from. */
    internal val builtinModelResources: Map<ModelIndex, String> = mapOf(
        index to "assets/spark_core/spark/models/entity/humanoid.geo.json",
        playerSlimIndex to "assets/spark_core/spark/models/entity/humanoid_slim.geo.json",
    )

    /** Built-in animation sets and the classpath files they are read from. */
    internal val builtinAnimationResources: Map<ModelIndex, String> = mapOf(
        index to "assets/spark_core/spark/animations/entity/humanoid.animation.json",
        playerSlimIndex to "assets/spark_core/spark/animations/entity/humanoid.animation.json",
    )

    /**
     * Used whenever no model is set; see ModelController.getTextureLocation.
     */
    private val npcTexture = ResourceLocation.fromNamespaceAndPath("spark_core", "textures/entity/humanoid.png")

    @JvmStatic
    fun getNpcTexture(): ResourceLocation = npcTexture

    /**
     * True for the humanoid, the slim variant and the vanilla look. A null index is never default.
     */
    @JvmStatic
    fun isDefault(modelIndex: ModelIndex?): Boolean =
        modelIndex == index || modelIndex == playerSlimIndex || modelIndex == playerVanillaIndex

    /**
     * Only the vanilla look matches; the humanoid and slim indices give false.
     */
    @JvmStatic
    fun isPlayerVanilla(modelIndex: ModelIndex?): Boolean = modelIndex == playerVanillaIndex

    /** A model a player gets by default: the humanoid, its slim variant or the vanilla look. */
    @JvmStatic
    fun isPlayerDefaultModel(modelIndex: ModelIndex?): Boolean = isDefault(modelIndex)

    /** A body variant kept for players only; NPC model lists leave it out. */
    @JvmStatic
    fun isInternalPlayerBodyVariant(modelIndex: ModelIndex?): Boolean = modelIndex == playerSlimIndex
}
