// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: owns the main camera; nothing is drawn.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import org.joml.Matrix4f;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    private static final ShaderInstance POSITION_COLOR_SHADER = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX_SHADER = new ShaderInstance("position_tex");

    public static ShaderInstance getPositionColorShader() { return POSITION_COLOR_SHADER; }

    public static ShaderInstance getPositionTexShader() { return POSITION_TEX_SHADER; }

    public Camera getMainCamera() { return mainCamera; }

    /** The perspective projection of the given vertical field of view (degrees) for the window's shape. */
    public Matrix4f getProjectionMatrix(double fov) {
        com.mojang.blaze3d.platform.Window window = minecraft.getWindow();
        return new Matrix4f().perspective((float) Math.toRadians(fov), (float) window.getWidth() / window.getHeight(), 0.05F, 1024.0F);
    }

    public Minecraft getMinecraft() { return minecraft; }
}
