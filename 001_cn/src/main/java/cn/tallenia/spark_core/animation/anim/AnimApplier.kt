package cn.tallenia.spark_core.animation.anim

import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.event.PhysicsEntityTickEvent
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent

/**
 * Joins animatable entities to the game: an entity entering a level puts on its default model,
 * and each entity tick of the physics level runs its animation.
 */
object AnimApplier {

    /** Runs the entity's animation once per game tick, on the first physics sub-step. */
    @JvmStatic
    fun dispatchPhysicsEntityTick(entity: IEntityAnimatable<*>, physicsSubStep: Int, physicsSubSteps: Int) {
        val controller = entity.animController
        controller.markPhysicsSubstepForDiagnostics(physicsSubStep, physicsSubSteps)
        // The diagnostics mark is set on every sub-step, but the tick runs only on sub-step 0.
        // With 4 sub-steps, the animation still advances once per game tick.
        if (physicsSubStep == 0) controller.physTick()
    }

    @SubscribeEvent
    fun onPhysicsEntityTick(event: PhysicsEntityTickEvent) {
        // Entities that do not implement IEntityAnimatable pass through untouched.
        val animatable = event.entity as? IEntityAnimatable<*> ?: return
        dispatchPhysicsEntityTick(animatable, event.physicsSubStep, event.physicsSubSteps)
    }

    @SubscribeEvent
    fun onEntityJoinLevel(event: EntityJoinLevelEvent) {
        val animatable = event.entity as? IEntityAnimatable<*> ?: return
        val index = animatable.defaultModelIndex
        // An entity that already wears a model keeps it when it joins a level again. A default
        // index with no loaded origin leaves the model null rather than setting an unknown one.
        if (animatable.modelController.model == null && OModel.ORIGINS.containsKey(index)) {
            animatable.modelController.setModel(index)
        }
    }
}
