// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexSorting: the order translucent vertices are drawn in, by a
// distance per point.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

@FunctionalInterface
public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = v -> -v.lengthSquared();
    VertexSorting ORTHOGRAPHIC_Z = v -> -v.z();

    /**
     * Gives only the sort key; Mojang's VertexSorting also sorts an array of points by this key
     * and returns their order.
     */
    float key(Vector3f point);
}
