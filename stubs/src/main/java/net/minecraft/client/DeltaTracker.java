// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: how far the frame is between two ticks.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new Timer();

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean ignoreFreeze);

    float getRealtimeDeltaTicks();

    /** The stand-in draws no frames between ticks: each frame lands on a tick. */
    class Timer implements DeltaTracker {
        private float partialTick = 1.0F;

        public void setPartialTick(float partialTick) { this.partialTick = partialTick; }

        /**
         * Always one here; Minecraft's Timer measures the time elapsed per frame.
         */
        @Override
        public float getGameTimeDeltaTicks() { return 1.0F; }

        @Override
        public float getGameTimeDeltaPartialTick(boolean ignoreFreeze) { return partialTick; }

        @Override
        public float getRealtimeDeltaTicks() { return 1.0F; }
    }
}
