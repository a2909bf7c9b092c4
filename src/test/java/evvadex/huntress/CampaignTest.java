/*
 * Robolectric tests of the campaign. playLevel starts a profile at a chosen level through the
 * menu's Play button, lays a fixed board and returns the running CardinalGame. Tests then tap
 * cells, step frames and compare kr objects by identity to see which were killed, moved or
 * dropped. Later tests follow MainGame's routing between levels, pyramid, help, big bang, bonus
 * levels, map and final screen, checking the active level name and profile fields after each step.
 */
package evvadex.huntress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import evvadex.engine.Sprite;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The campaign from the menu's Play: help, match-three levels, pyramid, map and final screen. */
@RunWith(RobolectricTestRunner.class)
public class CampaignTest extends GameRun
{
	/** Starts the app and plays a new current profile at a level through the menu's Play. */
	private CardinalGame playLevel(int level)
	{
		startWithProfile(level, 0);
		tap("but_play");
		frames(4f);
		assertEquals(MainGame.MAINGAME_NAME, Hub.Levels.getActiveGameName());
		CardinalGame g = (CardinalGame) level();
		board(g);
		return g;
	}

	/**
	 * A still board of kinds (column + 3*row) % 7 + 1 with no line and two moves: swapping cells
	 * 44 and 45 (bottom row 1,1,7,1,2,3,4) and cells 33 and 34 (cell 41 is 4), so a move is left
	 * after any one test's kills and the level does not refill the board.
	 */
	private static void board(CardinalGame g)
	{
		for (int i = 0; i < 49; ++i)
		{
			g.kh.gamefield[i] = new KrHolder.Kr();
			g.kh.gamefield[i].id = (i % 7 + 3 * (i / 7)) % 7 + 1;
		}
		g.kh.gamefield[42].id = g.kh.gamefield[43].id = 1;
		// Swapping 33 and 34 moves a 4 into column 6, above cells 41 and 48. Both of those are 4,
		// so the swap makes a vertical line of three.
		g.kh.gamefield[41].id = 4;
	}

	private static void tapCell(int cell)
	{
		// Same cell-to-pixel mapping as the board: cell 24 (column 3, row 3) is tapped at 160,
		// 159.
		tap(cell % 7 * 44 + 6 + 22, cell / 7 * 44 + 5 + 22);
	}

	private static KrHolder.Kr[] field(CardinalGame g)
	{
		// A shallow copy: the kr objects are shared, so assertSame can follow each one as the
		// board moves.
		return g.kh.gamefield.clone();
	}

	@Test
	public void playWithoutProfileOpensProfilesThenIntroHelpThenFirstLevel()
	{
		start();
		frames(5f);
		tap("but_play");
		frames(4f);
		assertTrue(element("empty_field1").isVisible());
		// An empty profile slot is tapped and given a name. Tapping the new name and confirming
		// makes it current and opens the intro help.
		tap("empty_field1");
		enter("Ann");
		frames(2.5f);
		tap("text_field1");
		answer(AlertDialog.BUTTON_POSITIVE);
		frames(1f);
		assertEquals("help", Hub.Levels.getActiveGameName());
		assertTrue(element("dark_tower").isVisible());
		assertFalse(element("flag").isVisible());
		// Each tap turns an intro help page. The dark tower gives way to the flag, then k11
		// appears, and a third tap leaves help for level 1.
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
		int score = g.getLocalScore();
		KrHolder.Kr[] before = field(g);
		// Cells 46 and 47 hold kinds 2 and 3, and swapping them makes no line. The pair swings
		// back: the same objects stay in place, the horizontal offset returns to 0 and the score
		// does not change.
		tapCell(46);
		tapCell(47);
		assertNotEquals(0f, before[46].hbias, 0f);
		frames(1f);
		assertSame(before[46], g.kh.gamefield[46]);
		assertSame(before[47], g.kh.gamefield[47]);
		assertEquals(0f, before[46].hbias, 0f);
		assertEquals(score, g.getLocalScore());

		tapCell(44);
		tapCell(45);
		// checked after the kill and before the new krs land, so no further line has formed
		frames(0.5f);
		assertEquals(score + 3, g.getLocalScore());
		// the dead krs (the one from 45 died in 44) drop in again from the top
		KrHolder.Kr[] dead = {before[42], before[43], before[45]};
		for (int c = 0; c < 3; ++c)
		{
			// The kills shift columns 0 to 2 down by one: the kr from 35 + c falls into 42 + c.
			// Each killed kr reappears at top cell c with a negative vertical offset, still
			// dropping.
			assertSame(before[35 + c], g.kh.gamefield[42 + c]);
			assertSame(dead[c], g.kh.gamefield[c]);
			assertTrue(g.kh.gamefield[c].vbias < 0);
		}
		// The kr from cell 44 was moved to 45 by the swap and survives there.
		assertSame(before[44], g.kh.gamefield[45]);
	}

	@Test
	public void tappedRowBonusKillsItsRow()
	{
		CardinalGame g = playLevel(1);
		int score = g.getLocalScore();
		g.kh.gamefield[24].id = GameLogic.BKR_1;
		KrHolder.Kr[] before = field(g);
		// Tapping the row bonus in row 3 kills that row, so row 2's krs drop into it and the score
		// rises by 6.
		tapCell(24);
		frames(0.5f);
		for (int c = 0; c < 7; ++c)
			assertSame(before[14 + c], g.kh.gamefield[21 + c]);
		assertEquals(score + 6, g.getLocalScore());
	}

	@Test
	public void liftAfterASwapSelectsNothingAndALiftOffTheBoardIsIgnored()
	{
		CardinalGame g = playLevel(1);
		tapCell(2);
		tapCell(1);
		frames(1f);
		// After the swap, cell 0 is not selected (animTime below 1000). A press on it with a
		// release far below the board still selects it and does not swap.
		assertTrue(g.kh.gamefield[0].animTime < 1000);
		touch(MotionEvent.ACTION_DOWN, 28, 27);
		touch(MotionEvent.ACTION_UP, 28, 400);
		frames(0.1f);
		assertTrue(g.kh.gamefield[0].animTime > 1000);
	}

	/** Taps a shooter at a cell of a board of plain krs at cells 0, 3 and 6 only; returns the score it made. */
	private static int shoot(CardinalGame g, int cell)
	{
		for (int i = 0; i < 49; ++i)
			g.kh.gamefield[i].id = i == 0 || i == 3 || i == 6 ? i / 3 + 1 : GameLogic.BKR_7;
		g.kh.gamefield[cell].id = GameLogic.BKR_8;
		int score = g.getLocalScore();
		tapCell(cell);
		frames(1.5f);
		return g.getLocalScore() - score;
	}

	@Test
	public void shooterKillsThePlainKrsAndFiresAgainLater()
	{
		CardinalGame g = playLevel(1);
		int first = shoot(g, 43);
		assertEquals(3, first);
		// The second shot scores the same 3, so the shooter can fire again once the first shot's
		// 1.5 s have passed.
		assertEquals(first, shoot(g, 44));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void nextBonusPanelStandsOutFromTheScreenForEachBonusItStepsTo()
	{
		CardinalGame g = playLevel(34);
		g.glogic.getData().nextBonus = GameLogic.mBonusOrder[0];
		g.glogic.getData().bonusChangeable = true;
		for (int k = 0; k < 9; ++k)
		{
			Bitmap screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
			Hub.Processor.drawGame(new Canvas(screen));
			// Samples the next-bonus panel at 42, 432 and the background beside it at 10, 432.
			// Their RGB distance must exceed 40 at each of the nine steps, and each tap on the
			// panel steps to the next bonus.
			int panel = screen.getPixel(42, 432), beside = screen.getPixel(10, 432);
			double d = Math.hypot(Math.hypot(Color.red(panel) - Color.red(beside),
					Color.green(panel) - Color.green(beside)), Color.blue(panel) - Color.blue(beside));
			assertTrue("bonus " + g.glogic.getNextBonus() + " differs by " + d, d > 40);
			tap(42, 432);
		}
	}

	@Test
	public void fullHammerKillsTheTappedKr()
	{
		CardinalGame g = playLevel(8);
		// a tap closes level 8's hammer help
		tap(160, 240);
		KrHolder.Kr[] before = field(g);
		// The hammer is tapped at 109, 430 and then cell 23. That column drops by one, so cell
		// 16's kr lands in 23 and the score rises by 1.
		tap(109, 430);
		tapCell(23);
		// the strike lands 0.85 s after the tap; the column has dropped before any new line forms
		int score = g.getLocalScore();
		frames(0.9f);
		assertSame(before[16], g.kh.gamefield[23]);
		assertEquals(score + 1, g.getLocalScore());
	}

	@Test
	public void timeRunningOutShowsLossAndTapRestartsWithFreshTime()
	{
		CardinalGame g = playLevel(1);
		float total = g.glogic.getTotalGameTime();
		KrHolder.Kr[] before = field(g);
		Sprite letterBottom = g.mMosaicPieceBottoms[0];
		// the result hides the "win" sprite only on a loss
		frames(total - 5);
		assertTrue(element("win").isVisible());
		frames(7f);
		assertTrue(element("loose").isVisible());
		assertFalse(element("win").isVisible());
		// the restart fills a new board
		tapCell(24);
		// The restart tap fills a new board and resets the score to 0 instead of selecting cell
		// 24.
		assertNotSame(before[24], g.kh.gamefield[24]);
		assertEquals(0, g.getLocalScore());
		// the old spell panel is released
		assertNull(letterBottom.getBitmap());
		// still playing just before the fresh time runs out: a tap selects a kr
		frames(total - 1);
		tapCell(24);
		assertTrue(g.kh.gamefield[24].animTime > 1000);
		assertEquals(MainGame.MAINGAME_NAME, Hub.Levels.getActiveGameName());
	}

	@Test
	public void collectingAllLettersWinsThenPyramidLeadsToNextHelp()
	{
		CardinalGame g = playLevel(1);
		// all letters of level 1 on the bottom row
		for (int i = 0; i < g.glogic.getMosaicCount(); ++i)
			g.kh.gamefield[42 + i].id = GameLogic.MOSAIC_KR + 1 + i;
		frames(1f);
		assertTrue(element("win").isVisible());
		assertFalse(element("loose").isVisible());
		assertEquals(2, Hub.Data.getProfileData().level);
		// the result takes no tap for its first 4 s
		frames(1.5f);
		tap(160, 240);
		frames(1f);
		assertEquals(MainGame.MAINGAME_NAME, Hub.Levels.getActiveGameName());
		frames(1.5f);
		tap(160, 240);
		frames(1f);
		assertEquals("pyramid", Hub.Levels.getActiveGameName());
		// the level left releases its letters
		assertNull(g.mMosaicPieces.getBitmap());
		assertNull(g.mMosaicPieceBottoms[0].getBitmap());
		assertTrue(element("f1").isVisible());
		assertFalse(element("f2").isVisible());
		frames(3.5f);
		assertEquals("pyramid", Hub.Levels.getActiveGameName());
		frames(1.5f);
		// level 2 brings the third bonus: its help page comes first
		assertEquals("help", Hub.Levels.getActiveGameName());
		assertNotNull(element("bkr_3"));
	}

	@Test
	public void letterAfterASpaceFallsShowingItsLetter()
	{
		// "PARVUS CALUMNIA": the seventh letter is C
		CardinalGame g = playLevel(3);
		g.kh.gamefield[48].id = GameLogic.MOSAIC_KR + 7;
		Hub.Processor.drawGame(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
		// The frame number is the letter's position in the alphabet, so C shows frame 2.
		assertEquals('C' - 'A', g.mMosaicPieces.getCurFrame());
	}

	@Test
	public void everyStartLocksAsManyLettersAsTheLevelAsks() throws Exception
	{
		// level 40 locks 10 of its 21 letters
		CardinalGame g = playLevel(40);
		for (int k = 0; k < 20; ++k)
		{
			// Each forced reactivation starts the level anew, and the count of true entries in
			// lockedMosaics must be 10 every time.
			Hub.Levels.setActiveForced(MainGame.MAINGAME_NAME);
			Object data = g.getSaveData();
			// lockedMosaics is read by reflection from whatever getSaveData returns, because its
			// type is not named here.
			Field f = data.getClass().getField("lockedMosaics");
			f.setAccessible(true);
			int locks = 0;
			for (boolean locked : (boolean[]) f.get(data))
				locks += locked ? 1 : 0;
			assertEquals(10, locks);
		}
	}

	private static void route(String expected, int level, int campScore, int bang, Runnable step)
	{
		// Sets level, score and both bang fields, runs the step, and checks which level is active
		// 0.7 s later. The failure message names the inputs used.
		DataHolder.SaveDataProfile p = Hub.Data.getProfileData();
		p.level = level;
		p.camp_score = campScore;
		p.bang = p.old_bang = bang;
		step.run();
		frames(0.7f);
		assertEquals("level " + level + " score " + campScore + " bang " + bang, expected, Hub.Levels.getActiveGameName());
	}

	@Test
	public void mainGameRoutesByLevelScoreAndBang()
	{
		start();
		frames(5f);
		MainGame m = Hub.Game;
		// pyramid: help before a level with a new bonus or a bonus level, big bang on a new tier
		route("help", 2, 0, 0, m::proceedWithPyramid);
		route("help", 9, 0, 0, m::proceedWithPyramid);
		route("help", 41, 0, 0, m::proceedWithPyramid);
		// Tiers sit at 3000, 6000 and 9000. A score of 2999 with bang 0, or 5999 with bang 1,
		// stays below the next tier. A score of 20000 with bang 3 goes straight on to the main
		// game.
		route(MainGame.MAINGAME_NAME, 3, 2999, 0, m::proceedWithPyramid);
		route("bigbang", 3, 3000, 0, m::proceedWithPyramid);
		route(MainGame.MAINGAME_NAME, 3, 5999, 1, m::proceedWithPyramid);
		route("bigbang", 3, 6000, 1, m::proceedWithPyramid);
		route("bigbang", 3, 9000, 2, m::proceedWithPyramid);
		route(MainGame.MAINGAME_NAME, 3, 20000, 3, m::proceedWithPyramid);
		// big bang climbs every tier reached, then goes on as the pyramid would
		route(MainGame.MAINGAME_NAME, 3, 9500, 0, () ->
		{
			// A score of 9500 from bang 0 climbs all three tiers to bang 3, leaving old_bang at 2.
			m.proceedWithBigBang();
			assertEquals(3, Hub.Data.getProfileData().bang);
			assertEquals(2, Hub.Data.getProfileData().old_bang);
		});
		route("help", 2, 3500, 0, m::proceedWithBigBang);
		// help: intro leads to level 1, bonus helps to their bonus level
		route(MainGame.MAINGAME_NAME, 0, 0, 0, m::proceedWithHelp);
		assertEquals(1, Hub.Data.getProfileData().level);
		route(MainGame.MAINGAME_NAME, 2, 0, 0, m::proceedWithHelp);
		route("bonus1", 9, 0, 0, m::proceedWithHelp);
		route("bonus2", 41, 0, 0, m::proceedWithHelp);
		// map: the final screen after the last level, else the next level
		route("final", 41, 0, 0, m::proceedWithMap);
		route(MainGame.MAINGAME_NAME, 17, 0, 0, m::proceedWithMap);
		// a passed bonus level adds a portal and shows it on the map
		Hub.Data.getProfileData().portals_passed = 1;
		// Starting from 1 portal passed, finishing bonus1 raises the count to 2, and the map shows
		// c2 but not c3.
		route("map", 17, 0, 0, m::proceedWithBonus1);
		assertEquals(2, Hub.Data.getProfileData().portals_passed);
		assertTrue(element("c2").isVisible());
		assertFalse(element("c3").isVisible());
	}

	@Test
	public void mapAfterLastBonusLeadsToFinalScreenThenMenu()
	{
		start();
		frames(5f);
		Hub.Data.getProfileData().level = 41;
		Hub.Data.getProfileData().portals_passed = 4;
		// the last bonus level is passed
		Hub.Game.proceedWithBonus2();
		frames(1f);
		assertEquals("map", Hub.Levels.getActiveGameName());
		// Passing the last bonus level makes five portals, and the map lights c1 through c5.
		for (int i = 1; i <= 5; ++i)
			assertTrue("c" + i, element("c" + i).isVisible());
		tap(160, 240);
		frames(1f);
		assertEquals("final", Hub.Levels.getActiveGameName());
		frames(4.5f);
		assertTrue(element("shade").isVisible());
		// taps count only from 7 s on
		tap(160, 240);
		frames(1f);
		assertEquals("final", Hub.Levels.getActiveGameName());
		frames(1f);
		tap(160, 240);
		frames(1f);
		assertEquals("menu", Hub.Levels.getActiveGameName());
	}
}
