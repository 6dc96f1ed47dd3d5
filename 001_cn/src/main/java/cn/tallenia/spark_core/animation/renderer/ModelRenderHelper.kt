package cn.tallenia.spark_core.animation.renderer

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.model.BonePose
import cn.tallenia.spark_core.animation.model.ModelInstance
import cn.tallenia.spark_core.animation.model.ModelPose
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.data.HeadLookControlData
import cn.tallenia.spark_core.animation.vanilla.HeadLookRotationBlendState
import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import org.joml.Matrix3f
import org.joml.Matrix4f
import org.joml.Vector3f
import java.util.WeakHashMap

/** Corner indices (x, y, z bits) of the six faces of a box, each wound counter-clockwise from outside. */
private val FACES = arrayOf(
    intArrayOf(0, 1, 3, 2), intArrayOf(4, 6, 7, 5), // -x, +x
    intArrayOf(0, 4, 5, 1), intArrayOf(2, 3, 7, 6), // -y, +y
    intArrayOf(0, 2, 6, 4), intArrayOf(1, 5, 7, 3), // -z, +z
)
/**
 * Entries follow the face order of FACES.
 */
private val FACE_NORMALS = arrayOf(
    Vector3f(-1f, 0f, 0f), Vector3f(1f, 0f, 0f), Vector3f(0f, -1f, 0f),
    Vector3f(0f, 1f, 0f), Vector3f(0f, 0f, -1f), Vector3f(0f, 0f, 1f),
)
/**
 * Indexed by a vertex's position within its face, so each face maps the whole 0..1 texture.
 */
private val FACE_UV = arrayOf(floatArrayOf(0f, 0f), floatArrayOf(1f, 0f), floatArrayOf(1f, 1f), floatArrayOf(0f, 1f))

/**
 * Draws the model in its current pose: every cube of every bone, carried by the bone's model-space
 * matrix and then by [pose], as textured quads into [buffer].
 */
fun OModel.render(
    modelPose: ModelPose,
    pose: Matrix4f,
    normal: Matrix3f,
    buffer: VertexConsumer,
    packedLight: Int,
    packedOverlay: Int,
    color: Int,
    partialTicks: Float,
    useTexture: Boolean,
) {
    for (bone in bones.values) {
        if (bone.cubes.isEmpty()) continue
        // pose is applied after the bone's model-space matrix, so bones are placed in model space
        // first.
        val matrix = Matrix4f(pose).mul(modelPose.getBonePose(bone.name).getSpaceBoneMatrix(partialTicks))
        // normal() gives the inverse transpose, which keeps normals perpendicular under
        // non-uniform scale.
        val normalMatrix = Matrix3f(normal).mul(matrix.get3x3(Matrix3f()).normal())
        for (cube in bone.cubes) {
            // Translating to the pivot and back makes the rotation turn about the cube's pivot,
            // not the bone origin.
            val cubeMatrix = Matrix4f(matrix)
                .translate(cube.pivot.x.toFloat(), cube.pivot.y.toFloat(), cube.pivot.z.toFloat())
                .rotateZYX(cube.rotation.z.toFloat(), cube.rotation.y.toFloat(), cube.rotation.x.toFloat())
                .translate(-cube.pivot.x.toFloat(), -cube.pivot.y.toFloat(), -cube.pivot.z.toFloat())
            // Inflate grows every side. Origin 0, size 4 and inflate 0.5 give min -0.5 and size 5.
            val min = Vector3f((cube.originPos.x - cube.inflate).toFloat(), (cube.originPos.y - cube.inflate).toFloat(), (cube.originPos.z - cube.inflate).toFloat())
            val size = Vector3f((cube.size.x + 2 * cube.inflate).toFloat(), (cube.size.y + 2 * cube.inflate).toFloat(), (cube.size.z + 2 * cube.inflate).toFloat())
            // Corner bits: 4 is max x, 2 is max y, 1 is max z. Corner 5 (binary 101) is max x, min
            // y, max z, matching the indices in FACES.
            val corners = Array(8) { i ->
                cubeMatrix.transformPosition(Vector3f(
                    min.x + if (i and 4 != 0) size.x else 0f,
                    min.y + if (i and 2 != 0) size.y else 0f,
                    min.z + if (i and 1 != 0) size.z else 0f,
                ))
            }
            FACES.forEachIndexed { face, indices ->
                val n = normalMatrix.transform(Vector3f(FACE_NORMALS[face]))
                indices.forEachIndexed { k, corner ->
                    val p = corners[corner]
                    // Without a texture every vertex gets u = v = 0.
                    val u = if (useTexture) FACE_UV[k][0] else 0f
                    val v = if (useTexture) FACE_UV[k][1] else 0f
                    buffer.addVertex(p.x, p.y, p.z, color, u, v, packedOverlay, packedLight, n.x, n.y, n.z)
                }
            }
        }
    }
}

/** Draws the animatable's current model, if it wears one, at the world position of its model. */
fun render(
    animatable: IAnimatable<*>,
    normal: Matrix3f,
    buffer: VertexConsumer,
    packedLight: Int,
    packedOverlay: Int,
    color: Int,
    partialTicks: Float,
) {
    // Nothing is drawn for an animatable without a model.
    val model = animatable.modelController.model ?: return
    // This must run before withHeadLook, which reads renderFrameCache.localRad for the view yaw.
    model.ensureRenderFrameCache(partialTicks)
    withHeadLook(model, partialTicks) {
        model.origin.render(
            model.pose, Matrix4f(animatable.getWorldPositionMatrix(partialTicks)), normal, buffer,
            packedLight, packedOverlay, color, partialTicks, useTexture = true,
        )
    }
}

/** The head-look blend of each model whose graph gives a head-look weight. */
private val headLookStates = WeakHashMap<ModelInstance, HeadLookRotationBlendState>()

/**
 * Takes the head-look weight the animatable's graph gave this tick; without one the head stays
 * with the animation.
 */
fun updateHeadLook(animatable: IAnimatable<*>, control: HeadLookControlData?) {
    val model = animatable.modelController.model ?: return
    // Dropping the state makes withHeadLook draw the plain animation from the next frame on.
    if (control == null) {
        headLookStates.remove(model)
        return
    }
    // Sampled at partial tick 1, which is the pose of the current tick.
    val (view, animation) = headLookRotations(model, headBonePose(model), 1f)
    // A state is created on the first weight. The WeakHashMap releases it once the model is no
    // longer held elsewhere.
    headLookStates.getOrPut(model, ::HeadLookRotationBlendState).update(view, animation, control.animationWeight, animation)
}

/**
 * Runs [draw] with the head bone turned toward the view, blended with the animation by the
 * head-look weight of the frame; the head's tick poses are put back afterwards.
 */
private inline fun withHeadLook(model: ModelInstance, partialTicks: Float, draw: () -> Unit) {
    // Without a head-look state the model is drawn untouched.
    val state = headLookStates[model] ?: return draw()
    val head = headBonePose(model)
    // Both tick transforms are saved before the head is overwritten, then fed back oldest first
    // after drawing.
    val previous = head.getLocalTransform(0f)
    val current = head.getLocalTransform(1f)
    val (view, animation) = headLookRotations(model, head, partialTicks)
    // The weight passed here is unused: the state holds the weights of the last two ticks.
    val rotation = state.sample(view, animation, 0f, animation, partialTicks)
    // Only the rotation of the interpolated local transform is replaced. Position and scale stay
    // as animated.
    head.updateInternal(head.getLocalTransform(partialTicks).copy(rotation = rotation))
    head.snapRenderStateToCurrent()
    draw()
    head.updateInternal(previous)
    head.updateInternal(current)
}

/**
 * Falls back to a bone literally named "head" when findBoneName returns null.
 */
private fun headBonePose(model: ModelInstance): BonePose =
    model.pose.getBonePose(model.origin.findBoneName("head") ?: "head")

/**
 * The view (pitch, and head yaw off the body yaw) and the animated head rotation, both in the
 * bone's axes, where X and Y turn the other way from the entity's pitch and yaw.
 */
private fun headLookRotations(model: ModelInstance, head: BonePose, partialTicks: Float): Pair<Vec3, Vec3> {
    // Animatables that are not living entities use pitch 0.
    val pitch = (model.animatable.animatable as? LivingEntity)?.getViewXRot(partialTicks) ?: 0f
    // A pitch of 30 degrees gives -0.5236 rad on X. The yaw is 0 when the render frame cache is
    // absent.
    val view = Vec3(-Math.toRadians(pitch.toDouble()), -(model.renderFrameCache?.localRad ?: 0.0), 0.0)
    return view to head.getLocalRotation(partialTicks)
}
