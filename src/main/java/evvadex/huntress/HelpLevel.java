/*
 * Help screen level that shows one page of rules, bonus descriptions or story text, chosen from
 * the player's profile level. generatePageNo maps that level to a page constant, and load uses the
 * page to decide which named elements to load. afterContLoad adds a translucent black overlay and
 * sets up the text paints. init shows the page through setPageNo, which fills the title, body and
 * score texts from the parallel LABELS and TEXTS arrays and arranges the sprites, starting a
 * looping swap-and-burn demo on the main rules pages. handle steps from the first foreword page to
 * the second, then to the main rules, and otherwise hands control to Hub.Game.proceedWithHelp.
 */
package evvadex.huntress;

import evvadex.engine.BaseGameLevel;
import evvadex.engine.GameProcessor;
import evvadex.engine.Sprite;
import evvadex.engine.SpriteAnimation;
import evvadex.engine.Text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import org.xmlpull.v1.XmlPullParserException;

public class HelpLevel extends BaseGameLevel
{
	/**
	 * Page numbers double as indexes into LABELS and TEXTS, so MAIN..INTRO2 must stay the
	 * contiguous range 0..15; NONE (-1) means the current level has no help page, and load then
	 * loads nothing for it.
	 */
	public static final int MAIN 	= 0,
	BONUS1 = 1,
	BONUS2 = 2,
	BONUS3 = 3,
	BONUS4 = 4,
	BONUS5 = 5,
	BONUS6 = 6,
	BONUS7 = 7,
	BONUS8 = 8,
	BONUS9 = 9,
	GAME1 = 10,
	GAME2 = 11,
	SURV_HELP1 = 12,
	SURV_MAIN = 13,
	INTRO1 = 14,
	INTRO2 = 15,
	NONE = -1;

	/**
	 * Titles indexed by page constant: entry k is the title of the page whose constant equals k,
	 * so inserting or reordering an entry shifts every later page. This array must stay the same
	 * length and order as TEXTS.
	 */
	private static final String LABELS[] = new String[]
			{ "Main Rules",
		"Horizontal Stake",
		"Vertical Stake",
		"Holy Water",
		"Mercury",
		"Iron",
		"Magnesium",			
		"Silver",
		"Silver Bullet",
		"Fireball",
		"Portal",
		"Earl's Sanctuary",
		"Survival Mode",
		"Survival Rules",
		"Foreword",
		"Foreword"};

	/**
	 * Body texts in the same index order as LABELS. Line breaks are written in by hand because the
	 * text element gets the string as is; for example, index 10 (GAME1) is the portal text.
	 */
	private static final String TEXTS[] = new String[]
			{
		"Exchange signs with each other\nto destroy a combination of 3\nor more signs of one kind. To\nfight against evil you have flask\nof vampire blood. You must\ncollect all the letters to get a\ntable before the “black blood”\nruns out.",
		"When it is activated\nthe whole line of signs\nwill be destroyed.\n\n(Destroy group of 4 or more\nsigns to get a bonus)",
		"When it is activated \nthe whole column of signs\nwill be destroyed.\n\n(Destroy group of 4 or more\nsigns to get a bonus)",
		"Destroys cross of signs\naround it.\n\n(Destroy group of 4 or more\nsigns to get a bonus)",
		"If it is surrounded by 2 or\nmore signs of one kind\nit turns into a sign\nof that kind.\nAfter its destruction\nsome time will be added.\n\n(Destroy group of 4 or more\nsigns to get a bonus)",
		"Turns sign into paralizer. When\nit is destroyed screen will be\nstiffen. During several seconds\nyou can freely exchange\nsigns of any kind.\n\n(Destroy group of 4 or more\nsigns to get a bonus)",
		"Causes chain reaction:\nwhen this sign is destroyed\nall signs of this kind will be\ndestroyed as well.\n\n(Destroy group of 4 or more\nsigns to get a bonus)",
		"If it is activated\nthree random bonuses appears.\n\n(Destroy group of 4 or more\nsigns to get a bonus)",
		"Kills 8 creatures\non the battlefield.\n\n(Destroy group of 4 or more\nsigns to get a bonus)",
		"Finds first letter on the\nbattlefield and kills two\ncreatures just under it.\n\n(Destroy group of 4 or more\nsigns to get a bonus)",
		"You see a portal. It leads you \nto the next county on your way.\nPortal is locked. To unlock it\nyou must fire light bulbs in right\norder. Wrong bulb turns off \nall the rest.",
		"At last you are in a heart of\nthe Earl’s sanctuary. You have\nall the magic tables with spells. \nNow you have to put them \ntogether to seal up an infernal\ngateway from which the Earl\n gets his power upon dead. \nBut you need only 20 of 30\nexisting spells. Drag them into\nthe magic circle - one by one.\nWrong table will throw away one\nspell from circle and you will\nhave to try again and again.\nDon’t give up, future of Five\nCounties depends on you!",
		"Each destroyed sign increases\nremained game time by 1/2 sec.\nIf all blood bottles are gathered,\ntime increases by 3 minutes.\nCross is available. Time reward \ndecreases gradually and game\nbecomes harder. After each\n500 points a new bonus\n becomes available. Each 300\npoints gives a new level of\nPentagram (up to 3). You can\nuse Pentagram or wait until\nnext level.\n\nGood Luck!",
		"Exchange signs with each other\nto destroy a combination of 3\nor more creatures of one kind.\nTo fight against evil you have \nflask of vampire blood. You must\nkill creatures as quickly as \npossible. You may collect little\nblood flasks to get more time.",
		"In the history of Five Counties\ndark times have come. People\nrun away from settled places.\nLands became infested with\ndevilry and living dead. Many\nexorcists and vampire hunters\nhave vanished in struggle\nagainst the evil. And root of\nthis evil - the Dark\nEarl, lord of the\nCentral County.\nHe had opened\ninfernal gates\nand became a\nmaster of undead.",
		"A young devilry huntress has \nsent to put an end to the \npower of the Earl. An old cleric \nhave revealed to her a secret of \nundead. Every “dark nest” holds \nmagic tables with spells.Once \ncreated the Dark Earl can’t \ndestroy them and scatter them\nover the Five Counties. “Dark \nnests” exist only due to tables. \nBut gathered together, tables\ncan cut off the Earl’s power.\nArmed by knowledge, devilry\nhutress goes to the Counties\nto clear lands with sacred fire."};

	/** Тьма добавляемая к картинке **/
	private Sprite mBlack = null;
	/** Активная страница помощи **/
	private int mPageNo = 0;
	

	/**
	 * Offset from each k sign sprite to the fire sprite drawn over it; for example, k11 at (94,
	 * 291) puts fire1 at (70, 281).
	 */
	private static final Point FIRE_OFF = new Point(-24, -10);
	/**
	 * Name of the mosaic sprite that runDemo animates. setPageNo sets it to "mosaic_surv" for
	 * SURV_MAIN and back to "mosaic" for MAIN, and the repeating demo reads it on every pass.
	 */
	private String mMosaicName = "mosaic";

	@Override
	public void afterContLoad()
	{
		mBlack = new Sprite("black", 1, 1, Bitmap.Config.ARGB_8888);
		mBlack.getPaint().setAntiAlias(false);
		mBlack.getPaint().setDither(false);
		mBlack.getPaint().setFilterBitmap(false);
		mBlack.getBitmap().eraseColor(Color.argb(80, 0, 0, 0));
		addElement(mBlack);
		// Placing the overlay 0.1 above "help" in z-order puts it just over that element. "help"
		// must already be loaded, or getElement returns nothing to read the z-order from.
		getElement("black").setZOrder(getElement("help").getZOrder() + 0.1f);
		getElement("black").setPivot(0, 0);
		
		// Called after the new element has been added and given its z-order, so the element array
		// reflects the overlay's place.
		resortArray();

		// Инициализация параметров отрисовки
		getElement("text0").getPaint().setFakeBoldText(true);
		// text0 and text1 get the same paint settings: fake bold, subpixel text, antialiasing and
		// dither. The label element gets the same set without bold.
		getElement("text0").getPaint().setSubpixelText(true);
		getElement("text0").getPaint().setAntiAlias(true);
		getElement("text0").getPaint().setDither(true);
		
		getElement("text1").getPaint().setFakeBoldText(true);
		getElement("text1").getPaint().setSubpixelText(true);
		getElement("text1").getPaint().setAntiAlias(true);
		getElement("text1").getPaint().setDither(true);

		getElement("label").getPaint().setSubpixelText(true);
		getElement("label").getPaint().setAntiAlias(true);
		getElement("label").getPaint().setDither(true);
	}

	@Override
	public void draw(Canvas canvas)
	{
		drawAll(canvas);
	}

	@Override
	public boolean handle(GameProcessor.ControlMessage msg)
	{
		// Message 7 is handled before the dialog check, so queued online queries are still
		// processed while a dialog blocks navigation.
		switch (msg.message)
		{
		// Обработка онлайн-запросов
		case 7:
			Hub.Data.processQueries(msg.val1);
			break;
		}

		// While a dialog is active the message counts as consumed, and page navigation below is
		// skipped.
		if (Hub.Data.isDlgActive())
			return true;

		switch (msg.message)
		{
		case 4:
			// Message 4 walks INTRO1 → INTRO2 → MAIN on the current screen. Only on any other page
			// does it leave through proceedWithHelp.
			if(mPageNo == HelpLevel.INTRO1) {
				setPageNo(HelpLevel.INTRO2);
				return false;
			} else if(mPageNo == HelpLevel.INTRO2) {
				setPageNo(HelpLevel.MAIN);
				return false;
			}
			Hub.Game.proceedWithHelp();
			break;
		}

		return false;
	}

	private void openAfterResume()
	{
		// Recomputes the page from the current profile level instead of reusing mPageNo, so init
		// always shows the page that generatePageNo gives at that moment.
		setPageNo(generatePageNo());
	}

	@Override
	public void process(float timeQuant)
	{
		Hub.Data.processOnlineRequest();
	}

	/** Вернуть страницу помощи для текущего уровня профиля */
	public int generatePageNo()
	{
		// Switches on level minus one. For example, level 2 gives case 1 → BONUS3, level 9 gives
		// case 8 → GAME1, and level 0 gives case -1 → INTRO1; any level not listed gives NONE.
		switch (Hub.Data.getProfileData().level - 1)
		{
		case 1:
			return HelpLevel.BONUS3;

		case 3:
			return HelpLevel.BONUS8;

		case 7:
			return HelpLevel.BONUS1;

		case 12:
			return HelpLevel.BONUS2;

		case 17:
			return HelpLevel.BONUS4;

		case 21:
			return HelpLevel.BONUS5;

		case 25:
			return HelpLevel.BONUS9;

		case 29:
			return HelpLevel.BONUS6;

		case 33:
			return HelpLevel.BONUS7;

		case 40:
			return HelpLevel.GAME2;

		case 8:
		case 16:
		case 24:
		case 32:
			return HelpLevel.GAME1;
			
		case -1:
			return HelpLevel.INTRO1;
		}

		return HelpLevel.NONE;
	}

	/** Переключить страницу помощи */
	public void setPageNo(final int page)
	{
		// Does nothing before content is loaded, because every step below looks up elements by
		// name.
		if (!isContLoaded())
			return;

		mPageNo = page;
		
		// In survival mode the label shows the main game's local score, read from the level
		// registered under MainGame.MAINGAME_NAME; otherwise it shows the campaign score from the
		// profile.
		if(Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_SURVIVAL) {
			((Text) getElement("label")).setText("" + ((CardinalGame) Hub.Levels.get(MainGame.MAINGAME_NAME)).getLocalScore());
		} else {
			((Text) getElement("label")).setText("" + Hub.Data.getProfileData().camp_score);
		}

		((Text) getElement("text0")).setText(LABELS[page]);
		((Text) getElement("text1")).setText(TEXTS[page]);
		
		// Starting point for the body text. Each page case then calls setPos again with a third
		// argument, tm or tm * 2, to give the text its final position.
		getElement("text1").setPos(160, 386);
		final float tm = 1.0f;
		
		switch(page) {
		case MAIN:	
		case SURV_MAIN: 
			getElement("text1").getPaint().setTextAlign(Paint.Align.CENTER);
			getElement("flag").setVisible(true);
			getElement("dark_tower").setVisible(false);
			// Shows the six fire sprites and the 2×3 grid k11..k23, which are built by name from
			// the loop indexes.
			for(int i = 1; i < 7; i++)
				getElement("fire" + i).setVisible(true);
			for(int i = 1; i < 3; i++)
				for(int j = 1; j < 4; j++)
					getElement("k" + i + j).setVisible(true);		
			if(SURV_MAIN != page) {
				mMosaicName = "mosaic";
				getElement("mosaic").setVisible(true);
				getElement("mosaic_surv").setVisible(false);
			} else  {
				getElement("mosaic").setVisible(false);
				getElement("mosaic_surv").setVisible(true);
				mMosaicName = "mosaic_surv";
			} 
	
			getElement("flag").setScale(2.0f, 2.0f);
			getElement("flag").setColor(0.15f, 1.0f, 1.0f, 1.0f);
			getElement("text1").setPos(160, 98, tm);
			
			// Lays the signs out in columns x = 94, 138, 182 and rows y = 291, 335, with the
			// middle column crossed: k12 sits in row 2 and k22 sits in row 1. runDemo swaps them
			// so that each kN row becomes a line of three.
			getElement("k11").setPos(94, 291);
			getElement("k12").setPos(138, 335);
			getElement("k13").setPos(182, 291);
	
			getElement("k21").setPos(94, 335);
			getElement("k22").setPos(138, 291);
			getElement("k23").setPos(182, 335);
			
			getElement(mMosaicName).setPos(138, 245);
	
			// Each fire is placed relative to its sign's position just set above, so these calls
			// must come after the k positions.
			getElement("fire1").setPos(
					getElement("k11").getX() + FIRE_OFF.x, 
					getElement("k11").getY() + FIRE_OFF.y);
			getElement("fire2").setPos(
					getElement("k12").getX() + FIRE_OFF.x, 
					getElement("k12").getY() + FIRE_OFF.y);
			getElement("fire3").setPos(
					getElement("k13").getX() + FIRE_OFF.x, 
					getElement("k13").getY() + FIRE_OFF.y);		
			getElement("fire4").setPos(
					getElement("k21").getX() + FIRE_OFF.x, 
					getElement("k21").getY() + FIRE_OFF.y);
			getElement("fire5").setPos(
					getElement("k22").getX() + FIRE_OFF.x, 
					getElement("k22").getY() + FIRE_OFF.y);
			getElement("fire6").setPos(
					getElement("k23").getX() + FIRE_OFF.x, 
					getElement("k23").getY() + FIRE_OFF.y);
	
			// Starts the repeating demo; it animates the sprites placed above and the mosaic named
			// by mMosaicName.
			runDemo();
			break;
			
		case INTRO2:	
			getElement("text1").getPaint().setTextAlign(Paint.Align.CENTER);
			getElement("flag").setScale(2.0f, 2.0f);
			getElement("flag").setColor(0.15f, 1.0f, 1.0f, 1.0f);
			getElement("text1").setPos(160, 98, tm * 2);
			getElement("flag").setVisible(true);
			getElement("dark_tower").setVisible(false);
			for(int i = 1; i < 7; i++)
				getElement("fire" + i).setVisible(false);
			for(int i = 1; i < 3; i++)
				for(int j = 1; j < 4; j++)
					getElement("k" + i + j).setVisible(false);		
			getElement("mosaic").setVisible(false);
			getElement("mosaic_surv").setVisible(false);
			break;
			
		case INTRO1:
			getElement("text1").getPaint().setTextAlign(Paint.Align.LEFT);
			getElement("dark_tower").setColor(0.7f, 1.0f, 1.0f, 1.0f);
			getElement("text1").setPos(45, 386);
			getElement("text1").setPos(45, 98, tm * 2);
			getElement("dark_tower").setVisible(true);
			getElement("flag").setVisible(false);
			for(int i = 1; i < 7; i++)
				getElement("fire" + i).setVisible(false);
			for(int i = 1; i < 3; i++)
				for(int j = 1; j < 4; j++)
					getElement("k" + i + j).setVisible(false);		
			getElement("mosaic").setVisible(false);
			getElement("mosaic_surv").setVisible(false);
			break;
			
		case BONUS1:
		case BONUS2:
		case BONUS3:
		case BONUS4:
		case BONUS5:
		case BONUS6:
		case BONUS7:
		case BONUS8:
		case BONUS9:	
			getElement("text1").getPaint().setTextAlign(Paint.Align.CENTER);
			// Both middle signs are hidden on every bonus page; BONUS6 shows only k12 and BONUS5
			// shows only k22, at (140, 117).
			getElement("k12").setVisible(false);
			getElement("k22").setVisible(false);			
			if(page == BONUS6) {
				getElement("k12").setVisible(true);
				getElement("k12").setPos(140, 117);
			}
			if(page == BONUS5) {
				getElement("k22").setVisible(true);
				getElement("k22").setPos(140, 117);
			}
			
			getElement("text1").setPos(160, 219, tm);
			// The animation element name is built from the page number; for example, BONUS8 (8)
			// uses "bkr_8". This matches the single "bkr_" element that load requests. BONUS8
			// passes 3 as the second play argument, where the other bonus pages pass 1.
			if(page == BONUS8) 
				((SpriteAnimation) getElement("bkr_" + page)).play(20, 3, 0);
			else 
				((SpriteAnimation) getElement("bkr_" + page)).play(20, 1, 0);
			break;
			
		case GAME1:
			getElement("text1").getPaint().setTextAlign(Paint.Align.CENTER);
			getElement("text1").setPos(160, 114, tm);
			break;
			
		case GAME2:
			getElement("text1").getPaint().setTextAlign(Paint.Align.CENTER);
			getElement("text1").setPos(160, 98, tm * 2);
			break;
			
		case SURV_HELP1:
			// This page is the one that calls Hub.CallManager.killAll before its sprites are
			// hidden.
			Hub.CallManager.killAll();
			getElement("flag").setVisible(true);
			getElement("dark_tower").setVisible(false);
			for(int i = 1; i < 7; i++)
				getElement("fire" + i).setVisible(false);
			for(int i = 1; i < 3; i++)
				for(int j = 1; j < 4; j++)
					getElement("k" + i + j).setVisible(false);		
			getElement("mosaic").setVisible(false);
			getElement("mosaic_surv").setVisible(false);

			getElement("text1").getPaint().setTextAlign(Paint.Align.CENTER);
			getElement("flag").setScale(2.0f, 2.0f);
			getElement("flag").setColor(0.15f, 1.0f, 1.0f, 1.0f);
			getElement("text1").setPos(160, 98, tm * 2);
			break;
		}
	}
	
	public void runDemo()
	{
		// Исходное положение демонстрации
		for(int i = 1; i <= 6; i++) getElement("fire" + i).setVisible(false);
		getElement("k12").setPos(138, 335);
		getElement("k22").setPos(138, 291);
		for(int i = 1; i <= 3; i++) {
			getElement("k1" + i).setColor(0, 0, 0, 0);
			getElement("k2" + i).setColor(0, 0, 0, 0);
			getElement("k1" + i).setColor(1, 0, 0 ,0, 0.2f);
			getElement("k2" + i).setColor(1, 0, 0 ,0, 0.2f);
		}
		getElement(mMosaicName).setPos(138, 245);
		getElement(mMosaicName).setColor(0, 0, 0, 0);
		getElement(mMosaicName).setColor(1, 0, 0, 0, 0.2f);
		
		// Обмен знаков местами
		Hub.CallManager.addInlineTask(this, new Runnable()
		{
			public void run()
			{
				// Both moves use 0.5 and end with k12 at y = 291 and k22 at y = 335, which
				// completes the rows k11–k13 and k21–k23.
				getElement("k12").setPos(138, 291, 0.5f);
				getElement("k22").setPos(138, 335, 0.5f);
			}
		}, 1.7f);
		
		// Вспышка огня и исчезновение знаков
		Hub.CallManager.addInlineTask(this, new Runnable()
		{
			public void run()
			{
				for(int i = 1; i <= 6; i++) {
					getElement("fire" + i).setVisible(true);				
					((SpriteAnimation) getElement("fire" + i)).play(25, 1, 1);
				}
				for(int i = 1; i <= 3; i++) {
					getElement("k1" + i).setColor(0, 0, 0, 0);
					getElement("k2" + i).setColor(0, 0, 0, 0);
				}
				// Сдвиг мозаики вниз
				getElement(mMosaicName).setPos(138, 369, 1.5f);
			}
		}, 2.2f);
		
		// Исчезновение огня
		Hub.CallManager.addInlineTask(this, new Runnable()
		{
			public void run()
			{
				for(int i = 1; i <= 6; i++) {
					getElement("fire" + i).setVisible(false);
				}
			}
		}, 2.52f);
		
		
		// Исчезновение мозаики
		Hub.CallManager.addInlineTask(this, new Runnable()
		{
			public void run()
			{
				getElement(mMosaicName).setColor(0, 0, 0, 0, 0.3f);
			}
		}, 3.6f);
		
		
		// Повтор демонстрации
		Hub.CallManager.addInlineTask(this, new Runnable()
		{
			public void run()
			{
				// Each run schedules the next one, so within this class the demo has no stopping
				// condition and keeps repeating.
				runDemo();
			}
		}, 6.7f);
	}
	
	@Override
	public void init()
	{
		// init fills the page through openAfterResume; if content is not yet loaded, setPageNo
		// returns without doing anything.
		openAfterResume();
	}
	
	@Override
	public void load(String file_name)
			throws XmlPullParserException 
	{
		// Picks the element names for the page that generatePageNo gives now. If the page is NONE,
		// arr stays null and no load happens.
		String[] arr = null;
		
		final int pg = generatePageNo(); 
		
		switch(pg) {
		case MAIN:
		case SURV_MAIN:
		case SURV_HELP1:
		case INTRO1:
		case INTRO2:
			// Intro, main and survival pages share one element set, so setPageNo can show or hide
			// the flag, tower, signs, mosaics and fires on any of them.
			arr = new String[] { "dark_tower", "help1", "flag", "help", "label", "text0", "text1",
					"k11", "k12", "k13", "k21", "k22", "k23", "mosaic", "mosaic_surv", 
					"fire1", "fire2", "fire3", "fire4", "fire5", "fire6" };
			break;
			
		case BONUS1:
		case BONUS2:
		case BONUS3:
		case BONUS4:
		case BONUS5:
		case BONUS6:
		case BONUS7:
		case BONUS8:
		case BONUS9:
			// This bonus list starts with "help" where the two-argument overload starts with
			// "help1"; the two lists hold the same names.
			arr = new String[] { "help", "help1", "label", "bonus_place",  "text0", "text1",
					"bkr_" + pg, "k12", "k22" };
			break;
		
		case GAME1:
			arr = new String[] { "help1", "portal", "help", "label", "text0", "text1" };
			break;
			
		case GAME2:
			arr = new String[] { "help1", "magic_circle", "help", "label", "text0", "text1" };
			break;
		}
		
		if(arr != null) {
			load(file_name, arr);
		}
	}
	
	/**
	 * Same element selection as load(String), but for a page number supplied by the caller instead
	 * of one derived from the profile level.
	 */
	public void load(String file_name, int page_no) 
		throws XmlPullParserException
	{
		String[] arr = null;
		
		// A page number outside the listed cases, including NONE, leaves arr null and loads
		// nothing.
		final int pg = page_no; 
		
		switch(pg) {
		case MAIN:
		case SURV_MAIN:
		case SURV_HELP1:
		case INTRO1:
		case INTRO2:
			arr = new String[] { "dark_tower", "help1", "flag", "help", "label", "text0", "text1",
					"k11", "k12", "k13", "k21", "k22", "k23", "mosaic", "mosaic_surv", 
					"fire1", "fire2", "fire3", "fire4", "fire5", "fire6" };
			break;
			
		case BONUS1:
		case BONUS2:
		case BONUS3:
		case BONUS4:
		case BONUS5:
		case BONUS6:
		case BONUS7:
		case BONUS8:
		case BONUS9:
			// Only the animation element for this particular bonus, for example "bkr_3" for
			// BONUS3, is loaded, together with k12 and k22 for the BONUS5 and BONUS6 sign
			// previews.
			arr = new String[] { "help1", "help", "label", "bonus_place",  "text0", "text1",
					"bkr_" + pg, "k12", "k22" };
			break;
		
		case GAME1:
			arr = new String[] { "help1", "portal", "help", "label", "text0", "text1" };
			break;
			
		// GAME2 swaps the portal element used by GAME1 for magic_circle; the other five names are
		// the same.
		case GAME2:
			arr = new String[] { "help1", "magic_circle", "help", "label", "text0", "text1" };
			break;
		}
		
		if(arr != null) {
			load(file_name, arr);
		}
	}
}
