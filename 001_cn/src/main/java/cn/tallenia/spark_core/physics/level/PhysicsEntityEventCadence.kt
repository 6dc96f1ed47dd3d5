package cn.tallenia.spark_core.physics.level

/**
 * An entity needs its physics tick event on every substep when it was registered for all
 * substeps, tracks skeleton IK targets, or runs a graph with a rig pass.
 */
internal fun requiresAllSubstepPhysicsEntityEvents(
    registeredForAllSubsteps: Boolean,
    tracksSkeletonIkTargets: Boolean,
    physicsGraphWantsAllSubsteps: Boolean,
): Boolean = registeredForAllSubsteps || tracksSkeletonIkTargets || physicsGraphWantsAllSubsteps

/** The event goes out on the first substep, or on every substep when the level or the entity asks for it. */
internal fun shouldDispatchPhysicsEntityTickEvent(
    physicsSubStep: Int,
    physicsSubSteps: Int,
    entityEventAllSubsteps: Boolean,
    requiresAllSubsteps: Boolean,
): Boolean = entityEventAllSubsteps || requiresAllSubsteps || physicsSubStep == 0 || physicsSubSteps <= 1
