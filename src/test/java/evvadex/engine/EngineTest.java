/*
 * Robolectric tests of the engine rules. Each test starts the main activity so Hub is filled. It
 * then drives elements, levels, the delayed caller and the game processor directly, calling frame
 * to run the game thread's work by hand. The checks cover positions, colours, draw order, message
 * delivery and level switching. Probe acts as a level and records every message it handles. The
 * net thread is stopped after each test.
 */
package evvadex.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import evvadex.huntress.Hub;
import evvadex.huntress.MainGame;
import evvadex.huntress.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules of the engine that the game's levels rest on. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest
{
	/** A level that records what it is sent. */
	static class Probe extends BaseGameLevel
	{
		ArrayList<Integer> got = new ArrayList<Integer>();
		ArrayList<int[]> touches = new ArrayList<int[]>();
		int inits = 0;

		public void init() { inits++; }
		public void afterContLoad() { }
		public boolean handle(GameProcessor.ControlMessage m)
		{
			// Packs message and val0 into one number: 8000 + index means message 8 with that
			// index, and 7000 means message 7 with val0 0.
			got.add(m.message * 1000 + m.val0);
			touches.add(new int[] {m.message, m.val1, m.val2});
			return false;
		}
		public void draw(Canvas c) { drawAll(c); }
		public void process(float dt) { }
	}

	@Before
	public void startGame()
	{
		// setup takes the activity through create, start and resume, so onCreate fills Hub before
		// each test.
		Robolectric.buildActivity(main.class).setup();
	}

	@After
	public void stopThreads()
	{
		Hub.killNetThread();
	}

	private static GraphicElement element(String name)
	{
		return new Sprite(name, 10, 10, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void timedChangesEndOnTheirTargetInEveryModeAndThereAndBackReturns()
	{
		// For each of the three easing modes, half the time must leave x strictly between start
		// and target. Once 1.1 s have passed, the element must sit exactly on 100, 50.
		for (int mode = 1; mode <= 3; mode++)
		{
			GraphicElement e = element("s");
			e.setPos(100, 50, 1f, mode);
			e.processBase(0.5f);
			assertTrue(e.getX() > 0 && e.getX() < 100);
			e.processBase(0.6f);
			assertEquals(100, e.getX(), 0.001f);
			assertEquals(50, e.getY(), 0.001f);
		}
		GraphicElement e = element("s");
		// Mode 4 goes out and back: after 0.5 of the 1 s the scale reaches 3, and after the full
		// second it is back at 1.
		e.setScale(3, 3, 1f, 4);
		e.processBase(0.5f);
		assertEquals(3, e.mScaleX, 0.01f);
		e.processBase(0.5f);
		assertEquals(1, e.mScaleX, 0.001f);
	}

	@Test
	public void anUntimedSetEndsARunningTimedOne()
	{
		GraphicElement e = element("s");
		e.setPos(100, 100, 1f);
		e.processBase(0.2f);
		e.setPos(5, 6);
		e.processBase(1f);
		assertEquals(5, e.getX(), 0.001f);
		assertEquals(6, e.getY(), 0.001f);
		e.setColor(1, 1, 1, 1, 1f);
		// The untimed setColor replaces the running fade, so alpha 0.5 holds as 127 (0.5 × 255,
		// truncated) even after the fade's second has passed.
		e.setColor(0.5f, 0, 0, 0);
		e.processBase(1f);
		assertEquals(127, e.getPaint().getColor() >>> 24);
	}

	@Test
	public void generatorsDriveTheColourAndTheDrawnPosition()
	{
		GraphicElement e = element("s");
		e.setColorGen(new GraphicElement.CallBack4Param()
		{
			public float[] generate(float q, float a, float r, float g, float b) { return new float[] {0.2f, 1, 0, 0}; }
		});
		e.mPosGen = new GraphicElement.CallBack2Param()
		{
			public float[] generate(float q, float x, float y) { return new float[] {7, 0}; }
		};
		e.setPos(10, 10);
		e.processBase(0.1f);
		// The colour generator's alpha 0.2 gives 51 of 255, and its red 1 gives 255.
		assertEquals(51, e.getPaint().getColor() >>> 24);
		assertEquals(255, e.getPaint().getColor() >> 16 & 0xFF);
		final float[] moved = {0, 0};
		e.draw(new Canvas()
		{
			@Override
			public void translate(float dx, float dy)
			{
				moved[0] += dx;
				moved[1] += dy;
			}
		});
		// The position generator's offset of 7 applies only while drawing: x 10 translates by 17,
		// while y stays at 10.
		assertEquals(17, moved[0], 0.001f);
		assertEquals(10, moved[1], 0.001f);
	}

	@Test
	public void selectiveLoadKeepsFileOrderAndOnlyTheNamedElements() throws Exception
	{
		Probe p = new Probe();
		// Only the four named elements load, and they come back in the order the file lists them,
		// not the order they were asked for.
		p.load("xml/levels/pyramid.xml", new String[] {"fb", "f1", "bg1", "21"});
		assertTrue(p.isContLoaded());
		assertEquals(4, p.getGraphicElementsArray().length);
		String[] names = new String[4];
		for (int i = 0; i < 4; i++)
			names[i] = p.getElement(i).getName();
		assertArrayEquals(new String[] {"bg1", "21", "f1", "fb"}, names);
		assertNull(p.getElement("bg"));
	}

	@Test
	public void resortArrayDrawsByZOrderAndBringToFrontPutsOnTop()
	{
		Probe p = new Probe();
		GraphicElement a = element("a"), b = element("b"), c = element("c");
		p.addElement(a);
		p.addElement(b);
		p.addElement(c);
		a.setZOrder(10);
		// With z order 10, a moves after b and c, which keep their order. Later slots are drawn
		// later, and bringToFront moves b to the last slot.
		p.resortArray();
		assertArrayEquals(new GraphicElement[] {b, c, a}, p.getGraphicElementsArray());
		p.bringToFront("b");
		assertArrayEquals(new GraphicElement[] {c, a, b}, p.getGraphicElementsArray());
	}

	/** The probe, loaded with the menu's file, made the active level. */
	private static Probe activeProbe() throws Exception
	{
		Probe p = new Probe();
		p.load("xml/levels/menu.xml");
		Hub.Levels.link("probe", p);
		Hub.Levels.setActiveForced("probe");
		return p;
	}

	private static void touchDown(GraphicElement e)
	{
		Hub.Processor.postMessage(4, 0, (int) e.getX() + 2, (int) e.getY() + 2);
		Hub.Processor.frame(0.05f);
	}

	@Test
	public void onlyAVisibleEnabledButtonSendsMessage8WithItsIndex() throws Exception
	{
		Probe p = activeProbe();
		GuiButton b = (GuiButton) p.getElement("but_exit");
		b.setVisible(false);
		// Both the hidden button and the disabled one must ignore the touch; only the third touch
		// may post message 8.
		touchDown(b);
		b.setVisible(true);
		p.setAllGuiEnabled(false);
		touchDown(b);
		assertFalse(p.got.contains(8000 + p.mGraphicElements.indexOf(b)));
		p.setAllGuiEnabled(true);
		touchDown(b);
		assertTrue(p.got.contains(8000 + p.mGraphicElements.indexOf(b)));
	}

	@Test
	public void aTaskRunsOnceAfterItsGameTimeAndNotAfterItsOwnerIsKilled()
	{
		DelayedCaller dc = new DelayedCaller();
		final int[] runs = {0, 0};
		Object owner = new Object();
		dc.addInlineTask(this, new Runnable() { public void run() { runs[0]++; } }, 1f);
		dc.addInlineTask(owner, new Runnable() { public void run() { runs[1]++; } }, 1f);
		dc.process(0.9f);
		assertEquals(0, runs[0]);
		// Killing the owner before its task falls due cancels that task. The other task fires once
		// when time passes 1 s and does not fire again by 6.1 s.
		dc.killAllObjectTasks(owner);
		dc.process(0.2f);
		dc.process(5f);
		assertArrayEquals(new int[] {1, 0}, runs);
	}

	@Test
	public void setActiveSwitchesAfterTheFadeAndSetActiveForcedAtOnce() throws Exception
	{
		final ArrayList<String> started = new ArrayList<String>();
		Hub.Game = new MainGame()
		{
			@Override
			public void onAfterLevelInit(String name)
			{
				started.add(name);
			}
		};
		Probe p = activeProbe();
		Probe q = new Probe();
		Hub.Levels.link("other", q);
		Hub.Levels.setActive("other");
		// A message posted during the fade must not reach the fading level. The switch to the
		// other level completes within the next 20 frames of 0.05 s.
		Hub.Processor.postMessage(3, 0, 1, 1);
		Hub.Processor.frame(0.05f);
		assertEquals("probe", Hub.Levels.getActiveGameName());
		assertTrue(Hub.FadeShown);
		for (int i = 0; i < 20; i++)
			Hub.Processor.frame(0.05f);
		assertEquals("other", Hub.Levels.getActiveGameName());
		assertEquals(1, q.inits);
		assertFalse(Hub.FadeShown);
		assertFalse(p.isContLoaded());
		assertTrue("input is dropped during the fade", p.got.isEmpty());
		Hub.Levels.setActiveForced("probe");
		assertEquals("probe", Hub.Levels.getActiveGameName());
		assertEquals(0, q.got.size());
		// onAfterLevelInit ran for probe, other and probe again, once for each level entered.
		assertEquals(java.util.Arrays.asList("probe", "other", "probe"), started);
	}

	@Test
	public void aTouchOnAViewOfAnotherSizeArrivesInGameCoordinates() throws Exception
	{
		Probe p = activeProbe();
		// The 640x960 view is twice the 320x480 game space, so a touch at 320, 480 arrives as 160,
		// 240.
		Hub.Processor.layout(0, 0, 640, 960);
		long now = SystemClock.uptimeMillis();
		Hub.Processor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 320, 480, 0));
		Hub.Processor.frame(0.05f);
		assertEquals(4, p.touches.get(0)[0]);
		assertEquals(160, p.touches.get(0)[1]);
		assertEquals(240, p.touches.get(0)[2]);
	}

	@Test
	public void aDialogButtonArrivesAsMessage7WithTheEnteredText() throws Exception
	{
		Probe p = activeProbe();
		Utils.launchQueryTextBox("Name?", "x", 21, 22);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("Ann");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the click queued on the UI thread before frame
		// delivers message 7 to the probe.
		shadowOf(Looper.getMainLooper()).idle();
		Hub.Processor.frame(0.05f);
		assertTrue(p.got.contains(7000));
		assertEquals(21, p.touches.get(p.touches.size() - 1)[1]);
		assertEquals("Ann", Hub.Processor.getThread().getLastQueryValue());
	}
}
