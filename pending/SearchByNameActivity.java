// PENDING: a partial copy of src/main/java/de/evveza/SearchByNameActivity.java, which stays excluded
// from the build until [5 of 11] brings it in. It holds only the members that the settings screens'
// files reach, copied from that file; the screen itself is not here. Delete this file when the
// real one joins the build.
package de.evveza;

import de.evveza.model.AlertsProActivity;

public class SearchByNameActivity extends AlertsProActivity {
}
