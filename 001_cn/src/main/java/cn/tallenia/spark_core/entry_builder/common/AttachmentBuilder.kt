package cn.tallenia.spark_core.entry_builder.common

import net.neoforged.neoforge.attachment.AttachmentType
import net.neoforged.neoforge.attachment.IAttachmentHolder
import net.neoforged.neoforge.attachment.IAttachmentSerializer

/**
 * Builds an attachment type entry: its id, the factory giving each holder its value, and the
 * serializer that saves the value with the holder.
 */
class AttachmentBuilder {
    var id: String = ""
        private set
    private var factory: ((IAttachmentHolder) -> Any)? = null
    private var serializer: IAttachmentSerializer<*, *>? = null

    fun setId(id: String) {
        this.id = id
    }

    fun setFactory(factory: (IAttachmentHolder) -> Any) {
        this.factory = factory
    }

    fun setAttachmentSerializer(serializer: IAttachmentSerializer<*, *>) {
        this.serializer = serializer
    }

    @Suppress("UNCHECKED_CAST")
    internal fun build(): AttachmentType<Any> {
        // A blank id or a missing factory fails here, when the entry is built, not when it is set.
        require(id.isNotBlank()) { "attachment entry without an id" }
        val create = requireNotNull(factory) { "attachment '$id' without a factory" }
        val builder = AttachmentType.builder<Any> { holder: IAttachmentHolder -> create(holder) }
        // Without a serializer the value is not saved with the holder. The cast is unchecked
        // because the serializer is stored with wildcard types.
        serializer?.let { builder.serialize(it as IAttachmentSerializer<*, Any>) }
        return builder.build()
    }
}
