/*
 * Runs the game on its own thread over a SurfaceView. Touch events from the UI thread become
 * ControlMessages in a concurrent queue. Each pass of GameThread.run measures the elapsed time and
 * calls frame. frame smooths that time, delivers queued messages and button presses to the active
 * level, runs delayed tasks, the level manager and the level, then draws through drawGame.
 * killThread stops the loop and waits for it.
 */
package evvadex.engine;

import evvadex.huntress.Hub;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The game's view, its message queue and the game thread. The game is laid out on a 320x480
 * screen that is scaled to the view. Each frame hands the queued messages to the active level,
 * runs the due delayed tasks, advances the level and draws it.
 */
public class GameProcessor extends SurfaceView implements SurfaceHolder.Callback
{
	public static final int WIDTH = 320;
	public static final int HEIGHT = 480;

	/**
	 * 1 key up, 2 key down (val1 key code), 3 touch up, 4 touch down, 5 touch move (val1, val2 the
	 * point on the 320x480 screen), 7 a dialog's answer (val1 its code), 8 a GUI element pressed
	 * (val0 its index in the level).
	 */
	public static class ControlMessage
	{
		public int message;
		public int val0;
		public int val1;
		public int val2;

		public ControlMessage(int message, int val0, int val1, int val2)
		{
			this.message = message;
			this.val0 = val0;
			this.val1 = val1;
			this.val2 = val2;
		}
	}

	public class GameThread extends Thread
	{
		private volatile boolean mPaused = false;
		private volatile boolean mKilled = false;
		volatile String mLastQueryValue = "";

		public void pause()
		{
			mPaused = true;
		}

		public void unpause()
		{
			mPaused = false;
		}

		/** The text last entered in a text dialog. */
		public String getLastQueryValue()
		{
			return mLastQueryValue;
		}

		@Override
		public void run()
		{
			Hub.ResetTimer();
			while (Hub.ThreadRun && !mKilled)
			{
				if (mPaused)
				{
					sleepMs(20);
					Hub.ResetTimer();
					continue;
				}
				Hub.CurTime = System.currentTimeMillis();
				float elapsed = (Hub.CurTime - Hub.LastTime) / 1000f;
				Hub.LastTime = Hub.CurTime;
				try
				{
					// Elapsed time is capped at 0.1 s, so a long stall counts as one short step;
					// when no frame was drawn the loop sleeps 16 ms instead of spinning.
					if (!frame(Math.min(elapsed, 0.1f)))
						sleepMs(16);
				}
				catch (RuntimeException e)
				{
					// A runtime exception ends only the current frame; it is logged and the loop
					// goes on.
					Hub.Log(e);
				}
			}
		}
	}

	private final ConcurrentLinkedQueue<ControlMessage> mMessages = new ConcurrentLinkedQueue<ControlMessage>();
	private final GameThread mThread = new GameThread();

	public GameProcessor(Context context)
	{
		super(context);
		getHolder().addCallback(this);
		setFocusable(true);
	}

	public GameThread getThread()
	{
		return mThread;
	}

	public void killThread()
	{
		mThread.mKilled = true;
		Hub.ThreadRun = false;
		// Joining from the game thread itself would wait forever, so in that case only the flags
		// are set.
		if (Thread.currentThread() != mThread)
		{
			try
			{
				mThread.join();
			}
			catch (InterruptedException e)
			{
				Hub.Log(e);
			}
		}
	}

	private static void sleepMs(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			// the loop checks its flags again
		}
	}

	public void postMessage(int message, int val0, int val1, int val2)
	{
		mMessages.add(new ControlMessage(message, val0, val1, val2));
	}

	private BaseGameLevel activeLevel()
	{
		return Hub.Levels.get(Hub.Levels.getActiveGameName());
	}

	/**
	 * One frame of elapsed seconds. Returns whether it was drawn (the surface gave a canvas). A
	 * frame stops where the game is exited.
	 */
	public boolean frame(float elapsed)
	{
		// Exponential smoothing of the step: TimerInertness weighs the previous quantum and the
		// remainder weighs the new elapsed time, so one slow frame shifts the quantum only partly.
		Hub.TimeQuantum = Hub.TimeQuantum * Hub.TimerInertness + elapsed * (1 - Hub.TimerInertness);
		for (ControlMessage m = mMessages.poll(); m != null && !mThread.mKilled; m = mMessages.poll())
		{
			BaseGameLevel level = activeLevel();
			// Messages taken during a fade, or while there is no active level, are dropped rather
			// than kept for later.
			if (Hub.FadeShown || level == null)
				continue;
			level.handle(m);
			// A touch down also becomes a button press, but only if handling it did not switch the
			// level.
			if (m.message == 4 && level == activeLevel())
				pressButton(level, m.val1, m.val2);
		}
		if (mThread.mKilled)
			return false;
		Hub.CallManager.process(Hub.TimeQuantum);
		Hub.Levels.process(Hub.TimeQuantum);
		BaseGameLevel level = activeLevel();
		if (level != null)
			level.processBase(Hub.TimeQuantum);
		Canvas c = getHolder().lockCanvas();
		if (c == null)
			return false;
		try
		{
			drawGame(c);
		}
		finally
		{
			getHolder().unlockCanvasAndPost(c);
		}
		return true;
	}

	/** Sends message 8 for the topmost visible, enabled button under the point. */
	private void pressButton(BaseGameLevel level, int x, int y)
	{
		GraphicElement[] arr = level.getGraphicElementsArray();
		// Walking the drawing array from its end tests the topmost element first, and the first
		// hit ends the search, so buttons overlapped beneath it are not pressed. val0 is the index
		// in file order.
		for (int i = arr.length - 1; i >= 0; i--)
		{
			if (arr[i] instanceof GuiButton)
			{
				GuiButton b = (GuiButton) arr[i];
				if (b.isVisible() && b.isEnabled() && b.contains(x, y))
				{
					level.handle(new ControlMessage(8, level.mGraphicElements.indexOf(b), x, y));
					return;
				}
			}
		}
	}

	/** Draws the active level, scaled from 320x480 to the canvas. */
	public void drawGame(Canvas canvas)
	{
		canvas.save();
		canvas.scale(canvas.getWidth() / (float) WIDTH, canvas.getHeight() / (float) HEIGHT);
		canvas.drawRGB(0, 0, 0);
		BaseGameLevel level = activeLevel();
		// Nothing of the level is drawn until its file has been loaded; the fade is drawn on top
		// either way.
		if (level != null && level.isContLoaded())
			level.draw(canvas);
		Hub.Levels.drawFade(canvas);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// View pixels map to the 320x480 layout, so on a 640-wide view a touch at x 320 becomes
		// 160. A zero view size, before layout, leaves the coordinate as it is.
		int x = (int) (event.getX() * WIDTH / (getWidth() > 0 ? getWidth() : WIDTH));
		int y = (int) (event.getY() * HEIGHT / (getHeight() > 0 ? getHeight() : HEIGHT));
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN: postMessage(4, 0, x, y); break;
		case MotionEvent.ACTION_UP: postMessage(3, 0, x, y); break;
		case MotionEvent.ACTION_MOVE: postMessage(5, 0, x, y); break;
		}
		// Touch events come fast; a short sleep keeps them from flooding the game thread.
		sleepMs(Hub.TouchSleepInterval);
		return true;
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		// A thread can be started only once, so a surface created again later does not start it.
		if (mThread.getState() == Thread.State.NEW)
			mThread.start();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}
}
