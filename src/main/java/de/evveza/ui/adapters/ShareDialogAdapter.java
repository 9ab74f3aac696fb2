package de.evveza.ui.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mg.alertspro.R;

import java.util.ArrayList;

/**
 * The rows of the share dialog: one app that takes plain text per row. A tap sends the text to
 * that app and closes the dialog. Apps that limit the length of a message get the short text.
 */
public class ShareDialogAdapter extends ArrayAdapter<ResolveInfo> {

	private final int layout;
	private final String longMsg;
	private final String shortMsg;
	private final AlertDialog dialog;

	public ShareDialogAdapter(Context context, int layout, ArrayList<ResolveInfo> apps, String longMsg, String shortMsg, AlertDialog dialog) {
		super(context, layout, apps);
		this.layout = layout;
		this.longMsg = longMsg;
		this.shortMsg = shortMsg;
		this.dialog = dialog;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		final ResolveInfo app = getItem(position);
		PackageManager pm = getContext().getPackageManager();

		((TextView) row.findViewById(R.id.sharelistitem_label)).setText(app.loadLabel(pm));
		((ImageView) row.findViewById(R.id.sharelistitem_icon)).setImageDrawable(app.loadIcon(pm));

		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String packageName = app.activityInfo.packageName;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.setClassName(packageName, app.activityInfo.name);
				intent.putExtra(Intent.EXTRA_TEXT, isLengthLimited(packageName) ? shortMsg : longMsg);
				// the context is not an activity
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
				dialog.dismiss();
			}
		});
		return row;
	}

	private static boolean isLengthLimited(String packageName) {
		return packageName.contains("twitter") || packageName.contains("mms") || packageName.contains("sms");
	}
}
