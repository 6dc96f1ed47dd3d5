/*
 * Loads per-model equipment binding configs from JSON files laid out as
 * equipment_bindings/<namespace>/<type>/<model>.json into SparkEquipmentBindingRegistry. onStart
 * clears the registry. read then turns each file path into a ModelIndex key and registers the
 * config built by SparkEquipmentBindingConfig.fromJson, and onFinish only logs.
 * collectOverlayEntries gathers JSON files from the overlay root's equipment_bindings folder
 * through OverlayEntryScanner.
 */
package cn.tallenia.spark_core.pack.modules

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.equipment.SparkEquipmentBindingConfig
import cn.tallenia.spark_core.animation.equipment.SparkEquipmentBindingRegistry
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.pack.graph.SparkPackage
import com.google.gson.JsonParser
import net.minecraft.resources.ResourceLocation
import org.slf4j.Logger

class EquipmentBindingModule : SparkPackModule {
    override val id: String = "equipment_bindings"

    private val logger: Logger = SparkCore.logger("装备绑定加载器")

    override fun onStart(isClientSide: Boolean) {
        SparkEquipmentBindingRegistry.clear()
    }

    override fun read(pathSegments: List<String>, fileName: String, content: ByteArray, pack: SparkPackage, isClientSide: Boolean) {
        if (!fileName.endsWith(".json")) return
        // With fewer than two segments this throws IllegalArgumentException. JSON and config parse
        // errors below are not caught either.
        require(pathSegments.size >= 2) { "装备绑定路径必须形如 equipment_bindings/<namespace>/<type>/<model>.json" }

        val namespace = pathSegments[0]
        val modelType = pathSegments[1]
        // Segments [ns, armor, helmets] with file iron.json give type "armor" and location
        // ns:helmets/iron.
        val modelPath = (pathSegments.drop(2) + fileName.removeSuffix(".json")).joinToString("/")
        val location = ResourceLocation.fromNamespaceAndPath(namespace, modelPath)
        val modelIndex = ModelIndex(modelType, location)

        val json = JsonParser.parseString(content.toString(Charsets.UTF_8))
        val config = SparkEquipmentBindingConfig.fromJson(json)
        SparkEquipmentBindingRegistry.register(modelIndex, config)

        logger.debug("Loaded equipment binding for {} from pack {}", modelIndex, pack.meta.id)
    }

    override fun onFinish(isClientSide: Boolean) {
        logger.info("装备绑定模块读取完成")
    }

    override fun collectOverlayEntries(context: SparkPackModule.OverlayCollectContext): Map<String, ByteArray> {
        val path = context.overlayRoot.resolve(id)
        return OverlayEntryScanner.collectJsonFiles(path, id, logger)
    }
}
