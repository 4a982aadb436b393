/*
 * Runs a tapping game on one full-screen square button: the first tap starts a countdown, each tap
 * raises a counter shown on the button, and reaching a hidden random target turns the button red
 * with two seconds left. If time runs out while red, the player goes up a level and a new step
 * begins; tapping while red, or running out before red, ends the game. A Timer posts a UI-thread
 * tick every 10 ms, sharing count, redState, timeStart and timeLeft with the click handler.
 * Current and best levels persist in the "SystemData" preferences.
 */
package com.lanbevo.clickit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

	/**
	 * Countdown length in ms at level 1; initStep shortens it per level.
	 */
	final int timeLimit = 20000;//ms
	int redLimit = 50;

	int redNumber;
	int count;

	boolean redState;

	long timeStart;
	/**
	 * Length of the current phase, counted from timeStart; the time left is timeLeft minus the
	 * time elapsed since timeStart.
	 */
	long timeLeft;

	int level;

	/**
	 * Timer of the current step, kept so onDestroy can cancel it; initComponents replaces it on
	 * each step.
	 */
	Timer timer;

	private void initGame() {
		// Resumes from the stored level, which the game-over screen resets to 1.
		level = getCurrent();
		initStep();
	}

	private void initStep() {
		// The target falls in 1..redLimit, so 1 to 50 taps.
		redNumber = new Random().nextInt(redLimit) + 1;
		count = 0;
		redState = false;
		// Each level takes 500 ms off: level 1 gets 20000 ms, level 5 gets 18000 ms.
		timeLeft = timeLimit - level * 500 + 500;

		final Button button = (Button) findViewById(R.id.button);

		if (button != null) {
			Point size = new Point();
			getWindowManager().getDefaultDisplay().getSize(size);
			// Integer division runs first, so a 1080 px wide screen gives 1080/100*95 = 950 px per
			// side.
			button.setWidth(size.x / 100 * 95);
			button.setHeight(size.x / 100 * 95);
			button.setBackgroundResource(R.drawable.button_state);
			String txt = getResources().getString(R.string.score) + " " + level + "\n" + getResources().getString(R.string.button_start);
			button.setText(txt);
			initComponents();
		}
	}

	private void initMainActivity() {

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.main, null, false);
		view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in));
		setContentView(view);

		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();

		// The game only starts once the ad view is found in the inflated layout.
		if (mAdView != null) {
			mAdView.loadAd(adRequest);
			initGame();
		}
	}

	private void initComponents() {
		final Button button = (Button) findViewById(R.id.button);
		final TextView timerText = (TextView) findViewById(R.id.timerText);

		//TODO: возможно не здесь нужна проверка:)
		if (button != null && timerText != null) {

			// A fresh Timer per step, because a cancelled Timer cannot schedule tasks again.
			final Timer timer = new Timer();
			this.timer = timer;

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {


					// count is 0 only before the first tap of a step, so the countdown starts
					// once; storing 1 here means a step left unfinished resumes at level 1 on the
					// next launch.
					if (count == 0) {
						timeStart = System.currentTimeMillis();
						setCurrent(1);

						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (count != 0) {
											// For example, timeLeft 2000 with 1500 ms elapsed
											// gives 500 ms left.
											long timeMoment = timeLeft - System.currentTimeMillis() + timeStart;
											timerText.setText(timeFormat((int) timeMoment));
											if (timeMoment < 0) {
												timer.cancel();
												// ticks already posted find count 0 and do nothing
												count = 0;
												// Surviving the red phase wins the level; running
												// out before red loses.
												if (redState) {
													levelUp();
												} else {
													gameOver();
												}
											}
										}
									}
								});
							}
						}, 0, 10);
					}

					if (redState) {
						timer.cancel();
						gameOver();
					}

					button.setText(String.format("%d", ++count));

					// Reaching the target starts the red phase, restarting the countdown at 2000
					// ms whatever was left.
					if (count == redNumber) {
						redState = true;
						timeLeft = 2000;
						timeStart = System.currentTimeMillis();
						button.setBackgroundResource(R.drawable.button_red);
					}
				}
			});

			timerText.setText(getResources().getString(R.string.default_timer));
		}
	}

	/**
	 * Formats milliseconds as two-digit seconds and hundredths: 12345 gives "12:34", and 5070
	 * gives "05:07".
	 */
	private String timeFormat(int timeMoment) {
		String secString;
		String msecString;

		int sec = timeMoment / 1000;

		if (sec < 10) {
			secString = "0" + sec;
		} else {
			secString = sec + "";
		}

		int msec = timeMoment % 1000 / 10;

		if (msec < 10) {
			msecString = "0" + msec;
		} else {
			msecString = msec + "";
		}

		return secString + ":" + msecString;
	}

	private void initGameOverActivity() {

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.game_over, null, false);
		view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out));
		setContentView(view);
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();

		if (mAdView != null) {
			mAdView.loadAd(adRequest);

			// Read before the delayed reset below, so the screen shows the level just reached.
			final int current = getCurrent();
			final int hight = getHight();

			final Timer timer = new Timer();
			// After 500 ms, sets the level back to 1 in memory and storage, so the next game
			// starts from the first level.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							level = 1;
							setCurrent(level);
						}
					});
					timer.cancel();
				}
			}, 500);

			ImageView button = (ImageView) findViewById(R.id.imageView);

			TextView hLevel = (TextView) findViewById(R.id.highLevel);

			if (hLevel != null) {
				String txt = getResources().getString(R.string.hight) + "\n" + hight;
				hLevel.setText(txt);
			}


			TextView cLevel = (TextView) findViewById(R.id.currentLevel);

			if (cLevel != null) {
				String txt = getResources().getString(R.string.score) + "\n" + current;
				cLevel.setText(txt);
			}


			if (button != null) {

				// The fade ends at 1500 + 1000 = 2500 ms, the same delay as fadeTimer below;
				// setFillAfter keeps the image opaque afterwards.
				AlphaAnimation animationIn = new AlphaAnimation(0.2f, 1f);
				animationIn.setDuration(1000);
				animationIn.setStartOffset(1500);
				animationIn.setFillAfter(true);

				button.setAnimation(animationIn);

				// the image only reacts to clicks once the fade-in has finished
				timeOut = false;
				final Timer fadeTimer = new Timer();
				fadeTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						timeOut = true;
						fadeTimer.cancel();
					}
				}, 2500);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (timeOut) {
							initMainActivity();
						}
					}
				});
			}
		}
	}

	boolean timeOut;

	private void gameOver() {

		// The best level is replaced only when beaten; it defaults to 1.
		if (getHight() < level) {
			setHight();
		}

		setCurrent(level);

		initGameOverActivity();
	}

	private void levelUp() {
		// Rebuilding the step also makes a new Timer and click listener.
		level++;
		setCurrent(level);
		initStep();
	}

	/**
	 * Writes the level field; apply updates the in-memory preferences at once and the disk
	 * asynchronously.
	 */
	private void setHight() {
		SharedPreferences sharedPref = getSharedPreferences("SystemData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("hight", level);
		editor.apply();
	}

	private void setCurrent(int level) {
		SharedPreferences sharedPref = getSharedPreferences("SystemData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("current", level);
		editor.apply();
	}

	private int getHight() {
		SharedPreferences sharedPref = getSharedPreferences("SystemData", Context.MODE_PRIVATE);
		return sharedPref.getInt("hight", 1);
	}

	private int getCurrent() {
		SharedPreferences sharedPref = getSharedPreferences("SystemData", Context.MODE_PRIVATE);
		return sharedPref.getInt("current", 1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full screen is set before the layout is shown.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		initMainActivity();
	}

	@Override
	protected void onDestroy() {
		// Stops the step's ticks so none are posted after destruction.
		timer.cancel();
		super.onDestroy();
	}
}
