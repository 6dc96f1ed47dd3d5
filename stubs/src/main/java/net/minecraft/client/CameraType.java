// Stand-in for Minecraft's net.minecraft.client.CameraType: first person, or third person behind or in front.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON(true, false), THIRD_PERSON_BACK(false, false), THIRD_PERSON_FRONT(false, true);

    private final boolean firstPerson;
    private final boolean mirrored;

    CameraType(boolean firstPerson, boolean mirrored) {
        this.firstPerson = firstPerson;
        this.mirrored = mirrored;
    }

    public boolean isFirstPerson() { return firstPerson; }

    public boolean isMirrored() { return mirrored; }

    public CameraType cycle() { return values()[(ordinal() + 1) % values().length]; }
}
