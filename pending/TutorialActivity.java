// PENDING: a partial copy of src/main/java/de/evveza/TutorialActivity.java, which stays excluded
// from the build until [6 of 11] brings it in. SearchByNameFragment reaches only the class itself
// (its simple name tells where an added favourite came from); the screen itself is not here.
// Delete this file when the real one joins the build.
package de.evveza;

import de.evveza.model.AlertsProActivity;

public class TutorialActivity extends AlertsProActivity {
}
