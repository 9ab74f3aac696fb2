/*
 * Wraps a single HTTP or HTTPS request. The constructor stores the URI, parameters, method and
 * timeouts, and getResponseString() sends either a GET with the parameters in the query string or
 * a POST with them form-encoded in the body. It then reads the whole response as text, reports
 * progress to the static log listeners and disconnects. The connection is opened lazily and cached
 * in one of two fields chosen by the URI's scheme. After a request, getResponseCode() returns the
 * status, or -1 if none was received.
 */
package com.mg.framework.talnelio.tools;

import android.content.ContentValues;
import android.net.Uri;

import com.mg.framework.talnelio.domain.TLSSocketFactory;
import com.mg.framework.talnelio.plattform.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;

public class HttpRequestTool {

	public enum RequestMethodType {
		POST,
		GET
	}

	/**
	 * Receives each log line; listeners sit in a static set, so they hear every instance's
	 * requests.
	 */
	public interface LogListener
	{
		public void logOutput(String logLine);
	}

	private static final RequestMethodType DEFAULT_REQUEST_METHOD = RequestMethodType.GET;

	private String mUri;
	private ContentValues mContentValues;
	private RequestMethodType mRequestMethodType;
	/**
	 * Only one of the two connection fields is ever filled, depending on whether the URI starts
	 * with "https"; disconnect() closes whichever is set.
	 */
	private HttpURLConnection mConn;
	private HttpsURLConnection mConnSecure;
	private String mCharSetName;
	private int mConnectionTimeout;
	private int mReadTimeout;
	private String mUserAgent;
	/**
	 * Stays -1 until the server sends a status line, and each request resets it to -1 first.
	 */
	private int mResponseCode;
	private boolean mIsSecureRequest;

	private static Set<LogListener> sLogListeners;

	@Deprecated
	public HttpRequestTool(String uri, List<NameValuePair> parameter, RequestMethodType requestMethodType) {
		// Legacy entry point: converts the pair list and uses 15-second (15,000 ms) connect and
		// read timeouts.
		this(uri, convertToContentValues(parameter), requestMethodType, 15 * 1000, 15 * 1000);
	}


	public HttpRequestTool(String uri, ContentValues parameter, RequestMethodType requestMethodType, int connTimeout, int readTimeout) {
		super();

		// With a null uri no field is set, so the instance keeps Java defaults: a null method,
		// zero timeouts and no charset.
		if( uri != null)
		{
			mUri = uri;
			mContentValues = parameter;
			mRequestMethodType = requestMethodType;
			mConnectionTimeout = connTimeout;
			mReadTimeout = readTimeout;

			// Charset used to decode the response; inputStreamToString falls back to UTF-8 and
			// then to the platform default if it is unsupported.
			mCharSetName = "iso-8859-1";
			mUserAgent = "User-Agent";
			mResponseCode = -1;

			mIsSecureRequest = mUri.toLowerCase().startsWith("https");
		}
	}

	public String getResponseString() throws IOException, NoSuchAlgorithmException, KeyManagementException {

		// Any exception from the request propagates before disconnect() is reached, leaving the
		// connection open.
		String result = inputStreamToString(getResponseStream());

		if (sLogListeners != null) notifyLogListeners("** RESPONSE *******************************");
		if (sLogListeners != null) notifyLogListeners(result);
		if (sLogListeners != null) notifyLogListeners("*******************************************");

		disconnect();

		return result;
	}

	private InputStream getResponseStream() throws IOException, NoSuchAlgorithmException, KeyManagementException {
		// Anything other than POST, including a null method, is sent as GET.
		if(mRequestMethodType == RequestMethodType.POST) {
			return getResponseStreamByPOST();
		} else {
			return getResponseStreamByGET();
		}
	}

	private InputStream getResponseStreamByGET() throws IOException, NoSuchAlgorithmException, KeyManagementException {
		mResponseCode = -1;

		URL url = new URL(mUri + "?" + getEncodedParameterString());
		HttpURLConnection con = getURLConnection(url);

		if (con != null)
		{
			con.setRequestMethod("GET");
			con.setRequestProperty("User-Agent", mUserAgent);
			// HTTPS connections get the TLS socket factory before any network activity, since the
			// connection is opened only by getResponseCode below.
			if (con instanceof HttpsURLConnection) {
				((HttpsURLConnection)con).setSSLSocketFactory(new TLSSocketFactory());
			}
			con.setReadTimeout(mReadTimeout);
			con.setConnectTimeout(mConnectionTimeout);

			// The status is stored before getInputStream, which throws IOException for error
			// statuses, so a caller that catches that exception can still read the code.
			mResponseCode = con.getResponseCode();
			InputStream is = con.getInputStream();

			if (sLogListeners != null) notifyLogListeners("*******************************************");
			if (sLogListeners != null && con instanceof HttpsURLConnection) printHttpsCert((HttpsURLConnection)con);
			if (sLogListeners != null) notifyLogListeners("Sending 'GET' request to URL : " + url + "\n");
			if (sLogListeners != null) notifyLogListeners("Response Code : " + mResponseCode + "\n");
			if (sLogListeners != null) notifyLogListeners("*******************************************");

			return is;
		}

		return null;
	}

	private InputStream getResponseStreamByPOST() throws IOException, NoSuchAlgorithmException, KeyManagementException {
		mResponseCode = -1;

		// The body uses the same encoding as the GET query string; since the encoded query is
		// ASCII, writeBytes, which keeps only the low byte of each char, loses nothing.
		String urlParameters = getEncodedParameterString();
		URL url = new URL(mUri);
		HttpURLConnection con = getURLConnection(url); 

		if (con != null)
		{
			con.setRequestMethod("POST");
			con.setRequestProperty("User-Agent", mUserAgent);
			if (con instanceof HttpsURLConnection) {
				((HttpsURLConnection)con).setSSLSocketFactory(new TLSSocketFactory());
			}
			con.setReadTimeout(mReadTimeout);
			con.setConnectTimeout(mConnectionTimeout);

			// Output must be enabled before getOutputStream, and the body must be fully written
			// before getResponseCode, which sends the request.
			con.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();

			mResponseCode = con.getResponseCode();
			InputStream is = con.getInputStream();

			if (sLogListeners != null) notifyLogListeners("*******************************************");
			if (sLogListeners != null) notifyLogListeners("Sending 'POST' request to URL : " + url + "\n");
			if (sLogListeners != null) notifyLogListeners("Post parameters : " + urlParameters + "\n");
			if (sLogListeners != null) notifyLogListeners("Response Code : " + mResponseCode + "\n");
			// Unlike the GET path, certificate details are logged after the request lines here.
			if (sLogListeners != null && con instanceof HttpsURLConnection) printHttpsCert((HttpsURLConnection)con);
			if (sLogListeners != null) notifyLogListeners("*******************************************");

			return is;
		}

		return null;
	}

	private void disconnect() {
		if (mConnSecure != null) mConnSecure.disconnect();
		if (mConn != null) mConn.disconnect();
	}

	/**
	 * Each value is converted with toString and percent-encoded by Uri.Builder: {q="a b", id=3}
	 * gives "q=a%20b&id=3", with pair order following ContentValues iteration. Empty or null
	 * parameters give an empty string.
	 */
	private String getEncodedParameterString() {
		String encodedQuery = "";
		if(mContentValues != null && mContentValues.size() >= 1)
		{
			final Uri.Builder b = new Uri.Builder();
			for (Map.Entry<String, Object> pair : mContentValues.valueSet()) {
				b.appendQueryParameter(pair.getKey(), pair.getValue().toString());
			}
			encodedQuery = b.build().getEncodedQuery();
		}
		return encodedQuery;
	}

	/**
	 * Returns -1 before any request, or when the request failed before a status arrived.
	 */
	public int getResponseCode() throws IOException {
		return mResponseCode;
	}

	/**
	 * Lines are concatenated without separators, so line breaks in the response are dropped. A
	 * null stream or a read error yields "", and the error is logged.
	 */
	private String inputStreamToString(InputStream is)
	{
		if ( is != null) {
			BufferedReader in = null;
			try {
				in = new BufferedReader(new InputStreamReader(is, mCharSetName));
			} catch (UnsupportedEncodingException e) {
				try {
					in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				} catch (UnsupportedEncodingException e1) {
					in = new BufferedReader(new InputStreamReader(is));
				}
			}

			StringBuilder response = new StringBuilder();
			String inputLine;

			try {
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();
				return response.toString();
			} catch (IOException e) {
				Log.e("HttpRequestTool", e + " in inputStreamToString(InputStream)");			
			}
		}
		return "";
	}
	
	private void notifyLogListeners(String logLine) {
		if(sLogListeners != null) {
			for (LogListener l : sLogListeners) {
				l.logOutput(logLine);
			}
		}
	}

	/**
	 * Writes the cipher suite and, for each server certificate, its type, hash code and public key
	 * algorithm and format to the listeners; it must run after the connection is established.
	 */
	private void printHttpsCert(HttpsURLConnection con){
		if(con != null){
			try {
				notifyLogListeners("Cipher Suite : " + con.getCipherSuite());
				Certificate[] certs = con.getServerCertificates();
				for(Certificate cert : certs){
					notifyLogListeners("-- CERTIFICATE ----------------------");
					notifyLogListeners("Cert Type : " + cert.getType());
					notifyLogListeners("Cert Hash Code : " + cert.hashCode());
					notifyLogListeners("Cert Public Key Algorithm : " + cert.getPublicKey().getAlgorithm());
					notifyLogListeners("Cert Public Key Format : " + cert.getPublicKey().getFormat() + "\n");
				}
			} catch (IOException e) {
				Log.e("HttpRequestTool", e + " in printHttpsCert");
			}
		}
	}

	/**
	 * Once a connection is cached, later calls return it and ignore the url argument, so an
	 * instance effectively serves one request.
	 */
	private HttpURLConnection getURLConnection(URL url) throws IOException {
		HttpURLConnection result = null;

		if(mIsSecureRequest) {
			if(mConnSecure == null && url != null) {
				// The cast relies on the https scheme check made in the constructor.
				mConnSecure = (HttpsURLConnection)url.openConnection();
			}

			result = mConnSecure;
		} else {
			if(mConn == null && url != null) {
				mConn = (HttpURLConnection)url.openConnection();
			}

			result = mConn;
		}

		return result;
	}

	/**
	 * ContentValues.put overwrites by key, so when a name repeats, its last value wins.
	 */
	private static ContentValues convertToContentValues(List<NameValuePair> postParameters) {
		final ContentValues result = new ContentValues();

		for (NameValuePair nameValuePair : postParameters) {
			result.put(nameValuePair.getName(), nameValuePair.getValue());
		}

		return result;
	}
}
