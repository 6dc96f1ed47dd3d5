/*
 * Handles a client request to save a model's equipment binding. It checks operator permission, a
 * server level, and that the target is a blank NPC or the requester. It parses the JSON and, when
 * the model has bones, rejects bindings that name bones it lacks. It then writes the re-encoded
 * config to a per-model JSON file under an overlay root, reloads pack resources, graph and
 * content, refreshes graph controllers and sends the remote pack data to all players. Failed
 * checks and errors caught from parsing or writing come back as a SaveResult with ok false.
 */
package cn.velvatec.npc.server.editor

import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.network.editor.equipment.C2SSaveModelEquipmentBindingPayload
import cn.tallenia.spark_core.animation.equipment.SparkEquipmentBindingConfig
import cn.tallenia.spark_core.animation.equipment.SparkEquipmentBindingRegistry
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphRuntimeReloader
import cn.tallenia.spark_core.pack.SparkPackLoader
import cn.tallenia.spark_core.pack.SparkPackResourceLoader
import cn.tallenia.spark_core.pack.sync.SparkPackageReloadPayload

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.storage.LevelResource
import net.neoforged.neoforge.network.PacketDistributor

object ModelEquipmentBindingAuthoringService {
    /**
     * bindingJson and savedPath keep their empty defaults on failure; on success they hold the
     * normalized JSON and the absolute file path.
     */
    data class SaveResult(
        val entityId: Int,
        val modelIndex: ModelIndex,
        val ok: Boolean,
        val message: String,
        val bindingJson: String = "",
        val savedPath: String = "",
    )

    fun save(player: ServerPlayer, payload: C2SSaveModelEquipmentBindingPayload): SaveResult {
        if (!player.hasPermissions(2)) return failed(payload, "Model equipment binding save requires permission level 2.")
        val level = player.level() as? ServerLevel
            ?: return failed(payload, "Model equipment binding save requires a server level.")
        val entity = level.getEntity(payload.entityId)
        /**
         * The player test compares references; an unknown id gives a null entity, which fails both
         * tests.
         */
        if (entity !is BlankNpcEntity && entity !== player) {
            return failed(
                payload,
                "Model equipment binding save target must be a DBE blank NPC or the requesting player: ${payload.entityId}.",
            )
        }
        val config = runCatching { SparkEquipmentBindingConfig.parse(payload.bindingJson) }
            .getOrElse { return failed(payload, "Equipment binding JSON failed validation: ${it.message ?: it::class.java.simpleName}") }

        val origin = OModel.getOrEmpty(payload.modelIndex)
        /**
         * An empty origin from getOrEmpty skips the bone check, so any bone names are accepted for
         * models with no known bones.
         */
        if (origin.bones.isNotEmpty()) {
            // Only the first six missing entries are listed in the message, as key=bone pairs.
            val missingBones = config.referencedBones()
                .filterValues { bone -> !origin.hasBone(bone) }
                .entries
                .take(6)
            if (missingBones.isNotEmpty()) {
                return failed(
                    payload,
                    "Equipment binding references missing bones: ${missingBones.joinToString { "${it.key}=${it.value}" }}",
                )
            }
        }

        /**
         * The saved file holds the re-encoded config, not the client's original text.
         */
        val normalized = SparkEquipmentBindingRegistry.encode(config)
        return runCatching {
            val file = bindingFile(level, payload.modelIndex)
            Files.createDirectories(file.parent)
            Files.writeString(file, normalized, StandardCharsets.UTF_8)
            // The file is written before these reloads run, and the broadcast comes last, after
            // the server side has reloaded.
            SparkPackResourceLoader.reload()
            SparkPackLoader.readPackageGraph(false)
            SparkPackLoader.readPackageContent(false)
            GraphRuntimeReloader.refreshAllControllers("equipment_binding_save")
            PacketDistributor.sendToAllPlayers(SparkPackageReloadPayload(SparkPackLoader.collectRemote()))
            SaveResult(
                entityId = payload.entityId,
                modelIndex = payload.modelIndex,
                ok = true,
                message = "Saved equipment binding for ${payload.modelIndex}.",
                bindingJson = normalized,
                savedPath = file.toAbsolutePath().normalize().toString(),
            )
        }.getOrElse {
            failed(payload, "Equipment binding save failed: ${it.message ?: it::class.java.simpleName}")
        }
    }

    private fun bindingFile(level: ServerLevel, modelIndex: ModelIndex): Path {
        val root = overlayRoot(level).normalize()
        // For a path "npc/guard/body", directories become
        // equipment_bindings/<namespace>/<type>/npc/guard and the file is body.json; blank
        // segments from doubled slashes are dropped.
        val modelPath = modelIndex.location.path.split("/").filter { it.isNotBlank() }
        val modelDirectory = modelPath.dropLast(1).fold(
            root.resolve("equipment_bindings").resolve(modelIndex.location.namespace).resolve(modelIndex.type),
        ) { path, part -> path.resolve(part) }.normalize()
        // Reject model locations whose segments would leave the overlay directory.
        if (!modelDirectory.startsWith(root)) {
            throw IllegalArgumentException("Equipment binding model path escapes overlay root: $modelIndex")
        }
        // lastOrNull is null only when the path has no non-blank segment, and the raw path is then
        // used as the stem.
        val fileName = "${safeFileStem(modelPath.lastOrNull() ?: modelIndex.location.path)}.json"
        val candidate = modelDirectory.resolve(fileName).normalize()
        if (!candidate.startsWith(modelDirectory)) {
            throw IllegalArgumentException("Equipment binding file path escapes model root: $modelIndex")
        }
        return candidate
    }

    private fun overlayRoot(level: ServerLevel): Path {
        // A non-blank system property overrides the world folder and is created if missing; the
        // world fallback is created later by createDirectories in save.
        val env = System.getProperty("spark.overlay.root")
        if (!env.isNullOrBlank()) {
            val path = Path.of(env)
            if (!Files.exists(path)) Files.createDirectories(path)
            return path
        }
        return level.server.getWorldPath(LevelResource.ROOT).resolve("spark_core")
    }

    /**
     * " my model!" becomes "my_model" after trimming, replacing and stripping underscores; "??"
     * becomes "__", then empty, then "model".
     */
    private fun safeFileStem(raw: String): String {
        return raw.trim()
            .replace(Regex("[^A-Za-z0-9_.-]"), "_")
            .trim('_')
            .ifBlank { "model" }
    }

    private fun failed(payload: C2SSaveModelEquipmentBindingPayload, message: String): SaveResult {
        return SaveResult(
            entityId = payload.entityId,
            modelIndex = payload.modelIndex,
            ok = false,
            message = message,
        )
    }
}
