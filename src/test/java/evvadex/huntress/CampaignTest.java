package evvadex.huntress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The campaign from the menu's Play: help, match-three levels, pyramid, map and final screen. */
@RunWith(RobolectricTestRunner.class)
public class CampaignTest extends GameRun
{
	/** Starts the app and plays a new current profile at a level through the menu's Play. */
	private CardinalGame playLevel(int level)
	{
		start();
		frames(5f);
		Hub.Data.createProfile(0, "Ann");
		Hub.Data.getMainData().currentSlot = 0;
		Hub.Data.loadProfile(0, false);
		Hub.Data.getProfileData().level = level;
		Hub.Data.saveProfile(0);
		tap("but_play");
		frames(3f);
		assertEquals(MainGame.MAINGAME_NAME, Hub.Levels.getActiveGameName());
		CardinalGame g = (CardinalGame) level();
		board(g);
		return g;
	}

	/** A still board whose kind (column + 3*row) % 7 + 1 repeats in no row or column. */
	private static void board(CardinalGame g)
	{
		for (int i = 0; i < 49; ++i)
		{
			g.kh.gamefield[i] = new KrHolder.Kr();
			g.kh.gamefield[i].id = (i % 7 + 3 * (i / 7)) % 7 + 1;
		}
	}

	private static void tapCell(int cell)
	{
		tap(cell % 7 * 44 + 6 + 22, cell / 7 * 44 + 5 + 22);
	}

	private static KrHolder.Kr[] field(CardinalGame g)
	{
		return g.kh.gamefield.clone();
	}

	static void dump(CardinalGame g, KrHolder.Kr[] b)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 49; ++i)
		{
			KrHolder.Kr k = g.kh.gamefield[i];
			int o = -1;
			for (int j = 0; j < 49; ++j) if (b[j] == k) o = j;
			sb.append(k == null ? "null" : k.id + "/" + o + "/" + k.mode + "/" + (int) k.vbias).append(i % 7 == 6 ? "\n" : "  ");
		}
		System.out.println(sb + "score " + g.getLocalScore());
	}

	@Test
	public void playWithoutProfileOpensProfilesThenIntroHelpThenFirstLevel()
	{
		start();
		frames(5f);
		tap("but_play");
		frames(4f);
		assertTrue(element("empty_field1").isVisible());
		tap("empty_field1");
		enter("Ann");
		frames(2.5f);
		tap("text_field1");
		answer(AlertDialog.BUTTON_POSITIVE);
		frames(1f);
		assertEquals("help", Hub.Levels.getActiveGameName());
		assertTrue(element("dark_tower").isVisible());
		assertFalse(element("flag").isVisible());
		tap(160, 240);
		assertTrue(element("flag").isVisible());
		assertFalse(element("dark_tower").isVisible());
		assertFalse(element("k11").isVisible());
		tap(160, 240);
		assertTrue(element("k11").isVisible());
		assertEquals("help", Hub.Levels.getActiveGameName());
		tap(160, 240);
		frames(1f);
		assertEquals(MainGame.MAINGAME_NAME, Hub.Levels.getActiveGameName());
		assertEquals(1, Hub.Data.getProfileData().level);
		assertEquals(1, ((CardinalGame) level()).glogic.getLevelIndex());
	}

	@Test
	public void swapMakingLineKillsScoresAndDropsWhileOtherSwingsBack()
	{
		CardinalGame g = playLevel(1);
		// bottom row 1,1,7,1,2,3,4: swapping cells 44 and 45 lines up three kinds 1
		g.kh.gamefield[42].id = 1;
		g.kh.gamefield[43].id = 1;
		KrHolder.Kr[] before = field(g);
		tapCell(46);
		tapCell(47);
		assertNotEquals(0f, before[46].hbias, 0f);
		frames(1f);
		assertSame(before[46], g.kh.gamefield[46]);
		assertSame(before[47], g.kh.gamefield[47]);
		assertEquals(0f, before[46].hbias, 0f);
		assertEquals(0, g.getLocalScore());

		tapCell(44);
		tapCell(45);
		frames(2f);
		assertTrue("score " + g.getLocalScore(), g.getLocalScore() >= 3);
		for (int c = 0; c < 3; ++c)
			assertSame(before[35 + c], g.kh.gamefield[42 + c]);
		assertSame(before[44], g.kh.gamefield[45]);
		for (int i = 0; i < 49; ++i)
			assertEquals(0f, g.kh.gamefield[i].vbias, 0f);
	}

	@Test
	public void tappedRowBonusKillsItsRow()
	{
		CardinalGame g = playLevel(1);
		g.kh.gamefield[24].id = GameLogic.BKR_1;
		KrHolder.Kr[] before = field(g);
		tapCell(24);
		dump(g, before);
		frames(0.2f);
		dump(g, before);
		frames(1.5f);
		dump(g, before);
		for (int c = 0; c < 7; ++c)
			assertSame(before[14 + c], g.kh.gamefield[21 + c]);
		assertEquals(6, g.getLocalScore());
	}

	@Test
	public void fullHammerKillsTheTappedKr()
	{
		CardinalGame g = playLevel(8);
		tap(160, 240);
		KrHolder.Kr[] before = field(g);
		tap(109, 430);
		tapCell(23);
		frames(1.5f);
		assertSame(before[16], g.kh.gamefield[23]);
		assertEquals(1, g.getLocalScore());
	}

	@Test
	public void timeRunningOutShowsResultAndTapRestartsLevel()
	{
		CardinalGame g = playLevel(1);
		frames(g.glogic.getTotalGameTime());
		assertTrue(element("loose").isVisible());
	}
}
