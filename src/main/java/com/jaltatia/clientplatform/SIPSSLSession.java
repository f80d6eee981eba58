/*
 * Presents a peer host, port and certificate chains as an SSLSession so that a HostnameVerifier
 * can inspect them. SIPSignalingEngine.validateCertificateChain fills one through the setters
 * after its trust check and passes it to the verifier. The id, creation-time, certificate,
 * principal, host, port and protocol methods answer from fields, and the cipher suite is null.
 * Buffer sizes, last access time, session context, validity, invalidation and the named-value
 * methods throw UnsupportedOperationException.
 */
package com.jaltatia.clientplatform;

import java.nio.ByteBuffer;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.CertificateException;

class SIPSSLSession implements SSLSession  {

	/**
	 * Shared by all instances; the atomic increment gives each session a distinct number even when
	 * sessions are built on several threads.
	 */
	static AtomicInteger nextId = new AtomicInteger();
	long mCreationTime;
	byte[] mId;
	X509Certificate[] mLocalCertificateChain;
	X509Certificate[] mPeerCertificateChain;
	String mPeerHost;
	int mPeerPort;

	public SIPSSLSession() {
		mCreationTime = System.currentTimeMillis();
		// ByteBuffer writes big-endian, so the first session, with counter value 1, gets the id
		// bytes {0, 0, 0, 1}.
		mId = ByteBuffer.allocate(4).putInt(nextId.incrementAndGet()).array();
		mLocalCertificateChain = null;
		mPeerCertificateChain = null;
	}

	@Override
	public int getApplicationBufferSize() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getCipherSuite() {
		return null;
	}

	@Override
	public long getCreationTime() {
		return mCreationTime;
	}

	@Override
	public byte[] getId() {
		return mId;
	}

	@Override
	public long getLastAccessedTime() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Certificate[] getLocalCertificates() {
		return mLocalCertificateChain;
	}

	public void setLocalCertificateChain(X509Certificate[] chain) {
		mLocalCertificateChain = chain;
	}

	@Override
	public Principal getLocalPrincipal() {
		// Uses the subject of the first certificate in the chain; a null or empty chain gives null
		// rather than an exception.
		if (mLocalCertificateChain != null && mLocalCertificateChain.length > 0) {
			return mLocalCertificateChain[0].getSubjectX500Principal();
		}
		return null;
	}

	@Override
	public int getPacketBufferSize() {
		throw new UnsupportedOperationException();
	}

	@Override
	public javax.security.cert.X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
		if (mPeerCertificateChain == null || mPeerCertificateChain.length <= 0) {
			throw new SSLPeerUnverifiedException("No peer certificates");
		}
		// Converts each certificate to the legacy javax.security.cert type by re-parsing its
		// encoded bytes, in the same order as the stored chain.
		javax.security.cert.X509Certificate[] certs = new javax.security.cert.X509Certificate[mPeerCertificateChain.length];
		for (int i = 0; i < mPeerCertificateChain.length; i++) {
			try {
				certs[i] = javax.security.cert.X509Certificate.getInstance(mPeerCertificateChain[i].getEncoded());
			} catch (CertificateException e) {
			} catch (CertificateEncodingException e) {
			}
		}
		return certs;
	}

	public void setPeerCertificateChain(X509Certificate[] chain) {
		mPeerCertificateChain = chain;
	}

	/**
	 * Returns the stored array itself, or null when no chain was set, instead of the exception the
	 * other two peer methods throw.
	 */
	@Override
	public Certificate[] getPeerCertificates() {
		return mPeerCertificateChain;
	}

	@Override
	public String getPeerHost() {
		return mPeerHost;
	}

	public void setPeerHost(String host) {
		mPeerHost = host;
	}

	@Override
	public int getPeerPort() {
		return mPeerPort;
	}

	public void setPeerPort(int port) {
		mPeerPort = port;
	}

	@Override
	public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
		if (mPeerCertificateChain == null || mPeerCertificateChain.length <= 0) {
			throw new SSLPeerUnverifiedException("No peer certificates");
		}
		// Reports the subject of the first certificate, as getLocalPrincipal does for the local
		// chain.
		return mPeerCertificateChain[0].getSubjectX500Principal();
	}

	@Override
	public String getProtocol() {
		return "SIP";
	}

	@Override
	public SSLSessionContext getSessionContext() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object getValue(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String[] getValueNames() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void invalidate() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isValid() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void putValue(String name, Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeValue(String name) {
		throw new UnsupportedOperationException();
	}

}
