/*
 * Requests a download: isGetDatabase true (the default) fetches the database, false fetches
 * favorites.
 */
package com.garrolor.cloud.android.business.otto

class PerformDatabaseDownloadSyncMessage(var isGetDatabase: Boolean = true)
