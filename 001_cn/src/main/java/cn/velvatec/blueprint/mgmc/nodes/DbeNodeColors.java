/*
 * Holds the fixed ARGB colours that node registrations pass to the builder's color call, one
 * constant per node group. Each is built once, at class initialisation, by adding full alpha to a
 * 24-bit RGB value.
 */
package cn.velvatec.blueprint.mgmc.nodes;

public final class DbeNodeColors {

    /**
     * The alpha byte at full value is ORed into each RGB value, so the stored colours are fully
     * opaque ARGB ints, which are negative when read as signed Java ints.
     */
    private static final int OPAQUE = 0xFF000000;

    public static final int STATE_TREE_STRUCTURE = opaque(0x3F6FD6);
    public static final int STATE_TREE_PAYLOAD = opaque(0x587CA6);
    public static final int STATE_TREE_DELAY = opaque(0x5279C8);
    public static final int NPC_ATTRIBUTE = opaque(0x3D9270);
    public static final int NPC_AI = opaque(0x4E7FB8);
    public static final int NPC_ACTION = opaque(0xB45F6B);
    public static final int NPC_FACTION_ATTRIBUTE = opaque(0x2F8F86);
    /**
     * This has the same RGB as NPC_ACTION, so the two groups render in one colour.
     */
    public static final int PLAYER_ACTION = opaque(0xB45F6B);
    public static final int PLAYER_EVENT = opaque(0xA85D8C);
    public static final int PLAYER_DATA = opaque(0x4F8793);
    public static final int OPERATION_DATA = opaque(0x9BAA3F);
    public static final int OPERATION_MATH = opaque(0x6DA443);
    public static final int OPERATION_LOGIC = opaque(0x7FA94E);
    public static final int WORLD_BASE = opaque(0xB8B6AE);
    public static final int WORLD_EVENT = opaque(0xBEBBB2);
    public static final int WORLD_ENTITY = opaque(0xC2C0B8);
    public static final int WORLD_ACTION = opaque(0xB4B8B0);
    public static final int WORLD_DATA = opaque(0xB6B4AA);
    public static final int WORLD_SPACE = opaque(0xAFB2AD);
    public static final int WORLD_BLOCK = opaque(0xC8C4BA);
    public static final int WORLD_TIME_WEATHER = opaque(0xBBC1B9);
    public static final int WORLD_EFFECT = opaque(0xB7BEC2);
    public static final int CLIENT = opaque(0x7B818A);

    private DbeNodeColors() {
    }

    /**
     * ORs the alpha mask into rgb, so 0x3F6FD6 becomes 0xFF3F6FD6. Bits already set in rgb's top
     * byte stay set, so only 24-bit values come out with exactly this alpha.
     */
    private static int opaque(int rgb) {
        return OPAQUE | rgb;
    }
}
