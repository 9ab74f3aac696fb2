/*
 * Builds the request URLs that the app sends to its weather, location-search, alert and account
 * web services, and implements the framework's URLBuilder contract. Most feed URLs share one
 * pattern: a host and script, then a location selector, then the device id, app version and
 * language parameters, which come from uid(), version() and languageSpecific(). The device id and
 * version fragments are worked out on first use and kept in instance fields, so one builder reuses
 * them across calls. Account pages add a hash of a secret joined with the account name. Static
 * helpers handle package version lookup, connectivity checks, MD5 hex encoding and fixed
 * informational pages.
 */
package de.evveza;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;
import com.mg.framework.talnelio.plattform.URLBuilder;

import de.evveza.tools.SendingPersonalDataInfoForOldAndroidVersionHelper;
import de.evveza.tools.StoreTools;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.Locale;

public class AlertsProUrlBuilder implements URLBuilder {

	/**
	 * Holds the MD5 hex of the device serial once uid() has read it; it stays null or empty while
	 * no serial can be read.
	 */
	private String uid;
	/**
	 * Caches the whole "&version=..." fragment after the first call to version().
	 */
	private String versionStr;
	/**
	 * May be null; uid() then skips the serial lookup, and getVersionName returns an empty name.
	 */
	private Context context;
	/**
	 * Put in front of the account name before hashing in createHashWithUID.
	 */
	private String mySecret = "YOUR_HASH_SECRET";

	public AlertsProUrlBuilder(Context c) {
		this.context = c;
	}

	private static String dataFeed() {
		return "WeatherFeed.php";
	}

	/**
	 * JSON output is requested only on API level 11 and above; older devices get the feed's
	 * default format.
	 */
	private static boolean isJson() {
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String phoneFeed(Location l) {
		// The location selector goes straight after "?", and every later fragment starts with "&",
		// so the selector must stay first.
		StringBuilder sb = new StringBuilder();
		String phoneFeed = dataFeed();
		sb.append(String.format("http://%s.%s/talnelio/%s?", "android", "feeds.weatherservice.example", phoneFeed));
		sb.append(locationString(l));
		sb.append(uid());
		if (phoneFeed.equals("WeatherFeed.php") && isJson()) {
			sb.append("&json=1");
		}
		sb.append(version());
		sb.append(languageSpecific());
		// For premium users the hash of the secret and account name goes in the id parameter; this
		// calls getAccountName each time and so can hit the account manager.
		if (Settings.getInstance().isPremium()) {
			sb.append("&premium=" + String.valueOf(Settings.getInstance().isPremium()));
			sb.append("&id=" + createHashWithUID(AlertsProUrlBuilder.getAccountName(context), this.mySecret));
		}
		return sb.toString();
	}

	@Override
	public String nearestLocation(float latitude, float longitude) {
		String searchStr = String.format("%s%s/talnelio/SearchFeed.php?", "http://", "geo.weatherservice.example");
		// A US-locale NumberFormat keeps the decimal separator a dot whatever the device locale
		// is, and it allows at most three fraction digits, so 52.52437 becomes "52.524".
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		// The next parameter takes longitude first and then latitude, the reverse of the method's
		// parameter order.
		searchStr = searchStr + String.format("next=%s,%s", nf.format(longitude), nf.format(latitude));
		searchStr += languageSpecific();
		searchStr += String.format(Locale.ENGLISH, "&limit=%d", 20);
		searchStr += uid();
		searchStr += version();
		return searchStr;
	}

	/**
	 * Calls the poll service method getWarningForCoord, using "language", where the other feeds
	 * use "lang", and sending lat before lon.
	 */
	public String nearestAlert(float latitude, float longitude) {
		String searchStr = alertsPollService("getWarningForCoord");
		String lang = "&language=" + Locale.getDefault().getLanguage();
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		searchStr += lang + String.format("&lat=%s&lon=%s", nf.format(latitude), nf.format(longitude));
		return searchStr;
	}

	/*
	 * @service: cityinfofeed - liefert Infos über einen Standort
	 */
	@Override
	public String locationInfo(Location l) {
		StringBuilder sb = new StringBuilder();
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		// An id of -1 or 0 means the location has no server id yet, so the city info feed is used
		// and the location is named by country and city codes.
		if (l.getId() == -1 || l.getId() == 0) {
			sb.append(String.format("%s%s.%s/talnelio/CityInfoFeed.php?", "http://", "android", "feeds.weatherservice.example"));
		} else {
			sb.append(String.format("%s%s.%s/talnelio/LocationInfoFeed.php?", "http://", "android", "feeds.weatherservice.example"));
		}
		sb.append(locationString(l));
		sb.append(String.format("&lon=%s&lat=%s", nf.format(l.getLongitude()), nf.format(l.getLatitude())));
		sb.append(languageSpecific());
		sb.append(uid());
		sb.append(version());
		return sb.toString();
	}

	/*
	 * @service: searchfeed - liefert Infos über einen Standort
	 */
	@Override
	public String locationId(Location l) {
		String searchStr = String.format("%s%s/talnelio/SearchFeed.php?", "http://", "geo.weatherservice.example");
		// Country and city codes are joined with an "x", so country 49 and city 1234 give
		// "cid=49x1234".
		searchStr = searchStr + String.format(Locale.ENGLISH, "cid=%dx%d", l.getCountry(), l.getCity());
		return searchStr;
	}

	@Override
	public boolean useWeatherServiceFeed() {
		return false;
	}

	/**
	 * POIs always go by their own id. Other locations fall back to the country and city pair only
	 * when the id is -1 or 0.
	 */
	private String locationString(Location l) {
		if (l.isPoi()) {
			return String.format(Locale.ENGLISH, "lid=%d", l.getId());
		}
		if (l.getId() == -1 || l.getId() == 0) {
			return String.format(Locale.ENGLISH, "cid=%dx%d", l.getCountry(), l.getCity());
		} else {
			return String.format(Locale.ENGLISH, "lid=%d", l.getId());
		}
	}

	@Override
	public String widgetFeed(Location l) {
		StringBuilder sb = new StringBuilder();
		// dataFeed() always returns "WeatherFeed.php", so this branch is taken, and the widget
		// request is the weather feed with widget=1 and, on API 11 and above, json=1.
		if (isNewFeed()) {
			// The trailing "&" lets locationString be appended without a separator of its own.
			sb.append(String.format("%s%s.%s/talnelio/WeatherFeed.php?widget=1%s&", "http://", "android", "feeds.weatherservice.example",
					isJson() ? "&json=1" : ""));
		} else {
			sb.append(String.format("%s%s.%s/talnelio/WidgetFeed.php?", "http://", "android", "feeds.weatherservice.example"));
		}
		sb.append(locationString(l));
		sb.append(uid());
		sb.append(version());
		sb.append(languageSpecific());
		return sb.toString();
	}

	public static boolean isNewFeed() {
		return dataFeed().equals("WeatherFeed.php");
	}

	private String uid() {
		// The serial is read and hashed only while no id is cached. A failed read leaves uid
		// empty, so the next call tries again.
		if (uid == null || uid.equals("")) {
			if (context != null) {
				uid = getAndroidSerial();
				if (uid == null || uid.equals("")) {
				} else {
					uid = md5(uid);
				}
			}
		}
		// When no serial is available, a fixed run of zeros is sent as the udid, so the parameter
		// is never left out.
		if (uid == null || "".equals(uid)) {
			return "&udid=000000000000000";
		}

		return String.format("&udid=%s", uid);
	}

	public static String getAccountName(Context context) {
		// On API 26 and above, with the app targeting that level, the account saved in preferences
		// is returned only if an account of that type with the same name is still on the device.
		// Otherwise control falls through to the reflective lookup below.
		if (Build.VERSION.SDK_INT >= 26 && AlertsProApplication.isTargetingAndroid_O_orHigher()) {
			SharedPreferences pref = AlertsProApplication.getDefaultSharedPreferences();
			String usedAccount = pref.getString("com.mg.android.used.account.name", null);
			if (usedAccount != null) {
				Account[] accounts = AccountManager.get(context.getApplicationContext()).getAccountsByType("com.google");
				for (Account account : accounts) {
					if (account.name.equals(usedAccount)) {
						return usedAccount;
					}
				}
			}
		} else if (Build.VERSION.SDK_INT < 23 && !SendingPersonalDataInfoForOldAndroidVersionHelper.UserAgreeSendingPersonalData()) {
			return null;
		}
		// Reads the name of the first Google account via reflection
		try {
			// Uses reflection to read the name field of the first account of the type, trimmed.
			// Each checked reflection failure is logged, and the method then returns null.
			Class accountManagerClass = Class.forName("android.accounts.AccountManager");
			Class accountClass = Class.forName("android.accounts.Account");
			Method getMethod = accountManagerClass.getMethod("get", Context.class);
			Method getAccountsByTypeMethod = accountManagerClass.getMethod("getAccountsByType", String.class);
			Object accountManager = getMethod.invoke(accountManagerClass, context);
			if (accountManager != null) {
				Object[] googleAccounts = (Object[]) getAccountsByTypeMethod.invoke(accountManager, "com.google");
				if (googleAccounts != null && googleAccounts.length > 0 && googleAccounts[0] != null) {
					Field nameField = accountClass.getDeclaredField("name");
					if (nameField != null) {
						Object rv = nameField.get(googleAccounts[0]);
						if (rv instanceof String) {
							return (((String) rv).trim());
						}
					}
				}
			}

		} catch (ClassNotFoundException e) {
			Log.v("AlertsProUrlBuilder", "android.accounts.AccountName missing");
		} catch (SecurityException e) {
			Log.e("AlertsProUrlBuilder", e.getClass().getName());
		} catch (NoSuchMethodException e) {
			Log.e("AlertsProUrlBuilder", e.getClass().getName());
		} catch (IllegalArgumentException e) {
			Log.e("AlertsProUrlBuilder", e.getClass().getName());
		} catch (IllegalAccessException e) {
			Log.e("AlertsProUrlBuilder", e.getClass().getName());
		} catch (InvocationTargetException e) {
			Log.e("AlertsProUrlBuilder", e.getClass().getName());
		} catch (NoSuchFieldException e) {
			Log.e("AlertsProUrlBuilder", e.getClass().getName());
		}
		return null;
	}

    /**
     * Reads a system property by calling the hidden SystemProperties.get through reflection, with
     * null as the default. Any exception is swallowed, and null is returned, as it is below API 9.
     */
    public static String getAndroidSerial() {
        if (android.os.Build.VERSION.SDK_INT >= 9) {
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class, String.class );
                return (String) ( get.invoke(c, "ro.serialno", null));
            } catch (Exception e) {
            }
        }
        return null;
    }

	private String version() {
		if (versionStr == null || "".equals(versionStr)) {
			// Joins the store-specific app prefix with the package version name, with no separator
			// between them.
			versionStr = "&version=" + StoreTools.getAppContraction() + getVersionName(context);
		}
		return versionStr;
	}

	/**
	 * Returns an empty string for a null context or a package that is not found.
	 */
	public static String getVersionName(Context context) {
		String res = "";
		if (context != null) {
			try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				return pi.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("AlertsProUrlBuilder", e + " in getVersionName(Activity)");
			}
		}
		return res;
	}

	/**
	 * Returns 0 for a null context or a package that is not found.
	 */
	public static int getVersionCode(Context context) {
		int res = 0;
		if (context != null) {
			try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				return pi.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("AlertsProUrlBuilder", e + " in getVersionCode(context)");
			}
		}
		return res;
	}

	/**
	 * Gibt an ob eine Verbindung ins Internet besteht oder nicht.
	 * 
	 * @param c
	 * @return true wenn eine Verbindung besteht, ansonsten false
	 */
	public static boolean isOnline(Context c) {
		// A null context, a missing connectivity service or no active network all count as
		// offline.
		if (c != null) {
			ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni != null) {
					if (ni.isConnectedOrConnecting()) {
						return true;
					}
				}
			}
		}

		return false;
	}

	private static String languageSpecific() {
		// Sends only the language part of the default locale, so "de_DE" becomes "de".
		return "&lang=" + Locale.getDefault().getLanguage();
	}

	@Override
	public String searchFeed(String search, int offset) {
		// Defaults to 20 results per page.
		return searchFeed(search, offset, 20);
	}

	@Override
	public String searchFeed(String search, int offset, int anzahl) {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%s%s/talnelio/SearchFeed.php", "http://", "geo.weatherservice.example"));
		try {
			// The query is URL-encoded as UTF-8, so "Bad Tölz" is sent as "Bad+T%C3%B6lz".
			sb.append(String.format("?search=%s", URLEncoder.encode(search, "UTF-8")));
		} catch (UnsupportedEncodingException e) {
			Log.e("AlertsProUrlBuilder", e.getClass().getSimpleName(), e);
		}
		sb.append(String.format(Locale.ENGLISH, "&limit=%d", anzahl));
		sb.append(String.format(Locale.ENGLISH, "&offsetCity=%d", offset));
		sb.append(languageSpecific());
		sb.append(uid());
		sb.append(version());
		return sb.toString();
	}

	@Override
	public String versionCheck() {
		return null;
	}

	@Override
	public String serverConfig() {
		return null;
	}

	@Override
	public String versionContent() {
		return null;
	}

	public static String privatePolicy() {
		return fileadminPage("ap-privacy_policy");
	}

	public static String termsConditions() {
		return fileadminPage("ap-terms_conditions");
	}

	public static String imPrint() {
		return fileadminPage("ap-legal");
	}

	/**
	 * The account name is added only when one is found. getAccountName is called again for the
	 * hash, which is still computed when no name is found.
	 */
	public String registerPage() {
		StringBuilder sb = new StringBuilder();
		String secureServer = String.format("%s%s%s", "https://", "secure.weatherservice.example", "/fileadmin/talnelio/login.php?");
		sb.append(secureServer);
		sb.append("loadSection=androidRegister");
		sb.append("&langCode=" + Locale.getDefault().getLanguage());
		String accountName = AlertsProUrlBuilder.getAccountName(context);
		if (accountName != null) {
			sb.append(String.format("&accountName=%s", accountName));
		}
		sb.append(String.format("&hash=%s", createHashWithUID(AlertsProUrlBuilder.getAccountName(context), this.mySecret)));
		return sb.toString();
	}

	public String passwordPage() {
		String secureServer = String.format("%s%s%s", "https://", "secure.weatherservice.example", "/fileadmin/talnelio/login.php?");
		secureServer += "loadSection=androidPasswordForgotten";
		secureServer += "&langCode=" + Locale.getDefault().getLanguage();
		secureServer += String.format("&accountName=%s", AlertsProUrlBuilder.getAccountName(context));
		secureServer += String.format("&hash=%s", createHashWithUID(AlertsProUrlBuilder.getAccountName(context), this.mySecret));
		return secureServer;
	}

	public String loginPage() {
		String secureServer = String.format("%s%s%s", "https://", "secure.weatherservice.example", "/fileadmin/talnelio/login.php?");
		secureServer += "loadSection=androidLogin";
		secureServer += "&langCode=" + Locale.getDefault().getLanguage();
		secureServer += String.format("&accountName=%s", AlertsProUrlBuilder.getAccountName(context));
		secureServer += String.format("&hash=%s", createHashWithUID(AlertsProUrlBuilder.getAccountName(context), this.mySecret));
		return secureServer;
	}

	@Override
	public String alertService(Location l) {
		// @service: alertservicefeed - liefert die Warnungen nach Locations
		String url;
		// With no location, the alert info feed is asked for in the device language and country.
		// With a location, the alert feed is asked for by location id.
		if (l == null) {
			url = String.format("http://alerts.weatherservice.example" + "/service/AlertInfoFeed.php?language=%s&locale=%s",
					Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("%s%s%s", "http://", "alerts.weatherservice.example", "/service/AlertFeed.php?"));
			sb.append(String.format(Locale.ENGLISH, "&lid=%d", l.getId()));
			// An id of 0 is only logged, and the URL is still returned with lid=0.
			if (l.getId() == 0) {
				Log.e("AlertsProUrlBuilder", "Not locationId for Location!!!");
			}
			url = sb.toString();
		}
		return url;
	}

	public static String newsHelpPage(boolean news) {
		if (news) {
			return fileadminPage("ap-Android_info");
		} else {
			return "https://help.weatherservice.example/hc/de/categories/200738671";
		}
	}

	public static String promotionPage() {
		return fileadminPage("wpapromo");
	}

	private static String fileadminPage(String part) {
		// The page is picked by section name and language, so part "ap-legal" with German as the
		// default language ends the query with "loadSection=ap-legal&langCode=de".
		return "http://" + "www.weatherservice.example" + "/fileadmin/talnelio/pages.php?loadSection=" + part + "&langCode=" + Locale.getDefault().getLanguage();
	}

	private String createHashWithUID(String accountName, String secret) {
		// String concatenation turns a null account name into the text "null", so a hash is always
		// produced.
		return md5(secret + accountName);
	}

	public static String md5(final String s) {
		// Returns an empty string for null input and for a platform without MD5.
		if (s == null) {
			return "";
		}
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
			// getBytes() uses the platform default charset, so the hash of non-ASCII input follows
			// that charset.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF treats each byte as unsigned. The padding turns a byte of 0x0A
				// into "0a", so the 16 digest bytes always give 32 hex characters.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2) {
					h = "0" + h;
				}
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
		}
		return "";
	}

	public static String severeWeatherReportHeader() {
		// countryCode joins language and country with an underscore, giving for example "de_DE",
		// while language carries only "de".
		return String.format((getAlertProServer() + "AlertsProPollService.php?method=getWarnTextHeader&language=%s&countryCode=%s"), Locale.getDefault()
				.getLanguage(), Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
	}

	public static String severeWeatherReportBody() {
		return String.format((getAlertProServer() + "AlertsProPollService.php?method=getWarnText&language=%s&countryCode=%s"), Locale.getDefault()
				.getLanguage(), Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
	}

	public static String getAlertProServer() {
		return "http://feed.weatherservice.example/AlertsPro/";
	}

	public static String getAlertProMapServer() {
		return "http://mapcache.weatherservice.example";
	}

	/**
	 * Appends the method name unencoded to the poll service script on the alert server.
	 */
	public static String alertsPollService(String method) {
		return getAlertProServer() + "AlertsProPollService.php?method=" + method;
	}

}
