/*
 * Stand-in for Firebase's instance id (firebase-iid): one token per install, made at random on
 * first use and kept in a private preferences file of the app.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final String PREFS = "com.google.firebase.iid";
	private static final String KEY_TOKEN = "token";

	private final Context mContext;

	private FirebaseInstanceId(Context context) {
		mContext = context;
	}

	public static FirebaseInstanceId getInstance() {
		return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
	}

	public String getToken() {
		synchronized (FirebaseInstanceId.class) {
			SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String token = prefs.getString(KEY_TOKEN, null);
			if (token == null) {
				token = UUID.randomUUID().toString();
				prefs.edit().putString(KEY_TOKEN, token).commit();
			}
			return token;
		}
	}
}
