/*
 * Keeps the installed port in a volatile field, so a port set on one thread is seen by the others;
 * runtime throws until setRuntime has run.
 */
package cn.velvatec.npc.entity.inventory.port

/** Holds the port the menu registry installs. */
object NpcEquipmentMenuTypePorts {
    @Volatile
    private var runtime: NpcEquipmentMenuTypePort? = null

    fun setRuntime(port: NpcEquipmentMenuTypePort) {
        runtime = port
    }

    fun runtime(): NpcEquipmentMenuTypePort =
        runtime ?: error("NpcEquipmentMenuTypePort is not installed; NpcMenus.register has not run")
}
