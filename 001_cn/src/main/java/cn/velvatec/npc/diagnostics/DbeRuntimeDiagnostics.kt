package cn.velvatec.npc.diagnostics

import java.util.logging.Level
import java.util.logging.Logger

/**
 * Runtime trace switches, off unless the JVM is started with `-Ddbe_npc.trace.state_tree=true` or
 * `-Ddbe_npc.trace.animation_bridge=true`.
 */
object DbeRuntimeDiagnostics {
    private const val SCXML_LOGGER = "org.apache.commons.scxml2"

    /**
     * Read on every call, so setting the property while running takes effect at once.
     */
    @JvmStatic
    fun stateTreeTraceEnabled(): Boolean = java.lang.Boolean.getBoolean("dbe_npc.trace.state_tree")

    @JvmStatic
    fun animationBridgeTraceEnabled(): Boolean = java.lang.Boolean.getBoolean("dbe_npc.trace.animation_bridge")

    /** Keeps only severe messages of the SCXML library, unless state tree tracing is on. */
    @JvmStatic
    fun suppressCommonsScxmlLogs() {
        // Only lowers the level. With tracing on, the library's level is left as configured.
        if (!stateTreeTraceEnabled()) Logger.getLogger(SCXML_LOGGER).level = Level.SEVERE
    }
}
