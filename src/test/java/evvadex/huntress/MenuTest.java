/*
 * Taps through the main menu. Credits scroll into place, and a tap on them or on Scores starts a
 * view intent. A sound asked for before it is loaded plays once on load. Exit, once confirmed,
 * finishes the activity and is remembered at the next start.
 */
package evvadex.huntress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** The main menu's Credits, Scores and Exit, and its button sound. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends GameRun
{
	@Test
	public void creditsRollInTheirTapOpensTheWebPageAndMainMenuReturns()
	{
		start();
		frames(5f);
		tap("but_credits");
		frames(4f);
		assertTrue(element("text_credits").isVisible());
		// After 4 s of frames the credits text has come to rest at y 160.
		assertEquals(160, element("text_credits").getY(), 0.5f);
		tap("text_credits");
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		tap("but_main_menu");
		frames(3f);
		assertFalse(element("text_credits").isVisible());
		assertTrue(element("but_play").isVisible());
	}

	@Test
	public void scoresOpenTheScoresPageForTheProfileName()
	{
		start();
		Hub.Data.getProfileData().name = "Ann Lee";
		frames(5f);
		tap("but_scores");
		Intent web = shadowOf(activity).getNextStartedActivity();
		// The name travels in query parameter n with its space intact.
		assertEquals("Ann Lee", web.getData().getQueryParameter("n"));
	}

	@Test
	public void aSoundAskedForWhileLoadingPlaysOnceWhenLoaded()
	{
		start();
		frames(5f);
		// The pool is a private field, read by reflection to reach its shadow.
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(Hub.Sound, "mPool"));
		tap("but_scores");
		tap("but_scores");
		assertFalse(pool.wasResourcePlayed(R.raw.menu_btn));
		pool.notifyResourceLoaded(R.raw.menu_btn, true);
		// Two requests made before loading still give exactly one playback.
		assertEquals(1, pool.getResourcePlaybacks(R.raw.menu_btn).size());
	}

	@Test
	public void exitAsksFinishesAndTheNextStartShowsTheMenu()
	{
		start();
		frames(5f);
		tap("but_exit");
		assertEquals("Exit game?", shadowOf(dialog()).getMessage().toString());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		leave();
		// leave() pauses, which saves, so the new start reads userExit back as true.
		start();
		assertTrue(Hub.Data.getMainData().userExit);
		frames(3f);
		assertEquals("menu", Hub.Levels.getActiveGameName());
	}
}
