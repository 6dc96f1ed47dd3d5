/*
 * Parses a billboard appearance JSON object into immutable Molang expression strings: a two-axis
 * size, a face-camera mode, an optional UV rectangle, an optional flipbook animation and a
 * direction rule. These values are exposed through getters. fromJson is where the defaults are
 * applied; the nested UV, Flipbook and Direction holders only store what they are handed. The
 * expressions are kept as text and are not evaluated here.
 */
package cn.velvatec.particle.common.data.component.appearance;

import cn.velvatec.particle.common.data.IParticleComponentDefinition;
import cn.velvatec.particle.common.data.ParticleJsonReaders;

import com.google.gson.JsonObject;

/**
 * Bedrock {@code minecraft:particle_appearance_billboard}。
 * <p>
 * 字段 Molang 化；UV / Flipbook / Direction 作为嵌套对象。
 */
public class ParticleAppearanceBillboard implements IParticleComponentDefinition {

    private final String[] size;
    private final String faceCameraMode;
    private final UV uv;
    private final Flipbook flipbook;
    private final Direction direction;

    public ParticleAppearanceBillboard(String[] size,
                                       String faceCameraMode,
                                       UV uv,
                                       Flipbook flipbook,
                                       Direction direction) {
        this.size = size;
        this.faceCameraMode = faceCameraMode;
        this.uv = uv;
        this.flipbook = flipbook;
        this.direction = direction;
    }

    /**
     * The json argument must be non-null. The nested "uv" and "flipbook" keys must hold JSON
     * objects when present, because they are read with getAsJsonObject.
     */
    public static ParticleAppearanceBillboard fromJson(JsonObject json) {
        // Size must be an array of at least two entries; a scalar like 0.5 is ignored and both
        // axes stay "0.25".
        String[] size = ParticleJsonReaders.molangVec2(json, "size", "0.25", "0.25");
        // The mode is read with getAsString and kept verbatim; it defaults to "lookat_xyz" when
        // the key is absent.
        String faceCam = json.has("face_camera_mode") ? json.get("face_camera_mode").getAsString() : "lookat_xyz";

        // uvObj is kept outside the uv block so the flipbook lookup below can also search inside
        // it.
        JsonObject uvObj = null;
        // Stays null when "uv" is absent, so getUv() can return null and callers must allow for
        // that.
        UV uv = null;
        if (json.has("uv")) {
            uvObj = json.getAsJsonObject("uv");
            // The defaults describe a 1×1 texture with the region starting at 0,0 and sized 1,1.
            String texW = ParticleJsonReaders.molang(uvObj, "texture_width", "1");
            String texH = ParticleJsonReaders.molang(uvObj, "texture_height", "1");
            String[] uvArr = ParticleJsonReaders.molangVec2(uvObj, "uv", "0", "0");
            String[] uvSize = ParticleJsonReaders.molangVec2(uvObj, "uv_size", "1", "1");
            uv = new UV(texW, texH, uvArr[0], uvArr[1], uvSize[0], uvSize[1]);
        }

        Flipbook flipbook = null;
        JsonObject fb = null;
        // A top-level flipbook takes precedence; one nested under "uv" is read only when no
        // top-level one exists.
        if (json.has("flipbook")) {
            fb = json.getAsJsonObject("flipbook");
        } else if (uvObj != null && uvObj.has("flipbook")) {
            fb = uvObj.getAsJsonObject("flipbook");
        }
        if (fb != null) {
            // Each pair falls back to its own defaults: base 0,0, size 1,1 and step 0,0.
            String[] baseUV = ParticleJsonReaders.molangVec2(fb, "base_UV", "0", "0");
            String[] sizeUV = ParticleJsonReaders.molangVec2(fb, "size_UV", "1", "1");
            String[] stepUV = ParticleJsonReaders.molangVec2(fb, "step_UV", "0", "0");
            String fps = ParticleJsonReaders.molang(fb, "frames_per_second", "1");
            String maxFrame = ParticleJsonReaders.molang(fb, "max_frame", "0");
            // Both flags accept only literal booleans, numbers or "true"/"false" strings; an
            // expression string falls back to false.
            boolean stretch = ParticleJsonReaders.bool(fb, "stretch_to_lifetime", false);
            boolean loop = ParticleJsonReaders.bool(fb, "loop", false);
            flipbook = new Flipbook(baseUV, sizeUV, stepUV, fps, maxFrame, stretch, loop);
        }

        // Direction is never null: a missing or non-object "direction" is passed as null and gets
        // the default rule.
        Direction direction = Direction.fromJson(json.has("direction") && json.get("direction").isJsonObject()
                ? json.getAsJsonObject("direction") : null);

        return new ParticleAppearanceBillboard(size, faceCam, uv, flipbook, direction);
    }

    @Override
    public int order() {
        // The ordering value for this definition is 100.
        return 100;
    }

    /**
     * Holds six Molang strings for the texture dimensions, the region's u/v origin and its w/h
     * extent, as read from the "uv" object.
     */
    public static class UV {
        private final String textureWidth;
        private final String textureHeight;
        private final String u;
        private final String v;
        private final String w;
        private final String h;

        public UV(String textureWidth, String textureHeight,
                  String u, String v, String w, String h) {
            this.textureWidth = textureWidth;
            this.textureHeight = textureHeight;
            this.u = u;
            this.v = v;
            this.w = w;
            this.h = h;
        }

        public String getTextureWidth() {
            return textureWidth;
        }

        public String getTextureHeight() {
            return textureHeight;
        }

        public String getU() {
            return u;
        }

        public String getV() {
            return v;
        }

        public String getW() {
            return w;
        }

        public String getH() {
            return h;
        }
    }

    /**
     * Holds flipbook animation settings. The UV pairs are split into separate axis fields, and the
     * two flags are already resolved to Java booleans.
     */
    public static class Flipbook {
        private final String baseU;
        private final String baseV;
        private final String sizeX;
        private final String sizeY;
        private final String stepX;
        private final String stepY;
        private final String fps;
        private final String maxFrame;
        private final boolean stretchToLifetime;
        private final boolean loop;

        /**
         * Each array must have at least two entries; molangVec2 always returns exactly two, so
         * fromJson satisfies this.
         */
        public Flipbook(String[] baseUV, String[] sizeUV, String[] stepUV,
                        String fps, String maxFrame,
                        boolean stretchToLifetime, boolean loop) {
            this.baseU = baseUV[0];
            this.baseV = baseUV[1];
            this.sizeX = sizeUV[0];
            this.sizeY = sizeUV[1];
            this.stepX = stepUV[0];
            this.stepY = stepUV[1];
            this.fps = fps;
            this.maxFrame = maxFrame;
            this.stretchToLifetime = stretchToLifetime;
            this.loop = loop;
        }

        public String getBaseU() {
            return baseU;
        }

        public String getBaseV() {
            return baseV;
        }

        public String getSizeX() {
            return sizeX;
        }

        public String getSizeY() {
            return sizeY;
        }

        public String getStepX() {
            return stepX;
        }

        public String getStepY() {
            return stepY;
        }

        public String getFps() {
            return fps;
        }

        public String getMaxFrame() {
            return maxFrame;
        }

        public boolean isStretchToLifetime() {
            return stretchToLifetime;
        }

        public boolean isLoop() {
            return loop;
        }
    }

    /**
     * Holds the orientation rule: the mode string, a speed threshold expression and a
     * three-component custom direction.
     */
    public static class Direction {
        /**
         * "derive_from_velocity" / "custom_direction"
         */
        private final String mode;
        private final String minSpeedThreshold;
        private final String[] customDirection;

        public Direction(String mode, String minSpeedThreshold, String[] customDirection) {
            this.mode = mode;
            this.minSpeedThreshold = minSpeedThreshold;
            this.customDirection = customDirection;
        }

        /**
         * A null argument produces the same values as an empty object would: derive_from_velocity,
         * "0.01" and 0,0,1.
         */
        static Direction fromJson(JsonObject json) {
            if (json == null) {
                return new Direction("derive_from_velocity", "0.01", new String[]{"0", "0", "1"});
            }
            // The mode is stored verbatim without validation, so an unrecognised value is simply
            // treated as non-custom.
            String mode = json.has("mode") ? json.get("mode").getAsString() : "derive_from_velocity";
            String minSpeed = ParticleJsonReaders.molang(json, "min_speed_threshold", "0.01");
            // Requires an array of at least three entries; anything else yields "0", "0", "1".
            String[] custom = ParticleJsonReaders.molangVec3(json, "custom_direction", "0", "0", "1");
            return new Direction(mode, minSpeed, custom);
        }

        /**
         * Only the exact string "custom_direction" selects custom mode; every other value,
         * including different case, returns false.
         */
        public boolean isCustomDirection() {
            return "custom_direction".equals(mode);
        }

        public String getMinSpeedThreshold() {
            return minSpeedThreshold;
        }

        public String[] getCustomDirection() {
            return customDirection;
        }
    }

    public String[] getSize() {
        return size;
    }

    public String getFaceCameraMode() {
        return faceCameraMode;
    }

    public UV getUv() {
        return uv;
    }

    public Flipbook getFlipbook() {
        return flipbook;
    }

    public Direction getDirection() {
        return direction;
    }
}
