/*
 * Compares GameplayTagDefinition values by name alone, so no other field affects their order.
 */
package cn.velvatec.tag.client

import cn.velvatec.tag.asset.GameplayTagDefinition

// Orders visible definitions by name, ascending
class VisibleDefinitionComparator<T> : Comparator<GameplayTagDefinition> {

    override fun compare(a: GameplayTagDefinition, b: GameplayTagDefinition): Int {
        // Equal names give zero, and compareValues puts a null name first.
        return compareValues(a.name, b.name)
    }
}
