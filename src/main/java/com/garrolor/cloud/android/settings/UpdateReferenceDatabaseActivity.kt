package com.garrolor.cloud.android.settings

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.garrolor.cloud.R
import com.garrolor.cloud.android.business.bo.DRBO_Sync
import com.garrolor.cloud.android.business.bo.DRSQL_RefDatabase
import com.garrolor.cloud.android.business.otto.DownloadRefererenceDatabaseFinishedMessage
import com.garrolor.cloud.android.business.otto.DownloadRefererenceFavoritesFinishedMessage
import com.garrolor.cloud.android.business.otto.PerformDatabaseDownloadSyncMessage
import com.garrolor.cloud.android.business.util.GeneralUtilities
import com.garrolor.cloud.android.business.util.Util
import com.garrolor.cloud.android.common.BaseCloudActivity
import com.garrolor.cloud.android.common.tapped
import com.squareup.otto.Subscribe
import org.json.JSONObject

class UpdateReferenceDatabaseActivity : BaseCloudActivity() {

    val defaultText: String = "Tap 'Resync Favorites' below to\nrefresh and repopulate your latest favorite ICD 10 and CPT codes.\n\nTap 'Redownload Reference Data' below to refresh and download the latest current ICD 10 and CPT code sets."
    val downloading: String = "Downloading New Reference Database - this may take 1-2 minutes depending on network speed"
    val resyncFavorites: String = "Resyncing Favorites - this may take 1-2 minutes depending on network speed"

    /** Set by cancel until the next download starts; the cancelled download's result is dropped. */
    var canceled: Boolean = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = "Update References"

        setContentView(R.layout.drc4_update_reference_database_activity)

        cancelButton.visibility = View.GONE
        reloadDatabaseButton.visibility = View.GONE
        reloadFavoritesButton.visibility = View.GONE
        cancelButton.tapped { ->
            cancelDownload()
        }
        reloadDatabaseButton.tapped { ->
            downloadReferenceDatabase()
        }
        reloadFavoritesButton.tapped { ->
            downloadFavorites()
        }

        // Forced launches start work at once and keep both reload buttons hidden; only a finish
        // message, or no network, brings them back, and a finish message closes the screen.
        if (intent.hasExtra("FORCE")) {
            statusTextView.text = downloading
            downloadReferenceDatabase()
        } else if (intent.hasExtra("FORCE-FAVORITES")) {
            statusTextView.text = downloading
            downloadFavorites()
        } else {
            reloadDatabaseButton.visibility = View.VISIBLE
            reloadFavoritesButton.visibility = View.VISIBLE
            statusTextView.text = defaultText
        }
    }

    fun reset() {
        cancelButton.visibility = View.GONE
        statusTextView.text = defaultText
        reloadDatabaseButton.visibility = View.VISIBLE
        reloadFavoritesButton.visibility = View.VISIBLE
    }

    /**
     * These getters call findViewById on every access rather than caching the view.
     */
    val cancelButton: Button
        get() = findViewById(R.id.cancelBottom) as Button

    val reloadFavoritesButton: Button
        get() = findViewById(R.id.reloadFavoritesButton) as Button
    val reloadDatabaseButton: Button
        get() = findViewById(R.id.reloadDatabaseButton) as Button
    val statusTextView: TextView
        get() = findViewById(R.id.status_text_view) as TextView

    fun cancelDownload() {
        // Cancel posts nothing to the download. It moves the update-again date, restores the idle
        // screen, and marks the download cancelled, so its finish message applies nothing.
        canceled = true
        DRSQL_RefDatabase.moveUpdateAppDatabaseAgainDate()
        reset()
    }

    fun downloadFavorites() {
        // With no network this returns to the idle screen, whose buttons let the user try again.
        if (!GeneralUtilities.canAccessNetwork()) {
            reset()
            return
        }
        canceled = false
        cancelButton.visibility = View.VISIBLE
        statusTextView.text = resyncFavorites
        reloadDatabaseButton.visibility = View.GONE
        reloadFavoritesButton.visibility = View.GONE

        // The false flag is all that separates this request from the full download, which posts
        // true.
        var message: PerformDatabaseDownloadSyncMessage = PerformDatabaseDownloadSyncMessage(false)
        Util.post(message)
    }

    fun downloadReferenceDatabase() {
        if (!GeneralUtilities.canAccessNetwork()) {
            reset()
            return
        }
        canceled = false
        cancelButton.visibility = View.VISIBLE
        statusTextView.text = downloading
        reloadDatabaseButton.visibility = View.GONE
        reloadFavoritesButton.visibility = View.GONE

        var message: PerformDatabaseDownloadSyncMessage = PerformDatabaseDownloadSyncMessage(true)
        Util.post(message)

    }

    @Subscribe
    fun downloadOfDatabaseFinished(message: DownloadRefererenceDatabaseFinishedMessage) {
        // A successful full download that was not cancelled is applied before favorites are
        // resynced, so such a database refresh always chains into a favorites sync.
        if (message.wasSuccess && !canceled) {
            DRSQL_RefDatabase.updateDatabase()
            downloadFavorites()
        } else {
            reset()
        }
    }

    @Subscribe
    fun downloadOfFavoritesFinished(message: DownloadRefererenceFavoritesFinishedMessage) {
        // A cancelled resync stores nothing; a failed one (no favorites) returns to the idle screen.
        if (canceled) {
            return
        }
        var favorites: JSONObject = message.favorites ?: return reset()

        DRBO_Sync.storeFavoritesSyncResults(favorites)
        DRSQL_RefDatabase.storeCurrentYearAsFavoritesSynced()
        // A forced launch closes once favorites are stored. After FORCE, that happens only at the
        // end of the database-then-favorites chain.
        if (intent.hasExtra("FORCE") || intent.hasExtra("FORCE-FAVORITES")) {
            finish()
        } else {
            reset()
        }
    }
}
