/*
 * Trust manager that accepts a server only when the public key of the first certificate in its
 * chain is RSA and its hex-encoded form equals one of the pinned strings. checkServerTrusted
 * rejects null or empty chains, non-RSA keys and unmatched keys by throwing.
 * PinnedSSLSocketFactory hands it to an SSLContext, so handshakes on that factory's sockets go
 * through it.
 */
package com.garrolor.cloud.android.business.webservices.ssl;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.X509TrustManager;

public final class PinnedCertificate implements X509TrustManager {
	
	
	private static String DRC_WILDCARD_2020 	= "30820122300d06092a864886f70d01010105000382010f003082010a0282010100a08e41b30654de85440c97513a2348f255b53726923317771fcad5bacfe33de071d6ebc67fcb2a410082c78832d282504a080a0e980e5313f643cf164c111356343c6d25ab476dd7104e2264feb2dc6bb18f1cf8bb3d5735d19123e15f869cd93b192d0a2bf5fa2eb19b8922aedd213315647a11e86d4fff0b37c9e80b8d613e02c9a0be90c8bb6a77cc0d36fc5983176014a5e1bceef78e384f1263adbc08ddc04b61f4a458fa24f7469a1b439914c2b83d767bb8d767bbaf6241e9ea85ec4c877dfd603ab284e26b0513bc4f847c40fa7777eb49c1539fc9187d1654634ab94c4e5c94176d5e8afc355cf83f1578b14973bf5690c9660220127b50647fbd6d0203010001";
	private static String WILDCARD_KEY_2015	= "30820122300d06092a864886f70d01010105000382010f003082010a0282010100a376d8bbd2377c154eb9d267a7d1537fb85d96b99d6aeb392176c469d04c7b038262a940028396e4e33105f2da3274bfb8294a5a4ae55450cee7776e82a0be3aa66a73686365072c5b809d22571344c4549e06f00e96edaa36ca18d664ff0581c70b238fcfd4e18c968947d464fa69a93d0052743637096d8ebf434e851020213736493cfc08d7280511825c9902258bbb9f45ff99116010afd00634b65e88ba7770258ccb70108eeb8b478d4e8c8de096e699c108617fa17ffadbf5f72ee8b50b9f7ae20b59d25d1c2f24bcd0720c47a4e4a6dfd3b9905252e08fdead9e56cc6b0b25c64b6ee4400c4b0c8ac21fb33e850d8b030e904fcb0362792ba2972b890203010001";
	private static String WILDCARD_KEY_2017	= "30820122300d06092a864886f70d01010105000382010f003082010a0282010100c13751eca6735a3c7c06f14cd8e7d26e59b4a7d7225726d023c4547aaffa853894565be0304cb603f62d24296735d9eadee5f6f0284db1bfa146e7ee25fd92a7144656a118d4ef0aefbbd00078a74e7544371c008aab21bda3ca4492a8c990b05bc56150220a1ff0bcf1422778e71cfe7256d4cf2474f880c51f098a7cff4be1ab768d5cef0c4f1f45ab543e76201745e00617c63549b812f4d6ab8031a675e62e50930db933e661f7ca65985302b65ad61ded3e837268dd6337acbb2e912e9b1681970c7145a218118a478db84bb78f91295def196501c0a9ac290aff0d90b80c81856dca8f287751599c1c957b2a3910be4be280d33b2a6973281fac2c19790203010001";

	/**
	 * Order only sets lookup order, since any match accepts. A new pin must be the hex of the
	 * key's encoded form and has to be added here to take effect.
	 */
	private static String[] CERTIFICATES		= { WILDCARD_KEY_2017, 
													DRC_WILDCARD_2020, 
													WILDCARD_KEY_2015
													};

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {

		
		
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {

		
		// throw exceptions if certificate does not match what is pinned
		if (chain == null) {
			// IllegalArgumentException is unchecked, so null and empty chains escape as runtime
			// errors rather than as the CertificateException the interface declares.
			throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
		}

		if (chain.length <= 0) {
			throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
		}

		// Runs before the cast below; a key that is not RSA is refused. The authType is not used,
		// since TLS 1.3 passes a generic one.
		if (!(chain[0].getPublicKey() instanceof RSAPublicKey)) {
			throw new CertificateException("checkServerTrusted: Public key is not RSA");
		}

		RSAPublicKey pubkey = (RSAPublicKey) chain[0].getPublicKey();

		// Hex encode public key
		String encoded = new BigInteger( 1, pubkey.getEncoded() ).toString( 16 );
		
		// Pin it!
		for (String pinned : CERTIFICATES) {
			// equalsIgnoreCase lets pins be written in either letter case.
			if (pinned.equalsIgnoreCase(encoded)) {
				return;
			}
		}
		
		// The message includes the hex of the rejected key, so a rotated server key can be read
		// from the log and added to CERTIFICATES.
		throw new CertificateException("checkServerTrusted, Invalid Public Key: " + encoded);

	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		
		return null;
	}

}
