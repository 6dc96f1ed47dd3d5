/*
 * Shared Log4j logger for the notification package, named after NotificationLibraryStorage.
 */
package cn.velvatec.storage.notification

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

internal val NOTIFICATION_LIBRARY_LOGGER: Logger = LogManager.getLogger(NotificationLibraryStorage::class.java)
