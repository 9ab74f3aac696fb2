// Stand-in for the modified osmdroid's org.osmdroid.tileprovider.util.SimpleRegisterReceiver: the
// receiver registry of a context; its callers pass it on only.
package org.osmdroid.tileprovider.util;

import android.content.Context;

import org.osmdroid.tileprovider.IRegisterReceiver;

public class SimpleRegisterReceiver implements IRegisterReceiver {

	public SimpleRegisterReceiver(final Context pContext) {
	}
}
