/*
 * Robolectric tests that reach the bonus levels, the big bang screen and survival mode through
 * MainGame's routing calls or menu taps, then play them with taps and timed frames. The checks
 * read element visibility, the active level name and profile fields. Through texts, they also read
 * the strings the shadow canvas records while the game draws one screen.
 */
package evvadex.huntress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import evvadex.engine.GraphicElement;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

/** The bonus levels, the big bang screen and survival, each opened as the game opens it. */
@RunWith(RobolectricTestRunner.class)
public class BonusSurvivalTest extends GameRun
{
	/** Draws the screen and returns the text lines drawn with the paint (any paint if null). */
	private static List<String> texts(Paint paint)
	{
		Canvas c = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		Hub.Processor.drawGame(c);
		ShadowCanvas s = shadowOf(c);
		List<String> l = new ArrayList<String>();
		// Paint is compared by identity, so only text drawn with that exact element's paint is
		// kept.
		for (int i = 0; i < s.getTextHistoryCount(); i++)
			if (paint == null || s.getDrawnTextEvent(i).paint == paint)
				l.add(s.getDrawnTextEvent(i).text);
		return l;
	}

	@Test
	public void bulbsInPatternOrderOpenPortalToMapAndWrongBulbTurnsOthersOff()
	{
		// From a level 9 profile, proceedWithHelp routes to the first bonus level.
		startWithProfile(9, 0);
		Hub.Game.proceedWithHelp();
		frames(1f);
		assertEquals("bonus1", Hub.Levels.getActiveGameName());
		// pattern row 0 is 5,4,2,3,1 in a cycle: 2 then 3 are right, 5 is wrong there
		tap("but2");
		tap("but3");
		tap("but5");
		// After 0.7 s the wrong bulb has turned off the two right ones but stays lit itself, and
		// the portal is still shut.
		frames(0.7f);
		assertFalse(element("but2").isVisible());
		assertFalse(element("but3").isVisible());
		assertTrue(element("but5").isVisible());
		assertFalse(element("portal").isVisible());
		for (int b : new int[] {4, 2, 3, 1})
			tap("but" + b);
		frames(0.5f);
		assertTrue(element("portal").isVisible());
		frames(4.5f);
		assertEquals("map", Hub.Levels.getActiveGameName());
		assertEquals(1, Hub.Data.getProfileData().portals_passed);
	}

	private static void touchCard(float[][] spot, int i)
	{
		// The offsets of 9 and 12 from a card's recorded corner put the touch inside the card.
		touch(MotionEvent.ACTION_DOWN, spot[i][0] + 9, spot[i][1] + 12);
	}

	@Test
	public void realTabletsFlyIntoCircleDecoyKnocksOneOutAndAllTwentyLeadToMap()
	{
		startWithProfile(41, 4);
		Hub.Game.proceedWithHelp();
		frames(1f);
		assertEquals("bonus2", Hub.Levels.getActiveGameName());
		float[][] spot = new float[30][];
		// The starting spots are recorded because a card that flies back must return exactly
		// there.
		for (int i = 0; i < 30; i++)
			spot[i] = new float[] {element("card_blue" + i).getX(), element("card_blue" + i).getY()};
		// one card at a time until a real tablet stays in the circle; decoys fly back
		int r = -1;
		// Cards are tried in order until one shows red, which marks a real tablet that stayed in
		// the circle; its index is kept in r.
		do
		{
			touchCard(spot, ++r);
			frames(1.5f);
		}
		while (!element("card_red" + r).isVisible());
		GraphicElement placed = element("card_blue" + r);
		// A y between 140 and 300 places the tablet inside the circle.
		assertTrue(placed.getY() > 140 && placed.getY() < 300);
		// all others at once: the 19 other real ones show red, the 10 decoys knock the placed one out
		for (int i = 0; i < 30; i++)
			if (i != r)
				touchCard(spot, i);
		frames(0.8f);
		int reds = 0, decoy = -1;
		for (int i = 0; i < 30; i++)
			if (i != r && element("card_red" + i).isVisible())
				reds++;
			else if (i != r)
				decoy = i;
		// The loop leaves decoy holding the last card that did not turn red; that card is tapped
		// again during the win.
		assertEquals(19, reds);
		frames(1.2f);
		assertFalse(element("card_red" + r).isVisible());
		// The knocked-out tablet has lost its red and flown back to exactly its recorded spot.
		assertEquals(spot[r][0], placed.getX(), 0.01f);
		assertEquals(spot[r][1], placed.getY(), 0.01f);
		assertEquals("bonus2", Hub.Levels.getActiveGameName());
		touchCard(spot, r);
		frames(1.5f);
		// a decoy tapped while the win plays knocks no tablet out
		touchCard(spot, decoy);
		frames(2f);
		reds = 0;
		for (int i = 0; i < 30; i++)
			if (element("card_red" + i).isVisible())
				reds++;
		assertEquals(20, reds);
		frames(3.5f);
		assertEquals("map", Hub.Levels.getActiveGameName());
		assertEquals(5, Hub.Data.getProfileData().portals_passed);
	}

	@Test
	public void bigBangShowsCampaignScoreAndTapRaisesTierThenOpensHelp()
	{
		startWithProfile(9, 0);
		Hub.Data.getProfileData().camp_score = 6500;
		Hub.Game.proceedWithPyramid();
		frames(1f);
		assertEquals("bigbang", Hub.Levels.getActiveGameName());
		assertEquals("[6500]", texts(element("label").getPaint()).toString());
		// the debug score keys do nothing in play
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 9));
		frames(0.1f);
		assertEquals(6500, Hub.Data.getProfileData().camp_score);
		tap(160, 240);
		frames(1f);
		// 6500 passes both the 3000 and the 6000 tier in one go
		assertEquals(2, Hub.Data.getProfileData().bang);
		assertEquals(1, Hub.Data.getProfileData().old_bang);
		assertEquals("help", Hub.Levels.getActiveGameName());
	}

	private static void tapCell(int cell)
	{
		// Cells run row by row on a board 7 wide of 44-pixel squares starting at 6, 5, and the
		// extra 22 hits a square's centre. Cell 44 (column 2, row 6) is tapped at 116, 291.
		tap(cell % 7 * 44 + 6 + 22, cell / 7 * 44 + 5 + 22);
	}

	@Test
	public void survivalShowsHelpPagesPlaysOutTimeShowsResultAndKeepsScore()
	{
		startWithProfile(3, 0);
		Hub.Data.getProfileData().surv_score = 1234;
		Hub.Data.saveProfile(0);
		tap("but_play_surv");
		frames(1.5f);
		assertEquals(MainGame.MAINGAME_NAME, Hub.Levels.getActiveGameName());
		assertTrue(texts(null).contains("Survival Rules"));
		tap(160, 240);
		assertTrue(texts(null).contains("Survival Mode"));
		CardinalGame g = (CardinalGame) level();
		// a still board whose bottom row lines up three of kind 1 when cells 44 and 45 swap
		for (int i = 0; i < 49; i++)
		{
			g.kh.gamefield[i] = new KrHolder.Kr();
			// The pattern never puts three alike in a row or column. Cells 42 and 43 are set to 1,
			// and cell 45 also holds kind 1, so swapping 44 and 45 completes the line.
			g.kh.gamefield[i].id = (i % 7 + 3 * (i / 7)) % 7 + 1;
		}
		g.kh.gamefield[42].id = 1;
		g.kh.gamefield[43].id = 1;
		tap(160, 240);
		assertFalse(texts(null).contains("Survival Mode"));
		tapCell(44);
		tapCell(45);
		frames(2f);
		Paint result = element("surv_score").getPaint();
		// After about 297 s, the result paint has still drawn nothing.
		frames(295f);
		assertTrue(texts(result).isEmpty());
		// 300 s, and 0.7 s more for each point scored (read once the falls that follow are over)
		int score = g.getLocalScore();
		assertTrue(score > 0);
		frames(4f + 0.7f * score);
		assertEquals("[" + score + "]", texts(result).toString());
		// the result takes a tap only after a second
		frames(1f);
		tap(160, 240);
		frames(1f);
		assertEquals("menu", Hub.Levels.getActiveGameName());
		DataHolder.SaveDataProfile saved = new DataHolder.SaveDataProfile();
		// Reads profile 0 into a fresh object. Its survival score must be the one just played,
		// replacing the 1234 saved at the start.
		assertTrue(Hub.Data.inspectProfileData(0, saved));
		assertEquals(score, saved.surv_score);
	}
}
