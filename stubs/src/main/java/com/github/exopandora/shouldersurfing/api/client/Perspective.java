// Stand-in for Shoulder Surfing's com.github.exopandora.shouldersurfing.api.client.Perspective: the camera perspectives the
// mod cycles through; next() gives the following one in declaration order.
package com.github.exopandora.shouldersurfing.api.client;

import com.github.exopandora.shouldersurfing.api.config.IPerspectiveConfig;

public enum Perspective {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT, SHOULDER_SURFING;

    public Perspective next(IPerspectiveConfig config) {
        return values()[(ordinal() + 1) % values().length];
    }
}
