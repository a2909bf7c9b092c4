/*
 * Drives the game's flow between named levels registered in Hub.Levels, with the profile and main
 * data in Hub.Data as shared state. startGame must run first: it registers the levels, shows the
 * loading screen, loads the current slot's profile and then, after a delay, reopens the saved view
 * or the menu. When a level ends it calls one of the proceedWith or Passed methods, which read
 * level, bang, camp_score and portals_passed to choose the next level name for startGameLevel.
 * onAfterLevelInit saves the profile once certain levels have initialised.
 */
package evvadex.huntress;

//
// Content: MainGame implementation class
// Classes: MainGame
// Methods: ( CUSTOM [CL-C] - custom class method)
// [CL-C] startGame, openGame, proceedDBG, proceedDBG1
// [CL-C] mainGameLevelPassed, survivalPassed, proceedWithFinal
// [CL-C] proceedWithMainGameLevel
// [CL-C] proceedWithMap, proceedWithHelp,
// [CL-C] proceedWithBigBang, proceedWithPyramid
// [CL-C] proceedWithBonus1, proceedWithBonus2,
// [CL-C] play, playProfile, playCurProfile, playSurvival,
// [CL-C] startGameLevel
// [CL-C] onAfterLevelInit
// Auxiliary methods:
// [CL-C] isMustLunchBigBang
//


public class MainGame
{
    public static final String MAINGAME_NAME = "cardinal";

    /**
     * Set to true by startGame on every one of its paths, debug ones included; nothing here sets
     * it back to false.
     */
    private boolean mStarted = false;
    public boolean isStarted()
    {
        return mStarted;
    }
    
    /***************** ******************************** *******************/
    /***************** PUBLIC STATEFUL API  *******************/

    public static final int BIG_BANG_VAL = 3000;
    /**
     * camp_score thresholds for the bang stages: 3000 moves stage 0 to 1, 6000 moves 1 to 2 and
     * 9000 moves 2 to 3. Each threshold is checked only while bang is at its own stage.
     */
    public static final int BIG_BANG_EXTRA_VAL = 6000;
    public static final int BIG_BANG_SUPER_VAL = 9000;
    
    public void startGame()
    {        
        // no game scenes there, just game
        if(Hub.DebugCardinalGame)
        {
            mStarted = true;
            Hub.Data.getProfileData().camp_score = 1000;
            Hub.Data.getProfileData().level = 39;
            Hub.Data.getProfileData().bang = 0;
            Hub.Data.getMainData().gameMode = DataHolder.GAME_MODE_CAMPAIGN;
            // Only the main game is linked on this debug path, so it is the only level name
            // registered here.
            Hub.Levels.link(MAINGAME_NAME, new CardinalGame());
            startGameLevel(MAINGAME_NAME);
            return;
        } 

        
        mStarted = true;
        
        if(Hub.DebugGame)
        {
            Hub.Data.getProfileData().camp_score = 10000;
            // This debug path links only the final level.
            Hub.Levels.link("final", new FinalLevel());
            startGameLevel("final");
            return;
        }
                
        Hub.Levels.link("loading", new LoadingLevel());
        Hub.Levels.link("menu", new MenuLevel());
        Hub.Levels.link(MAINGAME_NAME, new CardinalGame());
        Hub.Levels.link("final", new FinalLevel());
        Hub.Levels.link("pyramid", new PyramidLevel());
        Hub.Levels.link("bonus1", new Bonus1Level());
        Hub.Levels.link("bonus2", new Bonus2Level());
        Hub.Levels.link("map", new MapLevel());
        Hub.Levels.link("help", new HelpLevel());
        Hub.Levels.link("bigbang", new BigBangLevel());

        MainGame game = this;

        // The loading screen is forced active while the profile loads and the delayed task below
        // waits to run.
        Hub.Levels.setActiveForced("loading");
        
        // load profile data from the current slot, if it is valid
        if(Hub.Data.getMainData().currentSlot >= 0
                && Hub.Data.getMainData().currentSlot < 7)
        {
            // The profile is read only for slots 0 to 6. The second argument to loadProfile is
            // false after an explicit user exit and true otherwise.
            if(Hub.Data.getMainData().userExit)
                Hub.Data.loadProfile(Hub.Data.getMainData().currentSlot, false);
                else
                    Hub.Data.loadProfile(Hub.Data.getMainData().currentSlot, true);
        }
        
        // Runs after a 0.5f delay through CallManager, registered against this MainGame.
        Hub.CallManager.addInlineTask(this, new Runnable() {
            // reopen the saved view or fall back to the menu
            public void run() {

                // The saved view is reopened only when there was no user exit, the slot is valid
                // and the view is non-empty and not "menu"; any other case falls through to the
                // menu.
                if(!Hub.Data.getMainData().userExit
                        && Hub.Data.getMainData().currentSlot >= 0
                        && Hub.Data.getMainData().currentSlot < 7
                        && Hub.Data.getProfileData().view.length() > 0
                        && (!Hub.Data.getProfileData().view.equals("menu")))
                {
                    openGame(true);
                }
                else
                {
                    // Clearing userExit lets the next start resume the saved view. The menu is
                    // reset to its first page and loaded now, and it is only forced active after a
                    // further 2.0f delay.
                    Hub.Data.getMainData().userExit = false;
                    MenuLevel mlevel = (MenuLevel) Hub.Levels.get("menu");
                    mlevel.resetPageNo();
                    Hub.Levels.load("menu");
                    // Inside the anonymous Runnable, this refers to the Runnable, so the outer
                    // instance is passed through the local variable game.
                    Hub.CallManager.addInlineTask(game, new Runnable() {
                        public void run() {
                            Hub.Levels.setActiveForced("menu");
                        }
                    }, 2.0f);
                }
            }
        }, 0.5f);

    }

    public void openGame(boolean state_loaded)
    {
        if(Hub.DebugGame)
        {
           Hub.Data.getProfileData().level = 2;
            Hub.Data.getProfileData().camp_score = 6500;
            Hub.Data.getProfileData().surv_score = 6500;
            Hub.Data.getProfileData().portals_passed = 3;
           Hub.Data.getProfileData().bang = 1;
           Hub.Data.getMainData().currentSlot = 0;
           startGameLevel("map");           
           return;
        }
        
        // state_loaded is true only when startGame calls this. play passes false, so a freshly
        // picked profile starts from its level number rather than from its saved view.
        if(state_loaded
                && Hub.Data.getProfileData().view.length() > 0
                && (!Hub.Data.getProfileData().view.equals("menu"))
                )
        {
            startGameLevel(Hub.Data.getProfileData().view);
            return;
        }

        // if we are here, we need to open something from begin
        if(Hub.Data.getProfileData().level == 0)
            startGameLevel("help"); // starting help
        else if(Hub.Data.getProfileData().level == 41)
            startGameLevel("final"); // starting final level
        else
        {
            // Level 0 opens help first and level 41 opens the final level; every other level value
            // lands on the main game.
            startGameLevel(MAINGAME_NAME); // starting main game
        }
    }

    public void proceedDBG()
    {
      startGameLevel("bonus2");
    }
    
    public void proceedDBG1()
    {
        Hub.Data.getProfileData().level = 0;
        Hub.Data.getProfileData().camp_score = 1500;
        Hub.Data.getProfileData().portals_passed = 7;   
        Hub.Data.getProfileData().bang = 0;
        Hub.Data.getMainData().currentSlot = 0;
        startGameLevel("bonus2");
    }

    public boolean playProfile(int slot)
    {
        return(play(slot, DataHolder.GAME_MODE_CAMPAIGN));
    }
    
    private boolean play(int slot, int game_mode)
    {
        // Returns false before any state changes when the slot has no profile.
        if(!Hub.Data.isProfileExist(slot))
            return false;

        // MAIN playLevel depends on game_mode
    
        // 1. open profile and set current slot
        // 2. set game mode
        // 3. open game if success, otherwise return false
        if(game_mode == DataHolder.GAME_MODE_SURVIVAL)
        {
            // Survival keeps the current slot and the profile already loaded. Nothing is saved or
            // loaded, and the result is always true.
            Hub.Data.getMainData().gameMode = game_mode;
            startGameLevel(MAINGAME_NAME);
            return true;
        }

        Hub.Data.getMainData().currentSlot = slot;
        Hub.Data.getMainData().gameMode = game_mode;
        Hub.Data.getMainData().userExit = false;
                
        // The new slot and mode are saved before the profile loads. If loadProfile fails they stay
        // saved and false is returned.
        Hub.Data.saveMain();
        if(Hub.Data.loadProfile(Hub.Data.getMainData().currentSlot, false))
        {
            // Passing false makes openGame ignore the saved view and pick a level from the level
            // number.
            openGame(false);
            return true;
        }

        return false;
    }

    public boolean playCurProfile()
    {
        return(play(Hub.Data.getMainData().currentSlot, DataHolder.GAME_MODE_CAMPAIGN));
    }

    public boolean playSurvival()
    {
        return(play(Hub.Data.getMainData().currentSlot, DataHolder.GAME_MODE_SURVIVAL));
    }

    public void mainGameLevelPassed(int score)
    {
        // The level goes up only while it is at most LEVELS_COUNT, so it stops at LEVELS_COUNT +
        // 1. The score is added every time, and no level is started here.
        Hub.Data.getProfileData().camp_score += score; 
        // 1. add score by levels
        // 2. pass to next level
        if(Hub.Data.getProfileData().level <= GameLogic.LEVELS_COUNT)
            Hub.Data.getProfileData().level++;
      
        Hub.Data.processOnlineRequest(); 
        Hub.Data.doInitialOnlineRequest();
    }

    public void survivalPassed(int score)
    {
        // Overwrites surv_score with the latest run, whether it is higher or lower.
        Hub.Data.getProfileData().surv_score = score;
        Hub.Data.processOnlineRequest();
        Hub.Data.doInitialOnlineRequest();
        startGameLevel("menu"); // finish game        
    }
    
    public void proceedWithMainGameLevel()
    {
        startGameLevel("pyramid");
    }

    public void proceedWithHelp()
    {
        // The switch is on level minus one. Level 0 gives case -1, which raises the level to 1 and
        // starts the main game. Level 9 gives 8, which opens bonus1, and level 41 gives 40, which
        // opens bonus2. Any unlisted level starts nothing.
        switch(Hub.Data.getProfileData().level-1)
        {   
            case -1:
                Hub.Data.getProfileData().level++;
                startGameLevel(MAINGAME_NAME);
                break;
            case 1: 
            case 3: 
            case 7:
            case 12:
            case 17:
            case 21:
            case 25:
            case 29:
            case 33:
                // go to cardinal main game
                startGameLevel(MAINGAME_NAME);
                break;
            case 8: 
            case 16:
            case 24:
            case 32:
                startGameLevel("bonus1");
                break;                   
            case 40:
                startGameLevel("bonus2");
                break;
        }
    }

    public void proceedWithMap()
    {
        if (Hub.Data.getProfileData().level == 41)
            startGameLevel("final"); 
            else
                startGameLevel(MAINGAME_NAME);
    }

    /**
     * The three ifs cascade, so one call can advance several stages. For example, bang 0 with
     * camp_score 9500 goes 0 to 1, 1 to 2 and 2 to 3, ending with bang 3 and old_bang 2.
     */
    public void proceedWithBigBang()
    {
        // set up everything
        if (Hub.Data.getProfileData().bang == 0
                && Hub.Data.getProfileData().camp_score >= BIG_BANG_VAL)
        {
            Hub.Data.getProfileData().old_bang = Hub.Data.getProfileData().bang;
            Hub.Data.getProfileData().bang = 1;
        }

        if (Hub.Data.getProfileData().bang == 1
                && Hub.Data.getProfileData().camp_score >= BIG_BANG_EXTRA_VAL)
        {
            Hub.Data.getProfileData().old_bang = Hub.Data.getProfileData().bang;
            Hub.Data.getProfileData().bang = 2;
        }

        if (Hub.Data.getProfileData().bang == 2
                && Hub.Data.getProfileData().camp_score >= BIG_BANG_SUPER_VAL)
        {
           Hub.Data.getProfileData().old_bang = Hub.Data.getProfileData().bang;
            Hub.Data.getProfileData().bang = 3;
        }
        
        // After the cascade, isMustLunchBigBang is false, so proceedWithPyramid goes on to help or
        // the main game instead of returning to bigbang.
        proceedWithPyramid();
    }

    public void proceedWithBonus1()
    {
        // Each bonus level counts one more passed portal and shows the map, which reads
        // portals_passed.
        Hub.Data.getProfileData().portals_passed++;
        startGameLevel("map");
    }

    public void proceedWithBonus2()
    {
        Hub.Data.getProfileData().portals_passed++;
        startGameLevel("map");
    }

    public void proceedWithFinal()
    {
        Hub.Data.doInitialOnlineRequest();
        startGameLevel("menu"); // finish game
    }

    public void proceedWithPyramid()
    {
        // A due big bang takes priority over the help screen and the main game.
        if (isMustLunchBigBang())
        {
            startGameLevel("bigbang"); // launch BigBang Level
        }
        else
        {
            // These cases are the cases of proceedWithHelp other than -1, so help always has a
            // next level. For example, level 9 opens help, which then opens bonus1; level 5 opens
            // the main game directly.
            switch (Hub.Data.getProfileData().level - 1)
            {
            case 1:
            case 3:
            case 7:
            case 8:
            case 12:
            case 16:
            case 17:
            case 21:
            case 24:
            case 25:
            case 29:
            case 32:
            case 33:
            case 40:
                startGameLevel("help"); // level for help screen
                break;
            default:
                startGameLevel(MAINGAME_NAME);
            }

        }
    }

    public void startGameLevel(String name)
    {
        // Uses setActive, while startGame uses setActiveForced for the loading screen and the
        // menu.
        Hub.Levels.setActive(name);
    }

    /**
     * Saves to currentSlot after final, pyramid, the main game, map or menu initialise. Help,
     * bonus1, bonus2, bigbang and loading trigger no save.
     */
    public void onAfterLevelInit(String levelName)
    {
        // save profile
        if (levelName.equals("final")
                || levelName.equals("pyramid")
                || levelName.equals(MAINGAME_NAME)
                || levelName.equals("map")
                || levelName.equals("menu"))
            Hub.Data.saveProfile(Hub.Data.getMainData().currentSlot);
    }

    /***************** ******************************** ******************* 
     ***************** AUXILIARY STATEFUL INTERNAL API ******************* 
     */

    public boolean isMustLunchBigBang()
    {
        // A bang stage of 3 or any other value never matches, so the method returns false. For
        // example, bang 1 with camp_score 6000 returns true.
        if (Hub.Data.getProfileData().bang == 0
                && Hub.Data.getProfileData().camp_score >= BIG_BANG_VAL)
            return true;

        if (Hub.Data.getProfileData().bang == 1
                && Hub.Data.getProfileData().camp_score >= BIG_BANG_EXTRA_VAL)
            return true;

        if (Hub.Data.getProfileData().bang == 2
                && Hub.Data.getProfileData().camp_score >= BIG_BANG_SUPER_VAL)
            return true;

        return false;
    }
}
