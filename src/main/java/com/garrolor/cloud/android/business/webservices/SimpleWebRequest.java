/*
 * Sends one HTTP GET or POST described by a RequestPackage through Apache HttpClient and folds the
 * outcome into a ServiceResult. doInBackground keeps the request being executed in httpRequest, so
 * a cancel call made while execute is blocked can abort it; the field is cleared once the response
 * arrives. The flags read by the getters record whether the call finished, was canceled or failed
 * before any HTTP response. Each exception type maps to its own status code with a "{}" body, so
 * callers can still parse the text.
 */
package com.garrolor.cloud.android.business.webservices;

import com.garrolor.cloud.android.business.service.PostRequestService;
import com.garrolor.cloud.android.business.service.RequestPackage;
import com.garrolor.cloud.android.business.service.ServiceResult;
import com.garrolor.cloud.android.business.util.DRLog;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class SimpleWebRequest {

	
	private boolean wasFinished = false;
	private boolean wasCanceled = false;
	private HttpRequestBase httpRequest 	= null;
	/**
	 * Starts true and is cleared only after a response body has been read, so every exception path
	 * leaves it true.
	 */
	private boolean hadError 		= true;
	/**
	 * Stays 0 until a response arrives; afterwards it mirrors the HTTP status, including codes
	 * other than 200.
	 */
	private int statusCode			 		= 0;

	public boolean isWasFinished() {
		return wasFinished;
	}
	public void setWasFinished(boolean wasFinished) {
		this.wasFinished = wasFinished;

	}
	public boolean isWasCanceled() {
		return wasCanceled;
	}
	public void setWasCanceled(boolean wasCanceled) {
		this.wasCanceled = wasCanceled;
	}
	
	public boolean isHadError() {
		return hadError;
	}
	public void setHadError(boolean hadError) {
		this.hadError = hadError;
	}
	
	public void setStatusCode(int value) {
		statusCode = value;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
	
	/**
	 * Same flag as isWasCanceled.
	 */
	public boolean wasCanceled() {
		return wasCanceled;
	}
	
	/**
	 * Aborts only while a request is in flight. httpRequest is cleared once execute returns, so a
	 * cancel after that point logs "Not Active" and leaves wasCanceled false.
	 */
	public void cancel() {
		if (httpRequest != null) {
			DRLog.log("ClinicApp", "SimpleWebRequest Canceled");
			httpRequest.abort();
			this.wasCanceled = true;
		}
		else {
			DRLog.log("ClinicApp", "SimpleWebRequest Not Active");
		}
	}

	protected ServiceResult doInBackground(RequestPackage requestPackage) {
		
		ServiceResult result = new ServiceResult();
		
		try 
        {
			
            KeyStore trustStore  = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty store; this call and getInstance are where the
            // KeyStoreException, NoSuchAlgorithmException and CertificateException handled below
            // come from.
            trustStore.load(null, null);
            DefaultHttpClient httpclient = null;
            
            String postUrl = requestPackage.getUrl();
            
            if (postUrl.startsWith("https://svc.cloudservice.example") || postUrl.startsWith("https://ecs-api.cloudservice.example") || postUrl.startsWith("https://api.clinicapp.example")) {
            	
            	httpclient = new DefaultHttpClient();            	
                
            }
            else {
            	
            	httpclient = new DefaultHttpClient();
            	
            }
            
        	HttpResponse response = null;
        	
        	// Only the connect timeout is set, to 10000 ms (10 seconds); hitting it ends in the
        	// ConnectTimeoutException branch.
        	HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);
            if (requestPackage.getMethod().equals("POST")) {
            	
            	byte[] postFileData = requestPackage.getPostFile();
            	// Serialised before the branch because both body forms use it: as the UTF-8 JSON
            	// entity, or as the json header when a file is attached.
            	String json = requestPackage.getPost().toString();
            	
            	DRLog.i("ClinicApp", requestPackage.getUrl());
            	
            	this.httpRequest = new HttpPost(requestPackage.getUrl());
                // Turns off Expect: 100-continue so the body is sent straight away instead of
                // first waiting for the server's interim reply.
                this.httpRequest.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
                
                
            	if (postFileData == null) {
            		
            		StringEntity jsonEntity = new StringEntity(json, "UTF-8");
            		jsonEntity.setContentType("application/json");
            		((HttpPost) this.httpRequest).setEntity(jsonEntity);
            		
            	}
            	else {
            		
            		// with a file body, the JSON travels in a header
            		this.httpRequest.setHeader("json", json);
            		((HttpPost) this.httpRequest).setEntity(new ByteArrayEntity(postFileData));
            		
            	}
                
                // Blocks until the response headers arrive; httpRequest is already set, so cancel
                // can abort it from here.
                response = httpclient.execute(this.httpRequest);
                
            }
           else if (requestPackage.getMethod().equals("GET")) {
        	   
        	   this.httpRequest = new HttpGet(requestPackage.getUrl());
        	   this.httpRequest.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
               response = httpclient.execute(this.httpRequest);
               
           }
           
            
            HttpEntity entity = response.getEntity();
            // A reply without a body (204) is read as an empty one.
            if (entity == null) entity = new ByteArrayEntity(new byte[0]);
            
            // Cleared before the body is read, so a cancel during the EntityUtils read below finds
            // nothing to abort.
            this.httpRequest = null;
            
            this.wasFinished = true;
           
            
            // Every GET reply is read as bytes; a POST reply is read as bytes only when its
            // Content-Type equals exactly "application/binary", so a value with parameters or
            // different letter case is read as text.
            boolean binary = false;
            
            // if get OR binary response, process accordingly
            if ((requestPackage.getMethod().equals("GET")) || (entity.getContentType() != null && 
            		("application/binary").equals(entity.getContentType().getValue())))
            {
            		
            	binary = true;
            	
            }
            
            if (binary) {
            	
            	result.setBinaryResponse(true);
            	result.setResultData(EntityUtils.toByteArray(entity));
            	
            }
            else {
            	
            	result.setBinaryResponse(false);
            	result.setResultString(EntityUtils.toString(entity));
            
            }
            
            result.setStatusCode(response.getStatusLine().getStatusCode());
            // Success means exactly 200: a 201 or 204 reply gives wasSuccess false even though
            // hadError is cleared on the next line.
            result.setWasSuccess(result.getStatusCode() == HttpStatus.SC_OK);
            // Any HTTP reply, including a 500, counts as no error here; only exceptions leave
            // hadError true.
            this.setHadError(false);
            this.setStatusCode(response.getStatusLine().getStatusCode());
            
            
        }
        catch (NoSuchAlgorithmException e) {
        	
        	e.printStackTrace();
        	
        	result.setResultString("{}");
            result.setStatusCode(PostRequestService.HTTPS_ERROR_OTHER);
            result.setWasSuccess(false);
        	
        } catch (HttpHostConnectException e) {
        	
        	// HttpHostConnectException, ConnectTimeoutException, ClientProtocolException and
        	// SSLHandshakeException all extend IOException, so their catches must stay above the
        	// final IOException one or the compiler rejects them as unreachable.
        	result.setStatusCode(PostRequestService.HTTP_ERROR_COULD_NOT_CONNECT_TO_HOST);
            result.setResultString("{}");
            result.setWasSuccess(false);
    		
    		e.printStackTrace();
    		
        } catch (ConnectTimeoutException e) {
        	result.setStatusCode(PostRequestService.HTTP_ERROR_CONNECTION_TIMEOUT);
            result.setResultString("{}");
            result.setWasSuccess(false);
    		
    		e.printStackTrace();
    		
        } catch (ClientProtocolException e) {
        	
        	result.setResultString("{}");
        	result.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            result.setWasSuccess(false);
    		
    		e.printStackTrace();
    		
    		
        } catch (SSLHandshakeException e) {
        	
        	result.setResultString("{}");
        	result.setStatusCode(PostRequestService.HTTPS_HANDSHAKE_ERROR);
            result.setWasSuccess(false);
    		
    		e.printStackTrace();
    		
        } catch (KeyStoreException e) {
        	
        	result.setResultString("{}");
        	result.setStatusCode(PostRequestService.HTTPS_CONNECTION_SETUP_ERROR);
            result.setWasSuccess(false);
    		
    		e.printStackTrace();
    		
        } catch (CertificateException e) {
        	
        	result.setResultString("{}");
        	result.setStatusCode(PostRequestService.HTTPS_CONNECTION_SETUP_ERROR);
            result.setWasSuccess(false);
    		
    		e.printStackTrace();
    		
        } catch (IOException e) {
        	
        	result.setResultString("{}");
        	// Any other I/O failure, such as an error while reading the body, is reported as 500,
        	// the same code a ClientProtocolException gets.
        	result.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            result.setWasSuccess(false);
    		
    		e.printStackTrace();
    		
        }
		
		// Set on every path, so an aborted request carries wasCanceled true alongside whatever
		// code its exception mapped to.
		result.setWasCanceled(wasCanceled);
		
		return result;
		
		
	}

}
