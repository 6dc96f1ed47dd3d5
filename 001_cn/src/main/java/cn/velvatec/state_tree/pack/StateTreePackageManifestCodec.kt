/*
 * Turns package manifests to and from pretty-printed JSON: decoding skips unknown keys, and
 * encoding writes fields even when they hold their default values.
 */
package cn.velvatec.state_tree.pack

import kotlinx.serialization.json.Json

/** A state tree package's manifest as JSON. */
object StateTreePackageManifestCodec {
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun encode(manifest: StateTreePackageManifest): String =
        json.encodeToString(StateTreePackageManifest.serializer(), manifest)

    fun decode(raw: String): StateTreePackageManifest =
        json.decodeFromString(StateTreePackageManifest.serializer(), raw)
}
