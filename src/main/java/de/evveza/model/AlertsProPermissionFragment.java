package de.evveza.model;

import android.support.v4.app.Fragment;

import de.evveza.tools.PermissionRequestHelper;

/**
 * A fragment that asks its AlertsProActivity for permissions and takes the answers.
 */
public abstract class AlertsProPermissionFragment extends Fragment implements PermissionRequestHelper.PermissionCallback {
}
