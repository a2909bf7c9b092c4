/*
 * Robolectric tests of starting the game and of what survives leaving it and starting again. Each
 * test relies on GameRun's start, frames and leave helpers and checks Hub's state: the active
 * level, the audio volume, the board of a level left mid-play and the profile data. The last test
 * damages a profile file on disk to show that loading falls back to its backup.
 */
package evvadex.huntress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starting, leaving inside a level and starting again, and what is saved on leaving (also the volume). */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends GameRun
{
	@Test
	public void startShowsLoadingThenMenuWithItsButtons()
	{
		start();
		// The loading level is active straight after start, and the menu replaces it within 3.5
		// seconds of game time.
		assertEquals("loading", Hub.Levels.getActiveGameName());
		frames(3.5f);
		assertEquals("menu", Hub.Levels.getActiveGameName());
		for (String b : new String[] {"but_play", "but_profile", "but_play_surv", "but_scores", "but_credits", "but_exit"})
			assertTrue(b, element(b).isVisible());
	}

	@Test
	public void volumeKeysMakeAGameStartedSilentAudibleAndTheNextStartKeepsIt()
	{
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// Music volume is set to 0 before start, so the game begins with volume 0.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		start();
		assertEquals(0, Hub.AudioVolume);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Two volume-up presses take the game's volume from 0 to 2 and also raise the device's
		// music stream.
		assertEquals(2, Hub.AudioVolume);
		assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
		leave();
		start();
		// The volume set by the keys is kept over leave and start.
		assertEquals(2, Hub.AudioVolume);
	}

	/** Starts with a current profile "Ann" at level 3 and plays it from the menu. */
	private CardinalGame playLevel()
	{
		startWithProfile(3, 0);
		tap("but_play");
		frames(1f);
		assertEquals("cardinal", Hub.Levels.getActiveGameName());
		return (CardinalGame) level();
	}

	private static int[] board(CardinalGame g)
	{
		// Copies the 49 ids of g.kh.gamefield so that two boards can be compared as arrays.
		int[] ids = new int[49];
		for (int i = 0; i < 49; i++)
			ids[i] = g.kh.gamefield[i].id;
		return ids;
	}

	@Test
	public void aProfileLeftInsideALevelReopensThereWithItsBoard()
	{
		CardinalGame g = playLevel();
		// Game time is run before the board is read, and again after the restart, so that both
		// boards are read after the same amount of game time.
		frames(3f);
		int[] ids = board(g);
		leave();
		start();
		frames(3f);
		assertEquals("cardinal", Hub.Levels.getActiveGameName());
		assertArrayEquals(ids, board((CardinalGame) level()));
	}

	@Test
	public void leavingKeepsABackupOfEachFileAndADamagedProfileLoadsFromIt() throws Exception
	{
		playLevel();
		leave();
		assertTrue(Arrays.asList(activity.fileList()).containsAll(Arrays.asList("main.dat", "main.bk0", "0.dat", "0.bk0")));
		// Mode 0 is Context.MODE_PRIVATE, so this replaces 0.dat with bytes that don't parse as a
		// profile.
		FileOutputStream out = activity.openFileOutput("0.dat", 0);
		out.write("damaged".getBytes());
		out.close();
		start();
		frames(3f);
		// The profile name and the level it was left in still come back, so loading used 0.bk0.
		assertEquals("Ann", Hub.Data.getProfileData().name);
		assertEquals("cardinal", Hub.Levels.getActiveGameName());
	}
}
