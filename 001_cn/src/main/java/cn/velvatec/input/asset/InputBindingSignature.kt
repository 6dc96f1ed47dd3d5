package cn.velvatec.input.asset

/**
 * Identity of a binding for duplicate checks: its trigger, keys and output, as made by
 * InputMappingBinding.signature().
 */
typealias InputBindingSignature = String
