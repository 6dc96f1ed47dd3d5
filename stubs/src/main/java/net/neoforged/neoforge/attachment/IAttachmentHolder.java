// Stand-in for NeoForge's net.neoforged.neoforge.attachment.IAttachmentHolder: an object (an entity)
// that carries data attachments, each made by its type's factory on first read.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

/**
 * Lacks NeoForge's removeData and getExistingData.
 */
public interface IAttachmentHolder {
    boolean hasData(AttachmentType<?> type);

    <T> T getData(AttachmentType<T> type);

    <T> T setData(AttachmentType<T> type, T data);

    default <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    default <T> T setData(Supplier<AttachmentType<T>> type, T data) {
        return setData(type.get(), data);
    }
}
