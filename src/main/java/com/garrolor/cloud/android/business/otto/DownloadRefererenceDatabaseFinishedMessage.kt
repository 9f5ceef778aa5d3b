/*
 * Carries a success flag, posted when a reference database download attempt ends.
 */
package com.garrolor.cloud.android.business.otto

class DownloadRefererenceDatabaseFinishedMessage(var wasSuccess: Boolean) {
}
