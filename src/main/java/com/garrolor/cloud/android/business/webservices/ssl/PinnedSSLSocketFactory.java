/*
 * Apache SSLSocketFactory whose sockets come from a TLS SSLContext that uses PinnedCertificate as
 * its only trust manager, so server keys are checked against the pins.
 */
package com.garrolor.cloud.android.business.webservices.ssl;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class PinnedSSLSocketFactory extends SSLSocketFactory {
	
	
	/**
	 * Runs after super(truststore) and before the rest of the constructor body; its
	 * NoSuchAlgorithmException leaves the constructor, which is why the constructor declares that
	 * exception.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");
	
	
    public PinnedSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
    	
    	
        super(truststore);

        
        PinnedCertificate pC = new PinnedCertificate();
        

        
        
        // Null key managers send no client certificate, and a null SecureRandom picks the default
        // source.
        sslContext.init(null, new TrustManager[] { pC }, null);
        
    }
    
    
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        // Both overrides take sockets from sslContext rather than the superclass's own context, so
        // the pinned trust manager applies to both layered and fresh sockets.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
    
    
}
