/*
 * Test level that draws bg1 fifteen times per frame at shifting offsets. An AvoidXfermode makes
 * each pass paint only over near-white destination pixels.
 */
package evvadex.huntress;

import evvadex.engine.BaseGameLevel;
import evvadex.engine.GameProcessor;

import android.graphics.AvoidXfermode;
import android.graphics.Canvas;
import android.graphics.Color;

public class GraphTest extends BaseGameLevel {
    /**
     * Offsets form a triangle wave from 10 down to 1 and back to 9. x reads the table forward and
     * y backward, so index 0 gives a shift of (5, 4).
     */
    private int[] offs = {10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    private int val = 0;

    public void init() {

    }

    public void draw(Canvas canvas) {

        for (int i = 0; i < 15; i++) {
            // val persists across frames, so each frame starts 15 steps further along the 18-entry
            // table, modulo 18.
            val++;
            if (val > offs.length - 1)
                val = 0;


            getElement("bg1").setPos(-5.0f + offs[val], -5.0f + offs[offs.length - val - 1]);
            getElement("bg1").draw(canvas);

        }
    }

    public void process(float timeQuant) {
    }

    public boolean handle(GameProcessor.ControlMessage msg) {
        return false;
    }

    public void afterContLoad() {
        // TARGET mode with tolerance 20 limits drawing to destination pixels already close to
        // white.
        getElement("bg1").getPaint().setXfermode(new AvoidXfermode(Color.rgb(255, 255, 255), 20, AvoidXfermode.Mode.TARGET));
    }

}
