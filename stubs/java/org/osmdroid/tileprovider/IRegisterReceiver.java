// Stand-in for the modified osmdroid's org.osmdroid.tileprovider.IRegisterReceiver; its callers
// pass it on only.
package org.osmdroid.tileprovider;

public interface IRegisterReceiver {
}
