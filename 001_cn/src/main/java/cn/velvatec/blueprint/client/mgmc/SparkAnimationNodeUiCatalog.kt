package cn.velvatec.blueprint.client.mgmc

import cn.tallenia.spark_core.animation.parallel_graph.catalog.NodeSpecDto

/**
 * Names, descriptions, port labels and menu categories of the Spark animation nodes as the MGMC
 * editor shows them: translation keys the editor resolves, under the "node_category.sparkcore"
 * category that the Spark animation menu area allows.
 */
object SparkAnimationNodeUiCatalog {
    private const val CATEGORY_PREFIX = "node_category.sparkcore"

    /** "sparkcore:layer_mixer" gives "node.dbe_npc.sparkcore.layer_mixer". */
    fun nodeNameForMc(implId: String): String = "node.dbe_npc.sparkcore.${localId(implId)}"

    /**
     * "sparkcore:layer_mixer" gives "node.dbe_npc.sparkcore.layer_mixer.desc".
     */
    fun nodeDescriptionForMc(implId: String): String = "${nodeNameForMc(implId)}.desc"

    /** Spark node kinds (source, blend, modifier, ...) become sub-categories; a blank kind stays at the root. */
    fun categoryForMc(spec: NodeSpecDto): String =
        spec.type.trim().lowercase().takeIf { it.isNotEmpty() }?.let { "$CATEGORY_PREFIX.$it" } ?: CATEGORY_PREFIX

    fun fieldLabelForMc(name: String): String = "node.dbe_npc.sparkcore.field.$name"

    /**
     * Everything after the first colon is kept: "a:b:c" gives "b:c", and an id without a colon is
     * kept whole.
     */
    private fun localId(implId: String): String = implId.substringAfter(':')
}
