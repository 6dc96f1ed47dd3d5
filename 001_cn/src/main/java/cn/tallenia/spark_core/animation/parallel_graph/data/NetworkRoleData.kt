/*
 * Describes a network role, defaulting to a server with server prediction authority, and can
 * flatten it into a map with snake_case keys.
 */
package cn.tallenia.spark_core.animation.parallel_graph.data

data class NetworkRoleData(
    val isClient: Boolean = false,
    val isServer: Boolean = true,
    val isLocalPlayer: Boolean = false,
    val predictionAuthority: String = "server"
) {
    /**
     * Each call builds a new insertion-ordered map from the current fields.
     */
    fun toMap(): Map<String, Any?> =
        linkedMapOf(
            "is_client" to isClient,
            "is_server" to isServer,
            "is_local_player" to isLocalPlayer,
            "prediction_authority" to predictionAuthority
        )
}
