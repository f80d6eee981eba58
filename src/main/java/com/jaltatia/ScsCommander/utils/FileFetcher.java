/*
 * Downloads a URL over HTTP or HTTPS with a GET and writes the response body to a local file
 * chosen by one of several public entry points. Each entry point creates or names the target file,
 * passes it to fetch, and deletes it when fetch returns null. fetch asks prepare for a response
 * and copies the body into the file only when the status is 200. fetchTempFile falls back to the
 * internal-store variants when the default temp directory cannot be used.
 */
package com.jaltatia.ScsCommander.utils;

import android.content.Context;
import android.net.Uri;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.RestClient;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class FileFetcher {

	private static ScsLog Log = new ScsLog(FileFetcher.class);

	public FileFetcher() {
	}
	
	/**
	 * Writes to outputPrefix plus outputExtension used as a path; a relative path resolves against
	 * the process working directory.
	 */
	public File fetchFileExternalStore(String url, String user, String password, String outputPrefix, String outputExtension, String mimeType, boolean validateCertificate) {
		Log.d("ScsCommander", "fetchFileExternalStore url: " + url + " prefix: " + outputPrefix + " ext: " + outputExtension);
		
		String filename = outputPrefix;
		if (outputExtension != null) {
			filename = filename+outputExtension;
		}
		File newfile = new File(filename);
		// An existing file is reused rather than replaced, and fetch truncates it when it opens
		// the stream. On a failed fetch it is still deleted below, even if it existed before this
		// call.
		if (!newfile.exists()) {
			try {
				newfile.createNewFile();
			} catch (IOException e) {
				Log.e("ScsCommander","fetchFileExternalStore failed to create new file " + newfile.getAbsolutePath() + " " + e.getMessage());
				e.printStackTrace();
				return null;
			}
		}

		File outputFile = fetch(url, user, password, newfile, false, mimeType, validateCertificate);
		// The same cleanup appears in every entry point, so callers never receive a partially
		// written or empty file; a null result means the file is gone.
		if (outputFile == null) {
			newfile.delete();
		}
		return outputFile;	     
	}
	
	/*
	 * fetch the file and return it in a file that other applications read through
	 * TemporaryFileProvider. The contents are written to the application's files
	 * directory and the file is marked for deletion on exit.
	 */
	public File fetchWorldReadableTempFileInternalStore(String url, String user, String password, String outputPrefix, String outputExtension, String mimeType, boolean validateCertificate) {
		Log.d("ScsCommander", "fetchWorldReadableTempFileInternalStore url: " + url + " prefix: " + outputPrefix + " ext: " + outputExtension);
		
		// for world readable files we chose a name up front
		// if this is a temp file start with outputPrefix as filename
		String filename = outputPrefix;
		if (outputExtension != null) {
			filename = filename+outputExtension;
		}
		File newfile;
		try {
		    // Any earlier file with the same name is removed so that openFileOutput below starts
		    // from an empty file in the app's files directory.
		    if (ScsCommander.getInstance().getFileStreamPath(filename).exists()) {
		    	ScsCommander.getInstance().deleteFile(filename);
		    }
			// Opening and closing the stream only creates the empty file; its path is then read
			// back with getFileStreamPath.
			FileOutputStream fos = ScsCommander.getInstance().openFileOutput(filename, Context.MODE_PRIVATE);
			fos.close();
			newfile = ScsCommander.getInstance().getFileStreamPath(filename);
			// The name gets a time prefix, and the renamed file may be the original one if the
			// rename fails. fetch then opens it by name only, so it must stay in the files
			// directory.
			newfile = randomizeFileName(newfile);
			Log.d("ScsCommander", "fetchWorldReadableTempFileInternalStore create temp file " + newfile.getAbsolutePath());
			newfile.deleteOnExit();
		} catch (IOException e) {
			Log.e("ScsCommander", "fetchWorldReadableTempFileInternalStore failed to create temp file in cache dir error " + e.toString());
			e.printStackTrace();
			return null;
		}

		// Passing true makes fetch write through openFileOutput using newfile's name instead of
		// its full path.
		File outputFile = fetch(url, user, password, newfile, true, mimeType, validateCertificate);
		if (outputFile == null) {
			newfile.delete();
		}
		return outputFile;
	}
	
	public File fetchTempFileInternalStore(String url, String user, String password, String outputPrefix, String outputExtension, String mimeType, boolean validateCertificate) {
		Log.d("ScsCommander", "fetchTempFileInternalStore url: " + url + " prefix: " + outputPrefix + " ext: " + outputExtension);
	
		// temp file so let the system choose a name
		File newfile;
		try {
			File cacheDir = ScsCommander.getInstance().getCacheDir();
			Log.d("ScsCommander", "fetchTempFileInternalStore create temp file " + outputPrefix + ":" + outputExtension + " in cache dir " + cacheDir.getAbsolutePath());
			// Unlike the other variants, the name is generated by createTempFile inside the cache
			// directory. A null outputExtension gets the default ".tmp" suffix, and a prefix
			// shorter than three characters throws IllegalArgumentException.
			newfile = File.createTempFile(outputPrefix,outputExtension,cacheDir);
			newfile.deleteOnExit();
		} catch (IOException e) {
			Log.e("ScsCommander", "fetch failed to create temp file in cache dir error " + e.toString());
			e.printStackTrace();
			return null;
		}
		
		File outputFile = fetch(url, user, password, newfile, false, mimeType, validateCertificate);
		if (outputFile == null) {
			newfile.delete();
		}
		return outputFile;	     
	}
	
	public File fetchTempFileExternalStore(String url, String user, String password, String outputPrefix, String outputExtension, String mimeType, boolean validateCertificate) {
		Log.d("ScsCommander", "fetchTempFileExternalStore url: " + url + " prefix: " + outputPrefix + " ext: " + outputExtension);
		File newfile;
		try {
			// temp file so let the system choose a name
			newfile = File.createTempFile(outputPrefix,outputExtension);
			// Deletion happens only when the VM exits normally, so a successful result stays on
			// disk for the rest of the process.
			newfile.deleteOnExit();
		} catch (IOException e) {
			Log.e("ScsCommander", "fetchTempFileExternalStore failed to create temp file error " + e.toString());
			e.printStackTrace();
			return null;
		}

		File outputFile = fetch(url, user, password, newfile, false, mimeType, validateCertificate);
		if (outputFile == null) {
			newfile.delete();
		}
		return outputFile;	     
	}
	
	public File fetchTempFile(String url, String user, String password, String outputPrefix, String outputExtension, boolean worldReadable, String mimeType, boolean validateCertificate) {
		Log.d("ScsCommander", "fetchTempFile url: " + url + " prefix: " + outputPrefix + " ext: " + outputExtension + " worldReadible: " + worldReadable);
		File newfile;
		try {
			// temp file so let the system choose a name
			newfile = File.createTempFile(outputPrefix,outputExtension);
		} catch (IOException e) {
			Log.e("ScsCommander", "fetchTempFile failed to create temp file error " + e.toString());
			e.printStackTrace();
			// When the default temp directory cannot be used, the request is retried through an
			// internal-store variant chosen by worldReadable. That variant performs its own
			// cleanup and returns its own result.
			if (worldReadable) {
				return fetchWorldReadableTempFileInternalStore(url, user, password, outputPrefix, outputExtension, mimeType, validateCertificate);
			}
			return fetchTempFileInternalStore(url, user, password, outputPrefix, outputExtension, mimeType, validateCertificate);
		}

		File outputFile = fetch(url, user, password, newfile, false, mimeType, validateCertificate);
		if (outputFile == null) {
			newfile.delete();
		}
		return outputFile;	     
	}
	
	/**
	 * Returns newfile only after the whole body has been copied. A null response, any status other
	 * than 200, a null entity or a read/write error all give null.
	 */
	private File fetch(String url, String user, String password, File newfile, boolean worldReadable, String responseMimeType, boolean validateCertificate) {
		Log.d("ScsCommander", "fetch " + url + " into " + newfile.getAbsolutePath() + " worldReadible " + worldReadable);
		
		HttpResponse httpResponse = prepare(url, user, password, responseMimeType, validateCertificate);
		if (httpResponse != null) {
			StatusLine statusLine = httpResponse.getStatusLine();
			Log.d("ScsCommander", "fetch response is " + statusLine);
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity httpEntity = httpResponse.getEntity();
				if (httpEntity != null) {
					InputStream inStream = null;
					BufferedOutputStream bufferedOutputStream = null;
					try {
						inStream = httpEntity.getContent();
						// The world-readable branch writes through the app context by file name,
						// which resolves to the files directory. The other branch writes to
						// newfile's full path.
						if (worldReadable) {
							FileOutputStream fos = ScsCommander.getInstance().openFileOutput(newfile.getName(), Context.MODE_PRIVATE);
							bufferedOutputStream = new BufferedOutputStream(fos);	      
						} else {
							FileOutputStream fos = new FileOutputStream(newfile);
							bufferedOutputStream = new BufferedOutputStream(fos);	      
						}
						byte buf[] = new byte[32*1024]; // 32k buffer      
						int len;
						// read returns -1 at end of stream, and only the len bytes actually read
						// are written, so a short final chunk is copied exactly.
						while ((len = inStream.read(buf)) != -1) {
							bufferedOutputStream.write(buf, 0, len);
						}
						inStream.close();
						// Closing the buffered stream flushes the remaining buffered bytes.
						// newfile.length() is therefore read only after everything is on disk.
						bufferedOutputStream.close();
						Log.d("ScsCommander", "fetch wrote file " + newfile.getAbsolutePath() + " size " + newfile.length());
						return newfile;
					} catch (Exception e) {
						Log.d("ScsCommander", "fetch failed to write file " + newfile.getAbsolutePath() + " error " + e.toString());
						e.printStackTrace();
						closeQuietly(inStream);
						closeQuietly(bufferedOutputStream);
						return null;
					}
				}
				Log.d("ScsCommander", "fetch HttpEntity entity is null");
			}
		}
		return null;
	}
	
	/**
	 * Execute an HTTP GET for the given url, with basic credentials if a user is given.
	 * @param url the url to fetch
	 * @param responseMimeType the value of the Accept header
	 * @param validateCertificate whether https server certificates are validated
	 * @return the response, or null if the host is invalid or the request failed
	 */
	protected HttpResponse prepare(String url, String user, String password, String responseMimeType, boolean validateCertificate) {

		Log.d("ScsCommander", "prepare for Url: " + url);
		HttpResponse httpResponse = null;
		// A new scheme registry, connection manager and client are built for every call; nothing
		// is shared between requests.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		ScsHostnameVerifier hostnameverifier = new ScsHostnameVerifier();
		schemeRegistry.register(new Scheme("http",PlainSocketFactory.getSocketFactory(), 80));
		
		// With validation, https uses TLSSocketFactory with ScsHostnameVerifier; otherwise it uses
		// EasySSLSocketFactory. Either way the default port is 443.
		if (validateCertificate) {
	  	    TLSSocketFactory s = TLSSocketFactory.getSocketFactory();
	  	    s.setHostnameVerifier(hostnameverifier);
            schemeRegistry.register(new Scheme("https", s, 443));
            Log.d("ScsCommander", "prepare fetch will validate certificates");
		} else {
			schemeRegistry.register(new Scheme("https", new EasySSLSocketFactory(), 443));
            Log.d("ScsCommander", "prepare fetch will NOT validate certificates");
		}
		
        HttpParams params = new BasicHttpParams();
        // The pool is limited to one connection in total and one per route, which matches the
        // single request made per call.
        params.setParameter("http.conn-manager.max-total", 1);
        params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(1));
        // Expect: 100-continue is turned off, so no extra round trip is attempted before the
        // request is sent.
        params.setParameter("http.protocol.expect-continue", false);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf8");
	
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        
        Uri uri = Uri.parse(url);
        // A URL without a host, such as a bare path, returns null before any request is made.
        if (uri.getHost() == null || uri.getHost().length() == 0) {
        	Log.e("ScsCommander", "prepare host invalid " + url);
        	return httpResponse;
        }
        HttpHost httpHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
        DefaultHttpClient httpClient = new DefaultHttpClient(cm, params);
        
        // Must get auth info AFTER instantiating the client so its creds provider is exposed for setting.
        if (user != null) {
            CredentialsProvider credProvider = httpClient.getCredentialsProvider();
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(user, password);
            // Credentials apply to any host and any port
            AuthScope scope = new AuthScope(null, AuthScope.ANY_PORT);
            credProvider.setCredentials(scope , credentials);
        }
        
        // The GET request is built by RestClient's helper. If that helper returns null, no request
        // is sent and the result stays null.
        HttpRequest httpMethod = RestClient.HttpMethod.InstantiateHttpRequest(RestClient.HttpMethod.HTTP_GET, url);
        if (httpMethod != null) {
			httpMethod.addHeader("Accept", responseMimeType);
			
			try {
				// Protocol and I/O failures are only printed, so the method returns null. Callers
				// cannot tell a failed request from an invalid host.
				httpResponse = httpClient.execute(httpHost, httpMethod);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        return httpResponse;
	}
	
	/**
	 * Accepts null so that the error path in fetch can pass streams that were never opened. Close
	 * failures are printed and not rethrown.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private File randomizeFileName(File oldfile) {

	    String filename = oldfile.getName();
	    String path = oldfile.getParent();
	    Calendar calendar = Calendar.getInstance();
	    long millis = calendar.getTimeInMillis();
	    // The current time in milliseconds, in hex, is put in front of the old name. For example,
	    // 4096 ms and "a.pdf" give "1000a.pdf" in the same parent directory.
	    filename = Long.toHexString(millis)+filename;
	    File newfile = new File(path+File.separator+filename);
	    newfile = renameFile(oldfile,newfile);
	    return newfile;
	}
	
	/**
	 * On failure the old file is returned unchanged, so the caller always gets a file that exists.
	 */
	private File renameFile(File oldfile, File newfile) {
		if (!oldfile.renameTo(newfile)) {
			Log.w("ScsCommander","renameFile failed to rename old: " + oldfile.getAbsolutePath() + " new : " + newfile.getAbsolutePath());
			return oldfile;
		} else {
			Log.d("ScsCommander","renameFile success old: " + oldfile.getAbsolutePath() + " new : " + newfile.getAbsolutePath());
			return newfile;
		}
	}
}
