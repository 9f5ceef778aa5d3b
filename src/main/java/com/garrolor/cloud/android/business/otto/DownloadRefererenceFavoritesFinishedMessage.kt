/*
 * Carries the downloaded favorites JSON; null when the favorites download failed.
 */
package com.garrolor.cloud.android.business.otto

import org.json.JSONObject

class DownloadRefererenceFavoritesFinishedMessage(var favorites: JSONObject? = null)
