package cn.velvatec.state_tree.authoring

import kotlinx.serialization.json.Json

/** The editor document as JSON (the sidecar stored beside a tree's SCXML and sent to the editor). */
object StateTreeAuthoringCodec {
    private val json = Json {
        prettyPrint = true
        // Keys the document class doesn't declare are skipped instead of failing the decode.
        ignoreUnknownKeys = true
        // Fields at their default values are still written out.
        encodeDefaults = true
    }

    fun encode(document: StateTreeAuthoringDocument): String =
        json.encodeToString(StateTreeAuthoringDocument.serializer(), document)

    /** Reads a document; the tree id it is read for replaces the stored one. */
    fun decode(raw: String, treeId: String): StateTreeAuthoringDocument =
        json.decodeFromString(StateTreeAuthoringDocument.serializer(), raw).apply {
            // A blank tree id keeps the one stored in the file.
            if (treeId.isNotBlank()) this.treeId = treeId
        }
}
