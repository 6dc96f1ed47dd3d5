package cn.velvatec.particle.client.render;

import java.util.Locale;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * The render type a particle definition's material draws with.
 */
final class ParticleRenderType {
    private ParticleRenderType() {
    }

    /**
     * "particles_blend" and "particles_add" are drawn translucent; "particles_alpha", "particles_opaque"
     * and anything else cut out.
     */
    static RenderType fromMaterial(String material, ResourceLocation texture) {
        // Null, case and surrounding spaces are tolerated: " PARTICLES_ADD " maps like
        // "particles_add".
        String name = material == null ? "" : material.trim().toLowerCase(Locale.ROOT);
        return switch (name) {
            case "particles_blend", "particles_add" -> RenderType.entityTranslucent(texture);
            default -> RenderType.entityCutoutNoCull(texture);
        };
    }
}
