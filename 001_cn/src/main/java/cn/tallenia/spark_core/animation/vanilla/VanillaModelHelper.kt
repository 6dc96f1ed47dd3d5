/*
 * Client-only helpers that copy animation state from an IAnimatable onto vanilla ModelPart
 * instances. The setRoot and both setPivot overloads cast the part to ITransformModelPart without
 * a check, so the part must implement it, while applyTransform skips parts that don't.
 * applyTransform reads a bone's interpolated local pose at partialTicks and writes position,
 * rotation and scale into the part.
 */
package cn.tallenia.spark_core.animation.vanilla

import cn.tallenia.spark_core.animation.IAnimatable
import net.minecraft.client.Minecraft
import net.minecraft.client.model.HumanoidModel
import net.minecraft.client.model.IllagerModel
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.renderer.entity.LivingEntityRenderer
import net.minecraft.world.entity.Entity
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import org.joml.Vector3f

@OnlyIn(Dist.CLIENT)
object VanillaModelHelper {

    @JvmStatic
    fun shouldSwitchToAnim(animatable: IAnimatable<*>): Boolean {
        return animatable.animController.isCustomPoseActive
    }

    @JvmStatic
    fun setRoot(child: ModelPart, root: ModelPart) {
        (child as ITransformModelPart).root = root
    }

    @JvmStatic
    fun isHumanoidModel(entity: Entity): Boolean {
        val rd = Minecraft.getInstance().entityRenderDispatcher.getRenderer(entity)
        // Illager models count as humanoid here as well, and any renderer that is not a
        // LivingEntityRenderer gives false.
        return rd is LivingEntityRenderer<*, *> && (rd.model is HumanoidModel<*> || rd.model is IllagerModel<*>)
    }

    @JvmStatic
    fun setPivot(animatable: IAnimatable<*>, boneName: String, model: ModelPart) {
        // If the model, origin, bone or pivot is missing, the method returns and the part's pivot
        // stays unchanged.
        val pivot =
            animatable.modelController.model?.origin?.getBone(boneName)?.pivot?.toVector3f() ?: return
        (model as ITransformModelPart).pivot.set(pivot)
    }

    @JvmStatic
    fun setPivot(pivot: Vector3f, model: ModelPart) {
        (model as ITransformModelPart).pivot.set(pivot)
    }

    @JvmStatic
    fun applyTransform(animatable: IAnimatable<*>, boneName: String, part: ModelPart, partialTicks: Float) {
        if (part !is ITransformModelPart) return
        // A bone with no pose leaves the part untouched.
        val pose = animatable.modelController.model?.pose?.getBonePose(boneName) ?: return

        // Scale to model pixels and mirror X/Y into the vanilla model space
        val pos = pose.getLocalPosition(partialTicks).toVector3f().mul(16f)
        // A local x of 0.5 becomes 8 pixels, then -8.
        pos.x = -pos.x
        pos.y = -pos.y
        val rot = pose.getLocalRotation(partialTicks).toVector3f()
        rot.x = -rot.x
        rot.y = -rot.y
        val scl = pose.getLocalScale(partialTicks).toVector3f()

        // offsetPos adds to the part's current position, whereas setRotation and the scale fields
        // replace their values.
        part.offsetPos(pos)
        part.setRotation(rot.x, rot.y, rot.z)
        part.xScale = scl.x
        part.yScale = scl.y
        part.zScale = scl.z
    }

}
