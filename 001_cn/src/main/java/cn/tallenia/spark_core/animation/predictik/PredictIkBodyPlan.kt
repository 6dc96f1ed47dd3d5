/*
 * Describes a body as an id plus a list of effector specs, with lookup by effector id. The lookup
 * map is rebuilt whenever an instance is made, including through copy.
 */
package cn.tallenia.spark_core.animation.predictik

data class PredictIkBodyPlan(
    val bodyId: String,
    val effectors: List<PredictIkEffectorSpec>,
) {
    /**
     * associateBy keeps the last spec for each id, so with duplicate ids lookup returns the later
     * spec while effectors still holds all of them.
     */
    private val effectorsById = effectors.associateBy { it.effectorId }

    fun effectorSpec(effectorId: EffectorId): PredictIkEffectorSpec? {
        return effectorsById[effectorId]
    }

    fun effectorIds(): Set<EffectorId> {
        return effectorsById.keys
    }

    /**
     * distinctBy keeps the first spec for each id, so after this call lookup returns the earliest
     * spec.
     */
    fun withoutDuplicateEffectors(): PredictIkBodyPlan {
        return copy(effectors = effectors.distinctBy { spec -> spec.effectorId })
    }

    companion object {
        const val DEFAULT_BIPED_BODY_ID = "biped"

        fun defaultBiped(): PredictIkBodyPlan {
            return PredictIkBodyPlan(
                bodyId = DEFAULT_BIPED_BODY_ID,
                effectors = listOf(
                    defaultPredictIkLegSpec(LegSide.LEFT),
                    defaultPredictIkLegSpec(LegSide.RIGHT),
                ),
            )
        }
    }
}
