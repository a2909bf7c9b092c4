/*
 * Checks GameLogic and KrHolder without the app, on a 49-cell field of krs built by hand. field()
 * makes a new linked pair, fixes Hub.TimeQuantum and lays the base kinds. Each test then calls
 * analyzeField, findReplacements or the bonus methods directly, or drives KrHolder's fall and
 * exchange animation frame by frame with process().
 */
package evvadex.huntress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Field rules on a 7x7 field built by hand: kind (column + 3*row) % 7 + 1 repeats in no row or column. */
public class GameLogicTest
{
	private GameLogic g;
	private KrHolder kh;

	/** Level n with the base field, then pairs of (cell, kind) changed. */
	private void field(int level, int... changes)
	{
		g = new GameLogic();
		g.Initialize();
		g.setSurvmode(false);
		g.setLevelIndex(level);
		kh = new KrHolder();
		kh.setGamefield(new KrHolder.Kr[49]);
		g.setKrHolder(kh);
		kh.setGlogic(g);
		// The animation tests count frames, so the step is fixed here before any process() call.
		Hub.TimeQuantum = 0.05f;
		for (int i = 0; i < 49; ++i)
		{
			kh.gamefield[i] = new KrHolder.Kr();
			// Example: cell 10 is column 3, row 1, so its kind is (3 + 3) % 7 + 1 = 7.
			kh.gamefield[i].id = (i % 7 + 3 * (i / 7)) % 7 + 1;
		}
		for (int i = 0; i < changes.length; i += 2)
			kh.gamefield[changes[i]].id = changes[i + 1];
	}

	/** Base field with kinds 1,1,3,1 in row 0: moving cell 2 right is the only move. */
	private void fieldWithMove()
	{
		field(2, 1, 1, 3, 1);
	}

	private int[] ids()
	{
		int[] r = new int[49];
		for (int i = 0; i < 49; ++i)
			r[i] = kh.gamefield[i].id;
		return r;
	}

	@Test
	public void analyzeFieldMarksLinesOfThreeAndLinksThemButNotPairs()
	{
		// row 0 cells 0-2, column 6 rows 4-6 are kind 1; cells 23, 24 a pair of 5
		field(2, 1, 1, 2, 1, 34, 1, 48, 1, 24, 5);
		// Cell 41 is already kind 1 by the base rule ((6 + 15) % 7 + 1), so setting cells 34 and
		// 48 completes the column; cell 23 is kind 5 by the same rule.
		int[] krs = ids(), links = new int[49];
		for (int c : new int[] {0, 1, 2, 34, 41, 48})
			krs[c] = -1;
		// In the expected links, every cell of a line except its last carries the line's number: 1
		// for the row, 2 for the column.
		links[0] = links[1] = 1;
		links[34] = links[41] = 2;
		// Six cells are cleared; the pair of 5 at cells 23 and 24 counts for nothing.
		assertEquals(6, g.analyzeField());
		assertArrayEquals(krs, g.analyzedKrs);
		assertArrayEquals(links, g.analyzedLinks);
	}

	@Test
	public void analyzeFieldPutsNextBonusIntoLineOfFour()
	{
		// row 0 cells 0-3 and column 6 rows 3-6 are kind 1; the player moved cell 2
		field(2, 1, 1, 2, 1, 3, 1, 27, 1, 34, 1, 48, 1);
		g.getData().nextBonus = GameLogic.BKR_3;
		g.setUserCell(2);
		g.analyzeField();
		// The bonus cell holds -(bonus * 100 + 1) instead of -1.
		assertEquals(-(GameLogic.BKR_3 * 100 + 1), g.analyzedKrs[2]);
		// Cells 34 and 41 are left out here: one holds -(BKR_3 * 100 + 1) and the other -1, so
		// only their sum, -(BKR_3 * 100 + 2), is fixed.
		for (int c : new int[] {0, 1, 3, 27, 48})
			assertEquals(-1, g.analyzedKrs[c]);
		// away from the player's cell the bonus goes to the second or third cell
		assertEquals(-(GameLogic.BKR_3 * 100 + 2), g.analyzedKrs[34] + g.analyzedKrs[41]);
		// in a column line the player's cell takes it as well
		g.getData().nextBonus = GameLogic.BKR_3;
		// nextBonus is given again before this second analysis, and the player's cell becomes the
		// column's end cell 48.
		g.setUserCell(48);
		g.analyzeField();
		assertEquals(-(GameLogic.BKR_3 * 100 + 1), g.analyzedKrs[48]);
	}

	@Test
	public void findReplacementsFlagsTheMovingCellOnly()
	{
		field(2);
		// The base field repeats no kind in a row or column, so no move exists: the count is 0 and
		// the array all zero.
		assertEquals(0, g.findReplacements());
		assertArrayEquals(new int[49], g.getRepArray());
		fieldWithMove();
		int[] rep = new int[49];
		rep[2] = 1;
		// Only cell 2 is flagged, not cell 3 that it would swap with.
		assertEquals(1, g.findReplacements());
		assertArrayEquals(rep, g.getRepArray());
	}

	@Test
	public void bonusIsChosenWithinTheLevelsAccessAndChangedInOrder()
	{
		Hub.Data = new DataHolder();
		field(1);
		g.startNewGame();
		// At level 1 no bonus is open, so nextBonus stays 0 even after changeBonus.
		assertEquals(0, g.getNextBonus());
		g.changeBonus();
		assertEquals(0, g.getNextBonus());
		// level 10 gives access to the first three of mBonusOrder
		field(10);
		g.startNewGame();
		boolean[] seen = new boolean[3];
		for (int i = 0; i < 300; ++i)
		{
			g.defineBonus();
			int k = 0;
			while (k < 3 && GameLogic.mBonusOrder[k] != g.getNextBonus())
				++k;
			assertTrue("bonus " + g.getNextBonus(), k < 3);
			seen[k] = true;
		}
		assertArrayEquals(new boolean[] {true, true, true}, seen);
		for (int k = 0; k < 3; ++k)
		{
			g.getData().nextBonus = GameLogic.mBonusOrder[k];
			g.changeBonus();
			// changeBonus steps to the next open bonus and wraps: from index 2, (2 + 1) % 3 gives
			// index 0.
			assertEquals(GameLogic.mBonusOrder[(k + 1) % 3], g.getNextBonus());
		}
		// level 34 gives access to all nine: the eighth steps to the ninth
		field(34);
		g.getData().nextBonus = GameLogic.mBonusOrder[7];
		g.changeBonus();
		assertEquals(GameLogic.mBonusOrder[8], g.getNextBonus());
	}

	@Test
	public void fallingKrComesToRestInItsCell()
	{
		fieldWithMove();
		KrHolder.Kr kr = kh.gamefield[5];
		kr.vbias = -88;
		// The kr at cell 5 starts 88 units above its place and gets at most 40 frames to settle;
		// ten more frames check that it stays at rest in the same cell.
		for (int f = 0; f < 40 && kr.vbias != 0; ++f)
			kh.process(false);
		for (int f = 0; f < 10; ++f)
			kh.process(false);
		assertEquals(0f, kr.vbias, 0f);
		assertSame(kr, kh.gamefield[5]);
		// a kr settling under one of its kind still falling (here in the top row) waits for it
		field(2, 7, 1);
		kh.gamefield[0].vbias = -100;
		// just landed
		kh.gamefield[7].vbias = 1;
		// process(true) zeroes the landed kr at once, yet leaves analyzedKrs all zero while cell 0
		// above it is still falling.
		kh.process(true);
		assertEquals(0f, kh.gamefield[7].vbias, 0f);
		assertArrayEquals("not analysed", new int[49], g.analyzedKrs);
	}

	@Test
	public void validExchangeSwapsWithinHalfASecondAndInvalidSwingsBack()
	{
		fieldWithMove();
		KrHolder.Kr a = kh.gamefield[2], b = kh.gamefield[3];
		assertTrue(kh.playerChangeKrs(3, 2, false));
		for (int f = 0; f < 10 && kh.isKrExchangingMode(); ++f)
			kh.process(false);
		assertFalse(kh.isKrExchangingMode());
		assertSame(b, kh.gamefield[2]);
		assertSame(a, kh.gamefield[3]);
		assertEquals(KrHolder.EKrMode.NORMAL, a.mode);

		fieldWithMove();
		a = kh.gamefield[8];
		b = kh.gamefield[9];
		// Cells 8 and 9 make no line, so the swap is refused. After five frames each has moved
		// over 30 units toward the other's cell, and after ten both are back in place.
		assertFalse(kh.playerChangeKrs(8, 9, false));
		for (int f = 0; f < 5; ++f)
			kh.process(false);
		assertTrue("moved away", a.hbias > 30 && b.hbias < -30);
		for (int f = 0; f < 5; ++f)
			kh.process(false);
		assertFalse(kh.isKrExchangingMode());
		assertSame(a, kh.gamefield[8]);
		assertSame(b, kh.gamefield[9]);
		assertEquals(0f, a.hbias, 0f);
		assertEquals(KrHolder.EKrMode.NORMAL, b.mode);
	}

	@Test
	public void addKrFillsTheTopmostFreeCellAboveTheField()
	{
		fieldWithMove();
		kh.gamefield[3] = kh.gamefield[10] = null;
		KrHolder.Kr first = new KrHolder.Kr(), second = new KrHolder.Kr();
		first.mode = KrHolder.EKrMode.DYING;
		// Cells 3 and 10 are empty, so the kr goes to cell 10, three kr heights above it. It comes
		// back to NORMAL from DYING and gets a kind from 1 to 7.
		kh.addKr(3, first);
		assertSame(first, kh.gamefield[10]);
		assertNull(kh.gamefield[3]);
		assertEquals(-3 * KrHolder.KR_HEIGHT, first.vbias, 0f);
		assertEquals(KrHolder.EKrMode.NORMAL, first.mode);
		assertTrue("kind " + first.id, first.id >= 1 && first.id <= 7);
		// a kr added over one still falling keeps the same distance to it
		kh.addKr(3, second);
		assertSame(second, kh.gamefield[3]);
		assertEquals(first.vbias - KrHolder.KR_HEIGHT, second.vbias, 0f);
		// the same over a lone kr falling in the bottom row
		for (int c = 3; c < 42; c += 7)
			kh.gamefield[c] = null;
		// Column 3 is now empty from row 0 to row 5, and the bottom kr at cell 45 is 300 units
		// above its cell, so the reused kr lands in cell 38 one height above it.
		kh.gamefield[45].vbias = -300;
		kh.addKr(3, first);
		assertSame(first, kh.gamefield[38]);
		assertEquals(-300 - KrHolder.KR_HEIGHT, first.vbias, 0f);
	}
}
