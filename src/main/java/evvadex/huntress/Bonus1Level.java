/*
 * Runs a bonus puzzle in which five touch zones must be pressed in one of four cyclic orders,
 * starting at any button. The order is picked from portals_passed when the screen opens. Each
 * touch lights its button and, 0.3 later, checks it with testValue. A wrong press hides the other
 * lit buttons, and the press becomes the new start of the sequence. Five correct presses in a row
 * call win, which shows the portal, then plt after 3, and moves the game on after 4.
 */
package evvadex.huntress;

import evvadex.engine.BaseGameLevel;
import evvadex.engine.GameProcessor;
import evvadex.engine.GraphicElement;

import android.graphics.Canvas;
import android.graphics.Rect;

public class Bonus1Level extends BaseGameLevel {

	/**
	 * Zone n (0-based) maps to element "but"+(n+1); the first zone containing the touch wins.
	 */
	private static final Rect[] BUTTONS = new Rect[] {
			new Rect(4,270,57,320),
			new Rect(37,322,93,379),
			new Rect(131,345,189,407),
			new Rect(233,316,290,372),
			new Rect(259,263,310,314)
	};
	/**
	 * Each row is read cyclically: a sequence may begin at any entry and wraps from the last back
	 * to the first.
	 */
	private static final int[][] PATTERNS = new int[][] {
			{5,4,2,3,1},
			{5,4,3,2,1},
			{1,2,3,4,5},
			{1,3,2,5,4}
	};
	
	/**
	 * Static, so it is shared by all instances; openAfterResume sets it before any press is
	 * tested.
	 */
	private static int[] curPattern = null;
	
	private int iter = -1;
	private int off = 0;
	
	public static GraphicElement.CallBack4Param colorGen = new GraphicElement.CallBack4Param()
	{
		
		@Override
		public float[] generate(float quant, float alpha, float red,
				float green, float blue) {
			carr[0] = alpha;
			carr[1] = red;
			carr[2] = green;
			carr[3] = blue;
			
			cur_val += quant;
			// Alpha pulses between 0.8 and 1.0 as the absolute sine of the shared cur_val times 4.
			carr[0] = (float) (0.8 + 0.2*Math.abs(Math.sin(cur_val*4.0f)));		
			
			return carr;
		}
	};
	
	private static float[] carr = new float[]{0,0,0,0};  
	private static float cur_val = 0;
	
	@Override
	public void afterContLoad() {

	}

	@Override
	public void draw(Canvas canvas) {
		drawAll(canvas);
	}

	@Override
	public boolean handle(GameProcessor.ControlMessage msg) {
		
		if(Hub.DebugKeysAvailable)
		{
			if(msg.message == 2 && msg.val1 == 9)
			{
				win();
			}
		}
		
		if(msg.message == 4)
		{
			int pressed = -1;
			for(int n = 0; n < BUTTONS.length; n++)
			{
				if(BUTTONS[n].contains(msg.val1, msg.val2))
				{
					pressed = n;
					break;
				}
			}
			if(pressed == -1)
				return false;
			
			// A button that is already lit is ignored, so a press counts at most once until it is
			// hidden.
			if(getElement("but"+(pressed+1)).isVisible())
				return false;
			
			final int m = pressed+1;
			GraphicElement ge = getElement("but"+(pressed+1));
			ge.setVisible(true);
			
			ge.setColor(0, 0, 0, 0);
			ge.setColor(1, 0, 0, 0, 0.3f);
			Hub.Sound.playSound(R.raw.b1_press);
			
			final Bonus1Level level = this;
			
			// The check runs 0.3 later, the same 0.3 passed to setColor above.
			Hub.CallManager.addInlineTask(this, new Runnable()
			{
				@Override
				public void run()
				{
					if (testValue(m) == false)
					{
						// wrong order: hide every other pressed button
						for (int n = 0; n < 5; n++)
						{
							final GraphicElement ge = getElement("but" + (n + 1));

							// The button just pressed stays lit because testValue has already made
							// it the first step of a new sequence.
							if (ge.isVisible() && n + 1 != m)
							{
								ge.setColor(1.0f, 0, 0, 0);
								ge.setColor(0, 0, 0, 0, 0.3f);

								Hub.CallManager.addInlineTask(level, new Runnable()
								{
										@Override
										public void run()
										{
											ge.setVisible(false);
										}
										
								}, 0.3f);
							}
						}

					} else
					{
						// iter reaches 4 only after five presses that match in a row.
						if (iter == 4)
							win();
					}
				}
			}, 0.3f);
			
			return false;
		}
		
		return false;
	}
	
	public void win()
	{
		getElement("portal").setVisible(true);
		getElement("portal").setColor(0, 1, 1, 1);
		getElement("portal").setColor(1, 1, 1, 1, 0.4f);
		Hub.Sound.playSound(R.raw.b1_win);
		// plt is shown and scaled 3 after the portal appears, and the game moves on at 4.
		Hub.CallManager.addInlineTask(this, new Runnable()
		{
			@Override
			public void run()
			{
				getElement("plt").setVisible(true);
				getElement("plt").setColor(0, 1, 1, 1);
				getElement("plt").setColor(1, 1, 1, 1, 0.4f);
				getElement("plt").setScale(15, 15, 1, 2);
				Hub.Sound.playSound(R.raw.b1_portal);
			}
			
		}, 3);
		
		Hub.CallManager.addInlineTask(this, new Runnable()
		{
			@Override
			public void run()
			{
					Hub.Game.proceedWithBonus1();
			}
		}, 4);
	}
	
	/**
	 * On the first press, off becomes the index of n in the pattern. Each later press must equal
	 * the entry after the previous one, wrapping around; e.g. with {5,4,2,3,1}, pressing 2 sets
	 * off=2, and then 3, 1, 5, 4 are expected.
	 */
	public boolean testValue(int n)
	{
		if(iter == -1)
		{
			for(int i = 0; i < 5; i++)
			{
				if(n==curPattern[i])
				{
					off = i;
				}
			}
			
			iter++;			
		} else
		{
			// The expected index is off plus the count of presses matched so far, wrapped mod 5.
			int ind = (off+iter+1) % 5;
			
			if(curPattern[ind] != n)
			{
				// On a mismatch, this press restarts the sequence as its first step, iter 0, but
				// false is still returned.
				iter = -1;
				for(int i = 0; i < 5;i ++)
				{
					if(n==curPattern[i])
					{
						off = i;
					}
				}
				iter++;
				return false;
			} else
			{
				iter++;
			}
		}
		return true;
	}

	private void openAfterResume() {
		for (int i = 0; i < 5; i++)
			getElement("but" + (i + 1)).setVisible(false);

		getElement("portal").setVisible(false);
		getElement("portal").setColorGen(colorGen);
		
		getElement("plt").setVisible(false);
		getElement("plt").setScale(2, 2);
		
		iter = -1;
		off = 0;
		
		// Values 0 to 3 pick that row; any other value, including negatives, uses the last row.
		if(Hub.Data.getProfileData().portals_passed  >=0 && Hub.Data.getProfileData().portals_passed <= 3)
			curPattern = PATTERNS[Hub.Data.getProfileData().portals_passed];
		else
			curPattern = PATTERNS[3];
	}
	
	@Override
	public void process(float timeQuant) {

	}

	@Override
	public void init() {
		Hub.Sound.playSound(R.raw.otb_gamestart);
		openAfterResume();
	}

}
