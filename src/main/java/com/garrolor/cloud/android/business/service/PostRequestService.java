/*
 * Sends one JSON or binary POST on an AsyncTask background thread and turns the reply, or the
 * failure, into a ServiceResult. doInBackground builds a new HTTP client for each request, with
 * HTTPS sockets from PinnedSSLSocketFactory, and keeps the HttpPost in a field so onCancelled and
 * forceCancel can abort it. It maps each exception type to a status code. onPostExecute then hands
 * the result to the FinishedHandler given through setFinished, if one was set by then. The worker
 * and the cancel methods share the wasFinished and wasCanceled flags.
 */
package com.garrolor.cloud.android.business.service;

import android.os.AsyncTask;

import com.garrolor.cloud.android.business.util.DRLog;
import com.garrolor.cloud.android.business.webservices.ssl.PinnedSSLSocketFactory;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class PostRequestService extends AsyncTask<RequestPackage, Double, ServiceResult> {
	private FinishedHandler finished;
	/**
	 * Set once a response arrives, so that forceCancel no longer aborts a finished request.
	 */
	private boolean wasFinished = false;
	/**
	 * Set by either cancel path and copied into the result, where it forces wasSuccess to false.
	 */
	private boolean wasCanceled = false;
	private HttpPost httppost = null;
	
	/**
	 * Custom status codes, stored in ServiceResult in place of an HTTP status when no response was
	 * received.
	 */
	public static final int HTTP_ERROR_COULD_NOT_CONNECT_TO_HOST = 131073;
	public static final int HTTP_ERROR_CONNECTION_TIMEOUT = 131074;
	public static final int HTTPS_CONNECTION_SETUP_ERROR = 131075;
	public static final int HTTPS_HANDSHAKE_ERROR = 131076;
	public static final int HTTPS_ERROR_OTHER = 131077;
	
	public PostRequestService() {
	}

	public void setFinished(FinishedHandler finished) {
		this.finished = finished;
	}

	/**
	 * The abort is skipped when forceCancel already aborted the post, and any error from abort is
	 * ignored.
	 */
	@Override
	public void onCancelled() {
		super.onCancelled();
		try {
			if ((httppost != null) && (!wasCanceled)) {
				httppost.abort();
			}
		} catch (Exception ex) {
			//dont care
		}
		wasCanceled = true;
	}

	@Override
	protected ServiceResult doInBackground(RequestPackage... params) {
		// Exactly one package is expected; any other count returns null, which onPostExecute
		// passes on to the handler unchanged.
		if (params.length != 1) {return null; }
		
		ServiceResult retVal = new ServiceResult();
		
		try {
			RequestPackage inReq = params[0];
			//---------------------------------------------------
			// web client using Default Parms, no modifications
			//---------------------------------------------------
			BasicHttpParams httpParameters = new BasicHttpParams();
			
			// An empty keystore of the default type, loaded with a null stream and password, goes
			// to PinnedSSLSocketFactory. Its exceptions land in the setup-error catches below.
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			trusted.load(null, null);
			PinnedSSLSocketFactory sslFactory = new PinnedSSLSocketFactory(trusted);
	    	
	    	// Register plain HTTP on port 80 and pinned HTTPS on port 443
	    	SchemeRegistry registry = new SchemeRegistry();
	    	registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    	registry.register(new Scheme("https", sslFactory, 443));
	    	
			// The single-connection manager and the client are built on every call, so no
			// connection is reused across requests.
			SingleClientConnManager ccm = new SingleClientConnManager(httpParameters, registry);
			
			// Only the connect timeout is set, at 10000 ms; no limit is set here for reading the
			// reply.
			DefaultHttpClient httpClient = new DefaultHttpClient(ccm, httpParameters);
			 //set timeout to 10 seconds
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000); 
			
			byte[] inPostData = inReq.getPostFile();
			String postStr = inReq.getPost().toString();
			
			DRLog.i("Dr. Rounds", inReq.getUrl());
			
			// The post is stored in the field before it runs so that a cancel from another thread
			// can abort it.
			httppost = new HttpPost(inReq.getUrl());
			// disable the Expect: 100-continue handshake
			httppost.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
			
			// With no file bytes the JSON text is the body; with file bytes the JSON goes in a
			// "json" header and the bytes form the body.
			if (inPostData == null) {
				StringEntity se = new StringEntity(postStr, HTTP.UTF_8);
				se.setContentType("application/json");
				httppost.setEntity(se);
			} else {
				httppost.setHeader("json", postStr);
				httppost.setEntity(new ByteArrayEntity(inPostData));
			}
			
			//---------------------------------------------------
			// execute HTTP post request
			//--------------------------------------------------- 
			HttpResponse response = httpClient.execute(httppost);
			HttpEntity resEntity = response.getEntity();
			// A reply without a body (204) is read as an empty one.
			if (resEntity == null) resEntity = new ByteArrayEntity(new byte[0]);
			wasFinished = true;
			// Only a content type of exactly application/binary gives raw bytes; any other type,
			// or none, is read as a string.
			if (resEntity.getContentType() != null && "application/binary".equals(resEntity.getContentType().getValue())) {
				retVal.setBinaryResponse(true);
				retVal.setResultData(EntityUtils.toByteArray(resEntity));
			} else {
				retVal.setBinaryResponse(false);
				retVal.setResultString(EntityUtils.toString(resEntity));
			}
			// Success means status 200 only, so a reply such as 201 is reported as a failure.
			retVal.setStatusCode(response.getStatusLine().getStatusCode());
			retVal.setWasSuccess(retVal.getStatusCode() == HttpStatus.SC_OK);	   
		} catch (NoSuchAlgorithmException e) {	
			e.printStackTrace();
		} catch (KeyManagementException e) {	
			e.printStackTrace();
		} catch (HttpHostConnectException e) {
			retVal.setStatusCode(HTTP_ERROR_COULD_NOT_CONNECT_TO_HOST);
			retVal.setResultString("{}");
			retVal.setWasSuccess(false);
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			retVal.setStatusCode(HTTP_ERROR_CONNECTION_TIMEOUT);
			retVal.setResultString("{}");
			retVal.setWasSuccess(false);
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			retVal.setResultString("{}");
			retVal.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			retVal.setWasSuccess(false);
			e.printStackTrace();
		} catch (SSLHandshakeException she) {
			retVal.setResultString("{}");
			retVal.setStatusCode(HTTPS_HANDSHAKE_ERROR);
			retVal.setWasSuccess(false);
			she.printStackTrace();		
		} catch (KeyStoreException e) {
			retVal.setResultString("{}");
			retVal.setStatusCode(HTTPS_CONNECTION_SETUP_ERROR);
			retVal.setWasSuccess(false);
			e.printStackTrace();			
		} catch (CertificateException e) {
			retVal.setResultString("{}");
			retVal.setStatusCode(HTTPS_CONNECTION_SETUP_ERROR);
			retVal.setWasSuccess(false);
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			retVal.setResultString("{}");
			retVal.setStatusCode(HTTPS_CONNECTION_SETUP_ERROR);
			retVal.setWasSuccess(false);
			e.printStackTrace();	
		} catch (IOException e) {
			retVal.setResultString("{}");
			retVal.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			retVal.setWasSuccess(false);
			e.printStackTrace();
		}
		// Copied on every path, so a request canceled while running reports wasSuccess false even
		// if a 200 arrived.
		retVal.setWasCanceled(wasCanceled);
		return retVal;
	}
	
	
	@Override
	protected void onProgressUpdate(Double... values) {
		super.onProgressUpdate(values);
	}


	/**
	 * Runs on the UI thread; without a handler the result is dropped.
	 */
	@Override
	protected void onPostExecute(ServiceResult result) {
		if (finished != null) {
			finished.requestFinished(result);
		}
	}
	
	/**
	 * Does nothing once a response has arrived or a cancel has happened. It does not call
	 * AsyncTask.cancel, so onPostExecute still runs and delivers a result marked as canceled.
	 */
	public void forceCancel() {
		if ((wasFinished) || (wasCanceled)) {
			return;
		}
		wasCanceled = true;
		try {
			if (httppost != null) {
				httppost.abort();
			}
		} catch (Exception ex) {
			//dont care
		}
	}
}
