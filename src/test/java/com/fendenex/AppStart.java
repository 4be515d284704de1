/*
 * Drives one launch of the main activity and prints the visible texts after each stage, so the
 * console shows what a user would see.
 */
package com.fendenex;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on Robolectric, its host here: Android's part of starting the launcher activity,
 * then the texts on screen. -Dclicks=OK,No clicks those buttons in turn. Run by the README's start
 * command (mvn test does not run it), with the server stand-in listening.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Host.device();
		Activity activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		print(activity);
		for (String text : System.getProperty("clicks", "").split(",")) {
			if (!text.isEmpty()) {
				System.out.println("--- click " + text);
				// Waits up to 300 steps for the text to appear so that a slow reply doesn't fail
				// the click; if it never shows, click throws.
				Host.shows(activity, text);
				Host.click(activity, text);
				print(activity);
			}
		}
	}

	private static void print(Activity activity) throws Exception {
		// 200 steps of 10 ms give the looper and the server's threads about two seconds to settle
		// before the screen is read.
		for (int i = 0; i < 200; i++)
			Host.step();
		for (String text : Host.texts(activity))
			if (!text.isEmpty())
				System.out.println(text);
	}
}
