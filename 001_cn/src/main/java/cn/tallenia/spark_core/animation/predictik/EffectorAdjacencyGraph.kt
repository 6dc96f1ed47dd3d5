/*
 * Builds a read-only adjacency graph of a body plan's effectors. Neighbor and diagonal links
 * listed on each spec are stored in both directions, and horizontal pairs are recorded both ways
 * and also linked as neighbors. Effectors that share a non-blank pair group all become mutual
 * neighbors. Phase and pair groups map each group name to its effectors in plan order.
 */
package cn.tallenia.spark_core.animation.predictik

data class EffectorAdjacencyGraph(
    val bodyId: String,
    val neighborsById: Map<EffectorId, Set<EffectorId>>,
    val diagonalsById: Map<EffectorId, Set<EffectorId>>,
    val horizontalPairById: Map<EffectorId, EffectorId>,
    val phaseGroups: Map<String, Set<EffectorId>>,
    val pairGroups: Map<String, Set<EffectorId>>,
) {
    fun neighbors(effectorId: EffectorId): Set<EffectorId> {
        return neighborsById[effectorId].orEmpty()
    }

    fun diagonals(effectorId: EffectorId): Set<EffectorId> {
        return diagonalsById[effectorId].orEmpty()
    }

    fun horizontalPair(effectorId: EffectorId): EffectorId? {
        return horizontalPairById[effectorId]
    }

    /**
     * Scans phase groups in insertion order and returns the first group containing the id, or null
     * if none does.
     */
    fun phaseGroupOf(effectorId: EffectorId): String? {
        return phaseGroups.entries.firstOrNull { (_, ids) -> effectorId in ids }?.key
    }

    companion object {
        /**
         * Links are symmetric: if spec A lists B as a neighbor, both A→B and B→A are added, so B
         * need not list A.
         */
        fun from(bodyPlan: PredictIkBodyPlan): EffectorAdjacencyGraph {
            val ids = bodyPlan.effectorIds()
            val neighbors = ids.associateWith { linkedSetOf<EffectorId>() }.toMutableMap()
            val diagonals = ids.associateWith { linkedSetOf<EffectorId>() }.toMutableMap()
            val horizontalPairs = linkedMapOf<EffectorId, EffectorId>()

            bodyPlan.effectors.forEach { spec ->
                spec.neighborIds.forEach { neighborId -> neighbors.addSymmetric(ids, spec.effectorId, neighborId) }
                spec.diagonalIds.forEach { diagonalId -> diagonals.addSymmetric(ids, spec.effectorId, diagonalId) }
                // A pair is kept only if it names a known id other than itself. A later spec
                // pairing the same effector overwrites the reverse entry: A→B then C→B leaves A→B,
                // B→C and C→B.
                spec.horizontalPairId
                    ?.takeIf { pairId -> pairId in ids && pairId != spec.effectorId }
                    ?.let { pairId ->
                        horizontalPairs[spec.effectorId] = pairId
                        horizontalPairs[pairId] = spec.effectorId
                        neighbors.addSymmetric(ids, spec.effectorId, pairId)
                    }
            }

            // Null or blank group names are skipped, so such effectors belong to no group.
            val phaseGroups = bodyPlan.effectors
                .mapNotNull { spec -> spec.phaseGroup?.takeIf(String::isNotBlank)?.let { it to spec.effectorId } }
                .groupBy({ it.first }, { it.second })
                .mapValues { it.value.toCollection(LinkedHashSet()) }

            val pairGroups = bodyPlan.effectors
                .mapNotNull { spec -> spec.pairGroup?.takeIf(String::isNotBlank)?.let { it to spec.effectorId } }
                .groupBy({ it.first }, { it.second })
                .mapValues { it.value.toCollection(LinkedHashSet()) }

            // Every effector in a pair group becomes a neighbor of the others in that group
            pairGroups.values.forEach { group ->
                group.forEach { left ->
                    group.forEach { right -> neighbors.addSymmetric(ids, left, right) }
                }
            }

            // Every id from the plan appears as a key in the neighbor and diagonal maps, with an
            // empty set if it has no links.
            return EffectorAdjacencyGraph(
                bodyId = bodyPlan.bodyId,
                neighborsById = neighbors.mapValues { it.value.toSet() },
                diagonalsById = diagonals.mapValues { it.value.toSet() },
                horizontalPairById = horizontalPairs.toMap(),
                phaseGroups = phaseGroups,
                pairGroups = pairGroups,
            )
        }

        private fun MutableMap<EffectorId, LinkedHashSet<EffectorId>>.addSymmetric(
            ids: Set<EffectorId>,
            left: EffectorId,
            right: EffectorId,
        ) {
            // Self-links and ids outside the plan are dropped, and duplicate links collapse in the
            // set.
            if (left == right || left !in ids || right !in ids) return
            getOrPut(left) { linkedSetOf() }.add(right)
            getOrPut(right) { linkedSetOf() }.add(left)
        }
    }
}
