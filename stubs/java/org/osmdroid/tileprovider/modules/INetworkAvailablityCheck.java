// Stand-in for the modified osmdroid's org.osmdroid.tileprovider.modules.INetworkAvailablityCheck.
package org.osmdroid.tileprovider.modules;

public interface INetworkAvailablityCheck {
	boolean getNetworkAvailable();
}
