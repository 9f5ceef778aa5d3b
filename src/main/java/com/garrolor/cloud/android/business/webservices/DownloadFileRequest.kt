package com.garrolor.cloud.android.business.webservices

import com.garrolor.cloud.android.business.bo.DRSQL_RefDatabase
import org.json.JSONException
import org.json.JSONObject

class DownloadFileRequest : BaseWebService() {
    
    fun downloadFile(path: String): ByteArray? {
        // ".zip" is appended here, so pass the identifier alone, e.g. "v3" gives ".../refdata/v3.zip"
        // on the cloud service (Config.getUrl()).
        val url = "refdata/$path.zip"
        // Returns null when the response carries no data.
        return doGetRequest(JSONObject(), url).getResultData()
    }
    
    @Throws(JSONException::class)
    fun downloadFavorites(): JSONObject {
        val requestDictionary = getStandardRequestDictionary("getFavorites")
        // The date query holds the internal reference-data version.
        val favoritesPath = "v1/favorites?date=" + DRSQL_RefDatabase.getRefDataInternalVersion()
        val responseData = doRequest(requestDictionary, favoritesPath)
        val resultJson = JSONObject(responseData.getResultString())
        return resultJson
    }
    
}
