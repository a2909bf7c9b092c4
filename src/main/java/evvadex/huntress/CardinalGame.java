/*
 * Runs one board of a swap-and-clear puzzle on a 7×7 grid of Kr objects in kh.gamefield, together
 * with its score, time bar, mosaic of spell letters or survival pieces, hammer, big bang and bonus
 * effects. init() builds GameLogic and KrHolder, links them to each other and calls
 * startGameLevel. After that, process() advances kh, the animations, the timers and the game
 * rules, and draw() paints fixed layers from the state process() leaves. handle() turns input
 * messages into selections, swaps and control presses. Everything that must survive a restore
 * lives in mData, and delayed steps are queued through Hub.CallManager.addInlineTask. Cell i sits
 * at column i%7 and row i/7, 44 pixels per cell from the origin (GF_BX, GF_BY).
 */
package evvadex.huntress;

import evvadex.engine.BaseGameLevel;
import evvadex.engine.GameProcessor;
import evvadex.engine.GraphicElement;
import evvadex.engine.Sprite;
import evvadex.engine.SpriteAnimation;
import evvadex.engine.Text;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.Serializable;

import org.xmlpull.v1.XmlPullParserException;

public class CardinalGame extends BaseGameLevel {
	/**
	 * Spell text for each main-mode level, indexed by getLevelIndex()-1. Each non-space letter
	 * becomes one mosaic piece whose sprite frame is the letter's offset from 'A', and the spaces
	 * split the spell into words for the layout in initMosaicScreen.
	 */
	private static final String[] SPELLS = {"RADO","CONTURBO","PARVUS CALUMNIA","IGNIFER DOLUS","EXANIMUS ATTINGO","LAPIS DEFORMO","NULLUS FACULTAS",
		"INVISUS APPARITOR","RESECRO","ACID NEBULA","ABSTRUDO OCULUS","ATTINEO PRODIGIUM","TERREO","FIDUS ATTINGO","DEPRENDO NEC INFERI","PRAEMUNIO PERFUGIUM",
		"PLANUS AMBULO","REPERIO TUTELA","GLOBUS INVISUS","DOMINATIO NEC INFERI", "TELEPORT","RELUCTOR ELEMENTI", "ARANEA ESCENDO",
		"COMMUTATUS IDEM", "ALGOR CONUS", "INCENSIO TERUM", "ADDERE TIMEO", "LAMIA ATTRECTO", "EMENTIOR ASPECTUS","ADFECTIO EFFIGIA",
		"CUSTODIA UT DEFENSOR", "MURUS LAPIDEUS","EVOCO PRODIGIUM", "LAPIDEUS CORPOREUS", "PRAEUMBRO CALIGINOSUS", "MANIFESTUS VENENO", "PRAEMUNIO PERFUGIUM",
		"ADUMBRO ELICIOLICITUM", "DEPRENDO ABDITUS IANUA", "CINGI AVERSABILIS MALUS"};
	
	// Words per line (first line, second line) for every spell.
	private static final int[][] mSpellsComp = {{1,0},{1,0},{1,1},{1,1},{1,1},{1,1},{1,1},
		{1,1},{1,0},{1,1},{1,1},{1,1},{1,0},{1,1},{2,1},{1,1},{1,1},{1,1},
		{1,1},{2,1},{1,0},{1,1},{1,1},{1,1},{1,1},{1,1},{1,1},
		{1,1},{1,1},{1,1},{2,1},{1,1},{1,1},{1,1},
		{1,1},{1,1},{1,1},{1,1},{2,1},{2,1}};
	
	/**
	 * Offset of the small lock icon drawn over a locked Kr, measured from the cell's top-left
	 * pixel.
	 */
	private static final int ZAMOK_BIASX = 20;
	private static final int ZAMOK_BIASY = 16;
	/**
	 * Survival-mode cap on gameTime whenever time is added, either by scoring or by completing a
	 * mosaic.
	 */
	public static final float SRV_MAXGAMETIME = 600f;
	/**
	 * A freeze lasts 20 units of Hub.TimeQuantum. During its first and last FREEZE_PROGRESS_TIME,
	 * processFreeze ramps the ice overlay's alpha.
	 */
	private static final float FREEZE_TOTAL_TIME = 20f;
	private static final float FREEZE_PROGRESS_TIME = 1f;
	/**
	 * Debug multiplier applied to every time step in process(); debug key 8 toggles it between 1
	 * and 0.1.
	 */
	private static float mDbgTimerMult = 1.0f;
	private static final int SP_COUNT = 46;
	/**
	 * Thresholds for the decaying score density in processRewScores: crossing 5 starts the good
	 * banner, 11 the excellent one and 17 the congratulations one.
	 */
	private static final float REWPTS_EXC = 11f;
	private static final float REWPTS_GOOD = 5f;
	private static final float REWPTS_CONGR = 17f;
	private static final float REWARD_SHOW_TIME = 0.5f;
	/**
	 * Local keys understood by playSound, not resource ids.
	 */
	private static final int SND_KILL_KR = 1;
	private static final int SND_BKR_1 = 2;
	private static final int SND_BKR_2 = 3;
	private static final int SND_BKR_3 = 4;
	private static final int SND_BKR_7 = 5;
	private static final int SND_SELECT = 6;
	private static final int SND_HAMMER = 7;
	private static final int SND_MOSCOLLECT = 8;
	private static final int SND_BIGBANG = 9;
	private static final int SND_GAMESTART = 13;
	private static final int SND_HAMMERTAKE = 14;

	/**
	 * Screen rectangle of the hammer control tested in onSelectCtrl: x from 87 up to 130, y from
	 * 402 up to 461.
	 */
	private static final int COORD_HAMMER_LEFT = 87;
	private static final int COORD_HAMMER_BOTTOM = 462;
	private static final int COORD_HAMMER_TOP = 402;
	private static final int COORD_HAMMER_RIGHT = 131;
	private static final int SPHAND_IDX = 1;
	/**
	 * SP_* values index mSpecSprites. initSpecialSprites maps each one to
	 * mGraphicElementsArray[index+1].
	 */
	private static final int SP_HAMMER_PROG_L = 1;
	private static final int SP_HAMMER_PROG_H = 2;
	private static final int SP_HAMMER_STATIC = 0;
	private static final int SP_MARKER = 3;
	private static final int SP_DLINE_H = 4;
	private static final int SP_DLINE_V = 5;
	private static final int SP_KRDEATH = 6;
	private static final int SP_NEXTBONUS = 7;
	private static final int SP_FREEZE_KR = 8;
	private static final int SP_BLINK01 = 9;
	private static final int SP_BKRA_1 = 10;
	private static final int SP_BKRA_2 = 11;
	private static final int SP_BKRA_3 = 12;
	private static final int SP_TIMER = 13;
	private static final int SP_ZAMOK = 14;
	private static final int SP_TIMER_SHINE = 15;
	private static final int SP_CLOCK = 16;
	private static final int SP_KR_STATIC = 17;
	private static final int SP_MOS_BG = 18;
	private static final int SP_ARROWS_H = 19;
	private static final int SP_ARROWS_V = 20;
	
	private static final int SP_REW_GOOD = 21;
	private static final int SP_REW_EXCELLENT = 22;
	private static final int SP_REW_CONGRAT = 23;
	private static final int SP_RESETTING = 24;
	private static final int SP_WIN = 25;
	private static final int SP_LOOSE = 26;
	private static final int SP_HAMMER_ANIM = 27;
	
	private static final int SP_BB_SRV_1 = 28;
	private static final int SP_BB_SRV_2 = 29;
	private static final int SP_BB_SRV_3 = 30;
	private static final int SP_BOTTOM = 31;
	private static final int SP_SIGN = 32;
	private static final int SP_BULLET = 33;
	private static final int SP_BEFF_31 = 34;
	private static final int SP_BEFF_32 = 35;
	private static final int SP_FLARE = 37;
	private static final int SP_T0 = 38;
	private static final int SP_T1 = 39;
	private static final int SP_T2 = 40;
	private static final int SP_T3 = 41;
	private static final int SP_T4 = 42;
	private static final int SP_T5 = 43;
	private static final int SP_TITLEBASE = 44;
	private static final int SP_SURVSCORE = 45;
	/**
	 * Survival: each 500 points of score opens the next bonus, up to nine.
	 */
	private static final int SRV_BONUS_OPEN_PERIOD = 500;
	/**
	 * Points needed to fill the big bang meter; both game modes compare srvBbangPoints against
	 * this value.
	 */
	private static final float SURVIVAL_BBANG_PRICE = 300f;
	
	/**
	 * Survival: the number of Kr kinds grows as 4 + sqrt(score/460), capped at 7.
	 */
	private static final float SRV_KR_ADD_PERIOD = 460;
	private static final float REWDENS_FALLSPEED = 2.8f;
	/**
	 * The Bkr9 sphere runs over 1.0 of normalized time; its first 0.3 is the flight to the target.
	 */
	private static final float BKR9EFF_TOTTIME = 1.0f;
	private static final float BKR9EFF_KT = 0.3f;
	
	/**
	 * Shared special sprites, filled in initSpecialSprites and addressed by the SP_* constants.
	 */
	Sprite[] mSpecSprites = new Sprite[SP_COUNT];
	private static final int GMODE_NORMAL = 0;
	private static final int GMODE_END_GAME = 1;
	private static final int GMODE_SHOW_HELP = 2;
	private static final int GMODE_SURVIVAL_HELP = 3;
	private static final int GE_MAKUSHKA = 36;
	private static final int SND_TICTAC = 12;
	
	private static final int SND_LOOSE = 11;
	private static final int SND_WIN = 10;

	Sprite[] mMosaicPieceBottoms = null;
	Sprite mMosaicPieces = null;
	Sprite mHelpTabula = null;
	Sprite mHelpArrow = null;

	/**
	 * Top-left pixel of each mosaic letter slot. initMosaicScreen fills it, and collected pieces
	 * and lock icons use it as their destination; its 21 entries match SaveData's mosaic flag
	 * arrays.
	 */
	private static Point[] mLetterCoords = new Point[]{new Point(0,0), new Point(0,0), new Point(0,0), new Point(0,0), new Point(0,0),
		new Point(0,0), new Point(0,0), new Point(0,0), new Point(0,0), new Point(0,0), new Point(0,0), new Point(0,0), new Point(0,0),
		new Point(0,0), new Point(0,0), new Point(0,0), new Point(0,0), new Point(0,0), new Point(0,0), new Point(0,0), new Point(0,0)};
	
	/**
	 * Card frame shown on the sign after a main-mode win, indexed by profile level minus 2.
	 */
	private static int[] mCardNums = new int[]{1,2,3,4,26,5,6,7,30,8,9,23,10,11,12,27,13,14,15,1,16,17,3,18,19,20,6,21,22,8,23,24,13,25,4,26,27,28,29,30}; 
	private static final int GF_BX = 6;
	private static final int GF_BY = 5;
	private static final float ARROWS_SHOW_TIME = 15f;
	public GameLogic glogic;

	public KrHolder kh;

	private boolean draw_vscr = false;
	private boolean redraw_content = true;

	/**
	 * Cell index of the selected Kr, or -1. It is cleared when that Kr dies and after each swap
	 * attempt.
	 */
	private int mSelectedKr = -1;
	
	private float mShineTimer = 0;
	private float mArrowsTimer = 0;
	
	private float mHelpTimer = 0; 
	private float mSurvHelpTimer = 0; 
	private float mFlareTimer = 0; 
	private float mTitleTimer = 0; 
	
	private boolean mHammerSelected = false;
	private boolean mGameEnded = false;
	private boolean mToHideScreen = false;
	private boolean mLevPassed = false;

	/**
	 * First graphic element used for Kr sprites, so a Kr with id k is drawn with
	 * mGraphicElementsArray[mKrBegin + k].
	 */
	private int mKrBegin = 0;

	private Sprite[] mMosaicSprites = null;
	private Sprite[] mLockSprites = null;

	private static final int AP_CNT = 6;
	private static final float BKR8EFF_SPEED = 500.0f;
	private static final int AP_POSX = 0;
	private static final int AP_POSY = 1;
	private static final int AP_FRIND = 2;
	private static final int AP_POSX0 = 3;
	private static final int AP_POSY0 = 4;
	private static final int AP_TIME = 5;

	/**
	 * Per-cell animation records, AP_CNT floats each: position, frame index (-1 when idle), start
	 * point and progress. One array drives the death burst, the other the soul that flies to the
	 * score text.
	 */
	private float[] mDeathAnProps = new float[49 * AP_CNT];
	private float[] mFlySoulsProps = new float[49 * AP_CNT];
	private Sprite mDeathAnSp = null;
	private Sprite mFlySoulsSp = null;

	private Text mScoreText = null;
	private Text mTitleLevText = null;
	private Text mSurvScText = null;

	private boolean mScoreUpdateNeeded = false;
	private SpriteAnimation mBbang = null;
	private Rect mTimerRect = new Rect();
	private long mFrameMsec = 0;
	
	private float mDrawRewTimer = 0;
	private Sprite mRewSp = null;
	private Rect mHamRect = new Rect();
	
	private float mHamBlinkTimer = 0.0f;
	private float mMosBlinkTimer = 0.0f;
	
	private float mNextBonTimer = 0.0f;
	
	private float mBlinkTime01 = 0;
	private final float mMaxBlinkTime01 = 1.2f;
	private float mBlinkShowTime = 0;
	/**
	 * Remaining display time per bonus effect; slots 0 to 2 belong to SP_BKRA_1 through SP_BKRA_3.
	 */
	private float[] mBonEffShowTime = new float[]{0, 0, 0, 0, 0, 0, 0};
	private boolean mKrWasKilled = false;
	private float mEndGameTimer = 0f;
	private boolean mTicTacPlaying = false;
	private boolean mShowingGameResult = false;

	private boolean mBkr8Active = false;
	/**
	 * Up to eight Bkr8 bullets. Each has a target cell or -1, plus an x, y, angle triple in board
	 * pixels without the GF_BX/GF_BY offset.
	 */
	private int[] mBkr8Targets = new int[8];
	private float[] mBkr8Pos = new float[8*3];
	
	/**
	 * Bkr9 effect state: normalized time, target cell (-1 while inactive), and the current and
	 * starting sphere positions in board pixels.
	 */
	private float mBkr9Time = 0; 
	private int mBkr9Tgt = -1;
	private float[] mBkr9Emt = new float[]{0,0};
	private float[] mBkr9Start = new float[]{0,0};
	private Point mBbangTarget = new Point(0, 0);
	private float mBbangTimer = 0.0f;
	private float mBbangRadius = 0.0f;

	GraphicElement[] mNonDead = null;

	/**
	 * Kills made during one step are queued here with their column and object. They are handed to
	 * kh.addKr at the end of process(), so refills happen only after all of that step's kills.
	 */
	private int[] mKilledKrCols = new int[100];
	private KrHolder.Kr[] mKilledKrObjs = new KrHolder.Kr[100];
	private int mKilledKrsCount = 0;

	/**
	 * Reward banner state: mScoreDensity collects the points scored since the last step,
	 * mRewDensityLevel is their decaying sum, and mScoreDensStage is the banner drawRewards must
	 * start (0 for none).
	 */
	private int mScoreDensStage = 0;
	private float mScoreDensity = 0;
	private float mRewDensityLevel = 0;
	private int mRewLastIdx = 0;
	private float mRewRemTime = 0;
	private float mRewFallSpeedFct = 0;

	private int mSndCnt1 = 0;
	private int mSndCnt2 = 0;
	/**
	 * Ice overlay alpha computed by processFreeze and read by drawKrs.
	 */
	float mFreezeAlpha = 0;

	/**
	 * Set by loadData so that the next init() takes the restore path once.
	 */
	private boolean mDataWasRestored = false;
	private HelpLevel mHelpLevel = null;

	/**
	 * Everything needed to resume a board. getSaveData returns this object as it is and loadData
	 * swaps it in, so any value a restore must keep has to be a field here.
	 */
	private static class SaveData implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public GameLogic.SaveData logicData = null;
		/**
		 * The 49 board cells, handed to kh.setGamefield in init().
		 */
		public KrHolder.Kr[] gamefield = new KrHolder.Kr[49];
		public int mosaicCollected = 0;
		public float gameTime = 0;
		private float freezeTimer = 0;
		public float localScore = 0;
		private int hammerPoints = 0;
		public boolean bbangActive = false;
		public boolean[] lockedMosaics = new boolean[21];
		public boolean[] placedMosaics = new boolean[21];
		public int gameMode = GMODE_NORMAL;
		public int helpMode = 0;
		public int srvBbangPoints = 0;
		public int srvBbangType = 0;
		public float srvCompensFactor = 1.0f;
		public int srvHelpPageIdx = -1;
		public int srvLastBonusAccess = 0;
		public int srvLastMosIdx = 0;
		public int srvMaxKrIndex = 4;
	}
	
	private SaveData mData = new SaveData();
	
	/**
	 * Bonus ids that bonus 14 writes into three cells.
	 */
	private static final int[] mLastBonBonuses = {10, 15, 8, 9, 11, 16};
	
	@Override
	public void afterContLoad() {
	}

	CardinalGame() {
		for (int i = 0; i < mData.lockedMosaics.length; i++) {
			mData.lockedMosaics[i] = false;
			mData.placedMosaics[i] = false;
		}
	}


	public int getLocalScore() {
		return (int)mData.localScore;
	}
	
	/**
	 * Looks up the score, level-title and survival-score texts by element name and turns on
	 * subpixel, antialiased and dithered painting for each of them.
	 */
	private void initText() {
		mScoreText = (Text)getElement("scoretext");
		mScoreText.getPaint().setSubpixelText(true);
		mScoreText.getPaint().setAntiAlias(true);
		mScoreText.getPaint().setDither(true);

		mTitleLevText = (Text)getElement("lev_text");
		mTitleLevText.getPaint().setSubpixelText(true);
		mTitleLevText.getPaint().setAntiAlias(true);
		mTitleLevText.getPaint().setDither(true);

		mSurvScText = (Text)getElement("surv_score");
		mSurvScText.getPaint().setSubpixelText(true);
		mSurvScText.getPaint().setAntiAlias(true);
		mSurvScText.getPaint().setDither(true);
	}
	
	/**
	 * Binds the SP_COUNT elements after the background to mSpecSprites and makes Kr sprites start
	 * at element SP_COUNT. It then creates the two shared animation sprites and presets every
	 * cell's records to idle with their origins. For example, cell 17 (column 3, row 2) gets a
	 * death position of (122, 89) and a soul start of (148, 103).
	 */
	private void initSpecialSprites() {
		mKrBegin = SP_COUNT;
		int k;
		for (k=0; k<SP_COUNT; k++) {
			mSpecSprites[k] = (Sprite)mGraphicElementsArray[k+1];
			mSpecSprites[k].setVisible(true);
		}
		mSpecSprites[SP_BOTTOM].setVisible(false);
		mSpecSprites[SP_SIGN].setVisible(false);
		centerPivot(mSpecSprites[SP_MARKER]);
		mSpecSprites[SP_CLOCK].setVisible(false);
		mSpecSprites[SP_RESETTING].setVisible(false);
		mSpecSprites[SP_HAMMER_ANIM].setVisible(false);

		mSpecSprites[SP_KRDEATH].setMode(15);
		mSpecSprites[SP_KRDEATH].setVisible(false);
		
		mSpecSprites[SP_BULLET].setPivot(34, 5);
		
		mDeathAnSp = new Sprite("krdeath", "img/cardinal/krdeath.jpg", 8, 8, false, true);
		mFlySoulsSp = new Sprite("soul", "img/cardinal/soul.jpg", 4, 4, false, true);
		mDeathAnSp.setMode(15);
		mFlySoulsSp.setMode(15);
		
		for (k=0; k<49; k++) {
			mDeathAnProps[k*AP_CNT+AP_FRIND] = -1;
			int xp = k%7*44 + GF_BX;
			int yp = k/7*44 + GF_BY;
			mDeathAnProps[k*AP_CNT+AP_POSX] = xp - 16;
			mDeathAnProps[k*AP_CNT+AP_POSY] = yp - 4;

			mFlySoulsProps[k*AP_CNT+AP_FRIND] = -1;
			mFlySoulsProps[k*AP_CNT+AP_POSX] = xp+10;
			mFlySoulsProps[k*AP_CNT+AP_POSY] = yp+10;
			mFlySoulsProps[k*AP_CNT+AP_POSX0] = 0;
			mFlySoulsProps[k*AP_CNT+AP_POSY0] = 0;
			mFlySoulsProps[k*AP_CNT+AP_TIME] = 0;
		}
	}

	/**
	 * Rebuilds the letter slots, with one piece sprite, one background and one lock for each of
	 * glogic.getMosaicCount(). In main mode each slot's frame is the next non-space letter of the
	 * level's spell; in survival the surv.jpg sheet is used without setting frames. The positions
	 * go both to the sprites and to mLetterCoords.
	 */
	private void initMosaicScreen() {
		String fname;
		int num;
		if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_SURVIVAL) {
			fname = "img/cardinal/surv.jpg";
			num = 1;
		} else {
			fname = "img/cardinal/letters.jpg";
			num = 26;
		}
		// Releases the previous mosaic's sprites before they are replaced.
		if (mMosaicSprites != null) {
			mMosaicPieces.done();
			for (int i=0; i<mMosaicSprites.length; i++) {
				mMosaicSprites[i].done();
				mMosaicPieceBottoms[i].done();
				if (mLockSprites[i] != null) mLockSprites[i].done();
			}
		}
		// drawKrs reuses this single sprite to paint every piece that is still on the board.
		mMosaicPieces = new Sprite("mosaic_pieces", fname, num, num , false, true);

		mMosaicSprites = new Sprite[glogic.getMosaicCount()];
		mMosaicPieceBottoms = new Sprite[glogic.getMosaicCount()];
		mLockSprites = new Sprite[glogic.getMosaicCount()];
		int n = 0;
		
		for (int i=0; i<mMosaicSprites.length; i++) {
			mMosaicSprites[i] = new Sprite("mosaic_pieces", fname, num, num , false, true);
			mMosaicPieceBottoms[i] = new Sprite("mosaic_bottoms", "img/cardinal/mosaic_bottom.jpg");
			mMosaicPieceBottoms[i].setVisible(true);
			if (Hub.Data.getMainData().gameMode != DataHolder.GAME_MODE_SURVIVAL) {
				// Spaces are skipped so that slot i holds the i-th letter: for "PARVUS CALUMNIA",
				// slot 6 gets 'C', which is frame 2.
				if (SPELLS[glogic.getLevelIndex()-1].charAt(n)==' ') n++;
				mMosaicSprites[i].setCurFrame(SPELLS[glogic.getLevelIndex()-1].charAt(n) - 'A');
				n++;
			}
			mMosaicSprites[i].setVisible(false);
			mLockSprites[i] = new Sprite("zamok"+i, "img/cardinal/zamok.png");
			mLockSprites[i].setVisible(false);
		}
		
		
		if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_SURVIVAL) {
			int w_it = 0, letter = 0, sp_sym = 0;
			int m=0;
			// Survival pieces sit in rows of (slot count)/2, 18 px apart and centered in 318 px.
			// With 10 slots, ln_off is (318-90)/2 = 114, slots 0-4 go on row y 334 and slots 5-9
			// on row y 358. An odd count leaves its last slot alone on a third row.
			final int ln_off = (318 - (18*mMosaicSprites.length)/2) / 2;
			
			for (int i=0; i<mMosaicSprites.length; i++) {
				if (m>=mMosaicSprites.length/2) { w_it++; sp_sym++; letter = 0; m = 0; }
				m++;
				mLetterCoords[i].x = letter*18 + ln_off + 3;
				mLetterCoords[i].y = w_it*24 + 334 + 3;
				mMosaicSprites[i].setPos(letter*18 + ln_off + 3, w_it*24 + 334 + 3);
				mMosaicPieceBottoms[i].setPos(letter*18 + ln_off, w_it*24 + 334);
				mLockSprites[i].setPos(letter*18 + ln_off - 1, w_it*24 + 334 - 1);
				letter++;
			}
		} else {
			// Main-mode layout: each word is 18 px per letter, words on one line are 10 px apart,
			// and each line is centered in 292 px and then shifted 13 px right. For "PARVUS
			// CALUMNIA" with {1,1}, the words are 108 and 144 wide, so line one starts at (105,
			// 334) and line two at (87, 358).
			int word_lengths[] = new int[5];
			int w_it = 0;
			for (int i=0; i<SPELLS[glogic.getLevelIndex()-1].length(); i++) {
				if (SPELLS[glogic.getLevelIndex()-1].charAt(i)==' ') { w_it++; }
				else word_lengths[w_it] +=18;
			}
			w_it++;

			// This entry says how many words go on each of the two lines, so its sum has to match
			// the spell's word count; word_orgs holds five words.
			int word_lines[] = mSpellsComp[glogic.getLevelIndex()-1];
			int lines_lens[] = new int[2];
			int w = 0;
			for (int i=0; i<2; i++) {
				for (int ww=0; ww<word_lines[i]; ww++) {
					lines_lens[i] += word_lengths[w + ww];
				}
				if (lines_lens[i] > 0) lines_lens[i] += (word_lines[i]-1)*10;
				
				w += word_lines[i];
			}
			
			int l_it;
			// The second line takes part in the centering only when it holds at least one word.
			if (word_lines[1]>0) l_it = 2;
			else l_it = 1;
			
			int[] lines_offs = new int[2];
			for (int i=0; i<l_it; i++) {
				lines_offs[i] = (292 - lines_lens[i])/2;
			}
			
			Point[] word_orgs = new Point[5];
			word_orgs[0] = new Point(0,0);
			word_orgs[1] = new Point(0,0);
			word_orgs[2] = new Point(0,0);
			word_orgs[3] = new Point(0,0);
			word_orgs[4] = new Point(0,0);
			int word_n = 0;
			int offy = 0;
			for (int i=0; i<l_it; i++) {
				int offx = 0;
				for (int nn=0; nn<word_lines[i]; nn++) {
					word_orgs[word_n].y = offy + 334;
					word_orgs[word_n].x = lines_offs[i] + offx+ 13;
					offx += word_lengths[word_n]+10;
					word_n++;
				}
				offy += 24;
			}
			
			w_it = 0;
			int letter = 0, sp_sym = 0; 
			for (int i=0; i<mMosaicSprites.length; i++) {
				// sp_sym walks the spell text. On a space it steps past it, moves to the next
				// word's origin and restarts the letter count.
				if (SPELLS[glogic.getLevelIndex()-1].charAt(sp_sym++)==' ') {
					w_it++; sp_sym++; letter = 0; 
				}
				mMosaicSprites[i].setPos(word_orgs[w_it].x + letter*18 + 3, word_orgs[w_it].y + 3);
				mMosaicPieceBottoms[i].setPos(word_orgs[w_it].x + letter*18, word_orgs[w_it].y);
				mLetterCoords[i].x = word_orgs[w_it].x + letter*18 + 3;
				mLetterCoords[i].y = word_orgs[w_it].y + 3;
				mLockSprites[i].setPos(word_orgs[w_it].x + letter*18 - 1, word_orgs[w_it].y - 1);
				letter++;
			}
		}
	}
	
	/**
	 * Main mode only. Level 8 opens a 10-unit help tabula and charges the hammer to full; level 10
	 * opens another and makes the next bonus changeable. Every other level goes straight through
	 * onHelpHide, which may still show the big bang help.
	 */
	private void initHelpPics() {
		if (Hub.Data.getMainData().gameMode != DataHolder.GAME_MODE_SURVIVAL) {
			mData.helpMode = 0;
			switch (glogic.getLevelIndex()) {
				case 8:
					mHelpTabula = new Sprite("help_tab", "img/cardinal/help_t2.jpg");
					mHelpTabula.setPos(140, 274);
					mHelpArrow = new Sprite("help_arrow", "img/cardinal/help_arrow.png");
					mHelpArrow.setPos(110, 369);
					mData.helpMode = 1;
					mData.hammerPoints = glogic.getHammerPointsMax();
					break;
				case 10:
					mHelpTabula = new Sprite("help_tab", "img/cardinal/help_t1.jpg");
					mHelpTabula.setPos(104, 265);
					mHelpArrow = new Sprite("help_arrow", "img/cardinal/help_arrow.png");
					mHelpArrow.setPos(75, 357);
					mData.helpMode = 1;
					glogic.setBonusChangeable();
					break; 
	
			}
			if (mData.helpMode == 0) {
				onHelpHide();
			} else {
				mHelpTimer = 10;
				mData.gameMode = GMODE_SHOW_HELP;
			}
		}
	}

	/**
	 * Closes a help page. When the profile's bang differs from old_bang, a third page opens and
	 * old_bang is synced so that page shows once per change. Otherwise play resumes in
	 * GMODE_NORMAL with the help sprites dropped. Survival mode is left alone because its help
	 * runs through mHelpLevel.
	 */
	private void onHelpHide() {
		if (Hub.Data.getMainData().gameMode != DataHolder.GAME_MODE_SURVIVAL) {
			
			// A new big bang level was obtained.
			if (Hub.Data.getProfileData().old_bang != Hub.Data.getProfileData().bang) {
				
				mData.helpMode = 2;
				mHelpTabula = new Sprite("help_tab_bb", "img/cardinal/help_t3.jpg");
				mHelpTabula.setPos(21, 281);
				mHelpArrow = new Sprite("help_arrow", "img/cardinal/help_arrow1.png");
				mHelpArrow.setPos(185, 376);
				mHelpTimer = 10;
				mData.gameMode = GMODE_SHOW_HELP;
				Hub.Data.getProfileData().old_bang = Hub.Data.getProfileData().bang;
			} else {
				mData.gameMode = GMODE_NORMAL;
				mData.helpMode = 0;
				mHelpTimer = 0;
				mHelpTabula = null;
				mHelpArrow = null;
			}
		
		}
	}

	private void centerPivot(Sprite sprite) {
		sprite.setPivot(sprite.getWidth()/2, sprite.getHeight()/2);
	}

	/**
	 * Resets the per-round flags and calls glogic.startNewGame. With resetData it also sets the
	 * time budget (the full total in main mode, half in survival), clears the score, hammer and
	 * mosaic counters, fills the board, prepares the title, locks mosaic slots at random and plays
	 * the start sound. Without resetData, as on restore, only the lock icons of the saved
	 * lockedMosaics flags are shown again.
	 */
	public void startGameLevel(boolean resetData) {
		mGameEnded  = false;
		mShowingGameResult = false;
		mLevPassed = false;
		mToHideScreen = false;
		mScoreUpdateNeeded = true;
		
		glogic.setSurvmode(Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_SURVIVAL);
		glogic.startNewGame();
		
		for (int i=0; i<mBkr8Targets.length; i++) mBkr8Targets[i] = -1;
		mBkr8Active = false;

		mSelectedKr = -1;
		mData.freezeTimer = 0;
		mShineTimer = 0;
		mArrowsTimer = 0;

		mHelpTimer = 0;

		mHammerSelected = false;
		mTicTacPlaying = false;
		mMosBlinkTimer = 0;
		
		if (resetData) {
			if (Hub.Data.getMainData().gameMode != DataHolder.GAME_MODE_SURVIVAL) {
				mData.bbangActive = glogic.getBigBangType() > 0;
				mData.srvBbangType = glogic.getBigBangType();
				mData.srvBbangPoints = 0;
				mData.gameMode = GMODE_NORMAL;
				mTitleTimer = 4f;
				mSpecSprites[SP_TITLEBASE].setColor(1, 1, 1, 1);
				for (int i=0; i<5; i++) mSpecSprites[SP_T1+i].setVisible(false);
				// The title pairs one of five county sprites, chosen per block of 8 levels, with
				// the level number inside that block: level 19 shows SP_T3 and "3".
				int countyIdx = SP_T1 + (Hub.Data.getProfileData().level-1)/8;
				mSpecSprites[countyIdx].setVisible(true);
				mSpecSprites[countyIdx].setColor(1, 1, 1, 1);
				mSpecSprites[SP_T0].setColor(1, 1, 1, 1);

				mTitleLevText.setColor(1, 0.1f, 0.08f, 0);
				mTitleLevText.setIntValue(((Hub.Data.getProfileData().level-1)%8) + 1);
				// Centers the county sprite plus SP_T0 on x 160. Because cnw is half their
				// combined width, the pair spans from 160-cnw to 160+cnw.
				int cnw = (mSpecSprites[countyIdx].getWidth() + mSpecSprites[SP_T0].getWidth())/2;
				int btb = mSpecSprites[countyIdx].getWidth() + 160 - cnw;
				mSpecSprites[countyIdx].setPos(btb - mSpecSprites[countyIdx].getWidth(), 49);
				mSpecSprites[SP_T0].setPos(btb, 49);
				mData.gameTime = glogic.getTotalGameTime();
			} else {
				mData.gameTime = glogic.getTotalGameTime()*0.5f;
			}
			mData.hammerPoints = 0;
			mData.localScore = 0;
			mData.mosaicCollected = 0;
			
			kh.initialFill();
			initHelpPics();
		}
		
		Hub.Sound.stopLoopSound();

		initMosaicScreen();
		
		reloadBbangSprite();
		
		if (resetData) {
			distributeMosaic();
			playSound(SND_GAMESTART);
		} else {
			int totalCells = glogic.getMosaicCount();
			for (int lInd = 0; lInd < totalCells; lInd++) {
				if (mData.lockedMosaics[lInd]) {
					mLockSprites[lInd].setPos(mLetterCoords[lInd].x - 4, mLetterCoords[lInd].y - 4);
					mLockSprites[lInd].setVisible(true);
				}
			}
		}
		
	}

	/**
	 * Clears both mosaic flag arrays, then walks the slots cyclically starting at 1. Each unlocked
	 * slot it visits is locked with probability lockedCells/(total-2), until glogic's count is
	 * used up; slot 0 is never locked. With 2 locks among 10 slots, each visit locks with chance
	 * 0.25.
	 */
	private void distributeMosaic() {
		int lockedCells = glogic.getLockedCellsCount();
		int totalCells = glogic.getMosaicCount();
		float lsProb = (float)lockedCells / (totalCells - 2);
		
		for (int i=0; i<totalCells; i++) {
			mData.lockedMosaics[i] = false;
			mData.placedMosaics[i] = false;
		}
		
		for (int lInd = 1; lockedCells > 0;) {
			if (Math.random() < lsProb) {
				if (lInd != 0 && !mData.lockedMosaics[lInd]) {
					mData.lockedMosaics[lInd] = true;
					mLockSprites[lInd].setPos(mLetterCoords[lInd].x - 4, mLetterCoords[lInd].y - 4);
					mLockSprites[lInd].setVisible(true);
					lockedCells--;
				}
			}
			lInd = (lInd+1) % totalCells;
		}
	}

	/**
	 * Replaces mBbang with the animation for mData.srvBbangType, but only while glogic reports a
	 * big bang type above zero. Types 1 to 3 each have their own frame grid and screen spot.
	 */
	private void reloadBbangSprite() {
		int bbType = mData.srvBbangType;
		if (glogic.getBigBangType() > 0) {
			String bbangFname = "img/cardinal/bbang_" + bbType + ".png";
			if (mBbang != null) mBbang.done();
			switch (bbType) {
			case 1: mBbang = new SpriteAnimation("krdeath", bbangFname, 10, 10, false, true); mBbang.setPos(230, 419); break;
			case 2: mBbang = new SpriteAnimation("krdeath", bbangFname, 15, 15, false, true); mBbang.setPos(225, 414); break;
			case 3: mBbang = new SpriteAnimation("krdeath", bbangFname, 15, 15, false, true); mBbang.setPos(216, 405); break;
			}
			if (mBbang != null) mBbang.play(20f, 1, 0);
		}
	}

	/**
	 * mGameEnded makes this run once per round. Survival reports the score; main mode restarts the
	 * same level when time ran out and otherwise hands over to the next level.
	 */
	public void endGameLevel() {
		if (mGameEnded) return;
		
		mGameEnded = true;

		if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_SURVIVAL) {
			Hub.Game.survivalPassed((int) mData.localScore);
		} else {
			if (mData.gameTime <= 0) {
				startGameLevel(true);
			} else {
				Hub.Game.proceedWithMainGameLevel();
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		
		if (mToHideScreen) return;
		

		// Limit frame rate to one frame per 35 ms.
		long curMsec = System.currentTimeMillis();
		long dTime = curMsec - mFrameMsec;
		mFrameMsec = curMsec;
		if ((dTime > 0) && (dTime < 35)) {
			try {
				Thread.sleep(35 - dTime);			
			}
			catch (InterruptedException e) {
			}
		}
		// The clock is read after the sleep so that the next frame's interval leaves out the time
		// spent sleeping.
		mFrameMsec = System.currentTimeMillis();


		Canvas c = canvas;
		if (mData.gameMode == GMODE_SURVIVAL_HELP) {
			mHelpLevel.draw(c);
			return;
		}

		if (redraw_content || !draw_vscr) mGraphicElementsArray[0].draw(c);

		// The time bar is clipped to the remaining share: with 60 of 120 units left, only the left
		// half of its width shows.
		mSpecSprites[SP_TIMER].setClipRect(0, 0, (int)(mSpecSprites[SP_TIMER].getWidth()*mData.gameTime/glogic.getTotalGameTime()), mSpecSprites[SP_TIMER].getHeight());
		mSpecSprites[SP_TIMER].draw(c);

		drawSelected(c);
		drawKrs(c);
		drawHammer(c);
		mScoreText.draw(c);
		
		drawBlinkEffects(c);
		
		// TIMER SHINE
		if (mShineTimer > 0) {
			mShineTimer -= Hub.TimeQuantum;
			// While the shine runs, its clip rectangle grows 5 px downward each frame, and its
			// alpha pulses between 0.4 and 1.0.
			mTimerRect.bottom += 5;
			float aa = 0.3f*(float)Math.sin(mShineTimer*20.) + 0.7f;
			mSpecSprites[SP_TIMER_SHINE].setClipRect(mTimerRect.left, mTimerRect.top, mTimerRect.right, mTimerRect.bottom);
			mSpecSprites[SP_TIMER_SHINE].setColor(aa, 1, 1, 1);
			mSpecSprites[SP_TIMER_SHINE].draw(c);
			mSpecSprites[SP_CLOCK].draw(c);
		}

		if (!mGameEnded)  {
			drawArrows(c);
		}
		
		if (mSpecSprites[SP_HAMMER_ANIM].isVisible()) mSpecSprites[SP_HAMMER_ANIM].draw(canvas);
		
		if (mData.gameMode == GMODE_END_GAME)
			drawGameResult(c);
		mSpecSprites[SP_BOTTOM].draw(canvas);
		
		drawMosPieces(c);
		
		mSpecSprites[SP_SIGN].draw(canvas);

		drawBonusEffects(c);

		// KRDEATH ANIM
		for (int i=0; i<49; i++) {
			if (mDeathAnProps[i*AP_CNT + AP_FRIND] >= 0) {
				mDeathAnSp.setCurFrame((int)mDeathAnProps[i*AP_CNT + AP_FRIND]);
				mDeathAnSp.setPos(mDeathAnProps[i*AP_CNT + AP_POSX], mDeathAnProps[i*AP_CNT + AP_POSY]);
				mDeathAnSp.draw(c);
			}
		}
		
		mSpecSprites[GE_MAKUSHKA].draw(c);


		drawNextBonusAndBigbang(c);
		
		if (mData.helpMode != 0) {
			mHelpTabula.draw(c);
			float aa = (float)(Math.sin(mHelpTimer*20.)*0.3 + 0.7);
			mHelpArrow.setColor(aa, 1, 1, 1);
			mHelpArrow.draw(c);
		}

		drawRewards(c);
		
		// FLY SOULS
		int soulsCnt = 0;
		// At most eight souls are drawn per frame. Each one is placed by linear interpolation from
		// its cell toward the score text, using its progress AP_TIME.
		for (int i=0; i<49; i++) {
			if (soulsCnt > 7) break;
			if (mFlySoulsProps[i*AP_CNT + AP_FRIND] >= 0) {
				mFlySoulsSp.setCurFrame((int)mFlySoulsProps[i*AP_CNT + AP_TIME]);
				float px = mFlySoulsProps[i*AP_CNT + AP_POSX]*(1-mFlySoulsProps[i*AP_CNT + AP_TIME]) + mFlySoulsProps[i*AP_CNT + AP_POSX0]*mFlySoulsProps[i*AP_CNT + AP_TIME];
				float py = mFlySoulsProps[i*AP_CNT + AP_POSY]*(1-mFlySoulsProps[i*AP_CNT + AP_TIME]) + mFlySoulsProps[i*AP_CNT + AP_POSY0]*mFlySoulsProps[i*AP_CNT + AP_TIME];
				mFlySoulsSp.setPos(px, py);
				mFlySoulsSp.draw(canvas);
				soulsCnt++;
			}
		}
		
		mSpecSprites[SP_FLARE].draw(c);

		// The title stays opaque until the last unit of mTitleTimer, then fades with alpha equal
		// to the time that remains.
		if (mTitleTimer > 0) {
			float aa = 1f;
			if (mTitleTimer < 1f) aa = mTitleTimer;
			for (int i = SP_T0; i<=SP_TITLEBASE; i++) {
				mSpecSprites[i].setColor(aa, 1, 1, 1);
				mSpecSprites[i].draw(canvas);
			}
			mTitleLevText.setColor(aa, 0.1f, 0.05f, 0);
			mTitleLevText.draw(canvas);
		}	
	}


	
	/**
	 * Main mode shows the win or lose sprite with jitter; survival shows its score panel instead.
	 */
	private void drawGameResult(Canvas c) {
		Sprite ssp = mSpecSprites[SP_WIN];
		if (mData.gameTime <= 0) ssp = mSpecSprites[SP_LOOSE];
		if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_SURVIVAL) {
			mSpecSprites[SP_SURVSCORE].draw(c);
			mSurvScText.draw(c);
		} else {
			drawBlinkedSprite(ssp, c);
		}
	}

	/**
	 * Draws the sprite solid in mode 16, then a mode-15 copy shifted up to 4 px each way with a
	 * random alpha of 0.4 to 1. It then restores the position and mode 16 for later draws.
	 */
	private void drawBlinkedSprite(Sprite ssp, Canvas c) {
		float posX = ssp.getX();
		float posY = ssp.getY();
		ssp.setMode(16);
		ssp.setColor(1, 1, 1, 1);
		ssp.draw(c);
		
		ssp.setMode(15);
		ssp.setPos((float) (Math.random()*8 - 4) + posX, (float) (Math.random()*8 - 4) + posY);
		float aa = (float) (Math.random()*0.6) + 0.4f;
		ssp.setColor(aa, 1, 1, 1);
		ssp.draw(c);
		ssp.setPos(posX, posY);
		ssp.setMode(16);
	}

	/**
	 * Shared phase for the two blink helpers. It grows by 4 per time unit and is read as a
	 * triangle wave: alpha is the fractional part when the whole part is even, and one minus it
	 * when odd, so 2.25 gives 0.25 and 3.25 gives 0.75.
	 */
	private static float cur_val = 0;
	private void drawBlinkedSpriteA(Sprite ssp, Canvas c) {
		ssp.setMode(16);
		ssp.setColor(1, 1, 1, 1);
		ssp.draw(c);
		cur_val+=Hub.TimeQuantum*4;
		int n = (int) cur_val;
		float a;
		if (n%2==0) a = cur_val - n; else a = 1 - (cur_val - n);
		ssp.setMode(15);
		ssp.setColor(a, 1, 1, 1);	
		ssp.draw(c);
		ssp.setColor(1, 1, 1, 1);
		ssp.setMode(16);
	}
	
	/**
	 * Works like drawBlinkedSpriteA, but the pulsing layer is frame 0 of a second sprite moved
	 * onto the first. That sprite's visibility is saved and restored, so this call does not change
	 * whether it shows elsewhere.
	 */
	private void drawBlinkedSpriteB(Sprite ssp, Sprite sssp, Canvas c) {
			ssp.setMode(16);
			ssp.setColor(1, 1, 1, 1);
			ssp.draw(c);
			cur_val+=Hub.TimeQuantum*4;
			int n = (int) cur_val;
			float a;
			if (n%2==0) a = cur_val - n; else a = 1 - (cur_val - n);
			sssp.setPos(ssp.getX(), ssp.getY());
			sssp.setMode(15);
			sssp.setColor(a, 1, 1, 1);	
			sssp.setCurFrame(0);
			boolean b = sssp.isVisible();
			sssp.setVisible(true);
			sssp.draw(c);
			sssp.setColor(1, 1, 1, 1);
			sssp.setMode(16);
			sssp.setVisible(b);
	}
	

	
	
	/**
	 * Starts the banner chosen by mScoreDensStage. It slides in from off-screen left over 0.5
	 * while fading in, and a task 1.0 later slides it to x 320 and fades it out; it is drawn for
	 * 1.5 units. A null canvas, as the debug keys pass, starts the banner without drawing it. The
	 * stage is cleared on every call, so each banner starts once.
	 */
	private void drawRewards(Canvas c) {
		
		if (mSpecSprites[SP_RESETTING].isVisible()) mSpecSprites[SP_RESETTING].draw(c);
		switch (mScoreDensStage) {
		case 1:
			mDrawRewTimer = 1.5f;
			mRewSp = mSpecSprites[SP_REW_GOOD];

			final Sprite RewSp = mRewSp;
			mRewSp.setPos(-160, 120); 
			mRewSp.setColor(0,1, 1, 1);
			mRewSp.setColor(1,1, 1, 1, 0.5f, 3);
			mRewSp.setPos(80, 120, 0.5f, 3);
			Hub.CallManager.addInlineTask(this, new Runnable() {
				@Override
				public void run() {
					RewSp.setPos(320, 120, 0.5f, 2);
					mRewSp.setColor(0,1, 1, 1, 0.5f, 2);
				}
			}, 1.0f);
			
			break;
		case 2:
			mDrawRewTimer = 1.5f;
			mRewSp = mSpecSprites[SP_REW_EXCELLENT];

			final Sprite RewSp1 = mRewSp;
			mRewSp.setPos(-168, 120); 
			mRewSp.setColor(0, 1, 1, 1);
			mRewSp.setColor(1, 1, 1, 1, 0.5f, 3);
			mRewSp.setPos(76, 120, 0.5f, 3);
			Hub.CallManager.addInlineTask(this, new Runnable() {
				@Override
				public void run() {
					RewSp1.setPos(320, 120, 0.5f, 2);
					mRewSp.setColor(0, 1, 1, 1, 0.5f, 2);
				}
			}, 1.0f);
			
			break;
		case 3:
			mDrawRewTimer = 1.5f;
			mRewSp = mSpecSprites[SP_REW_CONGRAT];

			final Sprite RewSp2 = mRewSp;
			mRewSp.setPos(-208, 120); 
			mRewSp.setColor(0, 1, 1, 1);
			mRewSp.setColor(1, 1, 1, 1, 0.5f, 3);
			mRewSp.setPos(56, 120, 0.5f, 3);
			Hub.CallManager.addInlineTask(this, new Runnable() {
				@Override
				public void run() {
					RewSp2.setPos(320, 120, 0.5f, 2);
					mRewSp.setColor(0, 1, 1, 1, 0.5f, 2);
				}
			}, 1.0f);
			
			break;
		}
		mScoreDensStage = 0;
		if (mDrawRewTimer > 0 && mRewSp != null) {
			if (c != null) mRewSp.draw(c);
			mDrawRewTimer -= Hub.TimeQuantum;
			if (mDrawRewTimer <= 0) {
				mScoreDensity = 0;
				mDrawRewTimer = 0;
				mScoreDensStage = 0;
			}
		}
		
	}

	

	private void drawArrows(Canvas c) {
		for (int ai=SP_ARROWS_H; ai<=SP_ARROWS_V; ai++) {
			if (mSpecSprites[ai].isVisible()) 
				mSpecSprites[ai].draw(c);
		}
	}

	/**
	 * Slot backgrounds go first, then the collected pieces with any lock icons over them, then the
	 * collect flash.
	 */
	private void drawMosPieces(Canvas canvas) {
		for (int i=0; i<glogic.getMosaicCount(); i++) {
			mMosaicPieceBottoms[i].draw(canvas);
		}
		for (int j=0; j<mMosaicSprites.length; j++) {
			mMosaicSprites[j].draw(canvas);
			if (mLockSprites[j].isVisible()) mLockSprites[j].draw(canvas);
		}
		if (mSpecSprites[SP_KRDEATH].isVisible()) mSpecSprites[SP_KRDEATH].draw(canvas);
	}

	
	/**
	 * The marker is drawn at the selected cell's origin; cell 17 gives (138, 93).
	 */
	private void drawSelected(Canvas canvas) {
		if (mSelectedKr < 0) return;
		mSpecSprites[SP_MARKER].setPos(mSelectedKr%7*44 + GF_BX, mSelectedKr/7*44 + GF_BY);
		mSpecSprites[SP_MARKER].draw(canvas);
	}

	/**
	 * The charge bar is clipped to hammerPoints/max of its width. When full, the bar pulses, and
	 * the hammer either blinks (when selected) or shows as frame 0 of the animation sprite at its
	 * slot; that sprite's frame and visibility are restored afterwards so a running swing is not
	 * disturbed. Below full, the hammer shows dimmed and the blink phase restarts.
	 */
	private void drawHammer(Canvas canvas) {
		if (glogic.getHammerPointsMax() == 0) return;
		
		mSpecSprites[SP_HAMMER_PROG_L].draw(canvas);
		float progF = ((float)mData.hammerPoints)/glogic.getHammerPointsMax();
		mHamRect.left = 0;
		mHamRect.top = 0;
		mHamRect.right = (int)(mSpecSprites[SP_HAMMER_PROG_H].getWidth()*progF);
		mHamRect.bottom = mSpecSprites[SP_HAMMER_PROG_H].getHeight();
		
		mSpecSprites[SP_HAMMER_PROG_H].setClipRect(mHamRect.left, mHamRect.top, mHamRect.right, mHamRect.bottom);
		
		if (mData.hammerPoints >= glogic.getHammerPointsMax()) {
			mHamBlinkTimer += Hub.TimeQuantum;
			float aa = (float)(0.5*Math.sin(20*mHamBlinkTimer)+0.5);
			mSpecSprites[SP_HAMMER_PROG_H].setColor(aa, 1, 1, 1);
			mSpecSprites[SP_HAMMER_PROG_H].draw(canvas);
			mSpecSprites[SP_HAMMER_PROG_H].setColor(1, 1, 1, 1);

			if (mHammerSelected) {
				drawBlinkedSpriteB(mSpecSprites[SP_HAMMER_STATIC], mSpecSprites[SP_HAMMER_ANIM], canvas);
			} else {
				mSpecSprites[SP_HAMMER_ANIM].setColor(1, 1, 1, 1);
				int cf = mSpecSprites[SP_HAMMER_ANIM].getCurFrame();
				boolean f = mSpecSprites[SP_HAMMER_ANIM].isVisible();
				mSpecSprites[SP_HAMMER_ANIM].setVisible(true);
				mSpecSprites[SP_HAMMER_ANIM].setCurFrame(0);
				mSpecSprites[SP_HAMMER_ANIM].setPos(COORD_HAMMER_LEFT-3, COORD_HAMMER_TOP-4);
				mSpecSprites[SP_HAMMER_ANIM].draw(canvas);
				mSpecSprites[SP_HAMMER_ANIM].setCurFrame(cf);
				mSpecSprites[SP_HAMMER_ANIM].setVisible(f);
			}
		} else {
			mHamBlinkTimer = 0;
			mSpecSprites[SP_HAMMER_PROG_H].draw(canvas);
			mSpecSprites[SP_HAMMER_STATIC].setColor(0.7f, 1, 1, 1);
			mSpecSprites[SP_HAMMER_STATIC].draw(canvas);
		}
	}

	/**
	 * Draws each cell at its grid origin plus hbias/vbias plus its kbField offset. Mosaic Kr show
	 * their letter piece. Other Kr use the ice overlay, the animated sprite of their id, or, when
	 * nothing about them changes, the shared static sheet at frame id-1. A second loop adds line
	 * flashes to dying cells according to dyingFlags bits 1 and 2.
	 */
	private void drawKrs(Canvas canvas) {
		final int w = 44;
		KrHolder.Kr kr;
		boolean hasImpulse;
		for (int pass = 0; pass<2; pass++) 
		for (int i=0; i<49; i++) {
			kr = kh.gamefield[i];
			if (kr != null) {
				hasImpulse = true;
				if (kh.kbField[i*KrHolder.KBF_STRIDE+KrHolder.KBF_SX] == 0 && kh.kbField[i*KrHolder.KBF_STRIDE+KrHolder.KBF_SY] == 0)
					hasImpulse = false; 
				// Krs without impulse go in the first pass, moving ones on top of them.
				if (hasImpulse && pass == 0 || !hasImpulse && pass != 0) continue;
				int xp = i%7*w + GF_BX + (int)kr.hbias + (int)kh.kbField[i*KrHolder.KBF_STRIDE+KrHolder.KBF_SX];
				int yp = i/7*w + GF_BY + (int)kr.vbias + (int)kh.kbField[i*KrHolder.KBF_STRIDE+KrHolder.KBF_SY];

				if (kr.id >= GameLogic.MOSAIC_KR) {
					mSpecSprites[SP_MOS_BG].setPos(xp, yp);
					mSpecSprites[SP_MOS_BG].draw(canvas);
					// Piece number n maps to the n-th non-space letter of the spell: in "PARVUS
					// CALUMNIA", n 6 skips PARVUS and the space and takes 'C', frame 2.
					int n = kr.id - GameLogic.MOSAIC_KR - 1;
					int f_no = 0;
					for (int k=0; k<SPELLS[glogic.getLevelIndex()-1].length();k++) {
						if (n == 0 && SPELLS[glogic.getLevelIndex()-1].charAt(k)!=' ') { f_no = SPELLS[glogic.getLevelIndex()-1].charAt(k) - 'A'; break; }
						if (SPELLS[glogic.getLevelIndex()-1].charAt(k)!=' ') n--;
					}
					mMosaicPieces.setCurFrame(f_no);
					mMosaicPieces.setPos(xp + 14, yp + 11);
					mMosaicPieces.draw(canvas);
					mMosBlinkTimer += Hub.TimeQuantum;
					// When (int)mMosBlinkTimer plus the cell index is a multiple of 7, the piece
					// gets a second mode-15 layer with random alpha up to 0.7. The index offset
					// staggers which pieces flash, and the timer advances once per piece drawn.
					if (((int)mMosBlinkTimer + i)%7 < 1) {
						mMosaicPieces.setMode(15);
						float aa = (float) (Math.random()*0.7);
						mMosaicPieces.setColor(aa, 1, 1, 1);
						mMosaicPieces.draw(canvas);
						mMosaicPieces.setColor(1, 1, 1, 1);
						mMosaicPieces.setMode(16);
					}
				} else {
					
					Sprite curSp = (Sprite) mGraphicElementsArray[mKrBegin + kr.id];

					// FILL FREEZE
					if (mData.freezeTimer > 0 && kr.id <= 7) {
						curSp.setPos(xp, yp);
						curSp.setCurFrame(0);
						
						mSpecSprites[SP_FREEZE_KR].setPos(xp, yp);
						mSpecSprites[SP_FREEZE_KR].setCurFrame(kr.id-1);
						mSpecSprites[SP_FREEZE_KR].setColor(mFreezeAlpha, 1, 1, 1);
						if (mFreezeAlpha<1) curSp.draw(canvas);
						mSpecSprites[SP_FREEZE_KR].draw(canvas);
					
					} else if (mData.freezeTimer > 0 || kr.id > 7 || kr.animSpeed > 0 || kr.frameIndex > 0 || kr.hbias != 0 || kr.vbias != 0
							|| hasImpulse) {
						
						// The animated sprite is used whenever anything about the cell moves or is
						// mid-animation; bonus Kr are dimmed to 0.6 during a freeze.
						curSp.setPos(xp, yp);
						curSp.setCurFrame((int)kr.frameIndex);
						if (mData.freezeTimer > 0 && kr.id >= GameLogic.BKR_1 && kr.id <= GameLogic.BKR_LAST) {
							curSp.setColor(0.6f, 1, 1, 1);
							curSp.draw(canvas);
							curSp.setColor(1, 1, 1, 1);
						} else {
							curSp.draw(canvas);
						}
					} else {
						mSpecSprites[SP_KR_STATIC].setPos(xp, yp);
						mSpecSprites[SP_KR_STATIC].setCurFrame(kr.id-1);
						mSpecSprites[SP_KR_STATIC].draw(canvas);
					}
					
					if (kr.bonusOverlay != 0) {
						Sprite bonSp = (Sprite) mGraphicElementsArray[mKrBegin + kr.bonusOverlay];
						bonSp.setPos(xp, yp);
						bonSp.draw(canvas);
					}
					
					// The lock icon is held back while lockInvisible runs, so a lock flying in
					// from the mosaic bar does not appear twice.
					if (kr.locked && kr.lockInvisible <= 0) {
						mSpecSprites[SP_ZAMOK].setPos(xp + ZAMOK_BIASX, yp + ZAMOK_BIASY);
						mSpecSprites[SP_ZAMOK].draw(canvas);
					}
				}
			}
		}

		// DEATH ANIM
		for (int i=0; i<49; i++) {
			kr = kh.gamefield[i];
			if (kr != null) {
				int xp = i%7*w + GF_BX + (int)kr.hbias;
				int yp = i/7*w + GF_BY + (int)kr.vbias;
				
				if (kr.mode == KrHolder.EKrMode.DYING) {
					if ((kr.dyingFlags&1)!=0) {
						// The line flash runs at 25 frames per unit of dyingTime, wrapped by the
						// frame count.
						int cf = (int)(kr.dyingTime*25);
						cf %= mSpecSprites[SP_DLINE_H].getFramesCount();
						mSpecSprites[SP_DLINE_H].setPos(xp + 12, yp + 10);
						mSpecSprites[SP_DLINE_H].setCurFrame(cf);
						mSpecSprites[SP_DLINE_H].draw(canvas);
					}
					if ((kr.dyingFlags&2)!=0) {
						int cf = (int)(kr.dyingTime*25);
						cf %= mSpecSprites[SP_DLINE_H].getFramesCount();
						mSpecSprites[SP_DLINE_V].setPos(xp + 12, yp + 10);
						mSpecSprites[SP_DLINE_V].setCurFrame(cf);
						mSpecSprites[SP_DLINE_V].draw(canvas);
					}
				}
			}
		}
	}

	/**
	 * Draws each live bullet rotated by its stored angle, then recomputes mBkr8Active, so the
	 * effect ends once every target slot is back to -1. The subtracted 34 and 5 match the pivot
	 * set in initSpecialSprites.
	 */
	private void drawBkr8Bullets(Canvas canvas) {
		mBkr8Active = false;
		for (int i=0; i<mBkr8Targets.length; i++) {
			if (mBkr8Targets[i] != -1) {
				mSpecSprites[SP_BULLET].setPos(mBkr8Pos[i*3] - 34 + GF_BX, mBkr8Pos[i*3+1] - 5 + GF_BY);
				mSpecSprites[SP_BULLET].setRot(mBkr8Pos[i*3+2]);
				mSpecSprites[SP_BULLET].draw(canvas);
				mBkr8Active = true;
			}
		}
	}

	/**
	 * Alpha is (1-time)*5, which is 1 at time 0.8 and falls to 0 at time 1. Below y 308, the
	 * bottom edge of the grid, it dims further: at y 318 it is multiplied by 1/(0.4*10+1) = 0.2.
	 * The sprite uses mode 16 during the flight and mode 15 while falling.
	 */
	private void drawBkr9Effect(Canvas canvas) {
		Sprite bsp = (Sprite) mGraphicElementsArray[mKrBegin + GameLogic.BKR_9];
		float dsa = (1 - mBkr9Time)*5;
		if (mBkr9Emt[1] > 308) dsa *= 1f/(0.4f*(mBkr9Emt[1] - 308) + 1);
		bsp.setPos(mBkr9Emt[0] - bsp.getWidth()/2 + GF_BX, mBkr9Emt[1] - bsp.getHeight()/2 + GF_BY);
		bsp.setColor(dsa, 1, 1, 1);
		if (mBkr9Time < BKR9EFF_KT) {
			bsp.setMode(16);
		} else {
			bsp.setMode(15);
		}
			
		bsp.draw(canvas);
		bsp.setMode(16);
		bsp.setColor(1, 1, 1, 1);
	}

	private void drawNextBonusAndBigbang(Canvas canvas) {
		
		// The next-bonus icon shows the frame for glogic.getNextBonus() and pulses its alpha
		// between 0.6 and 1.0.
		if (glogic.isBonusChangeable()) {
			float alpha = 0.2f*(float)Math.sin(mNextBonTimer*10.0f)+0.8f;
			mSpecSprites[SP_NEXTBONUS].setCurFrame(glogic.getNextBonus()-GameLogic.BKR_1);
			mSpecSprites[SP_NEXTBONUS].setMode(16);
			mSpecSprites[SP_NEXTBONUS].setColor(alpha, 1, 1, 1);
			mSpecSprites[SP_NEXTBONUS].draw(canvas);
				
		}
		
		// The big bang meter shows in survival, or once the profile has any bang, as long as the
		// current type is below 3.
		if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_SURVIVAL || Hub.Data.getProfileData().bang > 0) {
			if (glogic.getBigBangType() < 3) {
				Sprite cs = mSpecSprites[mData.srvBbangType + SP_BB_SRV_1];
				cs.setVisible(true);
				int sszX = cs.getWidth();
				int sszY = cs.getHeight();
				// The meter fills at SURVIVAL_BBANG_PRICE points.
				float arg = mData.srvBbangPoints/SURVIVAL_BBANG_PRICE;
				
				// The asin curve maps the fill fraction 0..1 onto 0..1, rising more slowly in the
				// middle. For example, 75 of 300 points (fraction 0.25) shows as 0.333 of the
				// height, filled from the bottom.
				arg = (float) (Math.asin(arg*2.0 - 1)/Math.PI) + 0.5f;
				
				float newSzY = sszY*(1f - arg);
				mHamRect.left = 0;
				mHamRect.top = (int)newSzY;
				mHamRect.right = sszX;
				mHamRect.bottom = sszY;
				cs.setClipRect(mHamRect.left, mHamRect.top, mHamRect.right, mHamRect.bottom);
				cs.draw(canvas);
			}
		}
		
		if (mData.bbangActive) mBbang.draw(canvas);
		
	}

	/**
	 * Above 0.3 of remaining blink time, alpha is 1-(t-0.9)/0.3, which is 0 at 1.2 and 1 at 0.9;
	 * below 0.3 it is t/0.3.
	 */
	private void drawBlinkEffects(Canvas canvas) {
		mBlinkTime01 -= Hub.TimeQuantum;
		mBlinkShowTime -= Hub.TimeQuantum;
		float alpha = 1;
		if (mBlinkTime01 > mMaxBlinkTime01*0.25f)  {
			float t = (mBlinkTime01 - (mMaxBlinkTime01*0.75f));
			alpha = 1 - t/(0.25f*mMaxBlinkTime01);
		}
		if (mBlinkTime01 < mMaxBlinkTime01*0.25f) {
			alpha = mBlinkTime01 / (0.25f*mMaxBlinkTime01);
		}
		mSpecSprites[SP_BLINK01].setColor(alpha, 1, 1, 1);
		mSpecSprites[SP_BLINK01].draw(canvas);
	}

	/**
	 * The row and column sweeps (slots 0 and 1) cross-fade two frames with a sine of their
	 * remaining time and hide their sprite when it expires. The cross effect (slot 2) scales its
	 * alpha by remaining^0.3. Bkr8 bullets and the Bkr9 sphere are drawn here as well.
	 */
	private void drawBonusEffects(Canvas canvas) {
		for (int i=SP_BKRA_1; i<=SP_BKRA_3; i++) {
			if (mBonEffShowTime[i-SP_BKRA_1] <= 0) continue;
			switch (i) {
			case SP_BKRA_1 : case SP_BKRA_2 : {
				float a = 0.3f*(float)Math.sin(mBonEffShowTime[i-SP_BKRA_1]*15.0) + 0.2f;
				mSpecSprites[i].setCurFrame(0);
				mSpecSprites[i].setColor(0.5f+a, 1, 1, 1);
				mSpecSprites[i].draw(canvas);
				mSpecSprites[i].setCurFrame(1);
				mSpecSprites[i].setColor(1-a, 1, 1, 1);
				mSpecSprites[i].draw(canvas);
				mBonEffShowTime[i-SP_BKRA_1] -= Hub.TimeQuantum;
				if (mBonEffShowTime[i-SP_BKRA_1] <= 0) mSpecSprites[i].setVisible(false);
			} break;
			case SP_BKRA_3 : {
				float a = (float)Math.pow(mBonEffShowTime[i-SP_BKRA_1], 0.3)*(0.3f*(float)Math.sin(mBonEffShowTime[i-SP_BKRA_1]*40.0) + 0.7f);
				mSpecSprites[SP_BEFF_31].setColor(a, 1, 1, 1);
				mSpecSprites[SP_BEFF_32].setColor(a, 1, 1, 1);
				mSpecSprites[SP_BEFF_31].draw(canvas);
				mSpecSprites[SP_BEFF_32].draw(canvas);
				if (mBonEffShowTime[i-SP_BKRA_1] <= 0) {
					mSpecSprites[SP_BEFF_32].setVisible(false);
					mSpecSprites[SP_BEFF_32].setVisible(false);
				}
			} break;
			}
		}
		if (mBkr8Active) {
			drawBkr8Bullets(canvas);
		}
		
		if (mBkr9Tgt != -1) {
			drawBkr9Effect(canvas);
		}
	}

	/**
	 * Maps a screen point to a cell index, or -1 outside the grid. The point (100, 200) gives
	 * column 94/44 = 2 and row 195/44 = 4, which is cell 30.
	 */
	private int getSelectedKr(int screenX, int screenY) {
		int selKr;
		if ((screenX >= GF_BX) && (screenX < GF_BX + 44*7) &&
			(screenY >= GF_BY) && (screenY < GF_BY + 44*7)) {
			selKr = (screenX-GF_BX)/44 + (screenY-GF_BY)/44*7;
			if ((selKr < 0) || (selKr >= 49)) selKr = -1;
		} else {
			selKr = -1;
		}
		return selKr;
	}

	// MESSAGES
	@Override
	public boolean handle(GameProcessor.ControlMessage msg) {
		
		// Message 4 first closes whichever overlay is up: the survival help, the level help, or
		// the end screen once mEndGameTimer has run out. It is ignored while a result is showing,
		// and otherwise selects a cell or tries the controls under the point.
		if (msg.message == 4) {
			if (mData.gameMode == GMODE_SURVIVAL_HELP) {
				onHideSurvModeHelp();
				return false;
			}
			
			if (mData.gameMode == GMODE_SHOW_HELP) {
				onHelpHide();
				return false;
			}
			if (mData.gameMode == GMODE_END_GAME) {
				if (mEndGameTimer <= 0) endGameLevel();
				return false;
			}

			if (mShowingGameResult) return true;
			
			int newsel = getSelectedKr(msg.val1, msg.val2);
			if (newsel >= 0) {
				onSelectKr(newsel);
			} else {
				onSelectCtrl(msg.val1, msg.val2);
			}
		}
		
		// Message 5 over a cell other than the selected one sets that cell's animTime to 1,
		// leaving the selected cell's larger value alone.
		if (msg.message == 5) {
			if (mData.gameMode == GMODE_NORMAL) {
				int selKr = getSelectedKr(msg.val1, msg.val2);
				if (selKr != -1 && kh.gamefield[selKr] != null) {
					if (mSelectedKr != selKr) {
						kh.gamefield[selKr].animTime = 1f;
					}
				}
			}
		}
		
		// A drag becomes one step from the selected cell toward the drag point, but only when the
		// point is on the board, 1 or 2 cells away in the same row or column.
		if (msg.message == 3 && mSelectedKr >= 0 && getSelectedKr(msg.val1, msg.val2) >= 0) {
			// Example: with cell 17 (column 3, row 2) selected, a drag onto cell 19 gives dx 2, dy
			// 0, so onSelectKr(18) swaps one step toward it; a drag onto cell 31 (row 4) gives dy
			// 2 and calls onSelectKr(24).
			int selKr = getSelectedKr(msg.val1, msg.val2);
			int dx =  selKr%7 - mSelectedKr%7;
			int dy =  selKr/7 - mSelectedKr/7;
			int adx = Math.abs(dx);
			int ady = Math.abs(dy);
				if (adx > 0 && adx <= 2) if (ady <1) {
					if (dx < 0) onSelectKr(mSelectedKr-1); 
						else onSelectKr(mSelectedKr+1);
				}
				if (ady > 0 && ady <= 2) if (adx < 1) {
					if (dy < 0) onSelectKr(mSelectedKr-7); 
						else onSelectKr(mSelectedKr+7);
				}
			
		}
		
		// Debug keys rewrite cells, scores, timers and banners directly.
		if (Hub.DebugKeysAvailable) {
			if (msg.message == 2) {
				int newKrId = 0;
				switch (msg.val1) {
				case 8: 
					if (mDbgTimerMult > 0.5f) {
						mDbgTimerMult = 0.1f;
					} else {
						mDbgTimerMult = 1f;
					}
					break;
				case 10: {
					if (mSelectedKr >= 0) kh.gamefield[mSelectedKr].id = 11;
				} break;
				case 11: {
					kh.gamefield[46].id = 10;	
					kh.gamefield[47].id = 11;	
					kh.gamefield[48].id = 8;	
				} break;
				
				case 12: addScores(100); break;
				case 13: Hub.Data.getProfileData().old_bang = 1; Hub.Data.getProfileData().bang = 2; onHelpHide(); break;
				case 14: mScoreDensStage =1; mScoreDensity = 6; drawRewards(null); break;
				case 15: mScoreDensStage =2; mScoreDensity = 9; drawRewards(null); break;
				case 16: mScoreDensStage =3; mScoreDensity = 13; drawRewards(null); break;

				case 29: newKrId = 8; break;
				case 32: newKrId = 10;  break;
				case 33: newKrId = 3; break;
				case 34: newKrId = 11;  break;
				case 35: newKrId = 12;  break;
				case 36: newKrId = 13;  break;
				case 38: newKrId = 14;  break;
				case 39: newKrId = 15;  break;
				case 40: newKrId = 16;  break;
				case 41: {
					mData.mosaicCollected = glogic.getMosaicCount();
					mData.localScore = 1000;
					startShowGameResult(true);
				}break;
				case 45: newKrId = 1;  break;
				case 46: newKrId = 4;  break;
				case 47: newKrId = 9;  break;
				case 48: newKrId = 5;  break;
				case 49: newKrId = 7;  break;
				case 51: newKrId = 2;  break;
				case 53: newKrId = 6;  break;
				case 54: mData.gameTime -= 10; if (mData.gameTime < 0) mData.gameTime = 1; break;
				}
				if (mSelectedKr >= 0 && newKrId > 0) kh.gamefield[mSelectedKr].id = newKrId;
			}
		}
		
		return false;
	}

	/**
	 * Tests the controls in order: the next-bonus sprite (changes the bonus and restarts its
	 * pulse), the big bang button when armed (launches only outside a freeze), then the hammer
	 * rectangle. The first hit wins.
	 */
	private void onSelectCtrl(int x, int y) {
		int pl = (int)mSpecSprites[SP_NEXTBONUS].getX();
		int pt = (int)mSpecSprites[SP_NEXTBONUS].getY();
		int szx = mSpecSprites[SP_NEXTBONUS].getWidth();
		int szy = mSpecSprites[SP_NEXTBONUS].getHeight();
		
		if (x >= pl && x < pl+szx && y >= pt && y < pt+szy) {
			glogic.changeBonus();
			mNextBonTimer = 0;
			return;
		}
		if (mData.bbangActive) {
		 	pl = (int)mBbang.getX();
		 	pt = (int)mBbang.getY();
		 	szx = mBbang.getWidth();
		 	szy = mBbang.getHeight();
		 	
		 	if (x >= pl && x < pl+szx && y >= pt && y < pt+szy) {
		 		if (mData.freezeTimer <= 0) doBigBang(0);
		 		return;
		 	}
		}

		 if (x >= COORD_HAMMER_LEFT && x < COORD_HAMMER_RIGHT && y >= COORD_HAMMER_TOP && y < COORD_HAMMER_BOTTOM) {
		 	activateHammer();
		 }

	}

	/**
	 * Toggles the selection, but it can only turn on with a full charge. The take sound plays on
	 * every press at full charge, including the press that deselects.
	 */
	private void activateHammer() {
		if (glogic.getHammerPointsMax() == 0) return;
		if (mData.hammerPoints >= glogic.getHammerPointsMax()) {
			playSound(SND_HAMMERTAKE);
		}
		mHammerSelected = !mHammerSelected && (mData.hammerPoints >= glogic.getHammerPointsMax());
	}

	/**
	 * Plays the swing and, 0.5 later, kills the cell. mKrWasKilled is cleared afterwards so that
	 * process() plays the hammer sound rather than the kill sound.
	 */
	private void useHammer(final int newsel) {
		((SpriteAnimation)mSpecSprites[SP_HAMMER_ANIM]).play(13f, 1, 1);
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				mSpecSprites[SP_HAMMER_ANIM].setVisible(false);
				killKr(newsel);
				mKrWasKilled = false;
				playSound(SND_HAMMER);
			}
		}, 0.5f);
	}

	/**
	 * An armed hammer strikes plain Kr or ids 11 to 16 outside a freeze. Locked cells are ignored,
	 * and bonus cells from BKR_1 to BKR_LAST except BKR_4 fire when nothing is frozen. After that,
	 * a neighbour of the selected cell triggers a swap, and any other cell becomes the new
	 * selection.
	 */
	private void onSelectKr(final int newsel) {			
		if (newsel >= 0 && kh.gamefield[newsel] != null) {
			KrHolder.Kr selKr = kh.gamefield[newsel];
			if (mHammerSelected && (selKr.id <= 7 || (selKr.id <= 16 && selKr.id >= 11)) && mData.freezeTimer <= 0) {
				mData.hammerPoints = 0;

				mSpecSprites[SP_HAMMER_ANIM].setVisible(true);
				// The hammer flies from its slot to 5 px left of and 18 px above the cell over
				// 0.35, and then useHammer swings it.
				int xp = newsel%7*44 + GF_BX - 5;
				int yp = newsel/7*44 + GF_BY - 18;
				mSpecSprites[SP_HAMMER_ANIM].setPos(COORD_HAMMER_LEFT-3, COORD_HAMMER_TOP-4);
				mSpecSprites[SP_HAMMER_ANIM].setPos(xp, yp, 0.35f);
				Hub.CallManager.addInlineTask(this, new Runnable() {
					@Override
					public void run() {
						useHammer(newsel);
					}
				}, 0.35f);
				mHammerSelected = false;
				return;
			} else {
				mHammerSelected = false;
			}
			
			if (kh.gamefield[newsel].locked) return; // Ignore selecting of locked krs.

			if (mSelectedKr>=0) kh.gamefield[mSelectedKr].animTime = 0f;
			if (selKr.id >= GameLogic.BKR_1 && selKr.id <= GameLogic.BKR_LAST && selKr.id != GameLogic.BKR_4) {
				if (mData.freezeTimer == 0) processBonusActivation(newsel, 0);
				return;
			}
			
			if (kh.gamefield[newsel].id>GameLogic.MOSAIC_KR && mData.freezeTimer>0) return; 
		}

		// The column checks stop swaps from wrapping across rows: with cell 6 selected, 7 equals
		// mSelectedKr+1 but lies in column 0, so it is not a neighbour.
		if (mSelectedKr >= 0 && newsel >= 0) if (
		    (( newsel == mSelectedKr+1 && newsel%7 > 0)
			|| (newsel == mSelectedKr-1 && newsel%7<6)
			|| (newsel == mSelectedKr-7) 
			|| (newsel == mSelectedKr+7)))
			{
			boolean changeOk = false;
			// A swap is tried only when kh is not mid-exchange and both cells are NORMAL.
			// glogic.setUserCell and clearing the selection happen either way, and the hint timer
			// restarts only when kh accepted the swap.
			if (!kh.isKrExchangingMode() && kh.gamefield[mSelectedKr].mode == KrHolder.EKrMode.NORMAL && kh.gamefield[newsel].mode == KrHolder.EKrMode.NORMAL) {
				changeOk = kh.playerChangeKrs(mSelectedKr, newsel, mData.freezeTimer > 0);
			}
			mSelectedKr = -1;
			
			glogic.setUserCell(newsel);
			if (changeOk) mArrowsTimer = 0;
			return;
		}
		
		// A cell can be selected only while its vbias is within ±5 px, that is, almost settled
		// after a fall.
		if (kh.gamefield[newsel] != null && kh.gamefield[newsel].vbias < 5 && kh.gamefield[newsel].vbias > -5) {
			mSelectedKr = newsel;
			if (mSelectedKr>=0){ 
				kh.gamefield[mSelectedKr].animTime = 3000f;
				playSound(SND_SELECT);
			}
		}
	}
	
	@Override
	public void process(float timeQuant) {
		// Hub.TimeQuantum, which drives gameTime and several effect timers, is scaled in place.
		// timeQuant is floored at 0.045, so even short frames advance the animations by at least
		// that much.
		Hub.TimeQuantum *= mDbgTimerMult;
		if (timeQuant < 0.045f) timeQuant = 0.045f;
		timeQuant *= mDbgTimerMult;
		if (mData.gameMode == GMODE_SURVIVAL_HELP) { 
			mHelpLevel.processBase(timeQuant);
			if (mSurvHelpTimer > 0) mSurvHelpTimer -= Hub.TimeQuantum;
			return;
		}
		boolean allStill;
		{
			mKrWasKilled = false;
			// kh.process is told whether Kr may move (not during a freeze) and returns whether the
			// board is still. Its single event per step triggers match handling or the refill
			// notice.
			allStill = kh.process(mData.freezeTimer <= 0);
			int evt = kh.popEvent();
			if (evt == KrHolder.EEvents.GROUPS_FOUNDED) { processLogicResult(); }
			if (evt == KrHolder.EEvents.REFILLED) {
				mSpecSprites[SP_RESETTING].setVisible(true);
				Hub.CallManager.addInlineTask(this, new Runnable() {
					@Override
					public void run() {
						mSpecSprites[SP_RESETTING].setVisible(false);
					}
				}, 1.5f);
			}
			
			if (mBkr8Active) { processBkr8Targets(timeQuant); }
			if (mBkr9Tgt != -1) { processBkr9Targets(timeQuant); }			
			

			for (int i=0; i<49; i++) {
				KrHolder.Kr kr = kh.gamefield[i];
				if (kr == null) continue;

				// DEATH ANIM
				if (mDeathAnProps[i*AP_CNT + AP_FRIND] != -1) {
					mDeathAnProps[i*AP_CNT + AP_FRIND] += 1;
					if (mDeathAnProps[i*AP_CNT + AP_FRIND] >= mDeathAnSp.getFramesCount()) mDeathAnProps[i*AP_CNT + AP_FRIND] = -1;
				}

				// FLY SOULS
				if (mFlySoulsProps[i*AP_CNT + AP_FRIND] != -1) {
					// Soul speed varies with the cell index mod 3, so a flight lasts about 0.83,
					// 0.69 or 0.6 units.
					mFlySoulsProps[i*AP_CNT + AP_TIME] += 1.2f*timeQuant*(1 + i%3*0.2f);
					mFlySoulsProps[i*AP_CNT + AP_FRIND] += 1;
					if (mFlySoulsProps[i*AP_CNT + AP_TIME] >= 1) {
						mFlySoulsProps[i*AP_CNT + AP_FRIND] = -1;
						mFlySoulsProps[i*AP_CNT + AP_TIME] = 0;
					}
				}
				
				// KR ANIMATION
				if (kr.id >= GameLogic.MOSAIC_KR) continue;
				int frc = ((Sprite)mGraphicElementsArray[mKrBegin + kr.id]).getFramesCount();
				
				// These ids loop their frames forward at animSpeed; the others ping-pong between 0
				// and the last frame. With animSpeed 0, a cycle already under way is played out
				// (at 20 or 15 frames per unit) until it returns to frame 0, where it rests.
				if (kr.id == 10 || kr.id == 4 || kr.id == 11 
						|| kr.id == 14 || kr.id == 8 || kr.id == 9
						|| kr.id == 16) {
					if (kr.animSpeed > 0) {
						kr.frameIndex += kr.animSpeed*timeQuant;
						if (kr.frameIndex >= frc) kr.frameIndex -= frc; 
					} else {
						if (kr.frameIndex != 0) {
							kr.frameIndex += 20*timeQuant;
							if (kr.frameIndex >= frc) kr.frameIndex = 0;
						}
					}
				} else {
					if (kr.animSpeed > 0) {
						kr.frameIndex += kr.direction*kr.animSpeed*timeQuant;
						if (kr.direction > 0) { 
							if (kr.frameIndex >= frc) {
								kr.frameIndex = frc-1;
								kr.direction = -kr.direction;
							}
							
						}
						else {
							if (kr.frameIndex <= 0) {
								kr.frameIndex = 0;
								kr.direction = -kr.direction;
							}
						}
					} else {
						if (kr.frameIndex != 0) {
							kr.frameIndex += kr.direction*15*timeQuant;
							if (kr.direction > 0) {
								if (kr.frameIndex >= frc) {
									kr.frameIndex = frc-1;
									kr.direction = -kr.direction;
								}
							}
							else {
								if (kr.frameIndex <= 0) {
									kr.frameIndex = 0;
									kr.direction = -kr.direction;
								}
							}
						}
					}
				}
				
				// When dyingTime runs out, a Kr either dies through killKr or, if afterDeathBkr is
				// set, fires any bonus it carried (an overlay or id 11) and becomes the new bonus.
				// Bonuses 12 and 13 become an overlay and the id is kept; others replace the id.
				if (kr.mode == KrHolder.EKrMode.DYING) {
					if (kr.dyingTime <= 0) {
						if (kr.afterDeathBkr == 0) {
							killKr(i);
						} else {
							if (kr.bonusOverlay != 0 || kr.id == 11) processBonusActivation(i, kr.bonusOverlay);
							// Bonuses 12 and 13 become an overlay on the kr.
							if (kr.afterDeathBkr == 12 || kr.afterDeathBkr == 13) {
								kr.bonusOverlay = kr.afterDeathBkr;
							} else {
								kr.id = kr.afterDeathBkr;
								kr.bonusOverlay = 0;
							}
							kr.mode = KrHolder.EKrMode.NORMAL; 
							kr.dyingTime = 0; 
							kr.frameIndex = 0;
						}
					} else {
						kr.dyingTime -= timeQuant;
					}
				}
				
				if (kr.lockInvisible > 0) kr.lockInvisible -= timeQuant; 
			}
			
			// Runs after the cell loop so that pieces which settled in the bottom row during this
			// step are collected in the same step.
			processLowLine();
			
			if (mScoreUpdateNeeded) mScoreText.setIntValue((int)mData.localScore);
			mScoreUpdateNeeded = false;
			
			processFreeze();
			
			mNextBonTimer += timeQuant;
			
			for (int j=0; j<7; j++)
				if (mBonEffShowTime[j] > 0) mBonEffShowTime[j] -= timeQuant;
			
			// While a launched big bang counts down, its button pulses, and at zero pass 1 of
			// doBigBang detonates it.
			if (mData.bbangActive) {
				mBbang.processBase(timeQuant);

				if (mBbangTimer > 0) {
					mBbangTimer -= timeQuant;
					float bba = (float) Math.sin(mBbangTimer*15.0)*0.3f + 0.7f;
					mBbang.setColor(bba, 1, 1, 1);
					if (mBbangTimer <= 0) doBigBang(1);
				}
			}

			for (int j=0; j<mMosaicSprites.length; j++) {
				mMosaicSprites[j].processBase(timeQuant);
				if (mLockSprites[j].isVisible()) mLockSprites[j].processBase(timeQuant);
			}
			if (mSpecSprites[SP_KRDEATH].isVisible()) {
				// The collect flash hides itself once it reaches its last frame.
				mSpecSprites[SP_KRDEATH].setVisible(mSpecSprites[SP_KRDEATH].getCurFrame() != mSpecSprites[SP_KRDEATH].getFramesCount() - 1);
				mSpecSprites[SP_KRDEATH].process(timeQuant);
			}
			
			processArrows(timeQuant);
			
			// The kill sound plays once per step, however many Kr died in it.
			if (mKrWasKilled) playSound(SND_KILL_KR);
			
			if (mHelpTimer > 0) {
				mHelpTimer -= timeQuant;
				if (mHelpTimer <= 0) {
					onHelpHide();
				}
			}
			if (mEndGameTimer > 0) mEndGameTimer -= timeQuant;
			
			if (mScoreDensity > 0) mScoreDensity -= 1.5f*timeQuant;
			
			// In normal mode, gameTime falls by Hub.TimeQuantum except while frozen or showing a
			// result. The ticking loop starts below 20 and stops above 30, and the gap between the
			// two keeps it from toggling around a single threshold. Reaching 0 ends the round as a
			// loss.
			if (mData.gameMode == GMODE_NORMAL) {
				if (mData.freezeTimer <= 0 && !mShowingGameResult) mData.gameTime -= Hub.TimeQuantum;
				if (mData.gameTime < 20 && !mTicTacPlaying && mData.freezeTimer<=0) mTicTacPlaying = playSound(SND_TICTAC);
				if (mData.gameTime > 30 && mTicTacPlaying) { 
					mTicTacPlaying = false; Hub.Sound.stopLoopSound();
				}
				if (mData.gameTime <= 0) {
					startShowGameResult(false);
				}
			}
	
			if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_SURVIVAL) {
				processSurvivalMode(allStill && !mKrWasKilled);
			} else if (mData.srvBbangPoints >= SURVIVAL_BBANG_PRICE) {
				if (mData.srvBbangType < Hub.Data.getProfileData().bang) {
					mData.srvBbangType++;
					mData.srvBbangPoints=0;
					mData.bbangActive = true;
					glogic.setBigBangType(mData.srvBbangType);
					reloadBbangSprite();
				} else mData.srvBbangPoints=0;
			}
			
			if (mKilledKrsCount > 0) {
				for (int k=0; k< mKilledKrsCount; k++) {
					kh.addKr(mKilledKrCols[k], mKilledKrObjs[k]);
				}
				mKilledKrsCount = 0;
			}
			
			processRewScores(timeQuant);
			
			kh.processKbfield(timeQuant);

			mFlareTimer += timeQuant;
			// The flare's alpha wobbles between about 0.1 and 0.7 from two sines of different
			// speeds.
			float a = (float) (Math.sin(mFlareTimer*13.0) + Math.cos(mFlareTimer*7.0))*0.15f + 0.4f;
			mSpecSprites[SP_FLARE].setColor(a, 1, 1, 1);

			mTitleTimer -= timeQuant;
		}
	}

	/**
	 * Moves each bullet toward its target's center (including that cell's vbias) at 500 px per
	 * unit, slowing inside 100 px by the factor r/100+0.6: at 20 px it moves at 0.8 speed. A
	 * bullet whose step would pass the target hits it, killing ids 1-7, 12 and 13, and frees its
	 * slot. The angle is acos(dx) in degrees, mirrored when dy<0, so it covers 0 to 360.
	 */
	private void processBkr8Targets(float dt) {
		float curDs = dt*BKR8EFF_SPEED;
		for (int i=0; i<mBkr8Targets.length; i++) {
			if (mBkr8Targets[i] == -1) continue;
			if (kh.gamefield[mBkr8Targets[i]] == null) continue;
			
			float dx = (mBkr8Targets[i]%7*44 + 44/2) - mBkr8Pos[i*3];
			float dy = (mBkr8Targets[i]/7*44 + 44/2) + kh.gamefield[mBkr8Targets[i]].vbias - mBkr8Pos[i*3+1];
			float r = (float) Math.sqrt(dx*dx + dy*dy);

			if (curDs > r) {
				int tgtId = kh.gamefield[mBkr8Targets[i]].id;
				if ((tgtId > 0 && tgtId <= 7) || (tgtId == 12) || (tgtId == 13)) {
					killKr(mBkr8Targets[i]);
				}
				mBkr8Targets[i] = -1;
			} else {
				dx /= r;
				dy /= r;
				float k = r/100f + 0.6f;
				if (k>1) k = 1;
				
				mBkr8Pos[i*3] += dx*curDs*k;
				mBkr8Pos[i*3+1] += dy*curDs*k;
				mBkr8Pos[i*3+2] = (float) (Math.acos(dx)*180/Math.PI);
				if (dy<0) mBkr8Pos[i*3+2] = 360-mBkr8Pos[i*3+2]; 
			}
		}
	}

	/**
	 * During the first 0.3, the target first moves down its column past non-mosaic cells, then the
	 * sphere is interpolated from the bonus cell toward it. After that the sphere stays on the
	 * target's column and drops 150 px per unit. The effect ends at time 1, or when no target cell
	 * remains inside the grid.
	 */
	private void processBkr9Targets(float dt) {
		
		// MOVE SPHERE
		mBkr9Time += dt/BKR9EFF_TOTTIME;
		
		int tgtIdx = mBkr9Tgt;
		while (mBkr9Time < BKR9EFF_KT && tgtIdx < 49 &&
			kh.gamefield[tgtIdx] != null && kh.gamefield[tgtIdx].id<GameLogic.MOSAIC_KR) tgtIdx += 7;
		if ((mBkr9Time >= BKR9EFF_TOTTIME) || tgtIdx >= 49) {
			mBkr9Tgt = -1;
		} else if (kh.gamefield[tgtIdx] != null) {
			float ct;
			float pTx = (tgtIdx%7*44 + 44/2);
			if (mBkr9Time < BKR9EFF_KT) {
				float pTy = (tgtIdx/7*44 + 44/2) + kh.gamefield[tgtIdx].vbias;
				ct = mBkr9Time/BKR9EFF_KT; 
				mBkr9Emt[0] = ct*pTx + (1-ct)*mBkr9Start[0];
				mBkr9Emt[1] = ct*pTy + (1-ct)*mBkr9Start[1]; 
			} else {
				mBkr9Emt[0] = pTx;
				mBkr9Emt[1] += 150*dt;
			}
		}
	}

	/**
	 * A full meter raises the type up to 3 and leaves 15 points in the meter. The compensation
	 * factor, bonus unlocking (done only while the board is still) and the number of Kr kinds all
	 * follow from the score.
	 */
	private void processSurvivalMode(boolean allStill) {
		if (mData.srvBbangPoints >= SURVIVAL_BBANG_PRICE) {
			if (mData.srvBbangType < 3) {
				mData.srvBbangType++;
				mData.srvBbangPoints = 15;
				mData.bbangActive = true;
				glogic.setBigBangType(mData.srvBbangType);
				reloadBbangSprite();
			} else {
				mData.srvBbangPoints = 0;
			}
		}
		
		// The factor is 0.5^(score/5000): 2500 points give 0.707. Values above 0.9, which means
		// scores under about 760, are rounded up to 1.
		mData.srvCompensFactor = (float) Math.pow(0.5f, mData.localScore/5000f); 
		if (mData.srvCompensFactor > 0.9f) mData.srvCompensFactor = 1f;
		
		
		int bonIdx; 
		// bonIdx is score/500, at most 9. Each new index opens only once, when the board is still,
		// and shows its help page.
		bonIdx = (int)mData.localScore/SRV_BONUS_OPEN_PERIOD; if (bonIdx > 9) bonIdx = 9;
		if (bonIdx != 0 && mData.srvLastBonusAccess < bonIdx && allStill) {
			mData.srvLastBonusAccess = bonIdx;
			showSurvModeHelp(GameLogic.mBonusOrder[bonIdx-1] - 8 + 1);
			glogic.setSurvBonusAccess(mData.srvLastBonusAccess);
		}

		// Update new max krs
		int newMaxKr = (int)Math.sqrt(mData.localScore / SRV_KR_ADD_PERIOD) + 4;
		// For example, 1840 points give sqrt(4)+4 = 6 kinds, and 7 is reached at 4140 points.
		if (newMaxKr > 7) newMaxKr = 7;
		if (mData.srvMaxKrIndex != newMaxKr) { 
			mData.srvMaxKrIndex = newMaxKr;
			glogic.setMaxKrIndex(mData.srvMaxKrIndex);
		}
	}


	/**
	 * Survival win: time is refilled by 180 times the factor (capped at 600 and at the level
	 * total), 500 points are added and a new mosaic round starts. Survival loss: the end screen,
	 * which accepts a tap after 1 unit. Main mode shows the win or lose sprite, reports a pass
	 * once, flies the pieces and the sign, and then enters end mode; a loss enters end mode at
	 * once.
	 */
	private void startShowGameResult(boolean win) {
		if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_SURVIVAL) {
			Hub.Sound.stopLoopSound();
			if (win) {
				// SURVIVAL WIN 
				mShineTimer = 3;
				mData.gameTime += 180 * mData.srvCompensFactor;
				
				if (mData.gameTime > SRV_MAXGAMETIME) mData.gameTime = SRV_MAXGAMETIME;
				mData.localScore += 500;
				mScoreUpdateNeeded = true;
				if (mData.gameTime > glogic.getTotalGameTime())mData.gameTime = glogic.getTotalGameTime();
				
				mData.mosaicCollected = 0;
				glogic.mData.mosaicPiecesLeft = glogic.getMosaicCount();
				for (int i=0; i<mData.placedMosaics.length; i++) mData.placedMosaics[i] = false;
				playSound(SND_WIN);
				
				initMosaicScreen();
				distributeMosaic();
				
				mShowingGameResult  = false;
			} else {
				playSound(SND_GAMESTART);
				mEndGameTimer = 1.0f;
				mData.gameMode = GMODE_END_GAME;
				mSurvScText.setIntValue((int)mData.localScore);
				mShowingGameResult = true;
				
			}
		} else {
			mShowingGameResult = true;
			mSpecSprites[SP_WIN].setVisible(win);
			mSpecSprites[SP_LOOSE].setVisible(!win);

			mEndGameTimer = 4.0f;
			mHammerSelected = false;
			mArrowsTimer = 0;
			if (win) {
				Hub.CallManager.addInlineTask(this, new Runnable() {
					@Override
					public void run() {
						playSound(SND_WIN);
					}
				}, 1f);
				
				if (!mLevPassed) {
					mLevPassed = true;
					Hub.Game.mainGameLevelPassed((int)mData.localScore);
				}
				
				
				mSpecSprites[SP_BOTTOM].setVisible(true);
				mSpecSprites[SP_BOTTOM].setColor(0, 0, 0, 0);
				mSpecSprites[SP_BOTTOM].setColor(1, 0, 0, 0, 0.5f);
				// Pieces leave every 0.2 units starting at 1.0, each flying to (153, 168) over 1.3
				// while scaling up to 1.5.
				for (int i=0; i<mMosaicSprites.length; i++) {
					final int d = i;
					
					Hub.CallManager.addInlineTask(this, new Runnable() {
						@Override
						public void run() {
							mMosaicSprites[d].setVisible(true);
							mMosaicSprites[d].setPos(153, 168, 1.3f, 1);
							mMosaicSprites[d].setScale(1.5f, 1.5f, 1.3f, 4);
						}
					}, i*0.2f + 1);
				}
				
				if (mCardNums[Hub.Data.getProfileData().level-1-1]>0) {
				Hub.CallManager.addInlineTask(this, new Runnable() {
					@Override
					public void run() {
						mSpecSprites[SP_SIGN].setCurFrame(mCardNums[Hub.Data.getProfileData().level-1-1]);
						mSpecSprites[SP_SIGN].setVisible(true);
						mSpecSprites[SP_SIGN].setColor(0, 0, 0, 0);
						mSpecSprites[SP_SIGN].setColor(1, 0, 0, 0, 0.5f);
					}
				}, 1+ (0.2f*mMosaicSprites.length + 0.9f));
				}
			
				// End mode begins 0.05n+1.4 after the win, where n is the number of pieces. From
				// then on, a tap calls endGameLevel once mEndGameTimer (4) has run out.
				Hub.CallManager.addInlineTask(this, new Runnable() {
					@Override
					public void run() {
					mData.gameMode = GMODE_END_GAME;
					}
				}, 0.05f*mMosaicSprites.length + 0.9f + 0.5f);
			} else {
				playSound(SND_LOOSE);
				mData.gameMode = GMODE_END_GAME;
			}
			Hub.Sound.stopLoopSound();
		}
	}


	/**
	 * The hint timer runs only outside a freeze; kills, swaps and bonuses reset it. After 15 idle
	 * units, arrows appear at a cell with nonzero getRepArray flags, found by scanning cyclically
	 * from a random start: bit 1 shows horizontal arrows, bit 2 vertical ones. They hide again
	 * once the timer is reset.
	 */
	private void processArrows(float timeQuant) {
		if (mData.freezeTimer <= 0) {
			mArrowsTimer += timeQuant; 
		} else {
			mArrowsTimer = 0;
		}
		if ((mArrowsTimer > ARROWS_SHOW_TIME) && !mSpecSprites[SP_ARROWS_H].isVisible() && !mSpecSprites[SP_ARROWS_V].isVisible()) {
			int bias = (int) (Math.random()*49)%49;  
			int j = 0; int k = 0;
			int flags=0; 
			while (k<49 && flags==0) {
				j = (bias+k)%49; 
				flags = glogic.getRepArray()[j]; k++;
			}
			
			if (flags != 0) {
				int xp = j%7*44 + GF_BX;
				int yp = j/7*44 + GF_BY;
						
				if ((flags&1)!=0) {
					mSpecSprites[SP_ARROWS_H].setPos(xp + 23, yp + 10);
					mSpecSprites[SP_ARROWS_H].setVisible(true);
					((SpriteAnimation)mSpecSprites[SP_ARROWS_H]).play(8f, 3, 0);
				}
				if ((flags&2)!=0) {
					mSpecSprites[SP_ARROWS_V].setPos(xp + 10, yp + 23);
					mSpecSprites[SP_ARROWS_V].setVisible(true);
					((SpriteAnimation)mSpecSprites[SP_ARROWS_V]).play(8f, 3, 0);
				}
			}
		} else if (mArrowsTimer <= ARROWS_SHOW_TIME) {
			mSpecSprites[SP_ARROWS_H].setVisible(false);
			mSpecSprites[SP_ARROWS_V].setVisible(false);
		}
	}

	/**
	 * Applies the bonus given by the Kr at krIdx, or the overlay value when one is passed. A cell
	 * already marked by another bonus is skipped, and a bonus cell marks itself so that a chain
	 * through killKr does not fire it twice.
	 */
	private void processBonusActivation(int krIdx, int ovlBonusIdx) {
		if (kh.gamefield[krIdx] != null && kh.gamefield[krIdx].marked)
			return; // No bonuses from "marked by another bonus" kr. 
		mArrowsTimer = 0;
		int ri = krIdx/7;
		int ci = krIdx%7;
		int realBonIdx = ovlBonusIdx;
		if (ovlBonusIdx == 0) realBonIdx = kh.gamefield[krIdx].id;

		switch (realBonIdx) {
		case 8: {  // Bkr1
			for (int i=0;i<7;i++) {
				int idx = ri*7 + i;
				if (kh.gamefield[idx] != null) {
					// Mosaic cells in a sweep get the dying parameters, but their mode stays
					// unchanged, so they survive.
					if (kh.gamefield[idx].id<GameLogic.MOSAIC_KR) kh.gamefield[idx].mode = KrHolder.EKrMode.DYING;
					kh.gamefield[idx].dyingTime = 0.3f; 
					kh.gamefield[idx].dyingFlags = 0; 
					kh.gamefield[idx].afterDeathBkr = 0;
				}
			}
			kh.gamefield[krIdx].marked = true;
			mSpecSprites[SP_BKRA_1].setPos(0, ri * 44 + GF_BY + 12);
			mSpecSprites[SP_BKRA_1].setVisible(true);
			mBonEffShowTime[0] = 1.0f;
			playSound(SND_BKR_1);
		} break;
		case 9: {  // Bkr2
			for (int i=0;i<7;i++) {
				int idx = i*7 + ci;
				if (kh.gamefield[idx] != null) {
					if (kh.gamefield[idx].id<GameLogic.MOSAIC_KR) kh.gamefield[idx].mode = KrHolder.EKrMode.DYING; 
					kh.gamefield[idx].dyingTime = 0.3f; 
					kh.gamefield[idx].dyingFlags = 0; 
					kh.gamefield[idx].afterDeathBkr = 0;
				}
			}
			kh.gamefield[krIdx].marked = true;
			mSpecSprites[SP_BKRA_2].setPos(ci * 44 + GF_BX + 12, 0);
			mSpecSprites[SP_BKRA_2].setVisible(true);
			mBonEffShowTime[1] = 1.0f;
			playSound(SND_BKR_2);
		} break;
		case 10: { // Bkr3
			// Bkr3 covers rows ri-1 to ri+2 of its column and columns ci-1 to ci+1 of its row,
			// clamped to the grid: at ri 3, ci 0 that is rows 2-5 and columns 0-1.
			int r1 = Math.max(0, ri-1);
			int r2 = Math.min(6, ri+2);
			int c1 = Math.max(0, ci-1);
			int c2 = Math.min(6, ci+1);
			for (int i=r1;i<=r2;i++) {
				int idx = i*7 + ci;
				if (kh.gamefield[idx] != null) {
					if (kh.gamefield[idx].id<GameLogic.MOSAIC_KR) kh.gamefield[idx].mode = KrHolder.EKrMode.DYING;
					kh.gamefield[idx].dyingTime = 0.1f; 
					kh.gamefield[idx].dyingFlags = 0; 
					kh.gamefield[idx].afterDeathBkr = 0;
				}
			}
			for (int i=c1;i<=c2;i++) {
				int idx = ri*7 + i;
				if (kh.gamefield[idx] != null) {
					if (kh.gamefield[idx].id<GameLogic.MOSAIC_KR) kh.gamefield[idx].mode = KrHolder.EKrMode.DYING;
					kh.gamefield[idx].dyingTime = 0.1f; 
					kh.gamefield[idx].dyingFlags = 0; 
					kh.gamefield[idx].afterDeathBkr = 0;
				}
			}
			kh.gamefield[krIdx].marked = true;
			mSpecSprites[SP_BEFF_31].setPos(ci * 44 + GF_BX, ri * 44 + GF_BY - 44);
			mSpecSprites[SP_BEFF_32].setPos(ci * 44 + GF_BX - 44, ri * 44 + GF_BY);
			mSpecSprites[SP_BEFF_31].setVisible(true);
			mSpecSprites[SP_BEFF_32].setVisible(true);
			mBonEffShowTime[2] = 0.3f;
			playSound(SND_BKR_3);
		} break;
		case 11: // Time
			// Adds 13 units, sends the clock 132 px upward while it turns and fades, and starts
			// the timer shine.
			if (mData.gameTime <= 0) break;
			mData.gameTime += 13;
			mSpecSprites[SP_CLOCK].setVisible(true);
			mSpecSprites[SP_CLOCK].setPos(ci * 44 + GF_BX + 8, ri * 44 + GF_BY + 12);
			mSpecSprites[SP_CLOCK].setColor(1, 1, 1, 1);
			mSpecSprites[SP_CLOCK].setPos(ci * 44 + GF_BX + 8, ri * 44 + GF_BY - 120, 1.0f);
			mSpecSprites[SP_CLOCK].setRot(180, 1.0f);
			mSpecSprites[SP_CLOCK].setColor(0.3f, 1, 1, 1, 1.2f);
			mShineTimer = 3;
			Hub.CallManager.addInlineTask(this, new Runnable() {
				@Override
				public void run() {
					mSpecSprites[SP_CLOCK].setVisible(false);
				}
			}, 1);
			break;
		case 12: // Freeze
			doFreeze(true); break;
			
		case 13: { // Kill all krs with this id
			final int krId = krIdx;
			for (int i=0; i<7*7; i++) {
				if (kh.gamefield[i] != null && kh.gamefield[i].id == krId) {
					killKr(i);
				}
			}
		} break;
			
		case 14: // Turn three random krs into bonuses
			
			// The three cells are (i*bonStep + krIdx)%49 for i from 0 to 2, with bonStep between
			// 12 and 61. For i 0 this is the bonus cell itself, used without a scan; the other two
			// slide forward to the next unlocked plain Kr without an overlay. For krIdx 5 and
			// bonStep 20, the candidates start at 5, 25 and 45.
			int bonStep = (int) (Math.random()*50) + 12;
			int newInd;
			for (int i=0; i<3; i++) {
				newInd = (i*bonStep+krIdx)%49;
				if (newInd != krIdx) while (kh.gamefield[newInd]==null || kh.gamefield[newInd].locked 
					|| kh.gamefield[newInd].id > 7 || kh.gamefield[newInd].bonusOverlay !=0) {
					newInd = (newInd + 1)%49;
				}
				KrHolder.Kr ckr = kh.gamefield[newInd];
				int bonId = mLastBonBonuses[(i+bonStep)%mLastBonBonuses.length];
				ckr.id = bonId;
				mDeathAnProps[newInd*AP_CNT+AP_FRIND] = 0;
				kh.setAnalyzeNeeded();
				playSound(SND_BKR_7);
			}
			mSelectedKr = -1;

			break;
		case 15: if (mBkr8Active) break; // Shooter
			int tgtIndex = 0;
			mBkr8Active = true;
			kh.gamefield[krIdx].marked = true;
			kh.gamefield[krIdx].dyingTime = 0.01f;
			kh.gamefield[krIdx].mode = KrHolder.EKrMode.DYING;
			kh.gamefield[krIdx].afterDeathBkr = 0;
			// The step 23 shares no factor with 49, so (i*23+stBias)%49 visits every cell exactly
			// once. The first eight non-empty cells with an id up to 7 become targets, and every
			// bullet starts at the bonus cell's center.
			int stBias = (int) (Math.random()*47);
			for (int i=0; i<49; i++) {
				int ki = (i*23+stBias)%49;
				if (kh.gamefield[ki]!= null && kh.gamefield[ki].id<=7) {
					mBkr8Targets[tgtIndex] = ki; 
					mBkr8Pos[tgtIndex*3] = (krIdx%7*44 + 22);
					mBkr8Pos[tgtIndex*3+1] = (krIdx/7*44 + 22);
				
					tgtIndex++; 
					if (tgtIndex == mBkr8Targets.length) break;
				}
			}
			processBkr8Targets(0.01f);
			
			Hub.Sound.playSound(R.raw.cg_bkr8);
			break;
		case 16: { // Bkr9
			// Select hit target and start the effect playing.
			mBkr9Time = 0;
			int bk9bias = (int) (Math.random()*47);
			mBkr9Tgt = -1;
			kh.gamefield[krIdx].marked = true;
			kh.gamefield[krIdx].dyingTime = 0.01f;
			kh.gamefield[krIdx].mode = KrHolder.EKrMode.DYING;
			kh.gamefield[krIdx].afterDeathBkr = 0;
			// The target is the first mosaic cell found from a random start. Without one, the
			// sphere starts directly in its falling phase on the bonus cell.
			for (int i=0; i<49; i++) {
				int idx = (i+bk9bias)%49;
				if (kh.gamefield[idx] != null && kh.gamefield[idx].id >= GameLogic.MOSAIC_KR) {
					mBkr9Tgt = idx;
					break;
				}
			}
			
			if (mBkr9Tgt != -1) {
				mBkr9Time = 0f;
			} else {
				mBkr9Tgt = krIdx; 
				mBkr9Time = BKR9EFF_KT;
			}

			mBkr9Start[0] = krIdx%7*44 + 22;
			mBkr9Start[1] = krIdx/7*44 + 22;  
			
			mBkr9Emt[0] = mBkr9Start[0];
			mBkr9Emt[1] = mBkr9Start[1];
			
			// more hit targets
			for (int j=0; j<2; j++) {
				int idx = mBkr9Tgt + (j+1)*7;
				if (idx < 49 && kh.gamefield[idx] != null && kh.gamefield[idx].id < 16) {
					kh.gamefield[idx].mode = KrHolder.EKrMode.DYING; 
					kh.gamefield[idx].dyingFlags = 0;
					kh.gamefield[idx].afterDeathBkr = 0;
					kh.gamefield[idx].dyingTime = BKR9EFF_TOTTIME*(BKR9EFF_KT + (1-BKR9EFF_KT)*j/3); 
				}
			}
			Hub.Sound.playSound(R.raw.cg_bkr9);
			processBkr9Targets(0.01f);
		} break;
		}
	}

	/**
	 * Negative entries in glogic.analyzedKrs mark matched cells, encoded as -(bonus*100 + id):
	 * -1203 gives the new id 3 and afterDeathBkr 12. The cell becomes DYING for 0.15, loses its
	 * lock and takes its line flags from analyzedLinks; an id-11 cell fires its bonus first.
	 * Out-of-range values fall back: an id above 16 to 1, a bonus above 16 to 10.
	 */
	private void processLogicResult() {
		for (int i=0; i<glogic.analyzedKrs.length; i++) {
			
			int kri = glogic.analyzedKrs[i];
			
			if (kri < 0) {
				int bkrIdx = 0;
				kri *= -1;
				if (kri > 100) { bkrIdx = kri/100; kri %= 100; }
				if (kh.gamefield[i].id == 11) processBonusActivation(i, 0);
				if (kri > 16) kri = 1;
				if (bkrIdx > 16) bkrIdx = 10;
				kh.gamefield[i].id = kri;
				kh.gamefield[i].mode = KrHolder.EKrMode.DYING;
				kh.gamefield[i].dyingTime = 0.15f;
				kh.gamefield[i].dyingFlags = 0;
				kh.gamefield[i].afterDeathBkr = bkrIdx;
				kh.gamefield[i].locked = false;
				kh.gamefield[i].dyingFlags |= glogic.analyzedLinks[i];

			}
		}
	}

	/**
	 * A mosaic Kr that has settled (vbias 0) in the bottom row (cells 42-48) is collected. Its
	 * slot sprite flies from the cell to its letter slot in 0.5 to 0.6, the cell is killed, the
	 * counters advance and onMosPieceReached runs on arrival. If less time remains than the flight
	 * takes, 2*reachTime is added so the round cannot time out mid-flight.
	 */
	private void processLowLine() {
		for (int i=42; i<49; i++) {
			KrHolder.Kr kr = kh.gamefield[i];
			if (kr != null && kr.id >= GameLogic.MOSAIC_KR) {
				if (kr.vbias == 0) {
					int xp = i%7*44 + GF_BX;
					int yp = i/7*44 + GF_BY;
					
					final int pmIdx = kr.id - GameLogic.MOSAIC_KR - 1;
					mMosaicSprites[pmIdx].setPos(xp, yp);	
					mMosaicSprites[pmIdx].setVisible(true);
					float reachTime = 0.1f*(float)Math.random() + 0.5f;
					if (mData.gameTime < reachTime) mData.gameTime += 2*reachTime;
					mMosaicSprites[pmIdx].setPos(mLetterCoords[pmIdx].x, mLetterCoords[pmIdx].y, reachTime, 3);
					mData.placedMosaics[pmIdx] = true;
					killKr(i);
					mData.mosaicCollected++;
					
					glogic.mosaicCollected();
					
					Hub.CallManager.addInlineTask(this, new Runnable() {
						@Override
						public void run() {
							onMosPieceReached(pmIdx);
						}
					}, reachTime);
				}
			}
		}
	}
	
	/**
	 * Plays the collect flash at the slot, hands a locked slot's lock over to the board, and
	 * starts the win once every piece is in.
	 */
	protected void onMosPieceReached(final int pmIdx) {
		mSpecSprites[SP_KRDEATH].setVisible(true);
		mSpecSprites[SP_KRDEATH].setPos(mMosaicSprites[pmIdx].getX() - 19, mMosaicSprites[pmIdx].getY() - 5);
		mSpecSprites[SP_KRDEATH].setCurFrame(0);
		((SpriteAnimation)mSpecSprites[SP_KRDEATH]).play(20, 1, 1);
		
		if (mData.lockedMosaics[pmIdx]) {
			// The lock of this piece moves onto a random plain kr.
			int randCell = (int)(Math.random()*49)%49;
			
			while (kh.gamefield[randCell] == null || kh.gamefield[randCell].vbias > 0f || kh.gamefield[randCell].id > 7 
					|| kh.gamefield[randCell].locked || kh.gamefield[randCell].bonusOverlay !=0) {
				randCell = (randCell + 1)%49;
			}
			int xp = randCell%7*44 + GF_BX;
			int yp = randCell/7*44 + GF_BY;
			
			mLockSprites[pmIdx].setPos(xp, yp, 0.4f, 1);
			kh.gamefield[randCell].locked = true;
			kh.gamefield[randCell].lockInvisible = 0.3f;
			Hub.CallManager.addInlineTask(this, new Runnable() {
				@Override
				public void run() {
					mLockSprites[pmIdx].setVisible(false);
					mData.lockedMosaics[pmIdx] = false;
				}
			}, 0.4f);
		}
		playSound(SND_MOSCOLLECT);
		
		if(mData.mosaicCollected == glogic.getMosaicCount()) {
			startShowGameResult(true);
		}
	}

	/**
	 * Alpha is 1 in the middle of the freeze, 20 minus the timer during its first unit, and the
	 * timer itself during its last: 19.5 gives 0.5, 0.4 gives 0.4 and 10 gives 1. When the timer
	 * drops below zero, doFreeze(false) ends the freeze.
	 */
	public void processFreeze() {
		if (mData.freezeTimer == 0) return;
		
		mFreezeAlpha = 1f;
		if (mData.freezeTimer < FREEZE_PROGRESS_TIME) 
			mFreezeAlpha = mData.freezeTimer;
		else if (mData.freezeTimer > FREEZE_TOTAL_TIME-FREEZE_PROGRESS_TIME) 
			mFreezeAlpha = FREEZE_TOTAL_TIME - mData.freezeTimer;
		mData.freezeTimer -= Hub.TimeQuantum;
		
		if (mData.freezeTimer < 0) {
			mData.freezeTimer = 0;
			doFreeze(false);
			mFreezeAlpha = 0;
		}
	}

	/**
	 * Pass 0 arms a 2-unit countdown, sets the radius to (type+3)*22 px (88 for type 1, 132 for
	 * type 3), and sends the button over 1.8 to a random point within 198-radius px of (160, 225),
	 * with the vertical range squeezed by 0.6. When process() runs the countdown out, pass 1 kills
	 * every non-mosaic Kr whose cell center lies within the radius. Both passes empty the meter
	 * and reset the type to 0.
	 */
	public void doBigBang(int pass) {
		switch (pass) {
		case 0: { mBbangTimer = 2.0f; 
				  mBbangRadius = (glogic.getBigBangType()+3)*44*0.5f;
				  float rR = 198 - mBbangRadius;
				  mBbangTarget.x = (int) ((Math.random()*2-1)*rR) + 160; 
				  mBbangTarget.y = (int) ((Math.random()*2-1)*rR*0.6f) + 225;
				  mBbang.setPos(mBbangTarget.x-mBbang.getWidth()/2, mBbangTarget.y-mBbang.getHeight()/2, mBbangTimer*0.9f, 3);
		} break;
		case 1: { mBbangTimer = 0; 
				  for (int i=0; i<49; i++) {
					  float dst = calcDistanceToBbang(i);
					  if (dst <= mBbangRadius &&
					      kh.gamefield[i] != null && kh.gamefield[i].id < GameLogic.MOSAIC_KR) killKr(i);
				  }
			      mBbang.setVisible(false);
			      mData.bbangActive = false;
			      playSound(SND_BIGBANG);
				} break;
		}
			mData.srvBbangPoints = 0;
			mData.srvBbangType = 0;
			glogic.setBigBangType(0);
	}
	
	/**
	 * Measures from the cell's center: cell 24 (column 3, row 3) has its center at (160, 159).
	 */
	private float calcDistanceToBbang(int krIndex) {
		float xd = (krIndex%7 + 0.5f)*44 + GF_BX - mBbangTarget.x;  
		float yd = (krIndex/7 + 0.5f)*44 + GF_BY - mBbangTarget.y; 
		return (float)Math.sqrt((double)(xd*xd)+yd*yd);
	}
	

	/**
	 * First fires the bonus of a not yet marked bonus Kr (ids 8-16), and ends an exchange that
	 * involves a cell above it in the same column. It then shifts the column, empties the top cell
	 * and queues the dead object with its column for refill. Plain ids 1-7 score a point and start
	 * the burst and a soul that flies to the score. An overlay bonus fires last.
	 */
	private void killKr(int krIndex) {
		if (mSelectedKr == krIndex) mSelectedKr = -1;
		mKrWasKilled = true;
		mArrowsTimer = 0;
		int ri = krIndex / 7;
		int ci = krIndex % 7;
		int deadId = kh.gamefield[krIndex].id; 
		KrHolder.Kr deadKr = kh.gamefield[krIndex];
		
		int ovlBonus = deadKr.bonusOverlay;
		if (deadKr.id >= 8 && deadKr.id <= 16 && !deadKr.marked) processBonusActivation(krIndex, 0);
		if (kh.isKrExchangingMode()) {
			if ((kh.mExcKrIdx1%7 == ci && kh.mExcKrIdx1/7 < ri) || (kh.mExcKrIdx2%7 == ci && kh.mExcKrIdx2/7 < ri))
				kh.finishExchanging();
		}
		

		// Shift the column above down by one cell.
		if (ri > 0) {
			for (int i=1; i<=ri; i++) {
				KrHolder.Kr wKr = kh.gamefield[krIndex - i*7];
				if (wKr != null) wKr.vbias -= 44;
				// Killing cell 24 (row 3) moves 17 to 24, 10 to 17 and 3 to 10. Each moved Kr is
				// drawn one row lower with vbias reduced by 44, which is the same pixel as before,
				// and then cell 3 is cleared.
				kh.gamefield[krIndex - (i-1)*7] = wKr;
			}
		}
		
		kh.gamefield[ci] = null;

		kh.onKill(krIndex);
		
		mKilledKrCols[mKilledKrsCount] = ci;
		mKilledKrObjs[mKilledKrsCount] = deadKr;
		mKilledKrsCount++;
		
		if (deadId >= 1 && deadId <= 7) {
			addScores(1);
			mDeathAnProps[krIndex*AP_CNT+AP_FRIND] = 0;

			mFlySoulsProps[krIndex*AP_CNT+AP_FRIND] = 0;
			mFlySoulsProps[krIndex*AP_CNT+AP_POSX] = ci*44 + GF_BX;
			mFlySoulsProps[krIndex*AP_CNT+AP_POSY] = ri*44 + GF_BY;
			mFlySoulsProps[krIndex*AP_CNT+AP_POSX0] = (int)mScoreText.getX();
			mFlySoulsProps[krIndex*AP_CNT+AP_POSY0] = (int)mScoreText.getY();
			mFlySoulsProps[krIndex*AP_CNT+AP_TIME] = 0;
		}
		mScoreUpdateNeeded = true;
		if (ovlBonus != 0) processBonusActivation(deadId, ovlBonus);
	}
	

	/**
	 * Each point adds to the score, the reward density and the hammer charge. In survival it also
	 * adds 0.7 times the factor in time while below the level total, capped at 600. The bang meter
	 * fills only while an upgrade is still possible.
	 */
	private void addScores(float scoresInc) {
		mData.localScore += scoresInc;
		mScoreDensity += scoresInc;
		
		if (glogic.getHammerPointsMax() != 0) mData.hammerPoints += scoresInc;
		if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_SURVIVAL && mData.gameTime < glogic.getTotalGameTime()) {
			mData.gameTime += 0.7f*scoresInc*mData.srvCompensFactor;
			if (mData.gameTime > SRV_MAXGAMETIME) mData.gameTime = SRV_MAXGAMETIME;
		}
		if (mData.srvBbangType < Hub.Data.getProfileData().bang || (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_SURVIVAL && mData.srvBbangType < 3)) {
			mData.srvBbangPoints += scoresInc;
		}
		mScoreUpdateNeeded = true;
		
		
	}

	/**
	 * The lower thresholds are checked last, so when one step crosses several of them (for example
	 * from 0 to 12), the good banner, stage 1, wins. Crossing 17 resets the level and shows
	 * congratulations. A stage restarts only if it differs from the last one or its 2.4 window has
	 * ended. Otherwise the level decays ever faster, scaled by 11.2/maxKrIndex.
	 */
	private void processRewScores(float dt) {
		float oldDensLev = mRewDensityLevel;
		mRewDensityLevel += mScoreDensity;
		if (mScoreDensity > 0) mRewFallSpeedFct = 0;
		mScoreDensity = 0;
		int dStg = 0;
		if (mRewDensityLevel >= REWPTS_CONGR && oldDensLev < REWPTS_CONGR) { dStg = 3; mRewDensityLevel = 0; }
		if (mRewDensityLevel >= REWPTS_EXC 	 && oldDensLev < REWPTS_EXC)   dStg = 2;
		if (mRewDensityLevel >= REWPTS_GOOD  && oldDensLev < REWPTS_GOOD)  dStg = 1;
		
		if (dStg > 0 && (mRewLastIdx != dStg || !(mRewRemTime > 0))) {
			mScoreDensStage = dStg; 
			mRewLastIdx = dStg; 
			mRewRemTime = 2.4f;
		} else {
			mRewRemTime -= dt;
			mRewFallSpeedFct += 2 * dt; 
			mRewDensityLevel -= mRewFallSpeedFct*dt * (11.2f/glogic.getMaxKrIndex());
		}
		
		if (mRewDensityLevel < 0) mRewDensityLevel = 0;
	}

	/**
	 * The background shows frame 1 during a freeze and frame 0 afterwards. Unfreezing makes kh
	 * finish any exchange; freezing stops the ticking loop, which process() restarts after the
	 * freeze when under 20.
	 */
	private void doFreeze(boolean toFreeze) {
		if (toFreeze) {
			((Sprite)mGraphicElementsArray[0]).setCurFrame(1);
			mData.freezeTimer = FREEZE_TOTAL_TIME;
		} else {
			((Sprite)mGraphicElementsArray[0]).setCurFrame(0);
			mData.freezeTimer = 0;
			kh.finishExchanging();
		}
		if (toFreeze) {
			mTicTacPlaying = false;
			Hub.Sound.stopLoopSound();
		}
	}

	/**
	 * Returns false only when the loop sound fails to start, so mTicTacPlaying stays false and the
	 * next step tries again. The kill sound picks an offset of 0 to 2 from the previous pick plus
	 * a random step, and the select sound alternates between two clips.
	 */
	private boolean playSound(int sndId) {
		
		switch (sndId) {
		case SND_KILL_KR :
			mSndCnt1 = (mSndCnt1 + (int)(Math.random()*7))%3 + 1; 
			Hub.Sound.playSound(R.raw.cg_kr_kill + (mSndCnt1 - 1));
			break;
			
		case SND_BKR_1 : Hub.Sound.playSound(R.raw.cg_bkr1); break;
		case SND_BKR_2 : Hub.Sound.playSound(R.raw.cg_bkr2); break;
		case SND_BKR_3 : Hub.Sound.playSound(R.raw.cg_bkr3); break;
		case SND_BKR_7 : Hub.Sound.playSound(R.raw.cg_bkr7); break;
			
		case SND_SELECT : 
			mSndCnt2 = (mSndCnt2%2) + 1;
			Hub.Sound.playSound(R.raw.cg_kr_select1 + (mSndCnt2 - 1));
			break;
		case SND_HAMMER : Hub.Sound.playSound(R.raw.cg_hammer); break;
		case SND_MOSCOLLECT : Hub.Sound.playSound(R.raw.cg_mos_collect); break;
		case SND_BIGBANG : Hub.Sound.playSound(R.raw.cg_bb); break;
		case SND_WIN : Hub.Sound.playSound(R.raw.s_win); break;
		case SND_LOOSE : Hub.Sound.playSound(R.raw.s_loose); break;
						
		case SND_TICTAC: {
				try {
					Hub.Sound.startLoopSound(R.raw.cg_timer);
				} catch (Exception e) {
					if (Hub.DebugKeysAvailable) e.printStackTrace();
					return false;
				}
		} break;
			
		case SND_GAMESTART : Hub.Sound.playSound(R.raw.otb_gamestart); break;
		case SND_HAMMERTAKE : Hub.Sound.playSound(R.raw.cg_hammer_take); break;
		}
		return true;
	}

	@Override
	public Object getSaveData() {
		// Returns the live mData object, not a snapshot.
		return mData;
	}
	
	@Override
	public void loadData(Object load_data) {
		// An object that is not a SaveData fails the cast; the exception is printed, and both
		// mData and the restore flag stay unchanged.
		if (load_data != null) {
			try {
				mData = (SaveData) load_data;
				mDataWasRestored = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void openAfterResume() {
			// Hides the win backdrop and the card sign.
			mSpecSprites[SP_BOTTOM].setVisible(false);
			mSpecSprites[SP_SIGN].setVisible(false);	
	}
	
	@Override
	public void done()  {

		// mNonDead collects fourteen Kr sprites after mKrBegin plus four special sprites; init()
		// calls done() on them at its end. The loop below releases elements 0 through mKrBegin,
		// then the mosaic, animation and big bang sprites, and finally empties the element lists
		// and this object's queued tasks.
		mNonDead = new Sprite[14 + 4];
		int m = mKrBegin + 1;
		int n;
		for (n=0; n<14; n++) {
			mNonDead[n] = (Sprite)mGraphicElementsArray[n+m];
		}
		mNonDead[n+0] = mSpecSprites[SP_DLINE_H];
		mNonDead[n+1] = mSpecSprites[SP_DLINE_V];
		mNonDead[n+2] = mSpecSprites[SP_KRDEATH];
		mNonDead[n+3] = mSpecSprites[SP_NEXTBONUS];
		
		for (n=0; n<m; n++) {
			mGraphicElementsArray[n].done();
		}
		
		for (int i=0; i<mMosaicSprites.length; i++) {
			mMosaicSprites[i].done();
			mMosaicPieceBottoms[i].done();
			mLockSprites[i].done();
		}
		mMosaicPieces.done();
		mDeathAnSp.done();
		mFlySoulsSp.done();
		
		if (mBbang != null) mBbang.done();
		
		mGraphicElements.clear();
		
		mGraphicElementsArray = new GraphicElement[0];
		Hub.CallManager.killAllObjectTasks(this);

		mContLoaded = false;
	}

	@Override
	public void init() {
		// The logic and the holder are linked both ways before anything else uses them.
		// initSurvival must run before startGameLevel, because it sets the level index that the
		// mosaic layout reads.
		glogic = new GameLogic();
		glogic.Initialize();
		glogic.setSurvmode(Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_SURVIVAL);
		
		kh = new KrHolder();
		kh.setGamefield(mData.gamefield);
		glogic.setKrHolder(kh);
		kh.setGlogic(glogic);
		
		initSurvival();
		
		initSpecialSprites();
		
		initText();
		
		if (mDataWasRestored) {
			// startGameLevel(false) calls glogic.startNewGame before setData, so the saved logic
			// state is what remains. The placed pieces are shown in their slots; a saved end
			// screen finishes at once with the screen hidden, and a saved help page reopens.
			startGameLevel(false);
			if (mData.logicData != null) {
				glogic.setData(mData.logicData);
			}
			
			for (int i=0; i<glogic.getMosaicCount(); i++) {
				mMosaicSprites[i].setVisible(mData.placedMosaics[i]);
				mMosaicSprites[i].setPos(mLetterCoords[i].x, mLetterCoords[i].y);
			}
			
			switch (mData.gameMode) {
			case GMODE_END_GAME : mToHideScreen = true; mGameEnded = false; endGameLevel(); break;
			case GMODE_SHOW_HELP : initHelpPics(); break;
			}
			mDataWasRestored = false;
		} else {
			// A fresh board records glogic's data object in mData so it is saved with everything
			// else.
			mData.logicData = glogic.getData();
			kh.initialize();
		
			startGameLevel(true);
		}
		

		if (mNonDead != null) {
			for (int i=0; i<mNonDead.length; i++) {
				mNonDead[i].done();
				mNonDead[i] = null;
			}
		 mNonDead = null;
		}
	}

	/**
	 * Survival always plays level index 1 with no big bang. A new run opens help page 13, after
	 * which onHideSurvModeHelp moves to page 12; a restored run reapplies its kind count and bonus
	 * access.
	 */
	public void initSurvival() {
		if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_SURVIVAL) {
			mHelpLevel = new HelpLevel();
			glogic.setLevelIndex(1);
			glogic.setBigBangType(0);
			mData.srvBbangType = 0;
			mData.bbangActive = false;
			if (!mDataWasRestored) {
				mData.srvLastBonusAccess = 0;
				showSurvModeHelp(13);
			} else {
				glogic.setMaxKrIndex(mData.srvMaxKrIndex);
				glogic.setSurvBonusAccess(mData.srvLastBonusAccess);
			}
		} else {
			mHelpLevel = null;
			glogic.setLevelIndex(Hub.Data.getProfileData().level);
		}
	}

	/**
	 * Stops the ticking loop, loads the help page and switches to GMODE_SURVIVAL_HELP. The 0.8
	 * guard keeps the same tap from dismissing the page right away. On a parse error the mode is
	 * left unchanged.
	 */
	private void showSurvModeHelp(int pageNo) {
		mTicTacPlaying = false;
		Hub.Sound.stopLoopSound();

		try {
			mHelpLevel.load("xml/levels/help.xml", pageNo);
			mHelpLevel.setPageNo(pageNo);
			mData.srvHelpPageIdx = pageNo;
			mData.gameMode = GMODE_SURVIVAL_HELP;
			mSurvHelpTimer = 0.8f;
		} catch (XmlPullParserException e) {
			System.out.println("Problem while loading HELP level from CardinalGame ");
			System.out.println(e.getMessage());
		}
	}

	private void onHideSurvModeHelp() {
		// Taps during the 0.8 guard are ignored. Page 13 advances to 12, page 12 starts play with
		// the start sound, and any other page resumes play.
		if (mSurvHelpTimer > 0) return;
		switch (mData.srvHelpPageIdx) {
			case 12: {
				Hub.CallManager.killAll();
				mHelpLevel.done();
				playSound(SND_GAMESTART);
				mData.gameMode = GMODE_NORMAL;
			} break;
			case 13: {
				mData.srvHelpPageIdx = 12;
				mHelpLevel.setPageNo(12);
			} break;
			default : {
				mHelpLevel.done();
				Hub.CallManager.killAll();
				mData.gameMode = GMODE_NORMAL;
			}
		}
	}
}
