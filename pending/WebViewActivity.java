// PENDING: a partial copy of src/main/java/de/evveza/WebViewActivity.java, which stays excluded from
// the build until [6 of 11] brings it in. It holds only what the account screens' files reach (the
// class, to open it); the screen itself is not here. Delete this file when the real one joins the
// build.
package de.evveza;

import de.evveza.model.AlertsProActivity;

public class WebViewActivity extends AlertsProActivity {
}
