/*
 * Callbacks from the map view to its host for a new animation frame or overlay, a map group menu
 * request, play/pause toggles and a jump to a DTG string.
 */
package org.osmdroid.views;

import java.util.Calendar;

import org.osmdroid.tileprovider.util.MapGroup;
import org.osmdroid.tileprovider.util.MapParameterDescriptor;

public interface IMapViewObserver {
	   
    void newFrame(MapParameterDescriptor descriptor, Calendar dtg, int progressCounter);
    void newOverlay(MapGroup mapGroup, MapParameterDescriptor newOverlay, int arrayIndex);
    void showMenu(MapGroup mapGroup);
    void onPlayPause(boolean play);
    void onGoto(String dtg);

}
