/*
 * Checks the MainActivity tap game under Robolectric by running real activities against the
 * "SystemData" SharedPreferences and inspecting views and stored keys afterwards. Each test seeds
 * the stored level and the red tap count through start, then drives the screen with tap and lets
 * real time pass with play. Preferences are never cleared inside a test, so later parts of a test
 * see earlier writes.
 */
package com.lanbevo.clickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Kept so a test can destroy the activity it started and then check that nothing more happens.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("SystemData", Context.MODE_PRIVATE);
	}

	private void start(int current, int redNumber) {
		// commit writes synchronously, so the level is in place before setup makes the activity
		// read it.
		prefs().edit().putInt("current", current).commit();
		activity = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
		// Set after setup, so it overrides any value the activity gave it; the tests use 1 to turn
		// the first tap red and 50 to keep the button plain.
		activity.redNumber = redNumber;
	}

	// lets the game's own timers run for ms of real time, idling the main looper as a device does
	private static void play(long ms) throws InterruptedException {
		// Sleeps in real time between idles because the game's timers follow the wall clock, not
		// Robolectric's paused clock; the last idle runs whatever they posted at the end.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tap(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String startText(int level) {
		return activity.getString(R.string.score) + " " + level + "\n" + activity.getString(R.string.button_start);
	}

	private int background() {
		// Compares drawables by the resource they were inflated from.
		return shadowOf(activity.findViewById(R.id.button).getBackground()).getCreatedFromResId();
	}

	private void assertAdLoaded() {
		// The AdView's loadAd sets a plain colour background, so a ColorDrawable shows an ad was
		// requested.
		assertTrue(activity.findViewById(R.id.adView).getBackground() instanceof ColorDrawable);
	}

	@Test
	public void startShowsLevelOneOnFirstStart() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View button = activity.findViewById(R.id.button);
		assertEquals(activity.getString(R.string.default_timer), text(R.id.timerText));
		assertEquals(startText(1), text(R.id.button));
		assertEquals(R.drawable.button_state, background());
		// Integer division comes first: a 480 px wide screen gives 480 / 100 * 95 = 4 * 95 = 380,
		// not 456.
		int side = activity.getResources().getDisplayMetrics().widthPixels / 100 * 95;
		assertEquals(side, button.getWidth());
		assertEquals(side, button.getHeight());
		assertAdLoaded();
	}

	@Test
	public void tapsCountAndFirstTapStartsCountdown() throws Exception {
		start(2, 50);
		tap(R.id.button);
		assertEquals("1", text(R.id.button));
		assertEquals(1, prefs().getInt("current", 0));
		play(100);
		// After 100 ms the text has moved off its start, showing the first tap started the
		// countdown.
		assertTrue(text(R.id.timerText).startsWith("19:"));
		tap(R.id.button);
		assertEquals("2", text(R.id.button));
	}

	@Test
	public void holdingOffOnRedRaisesTheLevel() throws Exception {
		start(1, 1);
		tap(R.id.button);
		assertEquals(R.drawable.button_red, background());
		play(2100);
		assertEquals(2, prefs().getInt("current", 0));
		assertEquals(startText(2), text(R.id.button));
		assertEquals(R.drawable.button_state, background());
		assertEquals(activity.getString(R.string.default_timer), text(R.id.timerText));
	}

	@Test
	public void tapOnRedEndsTheGameAndStoresTheBestLevel() {
		start(3, 1);
		tap(R.id.button);
		tap(R.id.button);
		// The best level is stored under the key "hight" as spelled.
		assertEquals(3, prefs().getInt("hight", 0));
		assertEquals(activity.getString(R.string.hight) + "\n3", text(R.id.highLevel));
		assertEquals(activity.getString(R.string.score) + "\n3", text(R.id.currentLevel));
		assertTrue(activity.findViewById(R.id.imageView).getAnimation() instanceof AlphaAnimation);
		assertAdLoaded();
	}

	@Test
	public void gameOverRules() throws Exception {
		// a round left mid-way is not lost later on the closed screen
		start(40, 50);
		tap(R.id.button);
		// Destroying the activity before the round ends must also stop its timer's effects.
		controller.destroy();
		play(700);
		assertFalse(prefs().contains("hight"));
		// a stored level of 40 leaves a 500 ms round, lost once without a tap on red, even with the UI thread busy
		start(40, 50);
		tap(R.id.button);
		// Sleeping without idling keeps queued work waiting, as a busy UI thread would, while the
		// round's time runs out.
		Thread.sleep(700);
		// Runs tasks one at a time, stopping as soon as the game-over screen has replaced the
		// button.
		while (activity.findViewById(R.id.button) != null) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		View image = activity.findViewById(R.id.imageView);
		// Drains whatever is left; the same image view must remain, so no second game-over screen
		// is built.
		play(0);
		assertSame(image, activity.findViewById(R.id.imageView));
		assertEquals(activity.getString(R.string.score) + "\n40", text(R.id.currentLevel));
		// the best level is written only when it is beaten
		start(3, 1);
		tap(R.id.button);
		tap(R.id.button);
		// 40 survives from the earlier part of this test, and the lower final level 3 does not
		// overwrite it.
		assertEquals(40, prefs().getInt("hight", 0));
		assertEquals(activity.getString(R.string.hight) + "\n40", text(R.id.highLevel));
	}

	@Test
	public void imageStartsAgainAtLevelOneOnlyAfterItsFadeIn() throws Exception {
		start(2, 1);
		tap(R.id.button);
		// Threads that exist only after the losing tap are taken as the game-over timers.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		tap(R.id.button);
		Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
		timers.removeAll(before);
		tap(R.id.imageView);
		// A tap on the image before its fade-in ends must not start a new game.
		assertNull(activity.findViewById(R.id.button));
		play(2600);
		// the game-over timers end once run
		for (Thread timer : timers) {
			timer.join(500);
			assertFalse(timer.isAlive());
		}
		// The stored level is reset to 1 after a loss.
		assertEquals(1, prefs().getInt("current", 0));
		tap(R.id.imageView);
		assertEquals(startText(1), text(R.id.button));
	}

	@Test
	public void startingAgainOpensAtTheStoredLevel() throws Exception {
		start(1, 1);
		tap(R.id.button);
		play(2100);
		// A fresh activity must read the level 2 the earlier round stored.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(startText(2), text(R.id.button));
	}
}
