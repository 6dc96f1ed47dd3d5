package cn.tallenia.spark_core.animation.model

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.model.origin.OBone
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Vector3f

/**
 * The live transform of one bone: its local offset, rotation and scale on top of the rest pose,
 * for this tick and the last one (drawing blends the two by the partial tick). Its model-space
 * matrix is its parent's matrix times its own local matrix, turning and scaling about its pivot.
 */
class BonePose(val modelPose: ModelPose, val boneName: String) {

    /**
     * Looked up by name on every access, so a pose whose name the model lacks has no rest bone and
     * uses a zero pivot and rest rotation.
     */
    val bone: OBone? get() = modelPose.model.origin.getBone(boneName)

    private var current: KeyAnimData = KeyAnimData()
    private var previous: KeyAnimData = KeyAnimData()
    private var cachedSpaceMatrix: Matrix4f? = null

    /** Sets this tick's local transform; the old one becomes the previous (render) state. */
    fun updateInternal(data: KeyAnimData) {
        previous = current
        current = data
        setChanged()
    }

    /** Marks the cached matrices of this bone and its descendants stale. */
    fun setChanged() {
        cachedSpaceMatrix = null
        // Children are multiplied onto this bone's matrix, so their caches are cleared too; a
        // child with no pose in bonePoses is skipped.
        bone?.children?.forEach { modelPose.bonePoses[it.name]?.setChanged() }
    }

    /**
     * Once previous equals current, every partial tick yields the current transform.
     */
    fun snapRenderStateToCurrent() {
        previous = current
        setChanged()
    }

    fun getLocalTransform(partialTick: Number = 1.0): KeyAnimData {
        val t = partialTick.toDouble()
        // A partial tick of 1 or more returns the current state as is. A tick below 0 is clamped
        // to 0, which is the previous state. For example, 0.25 lies a quarter of the way from
        // previous to current.
        return if (t >= 1.0) current else previous.lerp(current, t.coerceAtLeast(0.0))
    }

    fun getLocalPosition(partialTick: Number = 1.0): Vec3 = getLocalTransform(partialTick).position

    fun getLocalRotation(partialTick: Number = 1.0): Vec3 = getLocalTransform(partialTick).rotation

    fun getLocalScale(partialTick: Number = 1.0): Vec3 = getLocalTransform(partialTick).scale

    private fun localMatrix(partialTick: Float): Matrix4f {
        val data = getLocalTransform(partialTick)
        val restBone = bone
        val pivot = restBone?.pivot ?: Vec3.ZERO
        val rest = restBone?.rotation ?: Vec3.ZERO
        // The order matters: move to the pivot, add the offset, turn, scale, then move back. This
        // makes rotation and scale act about the pivot. The rest rotation is added to the animated
        // one before turning.
        return Matrix4f()
            .translate(pivot.x.toFloat(), pivot.y.toFloat(), pivot.z.toFloat())
            .translate(data.position.x.toFloat(), data.position.y.toFloat(), data.position.z.toFloat())
            .rotateZYX(
                (data.rotation.z + rest.z).toFloat(),
                (data.rotation.y + rest.y).toFloat(),
                (data.rotation.x + rest.x).toFloat()
            )
            .scale(data.scale.x.toFloat(), data.scale.y.toFloat(), data.scale.z.toFloat())
            .translate(-pivot.x.toFloat(), -pivot.y.toFloat(), -pivot.z.toFloat())
    }

    /** Model-space matrix of the bone: the parent's matrix times this bone's local matrix. */
    fun getSpaceBoneMatrix(partialTick: Float = 1f): Matrix4f {
        // Only the whole-tick matrix is cached; other partial ticks are rebuilt up to the root on
        // every call. A copy is returned so callers may chain translate or mul without changing
        // the cache.
        if (partialTick >= 1f) {
            cachedSpaceMatrix?.let { return Matrix4f(it) }
        }
        val parentName = bone?.parentName
        // A root bone, or a parent with no pose, starts from identity.
        val parentMatrix = parentName?.let { modelPose.bonePoses[it]?.getSpaceBoneMatrix(partialTick) } ?: Matrix4f()
        // The parent's matrix is a fresh copy, so mul may change it in place.
        val result = parentMatrix.mul(localMatrix(partialTick))
        if (partialTick >= 1f) {
            // The cache stores a copy because result goes to the caller, who may change it.
            cachedSpaceMatrix = Matrix4f(result)
        }
        return result
    }

    /** The model-space matrix at this tick. */
    val spaceBoneMatrixInternal: Matrix4f get() = getSpaceBoneMatrix(1f)

    /** Where the bone's pivot (plus [offset], in bone space) is in model space. */
    fun getSpaceBonePivot(offset: Vec3 = Vec3.ZERO, partialTick: Float = 1f): Vector3f {
        val pivot = bone?.pivot ?: Vec3.ZERO
        return getSpaceBoneMatrix(partialTick).transformPosition(
            Vector3f((pivot.x + offset.x).toFloat(), (pivot.y + offset.y).toFloat(), (pivot.z + offset.z).toFloat())
        )
    }

    /** The model-space matrix moved to the bone's pivot. */
    fun getSpaceBonePivotMatrix(partialTick: Float = 1f): Matrix4f {
        val pivot = bone?.pivot ?: Vec3.ZERO
        // getSpaceBoneMatrix returns a new matrix, so translating it in place leaves the cache
        // alone.
        return getSpaceBoneMatrix(partialTick).translate(pivot.x.toFloat(), pivot.y.toFloat(), pivot.z.toFloat())
    }

    /** World matrix of the bone: the animatable's world matrix times the model-space matrix. */
    fun getWorldBoneMatrix(partialTick: Float = 1f): Matrix4f =
        Matrix4f(modelPose.model.animatable.getWorldPositionMatrix(partialTick)).mul(getSpaceBoneMatrix(partialTick))

    /**
     * Like getWorldBoneMatrix, but moved to the bone's pivot.
     */
    fun getWorldBonePivotMatrix(partialTick: Float = 1f): Matrix4f =
        Matrix4f(modelPose.model.animatable.getWorldPositionMatrix(partialTick)).mul(getSpaceBonePivotMatrix(partialTick))

    /** Where the bone's pivot (plus [offset]) is in the world. */
    fun getWorldBonePivot(offset: Vec3 = Vec3.ZERO, partialTick: Float = 1f): Vector3f =
        Matrix4f(modelPose.model.animatable.getWorldPositionMatrix(partialTick))
            .transformPosition(getSpaceBonePivot(offset, partialTick))

    fun getWorldBonePivotInternal(offset: Vec3 = Vec3.ZERO): Vector3f = getWorldBonePivot(offset, 1f)
}
