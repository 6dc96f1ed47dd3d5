/*
 * Registers particle alias data found in client-side JSON files under the "entity" pack module.
 * onStart empties the alias table, then each JSON file is parsed and any non-empty result is added
 * through BedrockClientEntityParticleAliases. Server-side calls and non-JSON files are ignored.
 */
package cn.velvatec.particle.pack

import cn.velvatec.particle.client.BedrockClientEntityParticleAliases
import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.pack.graph.SparkPackage
import cn.tallenia.spark_core.pack.modules.ReadMode
import cn.tallenia.spark_core.pack.modules.SparkPackModule
import com.google.gson.JsonParser
import java.nio.charset.StandardCharsets

internal class BedrockClientEntityParticleModule : SparkPackModule {
    override val id: String = "entity"
    override val mode = ReadMode.LOCAL_ONLY

    override fun onStart(isClientSide: Boolean) {
        if (isClientSide) {
            BedrockClientEntityParticleAliases.clear()
        }
    }

    override fun read(
        pathSegments: List<String>,
        fileName: String,
        content: ByteArray,
        pack: SparkPackage,
        isClientSide: Boolean
    ) {
        // Both checks come before any parsing, so server-side calls and non-JSON files never reach
        // the alias table.
        if (!isClientSide || !fileName.endsWith(".json")) return
        try {
            val root = JsonParser.parseString(content.toString(StandardCharsets.UTF_8))
            val aliases = BedrockClientEntityParticleAliases.parse(root)
            if (aliases.isNotEmpty()) {
                BedrockClientEntityParticleAliases.registerAll(aliases)
            }
        } catch (ex: Exception) {
            // Malformed JSON and failures inside parse are logged with pack, path and file, and
            // read returns normally, so one bad file does not stop the rest of the pack from
            // loading.
            SparkCore.LOGGER.warn(
                "[ParticleDiag] client_entity_particle_alias_parse_failed pack={} path={} file={} error={}",
                pack.meta.id,
                pathSegments.joinToString("/"),
                fileName,
                ex.toString()
            )
        }
    }
}
