package cn.tallenia.spark_core.entry_builder

/**
 * Collects what one registry entry needs: its path ([id]) in the mod's namespace and the factory
 * that creates the object when the registry is filled.
 */
open class CommonRegisterBuilder {
    /**
     * Blank until set. checkComplete rejects a blank id or a missing factory before registering.
     */
    var id: String = ""
        private set
    internal var factory: (() -> Any)? = null
        private set

    fun setId(id: String) {
        this.id = id
    }

    fun setFactory(factory: () -> Any) {
        this.factory = factory
    }

    internal fun checkComplete(kind: String) {
        require(id.isNotBlank()) { "$kind entry without an id" }
        requireNotNull(factory) { "$kind entry '$id' without a factory" }
    }
}
