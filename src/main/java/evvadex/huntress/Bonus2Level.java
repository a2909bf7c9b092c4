/*
 * Runs a card-matching bonus round. Thirty face-down blue cards sit in two rows above and two rows
 * below a central area. Twenty of them are paired at random with 20 target slots around FPLACE,
 * and the other 10 are decoys. openAfterResume resets positions and builds the pairing in
 * mPlacesForCards and its inverse mCardsForPlaces; it needs the sprites that afterContLoad adds
 * under the names built in the constructor. handle picks the nearest free card and chains timed
 * tasks that send it to its slot or back to its row, and win runs once 20 cards are placed.
 */
package evvadex.huntress;

import evvadex.engine.BaseGameLevel;
import evvadex.engine.GameProcessor;
import evvadex.engine.GraphicElement;
import evvadex.engine.Sprite;
import evvadex.engine.Utils;

import android.graphics.Canvas;
import android.graphics.Point;

import java.util.Arrays;
import java.util.Vector;

public class Bonus2Level extends BaseGameLevel {

    /**
     * Output buffer shared by every colorGen call, so each call overwrites the array returned by
     * the previous one.
     */
    private static float[] carr = {0, 0, 0, 0};

    private static float cur_val = 0;

    public static GraphicElement.CallBack4Param colorGen = new GraphicElement.CallBack4Param() {

        public float[] generate(float quant, float cur_alpha, float cur_r, float cur_g, float cur_b) {
            carr[0] = cur_alpha;
            carr[1] = cur_r;
            carr[2] = cur_g;
            carr[3] = cur_b;

            // cur_val is static and keeps growing across calls, so alpha swings between 0.3 and
            // 0.4 as |sin| runs from 0 to 1; the colour channels pass through unchanged.
            cur_val += 0.1f + quant;
            carr[0] = (float) (0.3 + 0.1 * Math.abs(Math.sin(cur_val)));
            return carr;
        }
    };


    private static float[] carr1 = {0, 0, 0, 0};

    private static float cur_val1 = 0;

    public static GraphicElement.CallBack4Param colorGen1 = new GraphicElement.CallBack4Param() {

        public float[] generate(float quant, float cur_alpha, float cur_r, float cur_g, float cur_b) {
            carr1[0] = cur_alpha;
            carr1[1] = cur_r;
            carr1[2] = cur_g;
            carr1[3] = cur_b;

            cur_val1 += 0.2f + quant;
            // Same pattern with a faster step and a wider swing, keeping alpha within 0.3 to 1.0.
            carr1[0] = (float) (0.3 + 0.7 * Math.abs(Math.sin(cur_val1)));
            return carr1;
        }
    };



    private static float[] arr = new float[1];

    public static GraphicElement.CallBack1Param rotGen = new GraphicElement.CallBack1Param() {

        public float[] generate(float quant, float cur_val) {
            // Adds quant*90 plus a fixed 0.01 to the current rotation on each call; with quant
            // 0.02 the angle grows by 1.81.
            arr[0] = cur_val + quant * 90 + 0.01f;
            return arr;
        }
    };


    private static float[] arr1 = new float[1];

    public static GraphicElement.CallBack1Param rotGen1 = new GraphicElement.CallBack1Param() {

        public float[] generate(float quant, float cur_val) {
            // Turns faster than rotGen: with quant 0.02 each call adds 2.41.
            arr1[0] = cur_val + quant * 120 + 0.01f;
            return arr1;
        }
    };

    /**
     * Target slots are indexed 0 to 19, and a card's slot index comes from mPlacesForCards.
     */
    private static final Point[] FINAL_PLACES = {new Point(208, 173), new Point(110, 233),
            new Point(151, 259), new Point(191, 233), new Point(191, 207), new Point(151, 179),
            new Point(110, 207),
            new Point(225, 207), new Point(182, 153), new Point(208, 267), new Point(225, 233),
            new Point(182, 287),
            new Point(93, 267), new Point(76, 233), new Point(151, 296), new Point(119, 287),
            new Point(93, 173), new Point(76, 207), new Point(151, 144), new Point(119, 153)};

    /**
     * Centre point where a tapped card is first enlarged, and where a placed card's red copy
     * starts its flight.
     */
    private static final Point FPLACE = new Point(151, 219);

    /**
     * Row position of each of the 30 cards; index i is also the card's frame in both sprite
     * sheets. The instance initializer below fills it on each construction.
     */
    private static final Point[] PLACES = new Point[30];
    {
        int row7_w = 223, row8_w = 257;
        // Integer division gives off7 = 48 and off8 = 31. Rows step 34, so the 7-card
        // rows span x 48..252 and the 8-card rows span x 31..269.
        int off7 = (320 - row7_w) / 2, off8 = (320 - row8_w) / 2;
        //top
        for (int i = 0; i < 7; i++) {
            // Indices 0 to 6 go at y 25, 7 to 14 at y 71, 15 to 22 at y 375, and 23 to 29 at y
            // 421.
            PLACES[i] = new Point(i * 34 + off7, 25);
        }

        for (int i = 0; i < 8; i++) {
            PLACES[i + 7] = new Point(i * 34 + off8, 71);
        }

        //bottom
        for (int i = 0; i < 8; i++) {
            PLACES[i + 7 + 8] = new Point(i * 34 + off8, 375);
        }
        for (int i = 0; i < 7; i++) {
            PLACES[i + 7 + 8 + 8] = new Point(i * 34 + off7, 421);
        }
    }

    /**
     * Scratch list of occupied slot indices, rebuilt on each decoy tap; it holds up to 20 entries.
     */
    private int[] mFilledSlots = new int[20];
    /**
     * Per-card state: 0 means free to tap, 1 means busy in an animation, 2 means placed in its
     * slot.
     */
    private int[] mGot = new int[30];

    private String[] mBlueNames = new String[30];
    private String[] mRedNames = new String[30];

    /**
     * Builds the element names that afterContLoad registers sprites under and that every other
     * method looks up.
     */
    public Bonus2Level() {
        for (int i = 0; i < 30; i++) {
            mBlueNames[i] = "card_blue" + i;
            mRedNames[i] = "card_red" + i;
        }
    }




    /**
     * Slot index for each of the 30 cards, or -1 for a decoy.
     */
    private int[] mPlacesForCards = new int[30];
    /**
     * Inverse map giving the card that belongs in each of the 20 slots.
     */
    private int[] mCardsForPlaces = new int[20];

    /**
     * Plays the start sound, then resets the board and draws a new random pairing.
     */
    public void init() {
        Hub.Sound.playSound(R.raw.otb_gamestart);

         //random
        openAfterResume();
    }

    private void openAfterResume() {
        //init members

        for (int i = 0; i < 30; i++) {
            mGot[i] = 0;
            // Blue faces start visible on their row, while the red copies wait hidden at the same
            // spot until the card is placed.
            getElement(mBlueNames[i]).setVisible(true);
            getElement(mBlueNames[i]).setPos(PLACES[i].x, PLACES[i].y);

            getElement(mRedNames[i]).setVisible(false);
            getElement(mRedNames[i]).setPos(PLACES[i].x, PLACES[i].y);
            getElement(mRedNames[i]).setColorGen(null);
            getElement(mBlueNames[i]).setColorGen(null);
        }

        // Both twirls spin through their generators, but only twirl gets the pulsing alpha; twirl1
        // keeps the fixed 0.3 set below.
        getElement("twirl").setRotGen(rotGen);
        getElement("twirl1").setRotGen(rotGen1);
        getElement("twirl").setColorGen(colorGen);
        getElement("twirl").setPivot(94, 95);
        getElement("twirl1").setPivot(94, 95);
        getElement("twirl").setColor(0.3f, 0, 0, 0);
        getElement("twirl1").setColor(0.3f, 0, 0, 0);

        getElement("blue").setVisible(false);

        Vector<Integer> v = new Vector<Integer>();
        Vector<Integer> p = new Vector<Integer>();
        for (int i = 0; i < 20; i++) {
            v.add(i);
        }
        for (int i = 0; i < 30; i++) {
            p.add(i);
        }



        // Twenty draws without replacement pick a distinct card ip from 30 and a distinct slot iv
        // from 20 each time, so exactly 20 cards get a slot and the other 10 keep -1. The
        // single-element branches take the last entry without a random draw; only v shrinks to
        // size 1, on the final pass.
        Arrays.fill(mPlacesForCards, -1);
        for (int i = 0; i < 20; i++) {
            int iv, ip;

            if (p.size() > 1) {
                int rand = Utils.getRandomInt(p.size());
                ip = p.elementAt(rand);
                p.remove(rand);
            } else {
                ip = p.elementAt(0);
                p.remove(0);
            }
            if (v.size() > 1) {
                int rand = Utils.getRandomInt(v.size());
                iv = v.elementAt(rand);
                v.remove(rand);
            } else {
                iv = v.elementAt(0);
                v.remove(0);
            }

            mPlacesForCards[ip] = iv;
            mCardsForPlaces[iv] = ip;
        }

    }



    public void draw(Canvas canvas) {
        drawAll(canvas);
    }

    public void process(float timeQuant) {
    }

    private static final float SENS = 25;

    public boolean handle(GameProcessor.ControlMessage msg) {
        //handle input
        if (Hub.DebugKeysAvailable) {
            // Debug path for message 2 with val1 7: shows every card already in its slot and runs
            // win directly.
            if (msg.message == 2 && msg.val1 == 7) {
                for (int i = 0; i < 20; i++) {
                    getElement(mRedNames[mCardsForPlaces[i]]).setVisible(true);
                    getElement(mRedNames[mCardsForPlaces[i]]).setPos(FINAL_PLACES[i].x, FINAL_PLACES[i].y);
                    getElement(mBlueNames[mCardsForPlaces[i]]).setPos(FINAL_PLACES[i].x, FINAL_PLACES[i].y);
             } 
                
                win();
            }
        }

        // For message 4, val1 and val2 are read as x and y. The nearest free card is found by
        // squared distance to PLACES[i] shifted by (9, 12), and a hit needs r within SENS squared,
        // which is 625. Example: (60, 40) against card 0 at (48, 25) gives a difference of (3, 3),
        // so r = 18 and the card is hit.
        if (msg.message == 4) {
            int cur = -1;
            float min_r = 1000000;
            for (int i = 0; i < 30; i++) {
                if (mGot[i] == 0) {
                    float r = (msg.val1 - PLACES[i].x - 9) * (msg.val1 - PLACES[i].x - 9) + (msg.val2 - PLACES[i].y - 12) * (msg.val2 - PLACES[i].y - 12);
                    if (min_r > r) {
                        min_r = r;
                        cur = i;
                    }
                }
            }
            if (min_r > SENS * SENS)
                cur = -1;

            if (cur != -1) {
                Hub.Sound.playSound(R.raw.b1_press);
                final int c = cur;
                // Raises both copies so the enlarged card draws over its neighbours.
                bringToFront(mBlueNames[cur]);
                bringToFront(mRedNames[cur]);
                // The card flies to FPLACE while doubling in size over 0.7, and the first task
                // resets its scale to 1 when that ends.
                getElement(mBlueNames[cur]).setPos(FPLACE.x, FPLACE.y, 0.7f, 1);
                getElement(mBlueNames[cur]).setScale(2.0f, 2.0f, 0.7f, 4);
                Hub.CallManager.addInlineTask(this, new Runnable() {
                    public void run() {
                        getElement(mRedNames[c]).setScale(1.00f, 1.00f);
                        getElement(mBlueNames[c]).setScale(1.00f, 1.00f);
            }
                }, 0.7f);

                // Marked busy at once, so further taps during the animation cannot pick it again.
                mGot[cur] = 1;


                // Runs when the card reaches FPLACE, then branches on whether the card has a slot.
                Hub.CallManager.addInlineTask(this, new Runnable() {
                    public void run() {
                        // Decoy: if any cards are already placed, and not all 20 (the win runs), one
                        // of them is knocked back out along with the decoy.
                        if (mPlacesForCards[c] == -1) {
                            // Collects the slots of placed cards. Only cards with a slot are ever
                            // set to state 2, so filled equals the number of placed cards.
                            int filled = 0;
                            for (int i = 0; i < 30; i++) {
                                if (mGot[i] == 2 && mPlacesForCards[i] != -1) {
                                    mFilledSlots[filled++] = mPlacesForCards[i];
                                }
                            }
                            if (filled > 0 && filled < 20) {
                                int t = mFilledSlots[Utils.getRandomInt(filled)];
                                // The decoy flies to a random filled slot t over 0.5, and the
                                // return task at 0.4 overlaps the end of that flight.
                                getElement(mBlueNames[c]).setPos(FINAL_PLACES[t].x, FINAL_PLACES[t].y, 0.5f, 1);
                                Hub.CallManager.addInlineTask(this, new Runnable() {
                                    public void run() {

                                        getElement(mBlueNames[c]).setPos(PLACES[c].x, PLACES[c].y, 0.7f, 1);
                                        getElement(mBlueNames[c]).setScale(2.0f, 2.0f, 0.7f, 4);

                                        // The card that owns slot t is raised, sent back to its
                                        // row enlarged, and its red copy fades to zero. State 1
                                        // keeps it untappable until the 1.1 task frees both cards.
                                        bringToFront(mBlueNames[mCardsForPlaces[t]]);
                                        bringToFront(mRedNames[mCardsForPlaces[t]]);
                                        getElement(mBlueNames[mCardsForPlaces[t]]).setPos(PLACES[mCardsForPlaces[t]].x, PLACES[mCardsForPlaces[t]].y, 0.7f, 1);
                                        getElement(mBlueNames[mCardsForPlaces[t]]).setScale(2.0f, 2.0f, 0.7f, 4);

                                        getElement(mRedNames[mCardsForPlaces[t]]).setPos(PLACES[mCardsForPlaces[t]].x, PLACES[mCardsForPlaces[t]].y, 0.7f, 1);
                                        getElement(mRedNames[mCardsForPlaces[t]]).setScale(2.0f, 2.0f, 0.7f, 4);
                                        getElement(mRedNames[mCardsForPlaces[t]]).setColor(0.0f, 0.0f, 0.0f, 0.0f, 0.7f);
                                        mGot[mCardsForPlaces[t]] = 1;

                                        Hub.Sound.playSound(R.raw.b2_reject);
                                    }
                                }, 0.4f);

                                Hub.CallManager.addInlineTask(this, new Runnable() {
                                    public void run() {
                                        
                                        // Hides the faded red copy, restores normal scale, then
                                        // frees both cards; the ejected card must be placed again
                                        // to reach 20.
                                        getElement(mRedNames[mCardsForPlaces[t]]).setVisible(false);

                                        getElement(mRedNames[mCardsForPlaces[t]]).setScale(1.00f, 1.00f);
                                        getElement(mBlueNames[mCardsForPlaces[t]]).setScale(1.00f, 1.00f);

                                        mGot[mCardsForPlaces[t]] = 0;
                                        mGot[c] = 0;
                                    }
                                }, 1.1f);
                            } else {
                                // There is no placed card to eject, so the decoy just returns to
                                // its row and is freed after 0.7.
                                getElement(mBlueNames[c]).setPos(PLACES[c].x, PLACES[c].y, 0.7f, 1);
                                getElement(mBlueNames[c]).setScale(2.0f, 2.0f, 0.7f, 4);

                                Hub.CallManager.addInlineTask(this, new Runnable() {
                                    public void run() {
                                        getElement(mRedNames[c]).setScale(1.00f, 1.00f);
                                        getElement(mBlueNames[c]).setScale(1.00f, 1.00f);
                                        mGot[c] = 0;
                                    }
                                }, 0.7f);
                            }
                        } else {
                            // Real card: the blue and red copies travel together to the slot over
                            // 0.5, the red one starting from FPLACE at zero alpha and fading to
                            // full.
                            getElement(mBlueNames[c]).setPos(FINAL_PLACES[mPlacesForCards[c]].x, FINAL_PLACES[mPlacesForCards[c]].y, 0.5f, 1);
                            getElement(mRedNames[c]).setPos(FPLACE.x, FPLACE.y);
                            getElement(mRedNames[c]).setPos(FINAL_PLACES[mPlacesForCards[c]].x, FINAL_PLACES[mPlacesForCards[c]].y, 0.5f, 1);
                            getElement(mRedNames[c]).setVisible(true);
                            getElement(mRedNames[c]).setColor(0.0f, 0.0f, 0.0f, 0.0f);
                            getElement(mRedNames[c]).setColor(1.0f, 0.0f, 0.0f, 0.0f, 0.5f);

                            Hub.CallManager.addInlineTask(this, new Runnable() {
                                public void run() {                                   
                                    // Counts placed cards after each placement, and the twentieth
                                    // placement triggers win.
                                    mGot[c] = 2;

                                    getElement(mRedNames[c]).setVisible(true);
                                    getElement(mRedNames[c]).setColor(1.0f, 0.0f, 0.0f, 0.0f);
                                    int n = 0;
                                    for (int i = 0; i < 30; i++) {
                                        if (mGot[i] == 2) {
                                            n++;
                                        }
                                    }
                                    if (n == 20)
                                        win();
                                }
                            }, 0.5f);
                        }
                    }
                }, 0.7f);
            }

        }
        // Never consumes the message.
        return false;
    }

    /**
     * Red overlays fade over 0.4, then the 20 slot cards dissolve one by one. Card k starts at 0.2
     * + 0.15k seconds, so the last one (k = 19) starts at 3.05 and rotates to 140 degrees. The
     * twirl generators are cleared before their 1.5 fade. The blue overlay fades in at 3.5, after
     * the last card's 0.3 animation, and the game moves on at 5.0.
     */
    public void win() {
        Hub.Sound.playSound(R.raw.s_win);
        for (int i = 0; i < 30; i++) {
            getElement(mRedNames[i]).setColor(0, 0, 0, 0, 0.4f);
        }
        for (int c = 0; c < 20; c++) {
            final int k = c;
            Hub.CallManager.addInlineTask(this, new Runnable() {
                public void run() {
                    getElement(mBlueNames[mCardsForPlaces[k]]).setColor(0, 0, 0, 0, 0.3f, 3);
                    getElement(mBlueNames[mCardsForPlaces[k]]).setScale(5.0f, 5.0f, 0.3f, 1);
                    getElement(mBlueNames[mCardsForPlaces[k]]).setRot(45 + (k * 5), 0.3f, 1);
                }
            }, (c * 0.15f) + 0.2f);
        }

        getElement("twirl").setColorGen(null);
        getElement("twirl").setColor(0, 0, 0, 0, 1.5f);
        getElement("twirl1").setColorGen(null);
        getElement("twirl1").setColor(0, 0, 0, 0, 1.5f);


        Hub.CallManager.addInlineTask(this, new Runnable() {
            public void run() {

                getElement("blue").setVisible(true);
                getElement("blue").setColor(0, 0, 0, 0);
                getElement("blue").setColor(1, 0, 0, 0, 0.5f);
            }
        }, 3.5f);


        Hub.CallManager.addInlineTask(this, new Runnable() {
            public void run() {
                Hub.Game.proceedWithBonus2();
            }
        }, 5.0f);
    }


    /**
     * Registers 60 hidden sprites, one blue and one red per card, each showing frame i of its
     * sheet. openAfterResume looks these up, so this must run before init.
     */
    public void afterContLoad() {

        Sprite sp;
        for (int i = 0; i < 30; i++) {
            sp = new Sprite(mBlueNames[i], "img/bonus2/b2cards.png", 10, 30, true, true);
            sp.setCurFrame(i);
            sp.setVisible(false);
            addElement(sp);
        }
        for (int i = 0; i < 30; i++) {
            sp = new Sprite(mRedNames[i], "img/bonus2/b2cards_red.png", 10, 30, true, true);
            sp.setCurFrame(i);
            sp.setVisible(false);
            addElement(sp);
        }
    }
}
