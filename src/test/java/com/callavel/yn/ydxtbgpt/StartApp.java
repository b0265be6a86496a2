/*
 * Starts the app the way a launcher would: it finds the manifest's launcher activity, fills in the
 * server address, can log in and move on to the next screen, then prints what is shown and saves a
 * PNG of it under target.
 */
package com.callavel.yn.ydxtbgpt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The start: the host launches the manifest's launcher activity; mvn test -Dtest=StartApp [-Dserver=] [-Duser= -Dpassword=]. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The activity is looked up from this package's MAIN/LAUNCHER filter rather than named
		// here.
		String launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0).activityInfo.name;
		Activity shown = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), main).setup().get();
		// -Dserver overrides the address, which defaults to localhost:8080; no local JBIZ server
		// is started here, so something must answer at that address.
		String server = System.getProperty("server", "localhost:8080");
		((EditText) shown.findViewById(R.id.systemURL)).setText(server);
		// Login runs only when -Duser is given; a refused login starts nothing, so the launcher
		// screen stays shown, and the default empty password stops at the field check.
		if (System.getProperty("user") != null) {
			Jbiz.login(shown, server, System.getProperty("user"), System.getProperty("password", ""), false);
			Intent next = shadowOf(shown).getNextStartedActivity();
			if (next != null) {
				shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			}
		}
		System.out.println("Showing: " + shown.getClass().getSimpleName());
		View web = shown.findViewById(R.id.webViewMain);
		if (web != null) {
			System.out.println("WebView loaded: " + shadowOf((WebView) web).getLastLoadedUrl());
		}
		View root = shown.getWindow().getDecorView();
		// NATIVE graphics mode lets draw fill the bitmap with real pixels from the laid-out decor
		// view.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		try (FileOutputStream png = new FileOutputStream("target/" + shown.getClass().getSimpleName() + ".png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("Screen: target/" + shown.getClass().getSimpleName() + ".png");
	}
}
