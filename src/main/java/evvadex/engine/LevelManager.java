/*
 * Keeps named levels and the active name, which GameProcessor reads every frame. setActive only
 * starts a fade. process, run each frame, calls setActiveForced once the screen is fully dark, and
 * drawFade paints the black overlay, whose alpha rises and falls over FADE_TIME seconds each way.
 */
package evvadex.engine;

import evvadex.huntress.Hub;

import android.graphics.Canvas;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Knows the levels by name and switches the active one, at once or through a fade to black and
 * back. A switch releases the old level, loads the new one's file if it is not loaded yet and
 * starts it.
 */
public class LevelManager
{
	private static final float FADE_TIME = 0.3f;

	private final HashMap<String, BaseGameLevel> mLevels = new HashMap<String, BaseGameLevel>();
	private String mActive = "";
	private String mFadeTarget = null;
	private float mFadeTime = 0;

	public void link(String name, BaseGameLevel level)
	{
		mLevels.put(name, level);
	}

	public BaseGameLevel get(String name)
	{
		return mLevels.get(name);
	}

	public String getActiveGameName()
	{
		return mActive;
	}

	/** Loads the level's content ahead of time. */
	public void load(String name)
	{
		BaseGameLevel level = get(name);
		if (level == null || level.isContLoaded())
			return;
		try
		{
			level.load("xml/levels/" + name + ".xml");
		}
		catch (XmlPullParserException e)
		{
			Hub.Log(e);
		}
	}

	/** Fades to black, switches and fades back; input is dropped meanwhile. */
	public void setActive(String name)
	{
		mFadeTarget = name;
		mFadeTime = 0;
		Hub.FadeShown = true;
	}

	public void setActiveForced(String name)
	{
		BaseGameLevel old = get(mActive);
		if (old != null)
			old.done();
		mActive = name;
		// The file is read only if the level is not loaded; done on the old level has already
		// cleared that flag, so switching to the same name reloads it.
		load(name);
		get(name).init();
		Hub.Game.onAfterLevelInit(name);
	}

	public void loadGameData(String name, Object data)
	{
		BaseGameLevel level = get(name);
		if (level != null)
			level.loadData(data);
	}

	public Object getSaveGameData(String name)
	{
		BaseGameLevel level = get(name);
		return level == null ? null : level.getSaveData();
	}

	/** Advances a running fade; the switch happens when the screen is black. */
	public void process(float dt)
	{
		if (!Hub.FadeShown)
			return;
		float before = mFadeTime;
		mFadeTime += dt;
		// Comparing the times before and after catches the crossing exactly once, even with large
		// steps: with 0.2 s steps the time goes 0.2, then 0.4 (switch), then 0.6 (fade over).
		if (before < FADE_TIME && mFadeTime >= FADE_TIME)
			setActiveForced(mFadeTarget);
		if (mFadeTime >= 2 * FADE_TIME)
			Hub.FadeShown = false;
	}

	/** Darkens the screen while a fade runs. */
	public void drawFade(Canvas canvas)
	{
		if (!Hub.FadeShown)
			return;
		// At 0.45 s, k = 2 - 1.5 = 0.5, so the black overlay has alpha 127.
		float k = mFadeTime < FADE_TIME ? mFadeTime / FADE_TIME : 2 - mFadeTime / FADE_TIME;
		canvas.drawARGB((int) (255 * Math.max(0, Math.min(1, k))), 0, 0, 0);
	}
}
