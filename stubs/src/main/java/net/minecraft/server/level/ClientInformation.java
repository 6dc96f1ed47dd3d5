// Stand-in for Minecraft's net.minecraft.server.level.ClientInformation: the settings a player's client reports.
package net.minecraft.server.level;

import net.minecraft.world.entity.HumanoidArm;

public record ClientInformation(String language, int viewDistance, boolean chatColors, HumanoidArm mainHand, boolean allowsListing) {
    public static ClientInformation createDefault() { return new ClientInformation("en_us", 2, true, HumanoidArm.RIGHT, false); }
}
