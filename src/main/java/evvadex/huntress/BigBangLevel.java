/*
 * Runs the big bang screen for the profile's bang type (0, 1 or 2): load picks that type's
 * animation element, and init shows the camp score as text and as two bar indicators, then starts
 * the animation. afterContLoad adds a full-screen ARGB bitmap sprite; when draw_vscr is set, draw
 * renders the other elements into it and blits it to the real canvas. handle feeds type-7 messages
 * to the query processor, and while a dialog is up it swallows input. Otherwise type 4 moves the
 * game on past this screen.
 */
package evvadex.huntress;

import evvadex.engine.BaseGameLevel;
import evvadex.engine.GameProcessor;
import evvadex.engine.GraphicElement;
import evvadex.engine.Sprite;
import evvadex.engine.SpriteAnimation;
import evvadex.engine.Text;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.xmlpull.v1.XmlPullParserException;

public class BigBangLevel extends BaseGameLevel
{

	/**
	 * Offscreen target the size of the game area; it is added as an element but skipped by the
	 * draw loop so it never draws into itself.
	 */
	private Sprite mScreen = null;
	private boolean draw_vscr = false;
	private boolean redraw_content = true;
	
	@Override
	public void afterContLoad()
	{
		mScreen = new Sprite("screen_bmp", GameProcessor.WIDTH, GameProcessor.HEIGHT, Bitmap.Config.ARGB_8888);
		addElement(mScreen);
		
		getElement("label").getPaint().setSubpixelText(true);
		getElement("label").getPaint().setAntiAlias(true);
		getElement("label").getPaint().setDither(true);
		
	}

	@Override
	public void draw(Canvas canvas)
	{
		Canvas c = canvas;
		// In this mode the real canvas is cleared to black first, and the content is drawn into
		// the offscreen bitmap instead.
		if(draw_vscr)
		{
			canvas.drawRGB(0, 0, 0);
			c = new Canvas(mScreen.getBitmap());
		}
		
		if(redraw_content || !draw_vscr)
		{
			// Every element except mScreen is drawn onto c, which is the real canvas or the
			// offscreen one.
			for (int n = 0; n < getGraphicElementsArray().length; n++)
				if(mGraphicElementsArray[n] != mScreen)
					mGraphicElementsArray[n].draw(c);
		}
		
		if(draw_vscr)
		{
			mScreen.draw(canvas);
		}
	}

	
	
	@Override
	public boolean handle(GameProcessor.ControlMessage msg)
	{
		// Type-7 messages go to the query processor even while a dialog is active.
		if (msg.message == 7)
		{
			Hub.Data.processQueries(msg.val1);
		}
		
		// Returning true here consumes the message, so no other input is acted on while a dialog
		// is open.
		if (Hub.Data.isDlgActive())
		{
			return true;
		} else
		{
		
			if(msg.message == 4)
			{
				Hub.Game.proceedWithBigBang();
			}
			
			// Debug keys 9 and 8 move the score by 1000, kept within 0..15000, and then refresh
			// the display.
			if(Hub.DebugKeysAvailable && msg.message == 2 && msg.val1 == 9)
			{
				Hub.Data.getProfileData().camp_score += 1000;
				if(Hub.Data.getProfileData().camp_score > 15000)
					Hub.Data.getProfileData().camp_score = 15000;
				Hub.Log("BIGBANGVAL: "+Hub.Data.getProfileData().camp_score);
				openAfterResume();
			}
			if(Hub.DebugKeysAvailable && msg.message == 2 && msg.val1 == 8)
			{
				Hub.Data.getProfileData().camp_score -= 1000;
				if(Hub.Data.getProfileData().camp_score < 0)
					Hub.Data.getProfileData().camp_score = 0;
				Hub.Log("BIGBANGVAL: "+Hub.Data.getProfileData().camp_score);
				openAfterResume();
			}
			
		}
		
		return false;
	}	
	
	private void openAfterResume()
	{
		((Text)getElement("label")).setText(""+Hub.Data.getProfileData().camp_score);
		
		float len = 0;
		float max_len = 137;
		float max_len2 = 136;
		float base = 105;
		
		// The bar is empty below 3000, covers 105 to 242 for 3000 to 5999, then adds 136 per
		// further 3000; e.g. 4500 gives 105+1500*137/3000 = 173.5, cut to 173, and 9000 gives
		// 242+136 = 378.
		if(Hub.Data.getProfileData().camp_score >= 3000 && Hub.Data.getProfileData().camp_score < 6000)
		{
			float s = max_len/3000.0f;
			len = base + (Hub.Data.getProfileData().camp_score-3000)*s;
		}
	
		if(Hub.Data.getProfileData().camp_score >= 6000)
		{
			float s = max_len2/3000.0f;
			len = base + max_len + (Hub.Data.getProfileData().camp_score-6000)*s;
		}
		
		((Sprite)getElement("indicator1")).setClipRect(0, getElement("indicator1").getHeight()-(int)len, getElement("indicator1").getWidth(), getElement("indicator1").getHeight());
		((Sprite)getElement("indicator2")).setClipRect(0, getElement("indicator2").getHeight()-(int)len, getElement("indicator2").getWidth(), getElement("indicator2").getHeight());
		
		// The clip rects above reveal only the bottom len pixels of each indicator; this then
		// plays the animation for the same bang type that load chose, so the element exists.
		switch (Hub.Data.getProfileData().bang)
		{
			case 0:
				((SpriteAnimation)getElement("big_bang")).play(15.0f, 1, 0);
				break;
			case 1:
				((SpriteAnimation)getElement("big_bang_extra")).play(15.0f, 1, 0);
				break;
			case 2:
				((SpriteAnimation)getElement("big_bang_super")).play(15.0f, 1, 0);
				break;
				
		}		
	}
	
	@Override
	public void process(float timeQuant)
	{
		// Online requests are polled once per frame.
		Hub.Data.processOnlineRequest();
	}



	@Override
	public void init()
	{	
		openAfterResume();
	}
	
	@Override
	public void load(String file_name) throws XmlPullParserException
	{
		String[] arr = null;
		// Each bang type loads the shared bg, indicators and label plus its own animation element.
		switch (Hub.Data.getProfileData().bang)
		{
			case 0:
				arr = new String[]{"bg", "big_bang", "indicator1", "indicator2", "label"};
				break;
			case 1:
				arr = new String[]{"bg", "big_bang_extra", "indicator1", "indicator2", "label"};
				break;
			case 2:
				arr = new String[]{"bg", "big_bang_super", "indicator1", "indicator2", "label"};
				break;
				
		}
		
		// For a bang value outside 0..2 arr stays null and nothing is loaded.
		if(arr != null)
		{
			load(file_name, arr);
		}
	}
	
	
	public static class Generators
	{

		private static float cur_val = 0;
		private static float arr[] = new float[]{0,0,0,0};  
		
		
		public static GraphicElement.CallBack4Param colorGen = new GraphicElement.CallBack4Param()
		{
			@Override
			public float[] generate(float quant, float alpha, float red, float green, float blue)
			{
				arr[0] = alpha;
				arr[1] = red;
				arr[2] = green;
				arr[3] = blue;
				
				// The static cur_val is shared by every element using this generator, so each call
				// moves one common phase forward; the same static array is filled and returned
				// each time.
				cur_val += 2.0f*quant;
				int n = (int)cur_val;
				
				// Alpha is a triangle wave in 0..1: it rises with the fractional part when the
				// integer part is even and falls when odd, e.g. 2.25 gives 0.25 and 3.25 gives
				// 0.75.
				if(n%2==0)
					arr[0] = cur_val - n;
				else
					arr[0] = 1-(cur_val - n);
				
				return arr;
			}
		};
		
	}
}
