/*
 * Shows the map screen: up to four curves drawn as dashed arrows, and portal marks revealed
 * according to how many portals the profile has passed. The constructor builds the curves and
 * their paints, afterContLoad adds the aux sprites as elements, and init sets the reveal state and
 * schedules delayed fade-ins through Hub.CallManager. draw paints the level's elements and then
 * the first mDrawCnt curves. handle leaves the map through Hub.Game.proceedWithMap.
 */
package evvadex.huntress;

import evvadex.engine.BaseGameLevel;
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

/**
 * Map level showing the passed portals
 */
public class MapLevel extends BaseGameLevel
{
    // data
    private int     mPortalsPassed                      = 0;            // portals passed
    /**
     * The number of curves draw paints: portals_passed capped at 4.
     */
    private int     mDrawCnt                            = 0;
    
    /**
     * sprites[i]'s paint strokes paths[i].
     */
    Sprite[]        sprites                             = null;
    Path[]          paths                               = null;
    
    /**
     * Each row holds a start point, two control points and an end point for one cubic Bezier
     * curve. The -65 in the second row places that control point left of the x origin.
     */
    private static int[][] PATHS = {
                                    { 204, 432, 133, 471, 99, 416, 83, 400 },
                                    { 59, 321, 100, 270, -65, 267, 49, 145 },  
                                    { 101, 83, 162, 117, 181, 29, 219, 76 }, 
                                    { 276, 139, 350, 268, 123, 371, 118, 277 } 
    };
    
    public MapLevel()
    {
         paths = new Path[] {
                new Path(), new Path(), new Path(), new Path()
        };

        // aux sprites
        sprites = new Sprite[] { 
                new Sprite("aux1", 1, 1, Bitmap.Config.RGB_565),
                new Sprite("aux2", 1, 1, Bitmap.Config.RGB_565),
                new Sprite("aux3", 1, 1, Bitmap.Config.RGB_565),
                new Sprite("aux4", 1, 1, Bitmap.Config.RGB_565),
        };

        // and paint for them
        PathEffect corner_e = new CornerPathEffect(10);
        float phase = 0;

        // arrow path
        Path path_arrow = new Path();
        path_arrow.moveTo(0, 0);
        path_arrow.lineTo(6, 0);
        path_arrow.lineTo(9, 3);
        path_arrow.lineTo(6, 6);
        path_arrow.lineTo(0, 6);
        path_arrow.lineTo(3, 3);
        path_arrow.lineTo(0, 0);

        // One arrow is stamped every 12 units along the path and rotated to follow its direction.
        PathEffect path_e = new PathDashPathEffect(path_arrow, 12, phase,
                PathDashPathEffect.Style.ROTATE);

        for (int i = 0; i < 4; i++)
        {
            paths[i].moveTo(PATHS[i][0], PATHS[i][1]);
            paths[i].cubicTo(PATHS[i][2], PATHS[i][3], PATHS[i][4], PATHS[i][5], PATHS[i][6], PATHS[i][7]);

            // The sprites start hidden; here they supply the paints that draw uses for the curves.
            sprites[i].setVisible(false);
            sprites[i].getPaint().setARGB(255, 1, 0, 0);
            sprites[i].getPaint().setStyle(Paint.Style.STROKE);
            sprites[i].getPaint().setStrokeWidth(5);
            // The corner effect runs first and the arrow dashes are then stamped along the rounded
            // path.
            sprites[i].getPaint().setPathEffect(
                    new ComposePathEffect(path_e, corner_e));
            sprites[i].getPaint().setAntiAlias(true);
            sprites[i].getPaint().setDither(true);
        }
    }

    public void afterContLoad()
    {
        for (int i = 0; i < 4; i++)
            addElement(sprites[i]);
    }

    public void draw(Canvas c)
    {
        drawAll(c);

        // Only the first mDrawCnt curves are drawn, on top of the elements; paths[i] pairs with
        // aux element i+1.
        for (int i = 0; i < mDrawCnt; i++)
            c.drawPath(paths[i], sprites[i].getPaint());
    }

    public boolean handle(GameProcessor.ControlMessage m)
    {
        boolean isDone = false;

        // Message 7 is processed before the dialog check, so queries go through even while a
        // dialog is showing.
        if (m.message == 7)
        {
            Hub.Data.processQueries(m.val1);
        }

        // if showing dialog, skip
        if (Hub.Data.isDlgActive())
            return true;// skip handling of all messages

        // Message 3 leaves the map. The method returns false whatever the message.
        if (m.message == 3)
        {
            Hub.Game.proceedWithMap();
        }

        return isDone;
    }

    /**
     * Static and shared: every call of colorGen returns this same array and advances the one
     * cur_val.
     */
    private static float[] colorBuf = {0.0f, 0.0f, 0.0f, 0.0f};
    private static float cur_val = 0;

    public static GraphicElement.CallBack4Param colorGen = 
        new GraphicElement.CallBack4Param() {
        public float[] generate(float delta, float val1, float val2, float val3,
                float val4)
        {
            colorBuf[0] = val1;
            colorBuf[1] = val2;
            colorBuf[2] = val3;
            colorBuf[3] = val4;

            cur_val += delta;

            // pulsing alpha
            colorBuf[0] = (float) (0.1 + 0.9 * Math.abs(Math.sin(cur_val * 8)));

            return colorBuf;
        }
    };


    private void openAfterResume()
    {
        Hub.Sound.playSound(R.raw.otb_map);

        mPortalsPassed = Hub.Data.getProfileData().portals_passed;
        // For example, portals_passed 5 gives mDrawCnt 4.
        mDrawCnt = mPortalsPassed;
        if (mDrawCnt > 4)
            mDrawCnt = 4;

        // Outside 1 to 5 no marks or colours change, but mDrawCnt is already set, so the curves
        // are still drawn.
        if (mPortalsPassed <= 0 || mPortalsPassed >= 6)
            return;

        // colors and restore
        for (int i = 1; i <= 5; i++)
            getElement("c" + i).setVisible(false);

        for (int i = 1; i <= 4; i++)
        {
            // All paths are reset, then the current one is made transparent so it can fade in.
            // There is no aux5, hence the mPortalsPassed < 5 guard.
            getElement("aux" + i).setColor(1, 1, 0, 0);
            getElement("aux" + i).setColorGen(null);
        }

        // For example, with portals_passed 2, aux2 is made transparent, c1 and c2 are shown, c2
        // fades in after 0.7f and aux2 starts pulsing after 1.5f. At 5 there is no path to fade
        // in.
        if(mPortalsPassed < 5)
            getElement("aux" + mPortalsPassed).setColor(0, 1, 0, 0);

        for (int i = 1; i <= mPortalsPassed; i++)
            getElement("c" + i).setVisible(true);

        // hide the current mark before fading it in
        getElement("c" + mPortalsPassed).setColor(0, 0, 0, 0);

        // fade in the current mark after 0.7 seconds
        Hub.CallManager.addInlineTask(this, new Runnable() {
            public void run() {
                // Reads the field mPortalsPassed when the task runs, not when it was scheduled.
                getElement("c" + mPortalsPassed).setColor(1, 0, 0, 0, 1.0f);
            }}, 0.7f);

        // fadein path
        if(mPortalsPassed < 5)
            Hub.CallManager.addInlineTask(this, new Runnable() {
            public void run() {
                getElement("aux" + mPortalsPassed).setColorGen(colorGen);
                getElement("aux" + mPortalsPassed)
                            .setColor(1, 1, 0, 0, 0.3f); // visible it
            }}, 1.5f);
        
        Hub.ResetTimer();
    }

    public void process(float t)
    {
        // Online requests are processed on every call to process.
        Hub.Data.processOnlineRequest();
    }

    public void init()
    {
        // The reveal runs again each time the level is initialised.
        openAfterResume();
       
    }
}
