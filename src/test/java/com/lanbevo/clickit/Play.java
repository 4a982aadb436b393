/*
 * Runs MainActivity as an interactive console game by wrapping a single Robolectric test. A reader
 * thread turns each input line into a tap on a queue, and the test thread polls that queue,
 * clicks, idles the main looper and prints the screen's texts. Preferences live on a symbolic
 * link, so the level and best score survive from one run to the next.
 */
package com.lanbevo.clickit;

import static org.robolectric.Shadows.shadowOf;

import android.app.QueuedWork;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// The start: MainActivity under Robolectric, its main looper run in real time. Each line on standard input
// taps what the screen offers (the button, else the image); the screen's texts print whenever they change.
@RunWith(RobolectricTestRunner.class)
public class Play {

	/**
	 * Runs through JUnit so the RobolectricTestRunner sets up Android; the exit code is 0 only
	 * when the test passed.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Play.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void play() throws Exception {
		// keeps the app's SharedPreferences in target/shared_prefs from one start to the next, as a phone does
		File prefs = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs");
		File kept = new File("target/shared_prefs").getAbsoluteFile();
		kept.mkdirs();
		prefs.getParentFile().mkdirs();
		// Removes any existing entry, so the symbolic link can take its place.
		prefs.delete();
		Files.createSymbolicLink(prefs.toPath(), kept.toPath());

		final LinkedBlockingQueue<String> taps = new LinkedBlockingQueue<>();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Every line counts as one tap whatever it contains; "end" follows at end of
				// input.
				for (Scanner in = new Scanner(System.in); in.hasNextLine(); in.nextLine()) {
					taps.add("tap");
				}
				taps.add("end");
			}
		}).start();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		String shown = null;
		// The 10 ms poll keeps the looper idled even without input; the first pass has no tap, so
		// the opening screen is printed at once.
		for (String tap = null; !"end".equals(tap); tap = taps.poll(10, TimeUnit.MILLISECONDS)) {
			if (tap != null) {
				View button = activity.findViewById(R.id.button);
				(button != null ? button : activity.findViewById(R.id.imageView)).performClick();
			}
			shadowOf(Looper.getMainLooper()).idle();
			String texts = texts(activity.findViewById(android.R.id.content)).trim();
			if (!texts.equals(shown)) {
				System.out.println(shown = texts);
			}
		}
		// Lets pending asynchronous preference writes finish before the program exits.
		QueuedWork.waitToFinish();
	}

	private static String texts(View view) {
		// Newlines are flattened to spaces and each text ends with " | ", so one screen prints as
		// one line.
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString().replace('\n', ' ') + " | ";
		}
		String texts = "";
		// Walks children depth-first in layout order; a view that is neither a TextView nor a
		// ViewGroup adds nothing.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts += texts(((ViewGroup) view).getChildAt(i));
		}
		return texts;
	}
}
