/*
 * Host for the README's start command, standing in for the phone: it launches the manifest's
 * launcher activity under Robolectric, lets it load, prints the texts on screen and writes a PNG of
 * the screen to target/start-screen.png. As the phone's store app it provides the store's billing
 * stand-in (stubs' StoreBillingService, unpaid). It is run by name (-Dtest=StartApp), not as a test.
 */
package de.evveza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingService;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		installStore();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		View screen = activity.getWindow().getDecorView();

		// let it load: run the UI thread until the texts stay the same for two seconds
		List<String> texts = new ArrayList<>();
		long stableSince = System.currentTimeMillis();
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - stableSince < 2000) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
			List<String> now = new ArrayList<>();
			collectTexts(screen, now);
			if (!now.equals(texts)) {
				texts = now;
				stableSince = System.currentTimeMillis();
			}
		}
		for (String text : texts) {
			System.out.println(text);
		}

		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to target/start-screen.png");
	}

	/**
	 * The phone's store app: its billing service answers the app's bind to
	 * com.android.vending.billing.InAppBillingService.BIND in com.android.vending.
	 */
	public static void installStore() {
		StoreBillingService store = Robolectric.setupService(StoreBillingService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", StoreBillingService.class.getName()), store.onBind(null));
	}

	private static void collectTexts(View view, List<String> texts) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
