// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: a kind of entity: how to construct it, its size
// and category.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /**
     * The player type here keeps the default eye height of 0.85 × 1.8 = 1.53, whereas Minecraft's
     * player type sets an eye height of 1.62.
     */
    public static final EntityType<Player> PLAYER = Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).build("player");
    public static final EntityType<net.minecraft.world.entity.projectile.Arrow> ARROW = Builder.<net.minecraft.world.entity.projectile.Arrow>createNothing(MobCategory.MISC)
            .sized(0.5F, 0.5F).clientTrackingRange(4).build("arrow");

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final int clientTrackingRange;
    private final String id;

    private EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, int clientTrackingRange, String id) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.id = id;
    }

    /** Constructs a new entity of this type in the level (not yet added to it); null if the type can't be built. */
    public T create(Level level) { return factory == null ? null : factory.create(this, level); }

    public MobCategory getCategory() { return category; }

    public EntityDimensions getDimensions() { return dimensions; }

    public float getWidth() { return dimensions.width(); }

    public float getHeight() { return dimensions.height(); }

    public int clientTrackingRange() { return clientTrackingRange; }

    public String getDescriptionId() { return "entity." + id.replace(':', '.'); }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public String toShortString() { return id; }

    @Override
    public String toString() { return id; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private int clientTrackingRange = 5;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) { return new Builder<>(null, category); }

        public Builder<T> sized(float width, float height) {
            dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            dimensions = dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            clientTrackingRange = range;
            return this;
        }

        /**
         * updateInterval, fireImmune, noSummon and noSave only return the builder in this stub,
         * whereas in Minecraft they set the type's update interval, fire immunity, summon flag and
         * save flag.
         */
        public Builder<T> updateInterval(int ticks) { return this; }

        public Builder<T> fireImmune() { return this; }

        public Builder<T> noSummon() { return this; }

        public Builder<T> noSave() { return this; }

        public EntityType<T> build(String id) { return new EntityType<>(factory, category, dimensions, clientTrackingRange, id); }
    }
}
