/*
 * Builds the view a graph script reads for one GraphAnimController: entity pose and motion, cached
 * render yaw angles, GAS attributes, and parameter lookup. Entity, cache and gas values are
 * captured once in the constructor, so a context reflects the moment it was created, while param
 * reads the controller's parameters at call time.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.animation.model.ModelInstance
import cn.tallenia.spark_core.animation.parallel_graph.execution.GasSnapshot
import cn.tallenia.spark_core.gas.AbilityHost
import kotlin.jvm.JvmField
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import org.graalvm.polyglot.HostAccess

/**
 * 脚本访问的驱动对象。
 *
 * 依赖注入由 [GraphAnimController] 通过构造参数提供。
 */
class GraphScriptContext(
    controller: GraphAnimController,
) {
    /**
     * Source for param(); unlike the captured views, it is queried on each call.
     */
    private val graphParamProvider: GraphAnimController = controller
    /**
     * Null when the animatable is not an Entity, which leaves every field of entity null.
     */
    private val mcEntity: Entity? = graphParamProvider.animatable.animatable as? Entity
    private val livingEntity: LivingEntity? = mcEntity as? LivingEntity
    private val model: ModelInstance? = graphParamProvider.animatable.modelController.model
    /**
     * Null when there is no model, which leaves the head, body and local yaw fields of cache null.
     */
    private val frameCache = model?.renderFrameCache

    /**
     * Any exception while reading the ability system falls back to GasSnapshot.EMPTY so building
     * the context does not fail. A host that is not an AbilityHost passes null to
     * GasSnapshot.from.
     */
    private val gasSnapshot: GasSnapshot = try {
        val gasHost = graphParamProvider.animatable.animatable as? AbilityHost
        GasSnapshot.from(gasHost?.abilitySystemComponent)
    } catch (e: Exception) {
        GasSnapshot.EMPTY
    }

    /** 实体视图。 */
    @HostAccess.Export
    @JvmField
    val entity: EntityView = EntityView(
        position = mcEntity?.position()?.let { Vec3View(it.x, it.y, it.z) },
        velocity = mcEntity?.deltaMovement?.let { Vec3View(it.x, it.y, it.z) },
        lookDirection = livingEntity?.lookAngle?.let { Vec3View(it.x, it.y, it.z) },
        yawDeg = mcEntity?.yRot?.toDouble(),
        pitchDeg = mcEntity?.xRot?.toDouble(),
        onGround = mcEntity?.onGround(),
    )

    /** 渲染角度缓存视图。 */
    @HostAccess.Export
    @JvmField
    val cache: CacheView = CacheView(
        headYawDeg = frameCache?.headDeg,
        bodyYawDeg = frameCache?.bodyDeg,
        localYawDeg = frameCache?.localDeg,
        localYawRad = frameCache?.localRad?.toFloat(),
        preciseBodyYawDeg = livingEntity?.getPreciseBodyRotation(1.0F),
    )

    /** GAS 属性视图。 */
    @HostAccess.Export
    @JvmField
    val gas: GasView = GasView(gasSnapshot)

    /** 读取当前图参数。 */
    @HostAccess.Export
    fun param(name: String): Any? = graphParamProvider.getGraphParameter(name)
}
