/*
 * Shows the player's progress on a county map. Nine buildings are placed from COORDS, flags mark
 * the nests already reached, and a dashed line joins the building centers. load picks the element
 * names for the current county, and init runs openAfterResume. That method places the buildings,
 * computes their centers and schedules timed tasks: scroll the map, grow the line to the next
 * building, play a sound and call Hub.Game.proceedWithPyramid. process advances both animated
 * values each frame, and draw renders backgrounds, lines, buildings, flags and a fixed frame.
 */
package evvadex.huntress;

import evvadex.engine.BaseGameLevel;
import evvadex.engine.DynValue;
import evvadex.engine.GameProcessor;
import evvadex.engine.GraphicElement;
import evvadex.engine.Sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.Point;

import org.xmlpull.v1.XmlPullParserException;

public class PyramidLevel extends BaseGameLevel 
{
	/**
	 * These indices match the order of names that load passes: two backgrounds, nine buildings,
	 * eight flags and four frame pieces.
	 */
	static final int IND_BG1 = 0;
	static final int IND_BG2 = 1;
	static final int IND_BUILDING1 = 2;
	static final int IND_BUILDING2 = 3;
	static final int IND_BUILDING3 = 4;
	static final int IND_BUILDING4 = 5;
	static final int IND_BUILDING5 = 6;
	static final int IND_BUILDING6 = 7;
	static final int IND_BUILDING7 = 8;
	static final int IND_BUILDING8 = 9;
	static final int IND_BUILDING9 = 10;
	
	static final int IND_FLAG1 = 11;
	static final int IND_FLAG2 = 12;
	static final int IND_FLAG3 = 13;
	static final int IND_FLAG4 = 14;
	static final int IND_FLAG5 = 15;
	static final int IND_FLAG6 = 16;
	static final int IND_FLAG7 = 17;
	static final int IND_FLAG8 = 18;
	
	static final int IND_FRAME1 = 19;
	
	/**
	 * Holds the top-left position of each of the nine buildings in each of five counties; the row
	 * is county-1.
	 */
	static final Point[][] COORDS = 
		{		
		{
		new Point(18,  324), new Point(191,375), new Point(339,303), new Point(180,229), 
		new Point(24,  186), new Point(25, 22 ), new Point(184,115), new Point(305,13 ),
		new Point(361,160)		
		},
		{
		new Point(135, 333), new Point(320,368), new Point(223,209), new Point(12 ,293), 
		new Point(38 , 125), new Point(38, 0  ), new Point(164, 13), new Point(347,67 ), 
		new Point(372, 261)
		},
		{
		new Point(18 , 349), new Point(184,324), new Point(318,369), new Point(318,165), 
		new Point(147,193 ), new Point(25,175 ), new Point(51, 25), new Point(193, 64), 
		new Point(346,22 )
		},
		{
		new Point(12 , 364), new Point(193,335), new Point(321,357), new Point(321,235), 
		new Point(182,175 ), new Point(18,238 ), new Point(31, 39), new Point(213,39 ), 
		new Point(361,81 )
		},
		{
		new Point(18 , 359), new Point(165,368), new Point(369,317), new Point(240,245), 
		new Point(38, 183 ), new Point(11,0   ), new Point(196,22), new Point(372,102),
		new Point(484,1  )
		}


		};
	
	/**
	 * Horizontal scale factor, 1 or -1, passed to each building's setScale, laid out like COORDS.
	 */
	static final int[][] XSCALE = 
		{
			{1,1,-1,1,-1,-1,1,1,1},
			{1,1,1,-1,-1,1,-1,1,1},
			{-1,-1,1,1,1,1,-1,1,1},
			{1,1,1,-1,1,-1,1,-1,1},
			{1,-1,-1,1,-1,1,-1,1,1},
		};
	
	private static float[] carr = {0,0,0,0};
	private static float cur_val = 0;
	/**
	 * Ignores the incoming alpha and returns 0.1 + 0.9*|sin(8t)|, where t is the quant summed over
	 * every call. The alpha therefore pulses between 0.1 and 1.0 every pi/8, about 0.39 time
	 * units. carr and cur_val are static, so all callers share one phase and one returned array.
	 */
	public static GraphicElement.CallBack4Param colorGen = new GraphicElement.CallBack4Param() {
		
		@Override
		public float[] generate(float quant, float alpha, float red, float green, float blue) 
			{
			carr[0] = alpha;
			carr[1] = red;
			carr[2] = green;
			carr[3] = blue;

			cur_val += quant;
				
			carr[0] = (float) (0.1+0.9*Math.abs(Math.sin(cur_val*8)));
			
			return carr;
			}
	};

	/**
	 * mDynVal holds the moving end of the live line in V[0] and V[1]. mDynVal_off holds the
	 * horizontal scroll in V[0], which draw adds to every map x.
	 */
	private DynValue mDynVal = new DynValue();
	private DynValue mDynVal_off = new DynValue();
	
	/**
	 * These sprites are kept invisible; draw uses only their Paint objects to stroke the path
	 * lines.
	 */
	private Sprite stable_color;
	private Sprite dyn_color;
	
	private int x_offset = 0;
	
	private Point[] mCenters = 
		{
		new Point(0,0),new Point(0,0),new Point(0,0),new Point(0,0),new Point(0,0),
		new Point(0,0),new Point(0,0),new Point(0,0),new Point(0,0)
		};
	
	/**
	 * Holds the nest (1 to 8) and county (1 to 5). draw indexes arrays with mNest-1 and mCounty-1,
	 * so init must run before the first draw.
	 */
	private int mNest = 0;
	private int mCounty = 0;
	
	
	public PyramidLevel()
		{
		stable_color = new Sprite("aux1", 1,1, Bitmap.Config.RGB_565);	

		PathEffect pe = new CornerPathEffect(10);
	    float phase = 0;
    
		// Draws a 9 by 6 chevron pointing along +x. The corner effect rounds the line first, then
		// the dash effect stamps the chevron every 12 units, rotated along the line.
		Path o = new Path();
		o.moveTo(0, 0); 
	    o.lineTo(6, 0);
	    o.lineTo(9, 3);
	    o.lineTo(6, 6);
	    o.lineTo(0, 6);
	    o.lineTo(3, 3);
	    o.lineTo(0, 0);
	    
	    PathEffect pe1 = new PathDashPathEffect(o, 12, phase, PathDashPathEffect.Style.ROTATE); 

	    stable_color.setVisible(false);
		stable_color.getPaint().setStyle(Paint.Style.STROKE);
		stable_color.getPaint().setStrokeWidth( 5 );
		stable_color.getPaint().setPathEffect(new ComposePathEffect(pe1, pe));
		stable_color.getPaint().setAntiAlias(true);
		stable_color.getPaint().setDither(true);		
		
		dyn_color = new Sprite("aux2", 1,1, Bitmap.Config.RGB_565);	
		dyn_color.setVisible(false);
		dyn_color.getPaint().setStyle(Paint.Style.STROKE);
		dyn_color.getPaint().setStrokeWidth( 5 );
		dyn_color.getPaint().setPathEffect(new ComposePathEffect(pe1, pe));
		dyn_color.getPaint().setAntiAlias(true);
		dyn_color.getPaint().setDither(true);
		
		dyn_color.setColor(1, 1, 0, 0);
		stable_color.setColor(1, 1, 0, 0);
		
		}
	
	public void afterContLoad()
		{
		this.addElement( stable_color );
		this.addElement( dyn_color );
		}
	
	
	 @Override
	 public void draw(Canvas canvas)
		 {
		 // the second background sits right of the first one
		 for ( int i=0; i<2; i++)
			 {
				getElement(i).setPos( mDynVal_off.V[0] + i*320, 0 );
			    getElement(i).draw( canvas );
			 }
		 
			
		 // Joins the centers of buildings 1 to mNest in order; with mNest 1 nothing is drawn here.
		 for ( int i=0; i<mNest-1; i++ )
			 {
			 canvas.drawLine(mCenters[i].x+mDynVal_off.V[0], mCenters[i].y, mCenters[i+1].x+mDynVal_off.V[0], mCenters[i+1].y, stable_color.getPaint());
			 }

		 // Draws the live segment from the current building's center to the animated point.
		 canvas.drawLine(mCenters[mNest-1].x+mDynVal_off.V[0], mCenters[mNest-1].y, mDynVal.V[0]+mDynVal_off.V[0], mDynVal.V[1], dyn_color.getPaint());
		 

		 // Buildings and flags are drawn after the lines, so the lines pass under them.
		 for ( int i=0; i<9; i++ )
			 {
	     	 getElement(i+IND_BUILDING1).setPos( COORDS[mCounty-1][i].x+mDynVal_off.V[0], COORDS[mCounty-1][i].y );
	     	 getElement(i+IND_BUILDING1).draw( canvas );
			 }
		 
		 for ( int i=0; i<8; i++ )
			 {
			 // Centres flag i over building i using the width of flag 1, and places it 75 above
			 // the building's bottom edge.
			 getElement(i+IND_FLAG1).setPos( COORDS[mCounty-1][i].x+((getElement(i+IND_BUILDING1).getWidth()-getElement(IND_FLAG1).getWidth())/2)+mDynVal_off.V[0], COORDS[mCounty-1][i].y+getElement(i+IND_BUILDING1).getHeight()-75 );
	     	 getElement(i+IND_FLAG1).draw( canvas );
			 }
		
		 // Frame pieces get no scroll offset, so they stay fixed on screen.
		 for ( int i=0; i<4; i++ )
			 getElement(i+IND_FRAME1).draw( canvas );
		
	     }

		@Override
		public boolean handle( GameProcessor.ControlMessage msg )
			{
			// Message 7 hands val1 to Hub.Data.processQueries. For any message, the method returns
			// whether a dialog is active.
			if ( msg.message == 7 )
				{
				Hub.Data.processQueries( msg.val1);
				}
			
			return Hub.Data.isDlgActive();
			}
	    

		/**
		 * For profile level L, the county is (L-2)/8+1 and the nest is (L-2)%8+1. L=9 gives county
		 * 1, nest 8, and L=10 gives county 2, nest 1. COORDS covers five counties, so only L from
		 * 2 to 41 maps into it.
		 */
		private int getCountyNum()
			{
			int level = Hub.Data.getProfileData().level - 1;
			int county = ((level - 1) / 8) + 1;
			
			return county;
			}

		/**
		 * For levels 2 and up this always gives a nest from 1 to 8, so a next building at index
		 * nest always exists.
		 */
		private int getNestNum()
			{
			int level = Hub.Data.getProfileData().level - 1;
			int nest = ((level - 1) % 8) + 1;
			
			return nest;
			}
	    
	    private void openAfterResume()
	    	{

			int county = getCountyNum();
			int nest = getNestNum();
			
			mNest = nest;
			mCounty = county;
			
			 // Scrolls so the right edges of the current and next buildings both fit in a 320-wide
			 // view. With both buildings 60 wide at county 1, nest 8: max(305+60, 361+60) - 320 =
			 // 101, giving x_offset -101 and tm_scroll 1.01.
			 x_offset = Math.max( COORDS[county-1][nest-1].x+getElement(IND_BUILDING1+nest-1).getWidth(), COORDS[county-1][nest].x+getElement(IND_BUILDING1+nest).getWidth() ) - 320;
			 
			 if ( x_offset < 0)
				 x_offset = 0;

			 if ( x_offset > 320)
				 x_offset = 320;

			 x_offset = -x_offset;
			 
			 // The scroll distance divided by 100 is passed as the first argument of the scroll's
			 // set. It is also added to each later task's delay, so those tasks start after the
			 // scroll.
			 final float tm_scroll = -( (float) x_offset )/ 100;
			 
			 // The map starts unscrolled; the task scheduled at 1.0 applies the scroll.
			 mDynVal_off.set(0, 0);

			 Hub.CallManager.addInlineTask(this, new Runnable() {
				
				@Override
				public void run()
					{
					mDynVal_off.set(tm_scroll, x_offset);
					}
				}
			, 1.0f);
			 
		     for ( int i=0; i<9; i++ )
		     	{
		     	 // Buildings are looked up by the county-plus-number names that load assigns.
		     	 getElement("" + county + (i+1)).setPos(COORDS[county-1][i].x, COORDS[county-1][i].y);
		     	 getElement("" + county + (i+1)).setScale(XSCALE[county-1][i], 1);
		     	 
		     	 // Centers use the unscrolled position plus half the element size, because draw
		     	 // adds the scroll itself.
		     	 mCenters[i].x = COORDS[county-1][i].x + getElement("" + county + (i+1)).getWidth() / 2;
		     	 mCenters[i].y = COORDS[county-1][i].y + getElement("" + county + (i+1)).getHeight() / 2;
		     	}

		     for ( int i=0; i<8; i++ )
		     	{
		     	getElement("f"+(i+1)).setVisible(false);
		     	}
		     
		     // Only the flags of nests already reached, 1 to nest, are shown.
		     for ( int i=0; i<nest; i++ )
		     	{
		     	getElement("f"+(i+1)).setVisible(true);
		     	 
		     	getElement("f"+(i+1)).setPos(COORDS[county-1][i].x + ((getElement(""+county+(i+1)).getWidth() - getElement("f1").getWidth()) / 2), COORDS[county-1][i].y + getElement(""+county+(i+1)).getHeight() - 75);
		     	}
		     
		     // The current nest's flag starts with an all-zero color and gets a new color only in
		     // the task below.
		     getElement("f"+nest).setColor(0, 0, 0, 0);
		     
		     // The live line starts collapsed at the current center. From the task below, it heads
		     // to mCenters[mNest], which is always valid because mNest is at most 8.
		     mDynVal.set(0, mCenters[mNest-1].x, mCenters[mNest-1].y);
		     Hub.CallManager.addInlineTask(this, new Runnable() {
				
				@Override
				public void run()
					{

					getElement("f"+nest).setColor(1, 0, 0, 0, 0.7f);
					mDynVal.set(4.2f, mCenters[mNest].x, mCenters[mNest].y);
					}
				}
			, 1.0f+tm_scroll);
		     
			 Hub.CallManager.addInlineTask(this, new Runnable() {
					
					@Override
					public void run()
						{
						Hub.Sound.playSound(R.raw.otb_pyr);
						}
					}
				, 1.5f+tm_scroll);
			 
			 Hub.CallManager.addInlineTask(this, new Runnable() {
					
					@Override
					public void run()
						{
						// The 5.2 delay equals the line task's 1.0 delay plus the 4.2 passed to
						// its set.
						Hub.Game.proceedWithPyramid();
						}
					}
				, 5.2f+tm_scroll);
	    	}

		@Override
		public void process(float timeQuant)
			{
			// Both animations advance by the frame's time quant, and the pending online request is
			// polled every frame.
			mDynVal.update(timeQuant);
			mDynVal_off.update(timeQuant);
			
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
			// The name order fixes the element indices. Buildings are named county then number, so
			// "13" is county 1, building 3.
			String[] arr = new String[23];
			
			arr[IND_BG1] = "bg";
			arr[IND_BG2] = "bg1";

			int county = getCountyNum();

			for ( int i=0; i<9; i++)
				arr[i+IND_BUILDING1] = "" + county + (i+1);
			
			for ( int i=0; i<8; i++)
				arr[i+IND_FLAG1] = "f" + (i+1);
			
			arr[IND_FRAME1] = "ft";
			arr[IND_FRAME1+1] = "fl";
			arr[IND_FRAME1+2] = "fr";
			arr[IND_FRAME1+3] = "fb";
			
			load(file_name, arr);
			}

}
