package cn.tallenia.spark_core.animation.model

import org.joml.Matrix4f

/**
 * The live pose of a model instance: one [BonePose] per bone, parents before children.
 */
class ModelPose(val model: ModelInstance) {

    /**
     * Insertion follows origin.bones, which lists parents before children.
     */
    val bonePoses: LinkedHashMap<String, BonePose> = LinkedHashMap()

    init {
        model.origin.bones.values.forEach { bone ->
            bonePoses[bone.name] = BonePose(this, bone.name)
        }
    }

    /**
     * Never null: an unknown name adds a new pose to bonePoses.
     */
    fun getBonePose(name: String): BonePose = getBonePoseOrCreateEmpty(name)

    /** The bone's pose; a name the model lacks gets a free-standing pose at rest. */
    fun getBonePoseOrCreateEmpty(name: String): BonePose = bonePoses.getOrPut(name) { BonePose(this, name) }

    /** Makes the previous (render) state equal the current one, so drawing does not blend from an old frame. */
    fun snapRenderStateToCurrent() {
        bonePoses.values.forEach { it.snapRenderStateToCurrent() }
    }

    /** The world matrix of a locator: its bone's world matrix moved to the locator's offset and turned by its rotation. */
    fun getWorldBoneLocatorMatrix(locatorName: String, partialTick: Float): Matrix4f {
        // A missing locator falls back to the animatable's world matrix, copied so the caller may
        // change it.
        val locator = model.origin.getLocator(locatorName) ?: return Matrix4f(model.animatable.getWorldPositionMatrix(partialTick))
        val offset = locator.offset
        val rotation = locator.rotation
        // The offset is applied before the rotation, so the locator turns about its own offset
        // point.
        return getBonePose(locator.bone.name).getWorldBoneMatrix(partialTick)
            .translate(offset.x.toFloat(), offset.y.toFloat(), offset.z.toFloat())
            .rotateZYX(rotation.z.toFloat(), rotation.y.toFloat(), rotation.x.toFloat())
    }
}
