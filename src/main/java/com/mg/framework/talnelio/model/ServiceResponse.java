/*
 * Filled step by step while a reply is read: scalar fields go in through setters, and text goes in
 * through the append methods, which add to what earlier calls left.
 */
package com.mg.framework.talnelio.model;

/**
 * Reply of the web service: the method (name of the first element, "" when none), status, error
 * code, message text and the rebuilt response and payload markup.
 */
public class ServiceResponse {
	private String method = "";
	private int responseCode;
	private int responseStatus;
	private final StringBuilder message = new StringBuilder();
	private final StringBuilder payload = new StringBuilder();
	private final StringBuilder response = new StringBuilder();
	private Object userData;
	private String debugInfo;

	public ServiceResponse() {
	}

	public String getMethod() { return method; }
	/**
	 * Null becomes "", so getMethod and toString never show null for the method.
	 */
	public void setMethod(String aMethod) { method = aMethod != null ? aMethod : ""; }
	public int getResponseCode() { return responseCode; }
	public void setResponseCode(int code) { responseCode = code; }
	public int getResponseStatus() { return responseStatus; }
	public void setResponseStatus(int status) { responseStatus = status; }
	public Object getUserData() { return userData; }
	public void setUserData(Object data) { userData = data; }
	public void setDebugInfo(String info) { debugInfo = info; }

	public void appendMessage(String text) { message.append(text); }
	public void appendPayload(String text) { payload.append(text); }
	public void appendResponse(String text) { response.append(text); }

	public String getMessage() { return message.toString(); }
	public String getResponse() { return response.toString(); }

	@Override
	public String toString() {
		// Status comes before code: method "login" with status 1 and code 0 gives "login 1/0 ...".
		// The payload and message are not printed, and debugInfo prints as null when it was never
		// set.
		return method + " " + responseStatus + "/" + responseCode + " " + response + " " + debugInfo;
	}
}
