// Stand-in for Shoulder Surfing's com.github.exopandora.shouldersurfing.api.config.IPerspectiveConfig: the perspective
// settings handed to Perspective.next (no member is called).
package com.github.exopandora.shouldersurfing.api.config;

public interface IPerspectiveConfig {
}
