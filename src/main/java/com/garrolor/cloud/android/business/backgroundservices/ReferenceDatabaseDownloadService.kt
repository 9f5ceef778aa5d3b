/*
 * Listens on the Otto bus for sync requests and downloads either the reference database zip or the
 * favorites JSON on a worker thread, then posts a finished message with the outcome. Both
 * downloads share the inherited _service and workerThread fields. _service holds the request while
 * it runs and is set back to null once the request returns or throws. A download is skipped, with
 * no message posted, when the network is unreachable or isCallInProgress reports a call already
 * running.
 */
package com.garrolor.cloud.android.business.backgroundservices

import com.garrolor.cloud.android.business.bo.DRSQL_RefDatabase
import com.garrolor.cloud.android.business.otto.CancelHttpCallsMessage
import com.garrolor.cloud.android.business.otto.DownloadRefererenceDatabaseFinishedMessage
import com.garrolor.cloud.android.business.otto.DownloadRefererenceFavoritesFinishedMessage
import com.garrolor.cloud.android.business.otto.PerformDatabaseDownloadSyncMessage
import com.garrolor.cloud.android.business.util.FileUtil
import com.garrolor.cloud.android.business.util.Util
import com.garrolor.cloud.android.business.webservices.DownloadFileRequest
import com.squareup.otto.Subscribe

class ReferenceDatabaseDownloadService : BaseHttpService() {
    
    @Subscribe
    fun handleCancelAllHttpCalls(message: CancelHttpCallsMessage) {
        cancelRequest()
    }
    
    @Subscribe
    fun handleDemandSync(message: PerformDatabaseDownloadSyncMessage) {
            // isGetDatabase defaults to true, so a message built with no argument fetches the
            // database.
            if (message.isGetDatabase) {
                downloadReferenceDatabase()
            } else {
                downloadFavorites()
            }
    }
    
    protected fun downloadReferenceDatabase() {
        
        // These early returns post no finished message, so a subscriber waiting for one hears
        // nothing.
        if (!Util.canAccessNetwork(getApplicationContext())) { return }
        if (isCallInProgress()) { return }
        
        val request = DownloadFileRequest()
        _service = request
        workerThread = Thread {
            try {
                val downloadName = DRSQL_RefDatabase.getAvailableVersionIdentifier()
                val zipFile = request.downloadFile(downloadName)
                _service = null
                
                if (zipFile != null) {
                    // The zip is saved under the identifier plus ".zip", so for example "v3" is
                    // stored as "v3.zip".
                    FileUtil.saveRefDb(zipFile, DRSQL_RefDatabase.getAvailableVersionIdentifier() + ".zip")
                    
                    Util.post(DownloadRefererenceDatabaseFinishedMessage(true))
                } else {
                    Util.post(DownloadRefererenceDatabaseFinishedMessage(false))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                
                _service = null
                
                Util.post(DownloadRefererenceDatabaseFinishedMessage(false))
            }
        }
        
        workerThread.start()
        
    }
    
    protected fun downloadFavorites() {
        
        if (!Util.canAccessNetwork(getApplicationContext())) { return }
        if (isCallInProgress()) { return }
        
        val request = DownloadFileRequest()
        _service = request
        workerThread = Thread {
            try {
                val resultObject = request.downloadFavorites()
                _service = null
                Util.post(DownloadRefererenceFavoritesFinishedMessage(resultObject))
            } catch (e: Exception) {
                e.printStackTrace()
                
                _service = null
                
                // The no-argument message leaves favorites null, which marks a failed favorites
                // download.
                Util.post(DownloadRefererenceFavoritesFinishedMessage())
            }
        }
        
        workerThread.start()
        
    }
    
    
}
