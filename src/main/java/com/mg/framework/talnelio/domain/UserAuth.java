/*
 * Sends account, authorisation, receipt and promotion-code requests as form-encoded POSTs to one
 * web service and hands each reply to an Observer. Most public request methods check their
 * required arguments and report a ServiceResponse with code -1 at once when one is null. Otherwise
 * they build name/value pairs and call postDataBackground, which counts the request as in flight,
 * runs postData on a new thread and calls the observer from that thread. postData catches the
 * listed failures and returns a ServiceResponse with code -2 in their place. Static helpers look
 * values up in the raw XML reply, and getAuthorizationFrom turns a reply into an Authorization,
 * using the stored premium settings when the request failed.
 */
package com.mg.framework.talnelio.domain;

import com.mg.framework.talnelio.model.ServiceResponse;
import com.mg.framework.talnelio.model.Settings;
import com.mg.framework.talnelio.parser.ServiceResponseParser;
import com.mg.framework.talnelio.plattform.Log;
import com.mg.framework.talnelio.tools.HttpRequestTool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Replies reach callers through the Observer passed to each call, which is invoked directly; the
 * shown code does not use Observable's own list of observers.
 */
public class UserAuth extends Observable {

	private static String getBaseUrl() {
		return "https://webauth.weatherservice.example/service/?";
	}

	private static volatile UserAuth sInstance;

	private UserAuth() {

	}

	/**
	 * Synchronized on the class, so concurrent first calls still create only one instance.
	 */
	public synchronized static UserAuth getInstance() {
		if (sInstance == null)
			sInstance = new UserAuth();

		return sInstance;
	}

	/**
	 * Number of requests started by postDataBackground whose thread has not yet finished postData;
	 * only changed and read under the instance lock.
	 */
	private int operation;
	/**
	 * Starts at -1, the same value resetUserId restores.
	 */
	private int userId = -1;

	public void resetUserId() {
		userId = -1;
	}

	/**
	 * Argument errors are reported as code -1 without any network call, which keeps them apart
	 * from the -2 that postData uses when the request or the parsing fails.
	 */
	private ServiceResponse createArgumentError() {
		ServiceResponse ret = new ServiceResponse();
		ret.setResponseCode(-1);
		ret.setMethod("authorisation");
		return ret;
	}

	/**
	 * The observer may be null, in which case an argument error is dropped. The action name
	 * travels twice, in the query string and as a body field.
	 */
	public void isAccountAssignedToUser(Observer obs, String accountName,
			String user, String pass) {
		if (accountName == null || user == null || pass == null) {
			if (obs != null)
				obs.update(this, createArgumentError());
			return;
		}
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("action",
				"isAccountAssignedToUser"));
		nameValuePairs.add(new BasicNameValuePair("accountname", accountName));
		nameValuePairs.add(new BasicNameValuePair("username", user));
		nameValuePairs.add(new BasicNameValuePair("password", pass));

		postDataBackground(obs, getBaseUrl()
				+ "action=isAccountAssignedToUser", nameValuePairs, null);
	}

	/**
	 * Same pattern as isAccountAssignedToUser; the feature is sent under the field name
	 * "featurename".
	 */
	public void getAuthorisationForAccount(Observer obs, String accountName,
			String productName, String feature) {
		if (accountName == null || productName == null || feature == null) {
			if (obs != null)
				obs.update(this, createArgumentError());
			return;
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("action",
				"getAuthorisationForAccount"));
		nameValuePairs.add(new BasicNameValuePair("accountname", accountName));
		nameValuePairs.add(new BasicNameValuePair("productname", productName));
		nameValuePairs.add(new BasicNameValuePair("featurename", feature));
		postDataBackground(obs,
				getBaseUrl() + "action=getAuthorisationForAccount",
				nameValuePairs, null);
	}

	/**
	 * Only the account name is sent, with no user credentials.
	 */
	public void removeAccountFromUser(Observer obs, String accountName) {
		if (accountName == null) {
			if (obs != null)
				obs.update(this, createArgumentError());
			return;
		}
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("action",
				"removeAccountFromUser"));
		nameValuePairs.add(new BasicNameValuePair("accountname", accountName));
		postDataBackground(obs, getBaseUrl() + "action=removeAccountFromUser",
				nameValuePairs, null);
	}

	/**
	 * Only accountName and productName are checked; transactionId is passed to the request as
	 * given. The query string also carries reflection=validation.
	 */
	public void deleteAccountSubscription(Observer obs, String accountName,
			String productName, String transactionId) {

		if (accountName == null || productName == null) {
			if (obs != null)
				obs.update(this, createArgumentError());
			return;
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("action",
				"cancelAndroidMarketPlaceTransactionForAccount"));
		nameValuePairs.add(new BasicNameValuePair("accountname", accountName));
		nameValuePairs.add(new BasicNameValuePair("transactionid",
				transactionId));
		nameValuePairs.add(new BasicNameValuePair("productname", productName));
		postDataBackground(
				obs,
				getBaseUrl()
						+ "reflection=validation&action=cancelAndroidMarketPlaceTransactionForAccount",
				nameValuePairs, null);
	}

	/**
	 * Converts the numeric id with String.valueOf, so 42 is sent as "42".
	 */
	public void sendReciept(Observer obs, int requestId, String signedData,
			String signature, String accountName, Object userData,
			String productName) {
		this.sendReciept(obs, String.valueOf(requestId), signedData, signature,
				accountName, userData, productName);
	}

	/**
	 * userData is not sent; postData sets it on the reply so the observer gets it back. The
	 * request id goes out under "transactionId". Because null productName is rejected above, the
	 * check below only drops an empty name, which leaves the field out of the request.
	 */
	public void sendReciept(Observer obs, String requestId, String signedData,
			String signature, String accountName, Object userData,
			String productName) {
		if (accountName == null || signature == null || productName == null) {
			if (obs != null)
				obs.update(this, createArgumentError());
			return;
		}
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair("action",
				"validateAndroidMarketPlaceReceiptForAccount"));
		nameValuePairs.add(new BasicNameValuePair("signeddata", signedData));
		nameValuePairs.add(new BasicNameValuePair("signature", signature));
		nameValuePairs.add(new BasicNameValuePair("accountname", accountName));

		nameValuePairs.add(new BasicNameValuePair("transactionId", requestId));

		if (productName != null && productName.length() > 0)
			nameValuePairs.add(new BasicNameValuePair("productname",
					productName));
		postDataBackground(
				obs,
				getBaseUrl()
						+ "reflection=validation&action=validateAndroidMarketPlaceReceiptForAccount",
				nameValuePairs, userData);
	}

	/**
	 * Blocking variant: runs postData on the caller's thread, then calls the observer on that same
	 * thread and also returns the reply, or the -1 argument error. It does not touch the in-flight
	 * counter, so inOperation does not see this request.
	 */
	public Object sendRecieptSynchronized(Observer obs, String requestId,
			String signedData, String signature, String accountName,
			Object userData, String productName) {
		Object ret = null;
		if (accountName != null && signature != null && signature != null
				&& accountName != null && productName != null) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("action",
					"validateAndroidMarketPlaceReceiptForAccount"));
			nameValuePairs.add(new BasicNameValuePair("signeddata", signedData));
			nameValuePairs.add(new BasicNameValuePair("signature", signature));
			nameValuePairs.add(new BasicNameValuePair("accountname", accountName));

			if (productName != null && productName.length() > 0) {
				// One specific product name is sent under a different name; every other non-empty
				// name is sent unchanged.
				if ("com.mg.weatherprohd".equals(productName)) {
					nameValuePairs.add(new BasicNameValuePair("productname",
							"com.mg.android"));
				} else {
					nameValuePairs.add(new BasicNameValuePair("productname",
							productName));
				}
			}

			long tick = System.currentTimeMillis();

			ret = postData(
					getBaseUrl()
							+ "reflection=validation&action=validateAndroidMarketPlaceReceiptForAccount",
					nameValuePairs, userData);

			if (obs != null) {
				obs.update(this, ret);
			}

		} else {
			ServiceResponse ret2 = createArgumentError();
			ret = ret2;
			if (obs != null)
				obs.update(this, ret2);
		}

		return ret;
	}

	/**
	 * No argument check here: nulls are placed into the pairs as given and the request is sent
	 * anyway.
	 */
	public void sendCode(Observer obs, String code, String productName,
			String accountName) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("action",
				"evaluatePromotionCodeForAccount"));
		nameValuePairs.add(new BasicNameValuePair("code", code));
		nameValuePairs.add(new BasicNameValuePair("productname", productName));
		nameValuePairs.add(new BasicNameValuePair("accountname", accountName));

		postDataBackground(
				obs,
				getBaseUrl()
						+ "reflection=promotion&action=evaluatePromotionCodeForAccount",
				nameValuePairs, null);
	}

	/**
	 * Like sendCode, no argument check before the request is posted.
	 */
	public void transferAccountToUser(Observer obs, String user, String pass,
			String accountName) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("action",
				"transferAccountToUser"));
		nameValuePairs.add(new BasicNameValuePair("username", user));
		nameValuePairs.add(new BasicNameValuePair("password", pass));
		nameValuePairs.add(new BasicNameValuePair("accountname", accountName));
		postDataBackground(obs, getBaseUrl()
				+ "action=transferAccountToUser", nameValuePairs, null);

	}

	/**
	 * Package-private counterpart of decOperation; both are synchronized so inOperation and
	 * inOperationCount read a consistent count.
	 */
	synchronized void addOperation() {
		operation++;
	}

	synchronized void decOperation() {
		operation--;
	}

	public synchronized boolean inOperation() {
		return operation > 0;
	}

	public synchronized int inOperationCount() {
		return operation;
	}

	/**
	 * The counter is raised on the caller's thread before the worker starts, so inOperation is
	 * already true when this method returns. The worker lowers it before calling the observer, so
	 * inside the callback the count no longer includes this request. Each request gets its own new
	 * thread named "UserAuth".
	 */
	private void postDataBackground(final Observer done, final String uri, final List<NameValuePair> nameValuePairs, final Object userData) {
		addOperation();

		Runnable task = new Runnable() {
			@Override
			public void run() {
				long tick = System.currentTimeMillis();
				Object ret = postData(uri, nameValuePairs, userData);

				decOperation();

				if (done != null) {
					done.update(UserAuth.this, ret);
				}
			}
		};

		Thread old = new Thread(task, "UserAuth");
		old.start();
	}

	/**
	 * Posts the pairs, reads body and HTTP status, and parses the body with ServiceResponseParser.
	 * Only a ServiceResponse result is returned as is, stamped with the HTTP status, debug text
	 * and userData; any other parse result, or any caught failure, falls through to the -2
	 * response at the end.
	 */
	private static Object postData(String uri, List<NameValuePair> nameValuePairs, Object userData) {
		ServiceResponse ret = null;

		// Stays -1 when the failure happens before the status is read; a ClientProtocolException
		// sets it to -2.
		int errCode = -1;

		try {
			HttpRequestTool httpRequestTool = new HttpRequestTool(uri, nameValuePairs,
					HttpRequestTool.RequestMethodType.POST);
			String response = httpRequestTool.getResponseString();
			errCode = httpRequestTool.getResponseCode();

			InputStream data = new ByteArrayInputStream(response.getBytes("UTF-8"));
			Object parsed = new ServiceResponseParser().parse(data);

			if (parsed instanceof ServiceResponse) {
				ret = (ServiceResponse) parsed;
				ret.setResponseStatus(errCode);

				// The debug text is the raw body followed by the sent pairs, for example
				// "body(action=x,accountname=y)"; with an empty list nothing is appended.
				StringBuilder req = new StringBuilder();
				req.append( response );

				for (int i = 0; i < nameValuePairs.size(); i++) {
					if (i == 0)
						req.append("(");

					req.append( nameValuePairs.get(i).getName() + "=" + nameValuePairs.get(i).getValue() );

					// Closes with ")" after the last pair and separates the others with ","; a
					// single pair a=1 gives "(a=1)".
					req.append((i + 1) >= nameValuePairs.size() ? ")" : ",");
				}

				ret.setDebugInfo(uri + " " + req.toString());
				ret.setUserData(userData);

				return ret;
			}
		} catch (KeyManagementException | NoSuchAlgorithmException e) {
			Log.e("UserAuth", "ERROR_1: " + e + " in postDataNEW(...)");
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			Log.e("UserAuth", "ERROR_2: " + e + " in postDataNEW(...)");
			errCode = -2;
		} catch (UnsupportedEncodingException e) {
			Log.e("UserAuth", "ERROR_3: " + e + " in postDataNEW(...)");
		} catch (IOException e) {
			Log.e("UserAuth", "ERROR_4: " + e + " in postDataNEW(...)");
		} catch (OutOfMemoryError oom) {
			Log.e("UserAuth", "ERROR_5: " + oom + " in postDataNEW(...)");
		} catch (SecurityException se) {
			Log.e("UserAuth", "ERROR_6: " + se + " in postDataNEW(...)");
		} catch (IllegalArgumentException iae) {
			Log.e("UserAuth", "ERROR_7: " + iae + " in postDataNEW(...)");
		}

		// Failure reply: responseCode -2 is what getAuthorizationFrom tests to choose its settings
		// fallback, while responseStatus keeps the HTTP status if it was read.
		ret = new ServiceResponse();
		ret.setResponseCode(-2);
		ret.setResponseStatus(errCode);
		ret.setUserData(userData);
		return ret;
	}

	/**
	 * Depth-first search returning the element itself when its name matches, otherwise the first
	 * child whose name matches, checking each child's name before descending into it. Returns null
	 * for a null element or when nothing matches.
	 */
	private static Node getTag(Node element, String tag) {
		if (element != null) {
			NodeList childElements = element.getChildNodes();

			if (element.getNodeName().equals(tag)) {
				return element;
			}

			for (int i = 0; i < childElements.getLength(); i++) {
				Node node = childElements.item(i);

				if (node.getNodeName().equals(tag))
					return node;

				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Node ret = getTag(node, tag);

					if (ret != null)
						return ret;

				}
			}
		}

		return null;
	}

	/**
	 * Element nodes have a null node value in DOM, so for them the value comes from the first
	 * child that is a text node, or is named like the tag, and has a non-empty value.
	 */
	public static String getValue(Document doc, String tag) {
		if (doc != null) {
			Node node = getTag(doc.getDocumentElement(), tag);

			if (node != null) {
				String s = node.getNodeValue();

				if (s != null)
					return s;

				NodeList childElements = node.getChildNodes();

				for (int i = 0; i < childElements.getLength(); i++) {
					Node n = childElements.item(i);

					if (n != null) {
						String name = n.getNodeName();
						String value = n.getNodeValue();

						short nodeType = n.getNodeType();

						if ((name.equals(tag) || nodeType == Node.TEXT_NODE) && value.length() > 0)
							return value;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the node's own value when it has one, else the named attribute, else null. For
	 * example, tag "error" and attribute "code" on <error code="12"/> yield "12". A null document
	 * or a missing tag also gives null.
	 */
	public static String getValueAttributes(Document doc, String tag, String attribute) {
		if (doc != null) {
			Node node = getTag(doc.getDocumentElement(), tag);

			if (node != null) {
				String s = node.getNodeValue();

				if (s != null) {
					return s;
				}

				if (node.getAttributes() != null && node.getAttributes().getNamedItem(attribute) != null) {
					s = node.getAttributes().getNamedItem(attribute).getNodeValue();

					if (s != null) {
						return s;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Prepends an XML declaration only when "<?xml" appears nowhere in the text; the callers in
	 * this class prepend one themselves, so for them nothing is added. Parse failures return null;
	 * a DOMException instead triggers one retry with the content wrapped in a <root> element.
	 */
	public static Document getDocument(String docRaw) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities from server responses
		try {
			// If the parser rejects either feature, the exception is ignored and parsing goes on
			// with the parser's defaults.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		DocumentBuilder db = null;
		Document doc = null;

		StringReader reader;

		if (docRaw.contains("<?xml")) {
			reader = new StringReader(docRaw);
		} else {
			reader = new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + docRaw);
		}

		InputSource inputSource = new InputSource(reader);

		try {
			db = dbf.newDocumentBuilder();
			doc = db.parse(inputSource);
		} catch (ParserConfigurationException | SAXException | IOException e) {
		} catch (DOMException e) {
			// retry with the content wrapped in a root element
			reader = new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>" + docRaw + "</root>");

			inputSource = new InputSource(reader);

			try {
				db = dbf.newDocumentBuilder();
				doc = db.parse(inputSource);
			} catch (ParserConfigurationException | SAXException | IOException eSub2) {
			} catch (DOMException eSub) {
			}
		}

		return doc;
	}

	/**
	 * Reads fixed positions: year at 0-3, month at 5-6, day at 8-9, hour at 11-12, minute at
	 * 14-15, so the string must be at least 16 characters long. The result is in GMT.
	 */
	public static Calendar parseDateTime(String datestring) {
		Calendar date = Calendar.getInstance();

		date.setTimeZone(TimeZone.getTimeZone("GMT"));

		date.set(Calendar.YEAR, Integer.parseInt(datestring.substring(0, 4)));
		date.set(Calendar.DAY_OF_YEAR, 0);

		// Calendar months are zero-based, so "03" becomes 2; "00" is kept at 0.
		int month = Integer.parseInt(datestring.substring(5, 7));
		if (month > 0)
			month--;
		date.set(Calendar.MONTH, month);

		date.set(Calendar.DAY_OF_MONTH, Integer.parseInt(datestring.substring(8, 10)));

		// Clearing the time fields first leaves midnight when the hour or minute text is not
		// numeric, instead of the current time of day.
		date.clear(Calendar.MILLISECOND);
		date.clear(Calendar.HOUR_OF_DAY);
		date.clear(Calendar.MINUTE);
		date.clear(Calendar.SECOND);

		try {
			date.set(Calendar.HOUR_OF_DAY, Integer.parseInt(datestring.substring(11, 13)));
			date.set(Calendar.MINUTE, Integer.parseInt(datestring.substring(14, 16)));
		} catch (NumberFormatException e) {
			// Full day long
		}
		return date;
	}

	/**
	 * Stores the code attribute of the first <error> element as the response code. A missing
	 * element gives null, which Integer.parseInt rejects with NumberFormatException, so the code
	 * is then left unchanged.
	 */
	public static void parseError(ServiceResponse sr) {
		Document document = getDocument("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + sr.getResponse());
		String answer = null;

		try {
			answer = getValueAttributes(document, "error", "code");
			int errorCode = Integer.parseInt(answer);
			sr.setResponseCode(errorCode);
		} catch (NumberFormatException nfe) {
		}
	}

	/**
	 * Immutable result of getAuthorizationFrom: whether access is granted and until when, where
	 * the date may be null.
	 */
	public static class Authorization {

		private final boolean misAuthorized;
		private final Calendar mDateUntil;
		private final int mErrCode;

		Authorization(boolean authorized, Calendar date, int errorCode) {
			this.mErrCode = errorCode;
			misAuthorized = authorized;
			mDateUntil = date;
		}

		public boolean isAuthorized() {
			return misAuthorized;
		}

		public Calendar dateUntil() {
			return mDateUntil;
		}
	}

	/**
	 * For a reply that did not fail in postData, access is granted only when the authorised
	 * attribute parses to 1. The end date then comes from validUntil through parseDateTime, or,
	 * without it, is now plus amountLeft minutes; for example amountLeft "90" gives now plus 90
	 * minutes. A missing or non-numeric value leaves that number at 0.
	 */
	public static Authorization getAuthorizationFrom(ServiceResponse sr) {
		boolean authorized = false;

		Calendar endDate = null;

		String answer = null;
		String date = "";
		int amountLeft = 0;
		int authorised = 0;
		int errorCode = 0;

		if (sr.getResponseCode() != -2) {
			Document document = getDocument("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + sr.getResponse());

			try {
				answer = getValueAttributes(document, "authorisation", "authorised");
				authorised = Integer.parseInt(answer);
			} catch (NumberFormatException nfe) {
			}

			try {
				answer = getValueAttributes(document, "authorisation", "amountLeft");
				amountLeft = Integer.parseInt(answer);
			} catch (NumberFormatException nfe) {
				answer = getValueAttributes(document, "authorisation", "amountLeft");

			}

			// date can become null here when the attribute is absent; the check further down
			// treats null like an empty string.
			if (document != null)
				date = getValueAttributes(document, "authorisation", "validUntil");

			try {
				answer = getValueAttributes(document, "error", "code");
				errorCode = Integer.parseInt(answer);
			} catch (NumberFormatException nfe) {
			}

			try {
				answer = getValueAttributes(document, "authorisation", "authorised");
				authorised = Integer.parseInt(answer);
			} catch (NumberFormatException nfe) {
			}

			if (authorised == 1) {

				authorized = true;
				endDate = Calendar.getInstance();

				// With neither validUntil nor a numeric amountLeft, 0 minutes are added and the
				// end date is the current time.
				if (date == null || date.equals("")) {
					endDate.add(Calendar.MINUTE, amountLeft);
				} else {
					endDate = parseDateTime(date);
				}

			}
		} else {
			// After a failed request (code -2) the locally stored premium flag and date decide.
			// authorised is set from that flag because the returned Authorization is built from
			// authorised, not from authorized.
			if (Settings.getInstance().isPremium()) {
				authorized = true;
			} else
				authorized = false;
			authorised = authorized ? 1 : 0;

			endDate = Settings.getInstance().getPremium();
		}

		return new Authorization(authorised == 1, endDate, errorCode);
	}
}
