/*
 * Declares the ordering value that every component definition must report through order().
 */
package cn.velvatec.particle.common.data;

public interface IComponentDefinition {

    int order();

}
