// Stand-in for NeoForge's net.neoforged.neoforge.attachment.AttachmentHolder: keeps the data
// attachments of one holder (entities extend it), and writes and reads those that have a serializer.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public abstract class AttachmentHolder implements IAttachmentHolder {
    public static final String ATTACHMENTS_NBT_KEY = "neoforge:attachments";

    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    @Override
    public boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> type.create(this));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) {
        return (T) attachments.put(type, data);
    }

    /** The attachments that have a serializer, each under its type's registry name; null when there is none. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public CompoundTag serializeAttachments(HolderLookup.Provider provider) {
        CompoundTag tag = null;
        for (Map.Entry<AttachmentType<?>, Object> entry : attachments.entrySet()) {
            IAttachmentSerializer serializer = entry.getKey().serializer();
            if (serializer == null) continue;
            if (tag == null) tag = new CompoundTag();
            tag.put(NeoForgeRegistries.ATTACHMENT_TYPES.getKey(entry.getKey()).toString(), serializer.write(entry.getValue(), provider));
        }
        return tag;
    }

    /** Reads back each attachment of the tag whose type is registered with a serializer. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void deserializeAttachments(HolderLookup.Provider provider, CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            AttachmentType<?> type = NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.parse(key));
            // Unknown types and types without a serializer are skipped with no log here, where
            // NeoForge logs an error for each.
            if (type == null || type.serializer() == null) continue;
            attachments.put(type, ((IAttachmentSerializer) type.serializer()).read(this, tag.get(key), provider));
        }
    }
}
