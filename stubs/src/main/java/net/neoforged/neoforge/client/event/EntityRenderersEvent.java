// Stand-in for NeoForge's net.neoforged.neoforge.client.event.EntityRenderersEvent: posted on each
// mod's bus on the client; listeners give their entity types their renderers.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.Event;

public abstract class EntityRenderersEvent extends Event {
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final EntityRenderDispatcher dispatcher;

        public RegisterRenderers(EntityRenderDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType,
                                                               EntityRendererProvider<T> entityRendererProvider) {
            dispatcher.register(entityType, entityRendererProvider);
        }
    }
}
