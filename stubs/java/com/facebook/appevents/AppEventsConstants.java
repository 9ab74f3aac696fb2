/*
 * Stand-in for the Facebook SDK's standard app event names and parameters.
 */
package com.facebook.appevents;

public class AppEventsConstants {

	public static final String EVENT_NAME_COMPLETED_TUTORIAL = "fb_mobile_tutorial_completion";
	public static final String EVENT_NAME_PURCHASED = "fb_mobile_purchase";
	public static final String EVENT_PARAM_CONTENT_ID = "fb_content_id";
	public static final String EVENT_PARAM_SUCCESS = "fb_success";
}
