package cn.tallenia.spark_core.gas

/** An entity that owns an ability system component. */
interface AbilityHost {
    /**
     * The component casts its host to Entity, so implementers must be entities.
     */
    var abilitySystemComponent: AbilitySystemComponent
}
