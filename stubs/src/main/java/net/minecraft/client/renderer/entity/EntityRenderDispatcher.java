// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: the renderer of each entity
// type (made from the registered providers) and the camera orientation they face.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    public final ItemInHandRenderer itemInHandRenderer;
    private final EntityRendererProvider.Context context;
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Quaternionf cameraOrientation = new Quaternionf();
    private boolean renderHitBoxes;

    public EntityRenderDispatcher(ItemInHandRenderer itemInHandRenderer, EntityModelSet modelSet, ModelManager modelManager) {
        this.itemInHandRenderer = itemInHandRenderer;
        this.context = new EntityRendererProvider.Context(this, itemInHandRenderer, modelSet, modelManager);
    }

    /** Makes and keeps the renderer of a type, as the renderer registration does. */
    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        renderers.put(type, provider.create(context));
    }

    /**
     * Looks up by entity type only and gives null for an unregistered type; Minecraft's picks a
     * player's renderer by its skin model.
     */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) { return (EntityRenderer<? super T>) renderers.get(entity.getType()); }

    public Quaternionf cameraOrientation() { return cameraOrientation; }

    public void setCameraOrientation(Quaternionf orientation) { cameraOrientation.set(orientation); }

    public boolean shouldRenderHitBoxes() { return renderHitBoxes; }

    public void setRenderHitBoxes(boolean render) { renderHitBoxes = render; }
}
