package de.evveza.tools;

import android.content.pm.PackageManager;

import java.util.List;

/**
 * Types for runtime permission requests made through AlertsProActivity.permissionRequest.
 */
public class PermissionRequestHelper {

	/**
	 * Told about the outcome of a permission request.
	 */
	public interface PermissionCallback {
		void permissionDenied(int requestCode);

		/**
		 * @return true when the result was handled
		 */
		boolean permissionsResult(int requestCode, String[] permissions, int[] grantResults);

		void permissionsRequestAborted(int requestCode);
	}

	/**
	 * A permission and the text that explains why it is needed.
	 */
	public static class PermissionSet {
		public final String permission;
		public final int explanationRes;
		public final String explanation;

		public PermissionSet(String permission, int explanationStringRes) {
			this.permission = permission;
			this.explanationRes = explanationStringRes;
			this.explanation = null;
		}

		public PermissionSet(String permission, String explanation) {
			this.permission = permission;
			this.explanationRes = 0;
			this.explanation = explanation;
		}
	}

	/**
	 * A link shown in the request dialog, such as the privacy policy.
	 */
	public static class LinkBundle {
		public final String url;
		public final String text1;
		public final String text2;

		public LinkBundle(String url, String text1, String text2) {
			this.url = url;
			this.text1 = text1;
			this.text2 = text2;
		}
	}

	/**
	 * True when every needed permission is among the answered ones and was granted.
	 */
	public static boolean evaluateResult(String[] permissions, int[] grantResults, List<PermissionSet> needed) {
		if (permissions == null || grantResults == null) {
			return false;
		}
		for (PermissionSet set : needed) {
			boolean granted = false;
			for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
				if (set.permission.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					granted = true;
				}
			}
			if (!granted) {
				return false;
			}
		}
		return true;
	}
}
