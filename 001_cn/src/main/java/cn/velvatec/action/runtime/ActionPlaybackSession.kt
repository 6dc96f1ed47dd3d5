package cn.velvatec.action.runtime

/**
 * Tolerance for treating section entry as a stop point, absorbing floating-point error near
 * boundaries.
 */
private const val SECTION_ENTRY_STOP_EPSILON = 1.0E-6
