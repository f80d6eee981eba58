/*
 * Wraps a native SIP engine: a static initializer loads the native libraries, and the constructors
 * call nativeInit with a SIPConfiguration. Lifecycle methods forward to native calls, and the
 * private on* methods pass engine events to the registered listeners. Identities returned by
 * createIdentity are tracked in a Vector until onIdentityRemoved drops and disposes them.
 * initTLSContext stores one key manager, one trust manager and an optional HostnameVerifier, which
 * supply the local certificate and key and check a peer chain and host in
 * validateCertificateChain.
 */
package com.jaltatia.clientplatform;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Class for access to the underlying Jaltatia Client SIP Engine
 */
public class SIPSignalingEngine implements SignalingEngine
{
	private long mNativeStorage = 0;
	/**
	 * Entries are added only in createIdentity and removed only in onIdentityRemoved, not in
	 * removeIdentity.
	 */
	private Vector<IdentityImpl> mIdentities;
	/**
	 * Copy-on-write lets notification loops iterate a snapshot even if listeners are added or
	 * removed during a callback.
	 */
	private CopyOnWriteArrayList<SignalingEngineListener> mListeners;
	private X509TrustManager mTrustManager;
	private X509KeyManager mKeyManager;
	private HostnameVerifier mHostnameVerifier;

	static
	{
		RuntimeInitializer.loadNativeLibraries();
	}

	/**
	 * Unlike the other constructor, this one does not call initTLSContext, so the trust manager
	 * stays null and validateCertificateChain returns false until TLS is set up explicitly.
	 */
	public SIPSignalingEngine()
	{
		mIdentities = new Vector<IdentityImpl>();
		mListeners = new CopyOnWriteArrayList<SignalingEngineListener>();
		mTrustManager = null;
		mKeyManager = null;
		mHostnameVerifier = null;
		nativeInit(new SIPConfiguration());
	}

	public SIPSignalingEngine(SIPConfiguration args)
	{
		mIdentities = new Vector<IdentityImpl>();
		mListeners = new CopyOnWriteArrayList<SignalingEngineListener>();
		mTrustManager = null;
		mKeyManager = null;
		mHostnameVerifier = null;
		nativeInit(args);
        initTLSContext(null, null, null, null);
	}
	
	@Override
	public void initTLSContext(KeyManager[] km, TrustManager[] tm, SecureRandom sr, HostnameVerifier hv)
	{
		// Each call first clears both managers. From each array the first element of the X509 type
		// is kept and the rest are ignored; an array with no such element leaves that manager
		// null.
		mKeyManager = null;
        mTrustManager = null;
		mHostnameVerifier = hv;
		if (km != null) {
		    for (KeyManager k : km) {
		        if (k instanceof X509KeyManager) {
		            mKeyManager = (X509KeyManager)k;
		            break;
		        }
		    }
		}
		if (tm != null) {
	        for (TrustManager t : tm) {
	            if (t instanceof X509TrustManager) {
	                mTrustManager = (X509TrustManager)t;
	                break;
	            }
	        }
		}
        else {
            // Fall back to the platform's default trust managers
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trusted roots, and
                // the recursive call then takes the tm branch. If getInstance or init throws, the
                // trust manager stays null.
                tmf.init((KeyStore)null);
                initTLSContext(null, tmf.getTrustManagers(), null, hv);
            } catch (NoSuchAlgorithmException e) {
            } catch (KeyStoreException e) {
            }
        }
	}

	public boolean setQoSDSCP(int value)
	{
	    return nativeSetQoSDSCP(value);
	}
	
	public void registerListener(SignalingEngineListener listener)
	{
		// Duplicate registrations are ignored, so a listener gets each event once.
		if (mListeners.contains(listener)) {
			return;
		}
		mListeners.add(listener);
		// Callbacks may already be waiting from before this listener was added, so it is told at
		// once rather than waiting for the next onCallbacksPending event.
		if (nativeHasPendingCallbacks()) {
			listener.onCallbacksPending(this);
		}
	}

	public void unregisterListener(SignalingEngineListener listener)
	{
		mListeners.remove(listener);
	}

	public void start()
	{
		nativeStart();
	}

	public void shutdown(boolean shutdownNow)
	{
		nativeShutdown(shutdownNow);
	}

	public void suspend()
	{
		nativeSuspend();
	}

	public void resume()
	{
		nativeResume();
	}

	public void dispose()
	{
		nativeDelete();
	}

	public Identity createIdentity(SIPIdentityConfiguration config, ConnectionPolicy policy)  throws IllegalArgumentException 
	{
		// config must be non-null because its media engine handle is read before the native call;
		// a null result is returned to the caller but not tracked.
		IdentityImpl newIdentity = nativeCreateIdentity(config, policy, config.getNativeMediaEngine());

		if (newIdentity != null) {
			mIdentities.add(newIdentity);
		}

		return newIdentity;
	}

	public void removeIdentity(Identity identity, boolean immediate)
	{
		// Identities not in the list are ignored; the entry stays in the list until
		// onIdentityRemoved runs.
		if (mIdentities.contains(identity)) {
			nativeRemoveIdentity((IdentityImpl) identity, immediate);
		}
	}

	public boolean hasRegisteredIdentity()
	{
		for (Identity identity : mIdentities) {
			if (identity.isRegistered()) {
				return true;
			}
		}
		return false;
	}

	private void onStarted()
	{
		for (SignalingEngineListener listener : mListeners) {
			listener.onStarted(this);
		}
	}

	private void onStartupFailed()
	{
		for (SignalingEngineListener listener : mListeners) {
			listener.onStartupFailed(this);
		}
	}

	private void onIdentityRemoved(IdentityImpl identity)
	{
		// Listeners are notified before identity.dispose() is called.
		mIdentities.remove(identity);
		for (SignalingEngineListener listener : mListeners) {
			listener.onIdentityRemoved(identity);
		}
		identity.dispose();
	}

	private void onShutdown()
	{
		// Keep a reference to the listener list before the native object is disposed
		CopyOnWriteArrayList<SignalingEngineListener> listeners = mListeners;

		// Request disposal of this native object
		dispose();

		// Notify the observers as the native object is now destroyed...
		for (SignalingEngineListener listener : listeners) {
			listener.onShutdown(this);
		}
	}

	private void onSuspended()
	{
		for (SignalingEngineListener listener : mListeners) {
			listener.onSuspended(this);
		}
	}

	private void onResumed()
	{
		for (SignalingEngineListener listener : mListeners) {
			listener.onResumed(this);
		}
	}

	private void onCallbacksPending()
	{
		for (SignalingEngineListener listener : mListeners) {
			listener.onCallbacksPending(this);
		}
	}

	private byte[] getEndpointCertificate()
	{
	    if (mKeyManager != null) {
	        // Picks an RSA alias with no issuer limit or socket. It returns the encoded form of
	        // the first certificate in that alias's chain, or null if the alias, the chain or the
	        // encoding is missing.
	        String alias = mKeyManager.chooseClientAlias(new String[] { "RSA" }, null, null);
	        if (alias != null) {
	            X509Certificate[] chain = mKeyManager.getCertificateChain(alias);
	            if (chain != null && chain.length > 0) {
	                try {
                        return chain[0].getEncoded();
                    } catch (CertificateEncodingException e) {
                    }
	            }
	        }
	    }
	    return null;
	}

	public byte[] getEndpointPrivateKey()
	{
	    if (mKeyManager != null) {
	        // Uses the same alias selection as getEndpointCertificate and returns null when there
	        // is no key manager, alias or key.
	        String alias = mKeyManager.chooseClientAlias(new String[] { "RSA" }, null, null);
	        if (alias != null) {
	            PrivateKey pk = mKeyManager.getPrivateKey(alias);
	            if (pk != null) {
	                return pk.getEncoded();
	            }
	        }
	    }
	    return null;
	}

	public boolean validateCertificateChain(String[] certs, String algorithm, String host, int port)
	{
		// Without a trust manager no chain is accepted. Any exception from parsing, the trust
		// check or the verifier also ends in false.
		if (mTrustManager != null) {
			try {
			    CertificateFactory cf = CertificateFactory.getInstance("X.509");
			    X509Certificate[] trustedChain = new X509Certificate[certs.length];
			    for (int i = 0; i < certs.length; i++) {
			        // The bytes of each string, in the platform default charset, are parsed as one
			        // X.509 certificate, keeping the caller's order.
			        trustedChain[i] = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(certs[i].getBytes()));
			    }
				// Throws when the chain is not trusted, and the catch below turns that into false.
				mTrustManager.checkServerTrusted(trustedChain, "RSA");
				
				HostnameVerifier verifier = mHostnameVerifier;
				String verifiedName = host;
				if (verifier == null) {
				    verifier = HttpsURLConnection.getDefaultHostnameVerifier();
				    verifiedName = host;
				}
			    // The session gives the verifier the peer chain, host and port. When a key manager
			    // is set, it also carries the local chain for the chosen RSA alias.
			    SIPSSLSession session = new SIPSSLSession();
		        if (mKeyManager != null) {
		            String alias = mKeyManager.chooseClientAlias(new String[] { "RSA" }, null, null);
		            if (alias != null) {
		                session.setLocalCertificateChain(mKeyManager.getCertificateChain(alias));
		            }
		        }
		        session.setPeerHost(host);
		        session.setPeerPort(port);
		        session.setPeerCertificateChain(trustedChain);
		        // The verifier's answer is the final result. If a verifier calls one of the
		        // session methods that throw, the result is also false.
		        return verifier.verify(verifiedName, session);
			} catch (Exception e) {
			}
		}
		return false;
	}

	// Native methods
	private native void nativeInit(SIPConfiguration config);

	private native boolean nativeHasPendingCallbacks();

	private native boolean nativeSetQoSDSCP(int value);
	
	public native void processCallbacks();

	private native void nativeStart();

	private native void nativeShutdown(boolean shutdownNow);

 	private native void nativeSuspend();

	private native void nativeResume();

	private native void nativeDelete();

	private native IdentityImpl nativeCreateIdentity(SIPIdentityConfiguration identity, ConnectionPolicy policy, long nativeMediaEngine);

	private native void nativeRemoveIdentity(Identity identity, boolean immediate);
}
