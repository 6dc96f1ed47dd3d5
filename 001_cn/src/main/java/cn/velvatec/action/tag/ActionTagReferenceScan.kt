package cn.velvatec.action.tag

/**
 * Actions that refer to the scanned tags ("pack/action"), and the read errors met while scanning.
 */
data class ActionTagReferenceScan(
    val usages: Set<String> = emptySet(),
    val errors: List<String> = emptyList(),
) {
    /**
     * Any usage or any read error makes the scan unsafe.
     */
    val safe: Boolean get() = usages.isEmpty() && errors.isEmpty()
}
