/*
 * Runs the game's menu screen: a main page of buttons, a profile page with seven save slots, and a
 * credits page, with animated changes between them. A page change goes through changeToMode, which
 * snapshots the current page into the full-screen sprite, shrinks it, swaps element visibility
 * through setPageNo, snapshots the new page and grows it back, while draw shows the sprite instead
 * of the live elements. Button presses (message 8) open query or message boxes tagged with result
 * codes, and the answers return as message 7 with the code in val1, which handle matches using
 * num_profile saved at the earlier press. Timing is done by scheduling Runnables with delays in
 * seconds through Hub.CallManager, and the GUI is disabled while animations or dialogs run.
 */
package evvadex.huntress;

import evvadex.engine.BaseGameLevel;
import evvadex.engine.GameProcessor;
import evvadex.engine.GraphicElement;
import evvadex.engine.GuiButton;
import evvadex.engine.Sprite;
import evvadex.engine.Utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import java.io.Serializable;

public class MenuLevel extends BaseGameLevel {
	//shared position generators
	public static class Generators {
		/**
		 * Each generator keeps its own phase in a static field; the start values are spaced 0.2
		 * radians apart so the six sine wobbles run out of step with each other.
		 */
		private static float cur_val1 = 0;
		private static float cur_val2 = 0.2f;
		private static float cur_val3 = 0.4f;
		private static float cur_val4 = 0.6f;
		private static float cur_val5 = 0.8f;
		private static float cur_val6 = 1.0f;
		//reused result arrays
		private static float[] arr1 = new float[]{0,0};
		private static float[] arr2 = new float[]{0,0};
		private static float[] arr3 = new float[]{0,0};
		private static float[] arr4 = new float[]{0,0};
		private static float[] arr5 = new float[]{0,0};
		private static float[] arr6 = new float[]{0,0};
		
		/**
		 * Advances the phase by three times the elapsed quantum and writes a sine offset of
		 * amplitude 10 into arr[0]; arr[1], x and y are not touched. Example: quant 0.1 from phase
		 * 0 gives phase 0.3 and arr[0] = sin(0.3) * 10, about 2.96. The new phase is returned
		 * because the float argument is passed by value, so the caller must store it back.
		 */
		public static float posGen(float quant, float x, float y, float val, float[] arr)
		{
			val += quant * 3;//speed
			arr[0] = (float)Math.sin(val) * 10;
			return val;
		}

		/**
		 * Each callback zeroes its own array and lets posGen fill the x offset, giving a
		 * horizontal wobble with no vertical offset; the same array object is returned on every
		 * call, so a held result is overwritten by the next call.
		 */
		public static GraphicElement.CallBack2Param posGen1 = new GraphicElement.CallBack2Param() {
			public float[] generate(float quant, float xIn, float yIn) {
				arr1[0] = 0;
				arr1[1] = 0;
				cur_val1 = posGen(quant, xIn, yIn, cur_val1, arr1);
				return arr1;
			}
		};
		public static GraphicElement.CallBack2Param posGen2 = new GraphicElement.CallBack2Param() {
			public float[] generate(float quant, float xIn, float yIn) {
				arr2[0] = 0;
				arr2[1] = 0;
				cur_val2 = posGen(quant, xIn, yIn, cur_val2, arr2);
				return arr2;
			}
		};
		public static GraphicElement.CallBack2Param posGen3 = new GraphicElement.CallBack2Param() {
			public float[] generate(float quant, float xIn, float yIn) {
				arr3[0] = 0;
				arr3[1] = 0;
				cur_val3 = posGen(quant, xIn, yIn, cur_val3, arr3);
				return arr3;
			}
		};
		public static GraphicElement.CallBack2Param posGen4 = new GraphicElement.CallBack2Param() {
			public float[] generate(float quant, float xIn, float yIn) {
				arr4[0] = 0;
				arr4[1] = 0;
				cur_val4 = posGen(quant, xIn, yIn, cur_val4, arr4);
				return arr4;
			}
		};
		public static GraphicElement.CallBack2Param posGen5 = new GraphicElement.CallBack2Param() {
			public float[] generate(float quant, float xIn, float yIn) {
				arr5[0] = 0;
				arr5[1] = 0;
				cur_val5 = posGen(quant, xIn, yIn, cur_val5, arr5);
				return arr5;
			}
		};
		public static GraphicElement.CallBack2Param posGen6 = new GraphicElement.CallBack2Param() {
			public float[] generate(float quant, float xIn, float yIn) {
				arr6[0] = 0;
				arr6[1] = 0;
				cur_val6 = posGen(quant, xIn, yIn, cur_val6, arr6);
				return arr6;
			}
		};
	}
	
	/**
	 * Holds only the page code (NONE, MAIN, PROFILE or CREDITS) that setPageNo writes and
	 * openAfterResume reads to rebuild the screen.
	 */
	private static class SaveData implements Serializable{
		private static final long serialVersionUID = 1L;
    	public int page = 0;
	}
	private SaveData mData = new SaveData();
	
	@Override
	public void afterContLoad() {
		// The sprite is a full-screen ARGB bitmap that changeToMode and draw use as an off-screen
		// buffer for page transitions.
		mScreen = new Sprite("screen_bmp", GameProcessor.WIDTH, GameProcessor.HEIGHT, Bitmap.Config.ARGB_8888);
		addElement(mScreen);
		// Rows are 41 pixels apart from y 119; for row 3 the text and empty fields sit at y 201
		// and the delete button at 206, five pixels lower.
		for (int a = 1; a <= 7; a++) {
			((GuiButton)getElement("text_field" + a)).setTextSize(17);
			((GuiButton)getElement("text_field" + a)).setOffset(27,27);
			((GuiButton)getElement("empty_field" + a)).setTextSize(17);
			((GuiButton)getElement("empty_field" + a)).setOffset(27,26);
			((GuiButton)getElement("empty_field" + a)).setTypeColor(Color.argb(255,4,0,0));
			((GuiButton)getElement("text_field" + a)).setTypeColor(Color.argb(255,4,0,0));
			getElement("but_del" + a).setPos(7f, (a - 1) * 41 + 124);
			getElement("text_field" + a).setPos(32f, (a - 1) * 41 + 119);
			getElement("empty_field" + a).setPos(76f, (a - 1) * 41 + 119);
		}
	}
	
	@Override
	public void init() {
		// Rebuilds the page stored in mData before the online request starts, then forces campaign
		// mode.
		openAfterResume();
		Hub.Data.setInitReqLocked(false);
		Hub.Data.doInitialOnlineRequest();
		Hub.Data.getMainData().gameMode = DataHolder.GAME_MODE_CAMPAIGN;
	}
	
	/**
	 * Set by showMainPageInternal; hideMainPage reads it only when the page is MAIN, which is
	 * after it has been filled.
	 */
	private String[] active_buttons = null;
	/**
	 * The 1-based slot digit of the last pressed row, kept until the dialog answer arrives;
	 * callers subtract 1 to get the profile index.
	 */
	private int num_profile = 0;
	/**
	 * While draw_vscr is set, draw shows the sprite instead of the elements; redraw_content
	 * decides whether the elements are re-rendered into it or the snapshot stays frozen.
	 */
	private boolean draw_vscr = false;
	private boolean redraw_content = true;
	private Sprite mScreen = null; 
	private Canvas canv = new Canvas();
	
	/**
	 * Dialog result codes (1 to 14) and page codes (0, 1, 2 and CREDITS 4) share values, such as
	 * CREDITS and DELETE_NO both being 4, so a page code must never be compared with a dialog
	 * result.
	 */
	private static final int CREDITS = 4;
	private static final int EXIT_NO = 2;
	private static final int EXIT_YES = 1;	
	private static final int DELETE_NO = 4;
	private static final int DELETE_YES = 3;
	private static final int PLAY_NO = 6;
	private static final int PLAY_YES = 5;
	private static final int NEW_NO = 8;
	private static final int NEW_YES = 7;	
	private static final int NEW_ALREADY_EXISTS_OK = 9;
	private static final int NEW_YES_PLAY = 12;	
	private static final int RESTORE_NO = 14;
	private static final int RESTORE_YES = 13;
	private static final int PROFILE = 2;	
	private static final int MAIN = 1;
	private static final int NONE = 0;

	
	/**
	 * Starts the transition at 1 second, after hideMainPage has flown the buttons out, and only
	 * restores the GUI and the back button at 2 seconds, once the new page has been grown back.
	 */
	public void showCreditsPage() {
		setAllGuiEnabled(false);
		getElement("but_main_menu").setColor(0, 0, 0, 0);
		hideMainPage();
		changeToMode(CREDITS, new Runnable() { public void run() {
			initCreditsMenu();
		}}, 1);
	    Hub.CallManager.addInlineTask(this, new Runnable() { public void run() {
	    	setAllGuiEnabled(true);
	    	 getElement("but_main_menu").setColor(1, 0, 0, 0, 1, 2);
	    }}, 2);
	}

	/**
	 * The credits text starts below the screen at y 480 and slides up to 120; at 0.8 seconds it is
	 * squashed vertically to 0.9, and at 1 second it settles at y 160 with full scale.
	 */
	private void initCreditsMenu() {
	    getElement("text_credits").setPos(42, 480); 
	    getElement("text_credits").setPos(42, 120, 1, 2); 
	    Hub.Sound.playSound(R.raw.menu_roll);
	    Hub.CallManager.addInlineTask(this, new Runnable() { public void run() {	    	
			getElement("text_credits").setScale(1f, 0.9f, 0.2f, 2); 
	    }}, 0.8f);
	    Hub.CallManager.addInlineTask(this, new Runnable() { public void run() {	    	
			getElement("text_credits").setPos(42, 160, 0.3f, 3); 
			getElement("text_credits").setScale(1f, 1f, 0.3f, 2); 
	    }}, 1);		
	}

	
	/**
	 * Has nothing to animate, which is why showMainPage uses a zero delay for the credits page.
	 */
	public void hideCreditsPage() {}
	
	public void showProfilesPage() {
		setAllGuiEnabled(false);
		hideMainPage();
		changeToMode(PROFILE, new Runnable() { public void run() {
			initProfileMenu();
		}}, 1);
	}

	/**
	 * Slot b maps to profile index b - 1. Each row is first fully hidden, then shows either its
	 * text field with a delete button or its empty field. The label is the name plus "/-" at level
	 * 0, "/complete" above LEVELS_COUNT, otherwise the level, so "hero" at level 3 reads "hero/3".
	 */
	private void initProfileItems() {
		for (int b = 1; b <= 7; b++) {												
			getElement("text_field" + b).setVisible(false);
			getElement("but_del" + b).setVisible(false);
			getElement("empty_field" + b).setVisible(false);		
			DataHolder.SaveDataProfile data = new DataHolder.SaveDataProfile(); 
			// A slot counts as filled only if it exists and its data can also be read; otherwise
			// it is offered as empty.
			if (Hub.Data.isProfileExist(b - 1) && Hub.Data.inspectProfileData(b - 1, data)) {				
				getElement("text_field" + b).setVisible(true);
				String custom = data.name;
				int levPassed = data.level;
				if(levPassed == 0)
					custom = custom + "/-";
				else if(levPassed > GameLogic.LEVELS_COUNT)
					custom = custom + "/complete";
				else
					custom = custom + "/" + levPassed;
				((GuiButton)getElement("text_field" + b)).setText(custom);
				// The currently selected slot is shown in red, all others in black.
				if (b - 1 == Hub.Data.getMainData().currentSlot)
					((GuiButton)getElement("text_field" + b)).setTypeColor(Color.rgb(255, 32, 32));
				else
					((GuiButton)getElement("text_field" + b)).setTypeColor(Color.rgb(0, 0, 0));
				getElement("but_del" + b).setVisible(true);
			} else {
				getElement("empty_field" + b).setVisible(true);
				((GuiButton)getElement("empty_field" + b)).setText("empty");
			}
		}		
	}

	/**
	 * Parks every row off the left edge at x -320, fills them, then flies each visible row in: it
	 * overshoots right over 0.3 seconds and settles at its final x. Row b starts at 0.3 + 0.1b, so
	 * row 1 starts at 0.4 seconds and row 7 settles at 1.3, when the GUI is enabled again.
	 */
	private void initProfileMenu() {
		for (int by = 1; by <= 7; by++) {
			getElement("text_field" + by).setPos(-320f, (by - 1) * 41 + 119);
			// The delete button stays 25 pixels left and 5 lower than its text field, matching the
			// final x of 7 against 32.
			getElement("but_del" + by).setPos(-320f - 25f, (by - 1) * 41 + 119 + 5f);
			getElement("empty_field" + by).setPos(-320f, (by - 1) * 41 + 119);
		}
		initProfileItems();
		getElement("but_main_menu").setColor(0, 0, 0, 0);
		getElement("but_main_menu").setColor(1, 1, 1, 1, 1, 2);
		for (int b = 1; b <= 7; b++) {
			if (getElement("empty_field" + b).isVisible()) {
				final int i = b;
				Hub.CallManager.addInlineTask(this, new Runnable() { public void run() {
					Hub.Sound.playSound(R.raw.menu_short_fly);
					getElement("empty_field" + i).setPos(176f, (i - 1) * 41 + 119, 0.3f, 2); 
				}}, 0.3f + b*0.1f);
				Hub.CallManager.addInlineTask(this, new Runnable() { public void run() {
					getElement("empty_field" + i).setPos(76f, (i - 1) * 41 + 119, 0.3f, 3); 
				}}, 0.3f + 0.3f + b*0.1f);
			} else {
				final int i = b;
				Hub.CallManager.addInlineTask(this, new Runnable() { public void run() {
					Hub.Sound.playSound(R.raw.menu_short_fly);
					getElement("text_field" + i).setPos(132f, (i - 1) * 41 + 119, 0.3f, 2); 
					getElement("but_del" + i).setPos(107f, (i - 1) * 41 + 119 + 5f, 0.3f, 2); 
				}}, 0.3f + b*0.1f);
				Hub.CallManager.addInlineTask(this, new Runnable() { public void run() {
					getElement("text_field" + i).setPos(32f, (i - 1) * 41 + 119, 0.3f, 3); 
					getElement("but_del" + i).setPos(7f, (i - 1) * 41 + 119 + 5f, 0.3f, 3); 
				}}, 0.3f + 0.3f + b*0.1f);
			}
		}
		Hub.CallManager.addInlineTask(this, new Runnable() { public void run() {
			setAllGuiEnabled(true);
		}}, 1.3f);
	}
	
	/**
	 * Takes a 0-based index and rebuilds the whole profile page so the slot reappears as empty
	 * with its fly-in animation.
	 */
	private void deleteProfile(int num) {
		Log.v(Hub.LOGTAG, "Profile " + num + " about to be deleted!");
		Hub.Data.deleteProfile(num);
		initProfileMenu();
	}
	
	private void playProfile(int num) {
		Log.v(Hub.LOGTAG, "Profile " + num + " about to be played!");
		Hub.Game.playProfile(num);
	}

	/**
	 * On failure the GUI stays disabled until the message box, tagged NEW_ALREADY_EXISTS_OK, is
	 * acknowledged in handle.
	 */
	private boolean addProfile(int num, String name) {
		Log.v(Hub.LOGTAG, "Profile " + num + " about to be created!");
		if (Hub.Data.createProfile(num, name)) {
			return true;
		} else {
			setAllGuiEnabled(false);
			Utils.launchMessageBox("Profile with this name already exists!", NEW_ALREADY_EXISTS_OK);
			return false;
		}		
	}	
	
	/**
	 * Drops each row 480 pixels below its current position, bottom row first: row 7 starts at 0
	 * seconds and row 1 at 0.6. Which elements move depends on whether the empty field is the
	 * visible one.
	 */
	public void hideProfilePage() {
		for (int b = 1; b <= 7; b++) {
			if (getElement("empty_field" + b).isVisible()) {
				final int i = b;
				Hub.CallManager.addInlineTask(this, new Runnable() { public void run() {
					Hub.Sound.playSound(R.raw.menu_short_fly);
					getElement("empty_field" + i).setPos(getElement("empty_field" + i).getX(), getElement("empty_field" + i).getY() + 480, 0.4f, 2); 
				}}, 0.7f - b*0.1f);
			} else {
				final int i = b;
				Hub.CallManager.addInlineTask(this, new Runnable() { public void run() {
					Hub.Sound.playSound(R.raw.menu_short_fly);
					getElement("text_field" + i).setPos(getElement("text_field" + i).getX(), getElement("text_field" + i).getY() + 480, 0.4f, 2); 
					getElement("but_del" + i).setPos(getElement("but_del" + i).getX(), getElement("but_del" + i).getY() + 480, 0.4f, 2); 
				}}, 0.7f - b*0.1f);
			}			
		}
	}
	
	/**
	 * Runs only on the main page, last button first: the last starts dropping at 0 seconds, the
	 * first at 0.5, and each fades 0.3 seconds after it starts.
	 */
	public void hideMainPage() {
		if (mData.page == MAIN)
			for (int n = active_buttons.length - 1; n >= 0; n--) {
				final int index = n;
				Hub.CallManager.addInlineTask(this, new Runnable() { public void run() {
					Hub.Sound.playSound(R.raw.menu_fly);
					getElement(active_buttons[index]).setPos(67, 525, 0.5f, 3);
				}}, (active_buttons.length - n - 1) * 0.1f);
				Hub.CallManager.addInlineTask(this, new Runnable() { public void run() {
					getElement(active_buttons[index]).setColor(0,0,0,0,0.2f, 2);
				}}, 0.3f + (active_buttons.length - n - 1) * 0.1f);
			}
	}
	
	/**
	 * From PROFILE the transition waits 1.2 seconds so the rows finish dropping; from CREDITS it
	 * starts at once; if already on MAIN the buttons are rebuilt without a transition. From NONE
	 * only a 1 second delay is used, since there is no page to snapshot.
	 */
	public void showMainPage() {
		setAllGuiEnabled(false);
		if (mData.page != NONE) {
			float time = 1.2f;
			if (mData.page == PROFILE)
				hideProfilePage();
			if (mData.page == CREDITS) {
				hideCreditsPage();
				time = 0;
			}			
			if (mData.page != MAIN)
				changeToMode(MAIN, new Runnable() { public void run() {
					showMainPageInternal();
				}}, time);
			else
				showMainPageInternal();
		} else {
			Hub.CallManager.addInlineTask(this, new Runnable() { public void run() {
				showMainPageInternal();
			}}, 1);
		}
	}	
	
	/**
	 * Includes but_play_surv, which setPageNo does not show. After 0.2 seconds all buttons are
	 * reset to y 485 and transparent, then each flies to y 100 + 60 * index, 0.2 seconds apart;
	 * but_exit at index 5 goes to y 400.
	 */
	public void showMainPageInternal() {
		setPageNo(MAIN);		
		active_buttons = null;
		active_buttons = new String[] {"but_play","but_profile","but_play_surv", "but_scores", "but_credits", "but_exit"};
		for (int n = 0; n < active_buttons.length; n++)
			getElement(active_buttons[n]).setVisible(false);
		Hub.CallManager.addInlineTask(this, new Runnable() { public void run() {
		for (int n = 0; n < active_buttons.length; n++) {
			getElement(active_buttons[n]).setVisible(true);
		}
		for (int n = 0; n < active_buttons.length; n++) {	
			getElement(active_buttons[n]).setScale(1,1);
			getElement(active_buttons[n]).setColor(0,0,0,0);
			getElement(active_buttons[n]).setPos(67, 485);
		}
		for (int n = 0; n < active_buttons.length; n++) {
			final int index = n;
			Hub.CallManager.addInlineTask(this, new Runnable() { public void run() {
			Hub.Sound.playSound(R.raw.menu_fly);
			getElement(active_buttons[index]).setPos(67, 100 + index*60, 0.6f, 3);
			getElement(active_buttons[index]).setColor(1,0,0,0,0.3f, 2);
		}}, 0.2f*n);}
		}}, 0.2f);
		Hub.CallManager.addInlineTask(this, new Runnable() { public void run() {
			setAllGuiEnabled(true);
		}}, 1.1f);
	}
	
	@Override
	public void draw(Canvas oCanvas) {
		Canvas cav = oCanvas;
		if (draw_vscr) {
			oCanvas.drawRGB(0, 0, 0);
			canv.setBitmap(mScreen.getBitmap());	
			cav = canv;
		}
		if (redraw_content || !draw_vscr) {			
			for (int n1 = 0; n1 < getGraphicElementsArray().length; n1++)
				if ( mGraphicElementsArray[n1] != mScreen)
					mGraphicElementsArray[n1].draw(cav);			
		}
		if (draw_vscr)
			mScreen.draw(oCanvas);
    }
	
	/**
	 * Any character other than 1 to 7 gives 0, which turns into index -1 after callers subtract 1.
	 */
	private int decodeNumChar(char digit) {
		switch (digit) {
			case '1': return 1;
			case '2': return 2;
			case '3': return 3;
			case '4': return 4;
			case '5': return 5;
			case '6': return 6;
			case '7': return 7;
			default: return 0;
		}
	}
		
	@Override
	public boolean handle(GameProcessor.ControlMessage oMsg) {	
		if (oMsg.message == 7)
					Hub.Data.processQueries(oMsg.val1);
		
		if (!Hub.Data.isDlgActive()) {
			if (oMsg.message == 8) {
				Hub.Sound.playSound(R.raw.menu_btn);
				
				// Tapping the credits text opens the page in a browser.
				if (checkElementName(oMsg.val0, "text_credits")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					Uri u = Uri.parse("http://games.example");
					i.setData(u);
					Hub.MainContext.startActivity(i);	
				}
				if (checkElementName(oMsg.val0, "but_exit")) {
					Utils.launchQueryBox("Exit game?", EXIT_YES, EXIT_NO);
					setAllGuiEnabled(false);
				}			
				// Plays straight away only if the current slot is 0 to 6 and its data can be read;
				// an unreadable slot is cleared to -1 and the profile page opens in campaign mode.
				if (checkElementName(oMsg.val0, "but_play")) {
					boolean ok = false;
					if (Hub.Data.getMainData().currentSlot >= 0 && Hub.Data.getMainData().currentSlot < 7) {
						DataHolder.SaveDataProfile data = new DataHolder.SaveDataProfile(); 
						if (Hub.Data.inspectProfileData(Hub.Data.getMainData().currentSlot, data)) {
							ok = true;
							Hub.Game.playCurProfile();
						} else
							Hub.Data.getMainData().currentSlot = -1;
					}
					if (!ok) {
						mProfilesEnteredSurv = false;
						showProfilesPage();
					}
				}
				// The same check as for play, but the profile page remembers through
				// mProfilesEnteredSurv that survival was asked for.
				if (checkElementName(oMsg.val0, "but_play_surv")) {
					boolean ok = false;
					if (Hub.Data.getMainData().currentSlot >= 0 && Hub.Data.getMainData().currentSlot < 7) {
						DataHolder.SaveDataProfile data = new DataHolder.SaveDataProfile(); 
						if (Hub.Data.inspectProfileData(Hub.Data.getMainData().currentSlot, data)) {
							ok = true;
							Hub.Game.playSurvival();
						} else
							Hub.Data.getMainData().currentSlot = -1;
					}
					if (!ok) {
						mProfilesEnteredSurv = true;
						showProfilesPage();
					}
				}
				
				if (checkElementName(oMsg.val0, "but_profile")) {
					mProfilesEnteredSurv = false;
					showProfilesPage();
				}
				if (checkElementName(oMsg.val0, "but_credits")) {
					showCreditsPage();
				}
				if (checkElementName(oMsg.val0, "but_scores")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					Uri u = Uri.parse("http://scores.games.example?n=" + Uri.encode(Hub.Data.getProfileData().name));
					i.setData(u);
					Hub.MainContext.startActivity(i);		
				}			
				if (checkElementName(oMsg.val0, "but_main_menu")) {
					showMainPage();
				}	
				// The digit follows the fixed prefix: "but_del" is 7 characters, so "but_del3"
				// gives charAt(7) = '3'; "text_field" and "empty_field" use 10 and 11 in the same
				// way.
				if (checkElementNameStartsWith(oMsg.val0, "but_del")) {
					num_profile = decodeNumChar(getElement(oMsg.val0).getName().charAt(7));
					setAllGuiEnabled(false);
					Utils.launchQueryBox("Delete profile?", DELETE_YES, DELETE_NO);
				}
				if (checkElementNameStartsWith(oMsg.val0, "text_field")) {
					num_profile = decodeNumChar(getElement(oMsg.val0).getName().charAt(10));
					setAllGuiEnabled(false);
					Utils.launchQueryBox("Play with this profile?", PLAY_YES, PLAY_NO);
				}
				if (checkElementNameStartsWith(oMsg.val0, "empty_field")) {
					num_profile = decodeNumChar(getElement(oMsg.val0).getName().charAt(11));
					setAllGuiEnabled(false);
					Utils.launchQueryTextBox("Enter profile name", "", NEW_YES, NEW_NO);
				}
			}
			if (oMsg.message == 7) {
				Hub.ResetTimer();
				if (oMsg.val1 == EXIT_YES) {
					Utils.asyncExitGame();
				}
				if (oMsg.val1 == EXIT_NO) {
					setAllGuiEnabled(true);
				}
				if (oMsg.val1 == DELETE_YES) {
					setAllGuiEnabled(true);
					deleteProfile(num_profile - 1);
				}
				if (oMsg.val1 == DELETE_NO) {
					setAllGuiEnabled(true);
				}
				// If the profile page was reached from survival, the chosen slot becomes current
				// and survival starts only if it loads; otherwise the campaign profile is played.
				if (oMsg.val1 == PLAY_YES) {
					setAllGuiEnabled(true);
					if (mProfilesEnteredSurv) {
						mProfilesEnteredSurv = false;
						Hub.Data.getMainData().currentSlot = num_profile - 1;
						if (Hub.Data.loadProfile(Hub.Data.getMainData().currentSlot, false))
							Hub.Game.playSurvival();
					} else
						playProfile(num_profile - 1);
				}
				if (oMsg.val1 == PLAY_NO) {
					setAllGuiEnabled(true);
				}
				if (oMsg.val1 == NEW_ALREADY_EXISTS_OK) {
					setAllGuiEnabled(true);
				}
				if (oMsg.val1 == NEW_YES_PLAY) {
					setAllGuiEnabled(true);
					if (addProfile(num_profile - 1, Hub.Processor.getThread().getLastQueryValue()))
						playProfile(num_profile - 1);
				}	
				// An empty name and a name already used in any of the 7 slots are refused with a
				// box tagged NEW_NO, whose answer re-enables the GUI. Otherwise the profile is
				// created, made current, loaded, and the page rebuilt.
				if (oMsg.val1 == NEW_YES) {
					setAllGuiEnabled(true);
					if (Hub.Processor.getThread().getLastQueryValue().length() != 0) {
						DataHolder.SaveDataProfile data = new DataHolder.SaveDataProfile();
						boolean exist = false;
						for (int i = 0; i < 7; i++)
							if (Hub.Data.inspectProfileData(i, data))
								if (data.name.equals(Hub.Processor.getThread().getLastQueryValue()))
									exist = true;
						if (exist) {
							setAllGuiEnabled(false);
							Utils.launchMessageBox("Profile with name " + Hub.Processor.getThread().getLastQueryValue() + " already exists!", NEW_NO);
						} else {
							if (addProfile(num_profile - 1, Hub.Processor.getThread().getLastQueryValue())) {
								Hub.Data.getMainData().currentSlot = num_profile - 1;
								if (Hub.Data.loadProfile(Hub.Data.getMainData().currentSlot, false))
									Hub.Data.doInitialOnlineRequest();								
								initProfileMenu();
							}
						}
					} else {
						setAllGuiEnabled(false);
						Utils.launchMessageBox("You can't use profile with empty name!", NEW_NO);						
					}
				}	
				if (oMsg.val1 == NEW_NO) {
					setAllGuiEnabled(true);
				}
				if (oMsg.val1 == RESTORE_YES) {
					setAllGuiEnabled(true);
					Hub.Net.emergencyProfilesRequest();
				}	
				if (oMsg.val1 == RESTORE_NO) {
					setAllGuiEnabled(true);
				}
			}
			// key 23: trackball / d-pad center
			if (oMsg.message == 2 && oMsg.val1 == 23) {
				// Holding the centre key (message 2 press, message 1 release) starts the timer in
				// process; releasing resets it.
				if (!mTrballPressed)
				mTrballPressed = true;
			}
			
			if (oMsg.message == 1 && oMsg.val1 == 23) {
				mTrballPressed = false;
				mTrballTimer = 0;
			}
			
			/******* DEBUG KEYS *******/
            if (Hub.DebugKeysAvailable) {
            	// Debug keys move level between 0 and LEVELS_COUNT, portals between 0 and 8 and
            	// campaign score in steps of 1000, clamped at 0 on the way down; any change is
            	// saved to the current slot.
            	if (oMsg.message == 2) {
	                boolean changed = false;

	                if(oMsg.val1 == 8 && Hub.Data.getProfileData().level < GameLogic.LEVELS_COUNT){
	                    Hub.Data.getProfileData().level++;                            
	                    changed = true;
	                }
	                
	                if(oMsg.val1 == 9 && Hub.Data.getProfileData().level > 0){
	                    Hub.Data.getProfileData().level--;                            
	                    changed = true;
	                }    
	                
	                if(oMsg.val1 == 10 && Hub.Data.getProfileData().portals_passed < 8){
	                    Hub.Data.getProfileData().portals_passed++;                            
	                    changed = true;
	                }
	                
	                if(oMsg.val1 == 11 && Hub.Data.getProfileData().portals_passed > 0){
	                    Hub.Data.getProfileData().portals_passed--;
	                    changed = true;
	                }
	                if(oMsg.val1 == 13 && Hub.Data.getProfileData().camp_score > 0){
	                    Hub.Data.getProfileData().camp_score -= 1000;
	                    if (Hub.Data.getProfileData().camp_score < 0)
	                    	Hub.Data.getProfileData().camp_score = 0;
	                    changed = true;
	                }
	                
	                if(oMsg.val1 == 12 && Hub.Data.getProfileData().camp_score < 44000){
	                    Hub.Data.getProfileData().camp_score += 1000;                            
	                    changed = true;
	                }
	                
	                if(changed) {
	                	Hub.Data.saveProfile(Hub.Data.getMainData().currentSlot);
	                }
            	}
            }
		} else {
			return true;
		}
		return false;
	}

	private boolean mTrballPressed = false;
	private float mTrballTimer = 0;
	private boolean mProfilesEnteredSurv = false;
	
	@Override
	public void process(float oQuant) {
		// Holding the key for more than 3 seconds on the profile page opens the restore query. The
		// timer is then set far negative so it cannot reach 3 again until a release resets it.
		Hub.Data.processOnlineRequest();
		if (mTrballPressed) {
			if (mData.page == PROFILE) {
				mTrballTimer += oQuant;
				if (mTrballTimer > 3) {
					Utils.launchQueryBox("Do you want to restore profiles from server?", RESTORE_YES, RESTORE_NO);
					mTrballPressed = false;
					mTrballTimer = -10E6f;
					setAllGuiEnabled(false);
				}
			}
		}
	}
	
	/**
	 * setPageNo restores visibility first; NONE and MAIN both end in showMainPage, which for MAIN
	 * rebuilds the buttons directly.
	 */
	public void openAfterResume() {
		setPageNo(mData.page);
		if(mData.page == NONE)
			showMainPage();
		if(mData.page == PROFILE)
			initProfileMenu();
		if(mData.page == CREDITS)
			initCreditsMenu();
		if(mData.page == MAIN)
			showMainPage();
	}
	
	/**
	 * Hides everything, then shows the background, the page's own elements and the sprite; NONE
	 * shows only the background and sprite. On PROFILE all rows are shown here, and
	 * initProfileItems narrows them down.
	 */
	private void setPageNo(int no) {
		mData.page = no;		
		setVisibleAllElements(false);
		getElement("main").setVisible(true);
		// selective visible all elements
		switch(mData.page) {
		case MAIN:
			getElement("but_play").setVisible(true);
			getElement("but_profile").setVisible(true);
			getElement("but_scores").setVisible(true);
			getElement("but_credits").setVisible(true);
			getElement("but_exit").setVisible(true);
			break;
		case PROFILE:
			getElement("profile").setVisible(true);
			for (int a = 1; a <= 7; a++) {
				getElement("but_del" + a).setVisible(true);
				getElement("empty_field" + a).setVisible(true);
				getElement("text_field" + a).setVisible(true);
			}
			getElement("but_main_menu").setVisible(true);
			break;
		case CREDITS:
			getElement("credits").setVisible(true);
			getElement("text_credits").setVisible(true);
			getElement("but_main_menu").setVisible(true);
			break;
		}
		getElement("screen_bmp").setVisible(true);
	}
	
	/**
	 * At startTime the current page is snapshotted and shrunk to nothing over 0.5 seconds; at 0.6
	 * seconds later the new page is set up, snapshotted and grown back; at 1 second live drawing
	 * resumes. pageInit may be null.
	 */
	public void changeToMode(final int newPage, final Runnable pageInit, float startTime) {
		Hub.CallManager.addInlineTask(this, new Runnable() { public void run() {
			getElement("screen_bmp").getBitmap().eraseColor(0);
			draw(new Canvas(getElement("screen_bmp").getBitmap()));
			draw_vscr = true;
			redraw_content = false;
			getElement("screen_bmp").setRot(0);
			getElement("screen_bmp").setScale(1,1);
			getElement("screen_bmp").setScale(0,0,0.5f);
		}}, startTime);
		Hub.CallManager.addInlineTask(this, new Runnable() { public void run() {
			setPageNo(newPage);
			if (pageInit != null)
				pageInit.run();
			// The flags are cleared before this draw so the new page's elements render into the
			// bitmap rather than the old frozen sprite.
			draw_vscr = false;
			redraw_content = true;
			getElement("screen_bmp").getBitmap().eraseColor(0);
			draw(new Canvas(getElement("screen_bmp").getBitmap()));
			redraw_content = false;
			draw_vscr = true;
			getElement("screen_bmp").setScale(1,1,0.5f);
		}}, 0.6f + startTime);
		Hub.CallManager.addInlineTask(this, new Runnable() { public void run() {
			redraw_content = true;
			draw_vscr = false;
		}}, 1f + startTime);
	}

	/**
	 * Changes only the stored page code; visibility is left as it is until openAfterResume or
	 * setPageNo runs.
	 */
	public void resetPageNo() {
		mData.page = MAIN;
	}
	
	@Override
	public void done() {
		super.done();
		mScreen = null;
	}
}
