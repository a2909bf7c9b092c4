/*
 * Shows the final score for the current game mode, starting invisible, then fades in a score panel
 * and the number after 5 seconds. Input is ignored until a task sets allow_exit at 7 seconds;
 * after that, message 4 hands control to Hub.Game.proceedWithFinal.
 */
package evvadex.huntress;

import evvadex.engine.BaseGameLevel;
import evvadex.engine.GameProcessor;
import evvadex.engine.GraphicElement;
import evvadex.engine.Sprite;
import evvadex.engine.Text;

import android.graphics.Canvas;
import android.graphics.Paint;

public class FinalLevel extends BaseGameLevel {

    public static class Generators {
        private static float cur_val = 0;

        private static float[] arr = {0, 0, 0, 0};

        public static GraphicElement.CallBack4Param colorGen = new GraphicElement.CallBack4Param() {

            public float[] generate(float quant, float cur_alpha, float cur_r, float cur_g, float cur_b) {
                arr[0] = cur_alpha;
                arr[1] = cur_r;
                arr[2] = cur_g;
                arr[3] = cur_b;
                // Triangle wave for alpha: cur_val advances by 2*quant, and alpha rises while the
                // integer part is even and falls while it is odd, staying within 0 to 1. Example:
                // cur_val 1.25 gives c = 1 and alpha 0.75.
                cur_val += 2 * quant;
                int c = (int) cur_val;
                if (c % 2 == 0) {
                    arr[0] = cur_val - c;
                } else {
                    arr[0] = 1 - (cur_val - c);
                }
                return arr;
            }
        };

    }

    public void init() {
        openAfterResume();
    }

    private void openAfterResume() {

        getElement("shade").setVisible(false);
        // Zero alpha hides the score until the 5 second task fades it in.
        getElement("main_score").setColor(0, 1, 1, 1);
        getElement("main_score").getPaint().setTextAlign(Paint.Align.CENTER);

        getElement("label").setVisible(false);

        // Reset here so a resumed level again waits before accepting exit.
        allow_exit = false;

        getElement("main_score").setPos(160, 220);
        getElement("main_score").setColorGen(null);

        // Survival mode shows surv_score, and every other mode shows camp_score.
        if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_SURVIVAL) {
            ((Text) getElement("main_score")).setText("" + Hub.Data.getProfileData().surv_score);
        } else {
            ((Text) getElement("main_score")).setText("" + Hub.Data.getProfileData().camp_score);
        }

        Hub.CallManager.addInlineTask(this, new Runnable() {
            public void run() {

                getElement("shade").setVisible(true);
                getElement("shade").setColor(0, 0, 0, 0);
                getElement("shade").setColor(1, 1, 1, 1, 0.5f);
                getElement("main_score").setColor(1, 1, 1, 1, 0.5f);

            }
        }, 5.0f);


        Hub.CallManager.addInlineTask(this, new Runnable() {
            public void run() {
                allow_exit = true;
            }
        }, 7.0f);
    }


    public void draw(Canvas canvas) {
        drawAll(canvas);
    }

    public void process(float timeQuant) {
    }

    private boolean allow_exit = false;

    public boolean handle(GameProcessor.ControlMessage msg) {
        if (allow_exit)
            if (msg.message == 4) {
                Hub.Game.proceedWithFinal();
            }
        return false;
    }

    public void afterContLoad() {

        // The score panel starts transparent and hidden until openAfterResume reveals it.
        Sprite sp = new Sprite("shade", "img/cardinal/panel_score.jpg", 1, 1, false, false);
        sp.setPos(73, 140);
        sp.setColor(0, 0, 0, 0);
        sp.setVisible(false);
        addElement(sp);

        Text txt = new Text("main_score", "0");
        txt.setFontFromAsset("fonts/BKANT.TTF");
        txt.setFontSize(40);
        txt.getPaint().setFakeBoldText(true);
        addElement(txt);

        getElement("main_score").getPaint().setSubpixelText(true);
        getElement("main_score").getPaint().setAntiAlias(true);
        getElement("main_score").getPaint().setDither(true);
        getElement("main_score").getPaint().setTextAlign(Paint.Align.CENTER);
        getElement("main_score").setColor(255, 255, 255, 255);


        // Places label half a step above the shade panel in z-order.
        getElement("label").setZOrder(getElement("shade").getZOrder() + 0.5f);

        getElement("label").setColor(0.7f, 0, 0, 0);

    }

}
