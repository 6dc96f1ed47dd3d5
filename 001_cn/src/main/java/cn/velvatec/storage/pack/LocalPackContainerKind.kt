/*
 * The two kinds of container a pack reference can point to.
 */
package cn.velvatec.storage.pack

enum class LocalPackContainerKind { DIRECTORY, ZIP }
