// Stand-in for the blueprint mod's ltd.opens.mg.mc.core.blueprint.data.XYZ: a position value of a blueprint.
package ltd.opens.mg.mc.core.blueprint.data;

public record XYZ(double x, double y, double z) {
}
