/*
 * Drives the app's main activity under Robolectric as a user would, through Hub.Processor. Frames
 * run in fixed 0.05 s steps, with the main looper idled after each. Touches are given in 320x480
 * game coordinates and scaled to the processor's size, and dialogs are found and answered through
 * ShadowAlertDialog. start() must come first: it resets the drawn-frame count and sets controller
 * and activity, which leave() uses.
 */
package evvadex.huntress;

import static org.robolectric.Shadows.shadowOf;

import evvadex.engine.BaseGameLevel;
import evvadex.engine.GraphicElement;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the game from its start activity as a person would use it: frames with a fixed step,
 * touches at an element's place, keys and dialog buttons.
 */
public abstract class GameRun
{
	protected ActivityController<main> controller;
	protected main activity;
	/**
	 * Static because frames() is static; it counts frames from the last start() so that every
	 * fourth one is drawn.
	 */
	private static int frameCount;

	/** Starts (or starts again) the activity and lets the loading screen give way. */
	protected void start()
	{
		frameCount = 0;
		// setup() takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(main.class).setup();
		activity = controller.get();
	}

	/** Starts the app and makes a new profile "Ann" current in slot 0, at a level and portals passed. */
	protected void startWithProfile(int level, int portals)
	{
		start();
		frames(5f);
		Hub.Data.createProfile(0, "Ann");
		Hub.Data.getMainData().currentSlot = 0;
		// The profile is loaded, changed and saved again, so slot 0's file holds the given level
		// and portals.
		Hub.Data.loadProfile(0, false);
		Hub.Data.getProfileData().level = level;
		Hub.Data.getProfileData().portals_passed = portals;
		Hub.Data.saveProfile(0);
	}

	/** Leaves the app as Android does on going to the background: pause (which saves) and stop. */
	protected void leave()
	{
		controller.pause().stop();
		Hub.killNetThread();
	}

	@After
	public void stopThreads()
	{
		// Runs after every test, so a network thread does not outlive the test even when leave()
		// was not called.
		Hub.killNetThread();
	}

	/**
	 * Runs frames of 0.05 s; every fourth is drawn into a bitmap, as a device draws (the test
	 * surface gives no canvas, and the match-three level holds each drawn frame to 35 ms).
	 */
	protected static void frames(float seconds)
	{
		for (float t = 0; t < seconds; t += 0.05f)
		{
			Hub.Processor.frame(0.05f);
			if (++frameCount % 4 == 0)
				Hub.Processor.drawGame(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
			// Idling the main looper each frame runs work the app posted to it, such as showing a
			// dialog.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected static BaseGameLevel level()
	{
		return Hub.Levels.get(Hub.Levels.getActiveGameName());
	}

	protected static GraphicElement element(String name)
	{
		return level().getElement(name);
	}

	/** A touch down and up at a point of the 320x480 game screen. */
	protected static void tap(float x, float y)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(0.1f);
	}

	protected static void touch(int action, float x, float y)
	{
		// Example: on a 640x960 processor, a tap at (160, 240) is sent at (320, 480).
		float sx = Hub.Processor.getWidth() / 320f, sy = Hub.Processor.getHeight() / 480f;
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x * sx, y * sy, 0);
		Hub.Processor.dispatchTouchEvent(e);
		// The event came from the pool through obtain, so it is returned once dispatched.
		e.recycle();
	}

	/** Taps the middle of an element of the active level. */
	protected static void tap(String name)
	{
		GraphicElement e = element(name);
		tap(e.getX() + e.getWidth() / 2f, e.getY() + e.getHeight() / 2f);
	}

	protected static AlertDialog dialog()
	{
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Presses a button of the open dialog (AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
	protected static void answer(int button)
	{
		AlertDialog d = dialog();
		d.getButton(button).performClick();
		d.dismiss();
		// Reset so that the next dialog() call finds only a dialog opened after this one.
		ShadowAlertDialog.reset();
		frames(0.1f);
	}

	/** Types text into the open text dialog and presses OK. */
	protected static void enter(String text)
	{
		((EditText) shadowOf(dialog()).getView()).setText(text);
		answer(AlertDialog.BUTTON_POSITIVE);
	}
}
