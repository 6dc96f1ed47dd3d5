package cn.velvatec.input.asset

/**
 * Identity of a combination rule for duplicate checks, as made by InputTagCombinationRule.signature().
 */
typealias InputCombinationSignature = String
