/*
 * Runs the game as a state machine of screens: loading, menus, splash, story, title animation,
 * battle, help, ranking and credits. Callers ask for a change with setNextState, setNextMenu or
 * switchState. updateFrame applies the pending state and then the pending menu at its start, and
 * then advances the current screen when at least 40 ms have passed. paint draws the current state
 * and handleKey sends input to the same owner, so all three must agree on currentState and
 * currentMenu. Shared static state includes gameVars (indexed by the GV_ constants), the lazily
 * built menus with their parentMenus back-links, and a three-entry ranking. Volume, language,
 * hints, game count and ranking are read from record "s" at phase 2 and written back by
 * switchState.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so the instance callbacks (handleKey, updateFrame, paint, onPhase) and
 * the static helpers work on one shared set of state.
 */
public class DCRock extends GameEngine {

    /**
     * Sends a key event to whatever owns the current state; at most one branch runs per call.
     * Action codes come from the caller: this class tests 0 and 3 on the title screen and treats 1
     * as a release in battle.
     */
    public final void handleKey(int keyCode, int action) {
        // keys are ignored while a screen change is still fading
        if (fadeFrames != 0) {
            return;
        }
        // The game action is worked out once up front, even for states that use only the raw key
        // code.
        int gameAction = Platform.toGameAction(keyCode);

        if (currentState == STATE_MAIN) {
            menus[currentMenu].keyEvent(keyCode, action);
            // While the first language menu is shown, every key event stores column 1 of the
            // highlighted language's row as platform property 0, so the setting follows the
            // highlight before the choice is confirmed.
            if (currentMenu == MENU_FIRST_LANGUAGE) {
                Platform.setProperty(0,
                    Platform.getLanguages()[menus[MENU_FIRST_LANGUAGE].selected][1]);
            }
            return;
        }
        if (currentState == STATE_SPLASH) {
            gameVars[GV_COUNTDOWN] = SPLASH_MS;
            return;
        }
        if (currentState == STATE_TITLE) {
            // The title is skipped by action 0 with game action KEY_NUM5, or by action 3 with key
            // code 14; 14 is the command that applyNextState adds when the title state is entered.
            if ((action == 0 && gameAction == KEY_NUM5)
                || (action == 3 && keyCode == 14)) {
                returnToGame();
            }
            return;
        }
        if (currentState == STATE_BATTLE) {
            // Action 1 goes to keyReleased; every other action code is passed on to keyPressed
            // together with the code itself.
            if (action == 1) {
                MissionScreen.keyReleased(gameAction, keyCode);
            } else {
                MissionScreen.keyPressed(gameAction, action, keyCode);
            }
            return;
        }
        if (currentState == STATE_HELP) {
            HelpScreen.handleKey(keyCode, action);
            return;
        }
        if (currentState == STATE_RANK) {
            rankTable.handleKey(keyCode, action);
            return;
        }
        if (currentState == STATE_CREDITS) {
            CreditsScreen.handleKey(keyCode, action);
            return;
        }
    }
 
    public final int getMode() { return 0; }
    /**
     * One row of menu text, holding only the high-scores string.
     */
    public final String[][] getMenuText() {
        return new String[][]{{Platform.getString(TEXT_HIGH_SCORES)}};
    }
    public final String formatValue(int value) {
        return Integer.toString(value);
    }
    
    /**
     * Phase 2 does the one-time setup and, without a valid save, queues the first language menu.
     * Phase 0 resets the menu module and restores music. It sends the splash, title and story
     * states back to the main menu with music turned off, and leaves battle, ranking, help,
     * credits, loading and menus where they are.
     */
    public final void onPhase(int phase) {
        if (phase == 2) {
            // loadProgress must run before the GV_SAVE_STATUS test below, because that slot is set
            // only there.
            loadProgress();
            try {
                Resources.loadPalettes();
            } catch (IOException ex) {}
            
            registerMenuItems();
            // Clearing every parent link lets enterMenu record a fresh parent on the first visit
            // to each menu.
            for (int n = MAX_MENUS; --n >= 0;) {
                parentMenus[n] = 0;
            }
            Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
            // Index 0 is the title and menu-highlight style, index 1 the body style, and index 2
            // (STYLE_BLACK) the style of the language and sound menus.
            textStyles = new TextStyle[]{
                new TextStyle(font, 0xFFFFFF, 0x000000, true), 
                new TextStyle(font, 0xFFFFFF, 0x000000, false),
                new TextStyle(font, 0x000000, 0x000000, false)
            };
            Menu.setStyles(textStyles[0], textStyles[1]);
            // With no valid save, the language menu is queued. Otherwise nextState keeps its
            // default 0, which is not NEXT_NONE, so the first updateFrame applies STATE_LOADING.
            if (gameVars[GV_SAVE_STATUS] == SLOT_INVALID) {
                buildFirstMenu();
                setNextState(STATE_MAIN);
                setNextMenu(MENU_FIRST_LANGUAGE);
            }
            // The first frame then measures its delta from the end of setup rather than from an
            // earlier time.
            resetTimer ();
        } else if (phase == 0) {
            Menu.reset();
            MissionScreen.lastMusic = -1;
            // After phase 0, battle restores its music; ranking, help, credits, loading and menus
            // stay as they are; the remaining states (splash, title, story) are abandoned.
            if (currentState == STATE_BATTLE) {
                MissionScreen.updateMusic();
            } else if (currentState != STATE_RANK && currentState != STATE_HELP
                    && currentState != STATE_CREDITS && currentState != STATE_LOADING
                    && currentState != STATE_MAIN) {
                MissionScreen.musicEnabled = false;
                returnToGame ();
            }
        }
    }

    
    /**
     * State codes for currentState and nextState. Both static fields start at 0, so the game
     * starts in STATE_LOADING.
     */
    private static final int STATE_LOADING          =  0; 
    private static final int STATE_MAIN             =  2; 
    private static final int STATE_SPLASH           =  3; 
    private static final int STATE_TITLE            =  4; 
    private static final int STATE_BATTLE           =  5; 
    private static final int STATE_HELP             =  6; 
    private static final int STATE_RANK             =  7; 
    private static final int STATE_CREDITS          =  8; 
    private static final int STATE_STORY            =  9; 
    
    /**
     * Menu ids index both menus and parentMenus, so they must stay below MAX_MENUS. Id 0 means no
     * menu in nextMenu and in parentMenus.
     */
    private static final int MENU_FIRST_LANGUAGE    =  1; 
    private static final int MENU_SOUND_PROMPT      =  2; 
    private static final int MENU_MAIN              =  3; 
    private static final int MENU_EXIT_CONFIRM      =  4; 
    private static final int MENU_PAUSE             =  5; 
    private static final int MENU_OPTIONS           =  6; 
    private static final int MENU_LANGUAGE          =  7; 
    private static final int MENU_NEW_GAME_CONFIRM  =  8; 
    private static final int MENU_HELP              =  9; 
    private static final int MENU_ABOUT             = 10; 
    private static final int MENU_HELP_GOAL         = 11; 
    private static final int MENU_HELP_CONTROLS     = 12; 
    private static final int MENU_HELP_TIPS         = 13; 
    private static final int MENU_SCORES            = 14; 

    /**
     * String ids for Platform.getString; string 231 is used as a pattern with two arguments in
     * showScores.
     */
    private static final int TEXT_HIGH_SCORES       =  3;
    private static final int TEXT_GAME_SCORE        = 231;
    
    private static final int SPLASH_MS                = 3000;
    
    private static final int MAX_MENUS              = 16;
    
    /**
     * Used as plain 0/1 values in several gameVars slots, not only the save status: new-game flag
     * and hints as well.
     */
    private static final int SLOT_INVALID = 0;
    private static final int SLOT_VALID   = 1;
 
    private static final int NEXT_NONE                =  1;
    /**
     * Number of ranking entries; rankIds and rankScores both have this length.
     */
    private static final int RANK_HIGH                =  3;
    
    /**
     * Indexes into gameVars, which has nine slots, so any new index needs a larger array.
     */
    private static final int GV_LOAD_PROGRESS         =  0;
    private static final int GV_SAVE_STATUS           =  1;
    private static final int GV_LINES_PER_PAGE        =  2;
    private static final int GV_STORY_PAGE            =  3;
    private static final int GV_NEW_GAME              =  4;
    private static final int GV_COUNTDOWN             =  5;
    private static final int GV_HINTS                 =  6;
    private static final int GV_LANGUAGE              =  7;
    private static final int GV_INIT                  =  8;

 
    private static int nextState,currentState;
    /**
     * elapsedMillis keeps the raw delta of the last update, while the screens receive a copy
     * capped at 250 ms.
     */
    public static long now,lastFrameTime;
    public static int  elapsedMillis;
    
    /**
     * Story text wrapped to the screen width by loadStory; paintStory and updateStoryTimer page
     * through storyLines.
     */
    private static String[] storyTitleLines,storyLines;

    /**
     * Created at loading step 60 and released when the main menu is entered.
     */
    private static Resources titleAnimation;
    
    /**
     * Entries are built on demand by buildMenu and set to null when left, so a menu is rebuilt on
     * each visit. A language change replaces the whole array.
     */
    private static Menu[] menus = new Menu[MAX_MENUS];
    
    /**
     * parentMenus[m] is the menu that was current the first time m was entered; Back commands
     * return there.
     */
    private static int[] parentMenus = new int[MAX_MENUS];
    
    /**
     * nextMenu of 0 means no menu change is pending.
     */
    private static int nextMenu,currentMenu;
    /**
     * images[0] is the splash picture and images[1] the picture in the sound prompt; both are
     * dropped on entering the main menu.
     */
    private static Image [] images;
    /**
     * Seven rows, one per main-menu icon. Each row has three slots, of which loadImages fills only
     * the first two.
     */
    private static Image[][] imageCache;
    
    private static Image sideImage;
    private static Resources menuBanner;

    /**
     * Set to 2 by each state or menu change and counted down once per update, so keys are ignored
     * for the next two updates.
     */
    private static int fadeFrames;
    private static int[] gameVars = new int[9];
    
    /**
     * Id of the current game in the ranking. It starts at 1 from loadProgress and grows only when
     * switchState finds the new-game flag.
     */
    private static int gameCount;
    /**
     * Parallel arrays kept sorted by descending score, so index RANK_HIGH - 1 always holds the
     * lowest ranked score.
     */
    private static int [] rankIds = new int[RANK_HIGH];
    private static int [] rankScores = new int[RANK_HIGH];
    /**
     * Created only when platform part 3 exists; the ranking state is reachable only through item
     * 103, which buildMenu adds only under the same test.
     */
    private static RankingTable rankTable;

    public static TextStyle[] textStyles;
    
    
    
    /**
     * Creates the platform ranking table when part 3 is available and leaves rankTable as it was
     * otherwise.
     */
    private static final void loadRanking() {
        if (Platform.findPart(3) != null) {
            rankTable = Platform.createRankTable();
        }
    }

    public final void resetTimer() {
        lastFrameTime = System.currentTimeMillis();
    }
    
    /**
     * Two updates of key lock after any screen change, checked at the top of handleKey.
     */
    public static final void requestFade() {
        fadeFrames = 2;
    }

    
    /**
     * Example: if 300 ms passed since the last update, elapsedMillis is 300 but screens advance by
     * 250. If only 30 ms passed nothing updates and lastFrameTime stays put, so the time adds up
     * to the next frame.
     */
    public final void updateFrame(int frameMs) {
        
        // NEXT_NONE is 1, a value no STATE_ constant uses, so it can mark "no pending state"
        // without clashing with STATE_LOADING at 0.
        if (nextState != NEXT_NONE) {
            requestFade();
            applyNextState();
        }
        
        // A menu change waits until the state is STATE_MAIN, so a nextMenu set in another state
        // stays pending.
        if (currentState == STATE_MAIN && nextMenu != 0) {
            requestFade();
            enterMenu();
        }

        now = System.currentTimeMillis();
        int delta;
        if ((delta = (int) (now - lastFrameTime)) >= 40) {
            
            elapsedMillis = delta;
            delta = (Math.min(elapsedMillis, 250));
            lastFrameTime = now;
            
            switch (currentState) {
                case STATE_LOADING: runStartupStep(); break;
                
                case STATE_MAIN: handleMenuAction();
                    if (currentMenu == MENU_MAIN) {
                        // The banner animates only while the main menu is current, the only menu
                        // that draws it.
                        menuBanner.update(delta);
                    }
                    break;
                
                case STATE_SPLASH: updateCountdown(); break;

                case STATE_TITLE:
                    titleAnimation.update(delta);
                    if (titleAnimation.isFinished()) {
                        returnToGame();
                    }
                    break;
                
                case STATE_BATTLE: MissionScreen.tick(delta);    break;
                
                case STATE_HELP:
                    if (HelpScreen.update(delta)!=0) {
                        returnToGame();
                    }
                    break;
                
                case STATE_RANK:
                    if (rankTable.update(delta) == 1) {
                        returnToGame();
                    }
                    break;
                
                case STATE_CREDITS: {
                    int exit;
                    if ((exit = CreditsScreen.update(delta))!=0) {
                        // Credits exit code 1 sets pendingExit, which stops enterMenu from
                        // changing the music on the next menu; any nonzero code returns to the
                        // main menu.
                        if (exit == 1) {
                            pendingExit = true;
                        }
                        returnToGame();
                    }
                    break;
                }
                case STATE_STORY: updateStoryTimer(delta); break;
            }
            // The fade countdown drops only on frames that actually update and never goes below 0.
            fadeFrames = Math.max(--fadeFrames, 0);
        }

    }

    /**
     * Offsets used in paint to place the menu at the bottom and the banner at the top.
     */
    private static final int HELP_X             =   0;
    private static final int HELP_Y = 0;

    /**
     * Set by the credits screen and cleared by the next enterMenu after it has skipped the music
     * change.
     */
    private static boolean pendingExit = false;

    /**
     * Percentage shown by the loading bar that paint draws once after each screen change.
     */
    private static final int CHANGE_BAR_PERCENT   = 50;
    
    
    /**
     * Common way out of any screen. Mission assets are released and the main menu is queued, with
     * the menu set before the state.
     */
    public static final void returnToGame() {
        MissionScreen.releaseAssets();
        setNextMenu(MENU_MAIN);
        setNextState(STATE_MAIN);
    }

    /**
     * Clears soft keys and pending keys, flags a repaint and sets GV_INIT so the next paint shows
     * the change bar.
     */
    public static final void resetGameState() {
        Platform.removeCommands();
        MissionScreen.repaintNeeded = true;
        gameVars[GV_INIT] = 1;
        Platform.flushKeys();
    }

    /**
     * Only queues the state; it takes effect at the start of the next updateFrame through
     * applyNextState.
     */
    public static final void setNextState(int next) {
        gameVars[GV_INIT] = 1;
        Platform.removeCommands();
        nextState = next;
    }

    /**
     * Only queues the menu; enterMenu applies it in the next updateFrame while the state is
     * STATE_MAIN.
     */
    public static final void setNextMenu(int menu) {
        gameVars[GV_INIT] = 1;
        Platform.removeCommands();
        nextMenu = menu;
    }

    private static final void enterMenu() {
        // Dropping the menu being left means every visit builds it again with current values;
        // MENU_SCORES depends on this, since showScores adds rows to it on entry.
        menus[currentMenu] = null;

        // The menu banner is released through MissionScreen before the local reference is cleared;
        // buildMenu creates a new one only when menuBanner is null.
        MissionScreen.releaseSprite(menuBanner);
        menuBanner = null;
        sideImage = null;
        
        // remember where to go back to from this menu
        if (parentMenus[nextMenu] == 0) {
            parentMenus[nextMenu] = currentMenu;
        }
        
        currentMenu = nextMenu;
        // buildMenu does nothing if this menu already exists, for example the first two menus
        // built during startup.
        buildMenu(currentMenu);
        
        // Entering the main menu frees the title animation, the startup images and the first
        // two menus, which are not shown again until they are rebuilt.
        if (currentMenu == MENU_MAIN) {
            if (titleAnimation != null) {
                titleAnimation.release();
                titleAnimation = null;
            }
            images = null;
            menus[MENU_FIRST_LANGUAGE] = null;
            menus[MENU_SOUND_PROMPT] = null;
        }
        // Score rows are added after buildMenu has created the empty scores menu.
        if (currentMenu == MENU_SCORES) {
            showScores();
        }
        
        // Menus other than options and pause get music 65538 and those two get -1. The two startup
        // menus and the first menu after a credits exit leave the music unchanged.
        if (currentMenu != MENU_SOUND_PROMPT && currentMenu != MENU_FIRST_LANGUAGE
            && !pendingExit) {
            if (currentMenu != MENU_OPTIONS && currentMenu != MENU_PAUSE) {
                MissionScreen.setMusic(65538);
            } else {
                MissionScreen.setMusic(-1);
            }
        }
        pendingExit = false;
        // the screen left may have set its soft keys after the change was asked for
        Platform.removeCommands();
        menus[currentMenu].onEnter();
        // Cleared last, so updateFrame does not enter the same menu again on the next frame.
        nextMenu = 0;

        GameEngine.getInstance().resetTimer();
    }

    /**
     * Runs the entry work for nextState, makes it current, and marks no change as pending.
     */
    private static final void applyNextState() {
        MissionScreen.repaintNeeded = true;
        switch (nextState) {
            case STATE_SPLASH:
                Platform.removeCommands();
                // falls through
            case STATE_LOADING:  gameVars[GV_LOAD_PROGRESS] = 0;   break;
            case STATE_TITLE:
                // The title plays music 65539 and offers command 14, the one handleKey accepts to
                // skip the animation.
                Platform.playMusic(65539, 1);
                Platform.addCommand(14, 0);
                break;
            case STATE_BATTLE: MissionScreen.restart(); break;
            case STATE_HELP:
                MissionScreen.setMusic(-1);
                resetGameState();
                HelpScreen.setText(Platform.getString(159));
                break;
            case STATE_RANK:
                MissionScreen.setMusic(-1);
                resetGameState();
                // The ranking table starts at row 0 and gets one update of 1 ms so it is ready
                // before the first paint.
                rankTable.select(0);
                rankTable.update(1);
                break;
            case STATE_CREDITS:
                MissionScreen.setMusic(-1);
                resetGameState();
                break;
            case STATE_STORY:
                // The story's page timer restarts at 0.
                gameVars[GV_COUNTDOWN] = 0;
                break;
        }
        currentState = nextState;
        // NEXT_NONE stops updateFrame from applying the same state again.
        nextState = NEXT_NONE;

        GameEngine.getInstance().resetTimer();
    }

    private static final void handleMenuAction() {
        int[] result;
        // Menu.update returns null while nothing is chosen; otherwise element 0 is the kind and
        // element 1 the value. updateOptionValues runs at the end whether or not anything was
        // chosen.
        if ((result = menus[currentMenu].update(elapsedMillis)) != null) {
            int value;
            Menu menu = menus[currentMenu];
            if (result[0] == 1) {
                // values below MAX_MENUS open that menu, values from 100 up are commands
                if ((value = result[1]) > 0 && value < MAX_MENUS) {
                    setNextMenu(value);
                } else {
                    // Item values 102 to 108: 102 starts battle with the overview, 103 ranking,
                    // 104 credits, 105 help, 106 volume, 107 resumes battle and saves through
                    // switchState, 108 toggles hints.
                    if (value == 103) {
                        setNextState(STATE_RANK);
                    } else if (value == 104) {
                        setNextState(STATE_CREDITS);
                    } else if (value == 105) {
                        setNextState(STATE_HELP);
                    } else if (value == 108) {
                        // Toggles hints between off (0) and on (1).
                        gameVars[GV_HINTS] = (gameVars[GV_HINTS] + 1) & 1;
                    } else if (value == 102) {
                        MissionScreen.showOverview(true);
                        setNextState(STATE_BATTLE);
                    } else if (value == 107) {
                        // Menu 0 in switchState means no menu change is queued alongside the
                        // battle.
                        switchState(STATE_BATTLE,0);
                    } 
                    // Value 106 is the volume item from addOptionItems; its current value is read
                    // from item 1 and applied as the level before music 65543 plays.
                    if(value == 106){
                        Platform.stopMusic();
                        Platform.setLevel(menu.getItemValue(1));
                        Platform.playMusic(65543, 1);
                    }
                    
                    // Value 100 comes from the first language menu. Commands are registered again
                    // under the new language before loading starts.
                    if (value == 100) {
                        gameVars[GV_LANGUAGE] = menus[MENU_FIRST_LANGUAGE].selected;
                        Platform.setLanguage(gameVars[GV_LANGUAGE]);
                        registerMenuItems();
                        setNextState(STATE_LOADING);
                    } else if (value == 101) { 
                        gameVars[GV_LANGUAGE] = menus[MENU_LANGUAGE].selected;
                        Platform.setLanguage(gameVars[GV_LANGUAGE]);
                        switchState(STATE_MAIN, MENU_MAIN);
                        registerMenuItems();
                        // The menu array is replaced so every menu is rebuilt for the newly
                        // selected language; the language menu is built again at once because it
                        // is current.
                        menus = new Menu[MAX_MENUS];
                        buildMenu(MENU_LANGUAGE);
                        MissionScreen.onShow();
                        loadRanking();
                    }
                }
            } else if (result[0] == 0) {
                // A result of 0 is a soft-key command: 5 (Back) goes back to the parent saved in
                // parentMenus, and from the options menu it also saves first through switchState.
                if ((value = result[1]) == 5) {
                    if (currentMenu == MENU_OPTIONS) {
                        switchState(STATE_MAIN, parentMenus[currentMenu]);
                    } else {
                        setNextMenu(parentMenus[currentMenu]);
                    }
                } else if (value == 7) {
                    // Command 7 goes back to the parent menu without saving.
                    setNextMenu(parentMenus[currentMenu]);
                } else if (value == 13) {
                    // Command 13 comes from the pause menu. It frees the mission assets and map
                    // sprites, then saves and returns to the main menu.
                    MissionScreen.releaseAssets();
                    MissionScreen.releaseMapSprites();
                    switchState(STATE_MAIN,MENU_MAIN);
                }
                
                // The menu-specific meanings of a command are checked after the general ones
                // above, so one command can trigger both.
                switch (currentMenu) {
                    case MENU_SOUND_PROMPT:
                        if (value == 2) {
                            // Yes (command 2) turns the sound on at volume 3 when it is off; No
                            // sets volume 0. Either way the splash follows.
                            if (Platform.getLevel() == SLOT_INVALID) {
                                Platform.setLevel(3);
                            }
                        } else {
                            Platform.setLevel(0);
                        }
                        // Menu -1 is stored as nextMenu, but enterMenu runs only in STATE_MAIN, so
                        // the splash starts without a menu change.
                        switchState(STATE_SPLASH,-1);
                        break;
                    case MENU_MAIN:
                        // Command 6 on the main menu asks for exit confirmation instead of exiting
                        // at once.
                        if (value == 6) {
                            setNextMenu(MENU_EXIT_CONFIRM);
                        }
                        break;
                    case MENU_EXIT_CONFIRM:
                    // Menu 15 has no named constant but is handled like MENU_EXIT_CONFIRM: value 2
                    // asks the engine to exit.
                    case 15:
                        if (value == 2) {
                            // Only the flag is set; GameEngine acts on it.
                            GameEngine.getInstance().exitRequested = true;
                        }
                        break;
                    case MENU_NEW_GAME_CONFIRM:
                        if (value == 2) {
                            // Command 2 on the new-game confirmation resets progress through
                            // startNewGame.
                            startNewGame();
                        }
                        break;
                }
            }
        }
        // Keeps the volume and hint items of the options and pause menus in step with the current
        // settings every frame.
        updateOptionValues();
    }
    /**
     * The flag makes the next switchState increase gameCount and reset mission progress before it
     * saves.
     */
    public static final void startNewGame() {
        gameVars[GV_NEW_GAME] = 1;
        switchState(STATE_MAIN,MENU_MAIN);
    }

    private static final void loadStory() {
        int room;
        // Leaves 2 pixels of height and 4 pixels of width as margin around the wrapped text.
        int boxY = Platform.getHeight() - 2;
        int width = Platform.getWidth() - 4;
        storyTitleLines = Menu.wrapText(Platform.getString(195), textStyles[0], width);
        storyLines = Menu.wrapText(Platform.getString(196), textStyles[1], width);
        // Space left for story lines is the screen height minus 2, minus every title line, minus a
        // 4-pixel gap. For example, on a 200-pixel screen with 2 title lines of 12 pixels each: 198
        // - 28 - 4 = 166, so 11 story lines of 15 pixels fit on a page.
        room = boxY - (storyTitleLines.length * (textStyles[0].getHeight() + 2));
        room -= 4;
        // number of story lines that fit on one page
        gameVars[GV_LINES_PER_PAGE] = room / (textStyles[1].getHeight() + 2);
    }
    
    private static final void paintStory(Graphics g) {
        MissionScreen.paintBackground(g);
        
        int i,k,x,y,h1,h2,start,exit;
        
        // When all story lines fit on one page the block is centred; otherwise drawing starts at y
        // = 2 and one page is shown at a time.
        boolean fits = gameVars[GV_LINES_PER_PAGE] >= storyLines.length;
        y = 2;
        h1 = textStyles[0].getHeight() + 2;
        h2 = textStyles[1].getHeight() + 2;
        // center the text vertically when everything fits on one page
        if (fits) {
            // Example: with 2 title lines at h1 = 14 and 3 story lines at h2 = 15, the block is 2
            // + 28 + 4 + 45 = 79 pixels, so on a 200-pixel screen y = (200 - 79) >> 1 = 60.
            y += h1 * storyTitleLines.length;
            y += 4;
            y += h2 * storyLines.length;
            y = (Platform.getHeight() - y) >> 1;
        }
        x = Platform.getWidth() >> 1;
        for (i = 0; i < storyTitleLines.length; i++) {
            textStyles[0].drawString(g, storyTitleLines[i], x, y, Graphics.HCENTER | Graphics.TOP);
            y += h1;
        }
        y += 4;
        // GV_STORY_PAGE is the page index; the last page is cut off at the end of storyLines.
        start = gameVars[GV_LINES_PER_PAGE] * gameVars[GV_STORY_PAGE];
        exit = Math.min(start + gameVars[GV_LINES_PER_PAGE], storyLines.length);
        for (k = start; k < exit; k++) {
        	textStyles[1].drawString(g, storyLines[k], x, y, Graphics.HCENTER | Graphics.TOP);
            y += h2;
        }
    }

    /**
     * Each page stays up for 5000 ms of capped frame time. Example: 25 lines at 11 per page show
     * pages 0, 1 and 2. After page 2 the counter reaches 3, 33 >= 25, so it steps back to 2 and
     * the title follows.
     */
    private static final void updateStoryTimer(int step) {
        gameVars[GV_COUNTDOWN] += step;
        if (gameVars[GV_COUNTDOWN] >= 5000) {
            gameVars[GV_COUNTDOWN] = 0;
            gameVars[GV_STORY_PAGE]++;
            // Once the next page would start past the end, the counter steps back to the last page
            // and the screen moves on to the title state.
            if (gameVars[GV_STORY_PAGE] * gameVars[GV_LINES_PER_PAGE] >= storyLines.length) {
                gameVars[GV_STORY_PAGE]--;
                setNextState(STATE_TITLE);
            }
        }
    }
    
    // loads one part of the resources per frame; gameVars[GV_LOAD_PROGRESS] also drives the
    // loading bar
    private static final void runStartupStep() {
        // The counter rises by 10 each frame: images at 10, the second menu at 20, the story at
        // 30, nothing at 40 or 80, then MissionScreen, the title animation and ranking, and leaving
        // at 90. The order matters, because buildSecondMenu needs images[1].
        if (gameVars[GV_LOAD_PROGRESS] == 10) {
            images = new Image[] { Resources.loadImage(65546), Resources.loadImage(65548) };
        } else if (gameVars[GV_LOAD_PROGRESS] == 20) {
            buildSecondMenu();
        } else if (gameVars[GV_LOAD_PROGRESS] == 30) {
            loadStory();
        } else if (gameVars[GV_LOAD_PROGRESS] != 40) {
            if (gameVars[GV_LOAD_PROGRESS] == 50) {
                MissionScreen.init();
            } else if (gameVars[GV_LOAD_PROGRESS] == 60) {
                titleAnimation = MissionScreen.createSprite(65581, false);
            } else if (gameVars[GV_LOAD_PROGRESS] == 70) {
                loadRanking();
            } else if (gameVars[GV_LOAD_PROGRESS] == 90) {
                setNextState(STATE_MAIN);
                setNextMenu(MENU_SOUND_PROMPT);
            }
        }
        // Steps not named above (0, 40 and 80) only move the counter, which lets the loading bar
        // advance without work.
        gameVars[GV_LOAD_PROGRESS] += 10;
    }

    private static final void updateCountdown() {
        // Uses the raw elapsedMillis rather than the 250 ms cap, so a long stall ends the splash
        // at once.
        gameVars[GV_COUNTDOWN] += elapsedMillis;
        // The splash lasts SPLASH_MS ms; a key press in handleKey sets the
        // countdown to that value, so the next frame skips ahead.
        if (gameVars[GV_COUNTDOWN] >= SPLASH_MS) {
            setNextState(STATE_STORY);
        }
    }
    /**
     * The save point for state changes. The ranking is updated before gameCount grows, so the
     * score counts for the game just finished. Then mission progress and this class's record are
     * written, and the state and menu are queued directly.
     */
    public static final void switchState(int next, int menu) {
        resetGameState();
        updateHighScores();
        if (gameVars[GV_NEW_GAME] == SLOT_VALID) {
            gameCount++;
            gameVars[GV_NEW_GAME] = SLOT_INVALID;
            MissionScreen.resetProgress();
        }
        MissionScreen.saveProgress();
        saveProgress();
        Platform.persist();
        // resetGameState has already set GV_INIT and removed the commands that setNextState would
        // handle.
        nextState = next;
        nextMenu = menu;
    }
    
    /**
     * Item 1 of both menus shows the volume level and item 2 shows the hints setting; a menu that
     * is not built is skipped.
     */
    private static final void updateOptionValues() {
        int level = Platform.getLevel();
        if (menus[MENU_OPTIONS] != null) {
            menus[MENU_OPTIONS].setValue(1, level);
            menus[MENU_OPTIONS].setValue(2, gameVars[GV_HINTS]);
        }
        if (menus[MENU_PAUSE] != null) {
            menus[MENU_PAUSE].setValue(1, level);
            menus[MENU_PAUSE].setValue(2, gameVars[GV_HINTS]);
        }
    }
    /**
     * True only when the hints slot holds exactly 1.
     */
    public static final boolean hintsOn() {
        if (gameVars[GV_HINTS] == SLOT_VALID) {
            return true;
        }
        return false;
    }
    public static final void setHints(boolean flag) {
        // The slot is cleared first, so any call leaves it at exactly 0 or 1.
        gameVars[GV_HINTS] = SLOT_INVALID;
        if (flag) {
            gameVars[GV_HINTS] = SLOT_VALID;
        }
    }
    // record "s": volume, language, hints, game count, then the (game, score) pairs of the ranking
    private static final void saveProgress() {
        
        // DataOutputStream.write keeps only the low 8 bits, so volume, language and hints must fit
        // in 0 to 255. The record is 3 + 4 + 24 = 31 bytes.
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(arrayOutputStream);
        try {
            data.write(Platform.getLevel());
            data.write(gameVars[GV_LANGUAGE]);
            data.write(gameVars[GV_HINTS]);
            data.writeInt(gameCount);
            for (int n = 0; n < RANK_HIGH; n++) {
                data.writeInt(rankIds[n]);
                data.writeInt(rankScores[n]);
            }
            data.close();
        } catch (Exception e) {
        }
        Platform.writeRecord("s", arrayOutputStream.toByteArray());
        Platform.persist();
    }
    /**
     * Example: scores 500, 300, 100 for games 1, 2, 3. Game 4 scores 200: it beats 100, is not yet
     * ranked, replaces the last entry and stays third. If game 2 then scores 400, its entry is
     * raised to 400 in place.
     */
    public static final void updateHighScores() {
        int score = MissionScreen.getTotalScore();
        int i,j;
        // Scores not above the lowest entry are ignored; with the arrays still at 0, a score of 0
        // never enters.
        if (score <= rankScores[RANK_HIGH - 1]) {
            return;
        }
        boolean alreadyRanked = false;
        for (i = RANK_HIGH; --i >= 0;) {
            if (rankIds[i] == gameCount) {
                alreadyRanked = true;
                if (score > rankScores[i]) {
                    rankScores[i] = score;
                }
            }
        }
        if (!alreadyRanked) {
            rankIds[RANK_HIGH - 1] = gameCount;
            rankScores[RANK_HIGH - 1] = score;
        }
        // A descending bubble sort; only strictly greater scores swap, so equal scores keep their
        // order.
        for (i = 0; i < RANK_HIGH - 1; i++) {
            for (j = 0; j < (RANK_HIGH - 1) - i; j++) {
                if (rankScores[j + 1] > rankScores[j]) {
                    int tmp = rankScores[j];
                    rankScores[j] = rankScores[j + 1];
                    rankScores[j + 1] = tmp;
                    tmp = rankIds[j];
                    rankIds[j] = rankIds[j + 1];
                    rankIds[j + 1] = tmp;
                }
            }
        }
        // The table is refilled from the lowest entry up to the highest, one row per score.
        if (Platform.findPart(3) != null) {
            rankTable.clear();
            for (i = RANK_HIGH; --i >= 0;) {
                rankTable.addRow(0, new int[]{rankScores[i]}, null);
            }
        }
    }
    
    /**
     * Adds one row with the given value under id -1, only when the ranking table exists.
     */
    public static final void addRankEntry(int level) {
        if (Platform.findPart(3) != null) {
            rankTable.addRow(-1, new int[]{level}, null);
        }
    }
    
    /**
     * Sets defaults first and then overrides them from record "s" in the order saveProgress wrote.
     * A short record stops at the first failed readInt, and the fields read before it keep their
     * new values.
     */
    private static final void loadProgress() { 
        DataInputStream data = null;
        byte[] buf = Platform.readRecord("s");
        int n;
        Platform.setLevel(3);
        gameVars[GV_HINTS] = 1;
        gameCount = 1;
        gameVars[GV_LANGUAGE] = Platform.getLanguage();
        gameVars[GV_SAVE_STATUS] = SLOT_INVALID;
        
        // A save counts as valid when part 7 is on (a fixed language) or there is only one
        // language, even when there is no record.
        if (Platform.findPart(7) != null
                || Platform.getLanguages().length == 1) {
            gameVars[GV_SAVE_STATUS] = SLOT_VALID;
        }
        
        if (buf != null) {
            try {
                ByteArrayInputStream input = new ByteArrayInputStream(buf);
                data = new DataInputStream(input);
                Platform.setLevel(data.read());
                // The save counts as valid as soon as a record exists, before the rest of it is
                // read.
                gameVars[GV_SAVE_STATUS] = SLOT_VALID;
                gameVars[GV_LANGUAGE] = data.read();
                Platform.setLanguage(gameVars[GV_LANGUAGE]);
                gameVars[GV_HINTS] = data.read();
                gameCount = data.readInt();
                for (n = 0; n < RANK_HIGH; n++) {
                    rankIds[n] = data.readInt();
                    rankScores[n] = data.readInt();
                }
                data.close();
            } catch (Exception e) {
            }
        }
        Platform.persist();
    }

    
    public final void paint(Graphics g) {
        int w = Platform.getWidth(), h = Platform.getHeight();
        switch (currentState) {
            case STATE_LOADING:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, w, h);
                Menu.paintLoadingBar(g, gameVars[GV_LOAD_PROGRESS], true);
                break;
            case STATE_MAIN:
                // The two startup menus sit on plain white; every other menu draws over the
                // mission background.
                if (currentMenu == MENU_FIRST_LANGUAGE || currentMenu == MENU_SOUND_PROMPT) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, w, h);
                } else {
                    MissionScreen.paintBackground(g);
                    if (currentMenu == MENU_MAIN) {
                        menuBanner.draw(g, w >> 1, HELP_Y);
                    }
                }
                // The menu is anchored to the bottom edge: its top is the screen height minus its
                // own height and HELP_Y.
                menus[currentMenu].draw(g, HELP_X, h - (menus[currentMenu].menuHeight + HELP_Y));
                break;
            case STATE_SPLASH:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, w, h);
                g.drawImage(images[0], w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case STATE_TITLE:
                // The animation data entry after the current frame index picks the backdrop: white
                // when it is 1, black otherwise.
                short frameType = titleAnimation.getData()[titleAnimation.frameIndex + 1];
                g.setColor(0x000000);
                if (frameType == 1) {
                    g.setColor(0xFFFFFF);
                }
                g.fillRect(0, 0, w, h);
                titleAnimation.draw(g, w >> 1, h >> 1);
                break;
            case STATE_BATTLE:
                MissionScreen.paint(g);
                break;
            case STATE_HELP:
                MissionScreen.paintBackground(g);
                HelpScreen.paint(g);
                break;
            case STATE_RANK:
                MissionScreen.paintBackground(g);
                rankTable.paint(g);
                break;
            case STATE_CREDITS:
                MissionScreen.paintBackground(g);
                CreditsScreen.paint(g);
                break;
            case STATE_STORY:
                paintStory(g);
                break;
        }
        // GV_INIT is set by every state or menu change and draws the loading bar once, at
        // CHANGE_BAR_PERCENT, except in the loading state and in battle while MissionScreen.state
        // is 11.
        if (gameVars[GV_INIT] == 1) {
            if (currentState != STATE_LOADING
                    && (currentState != STATE_BATTLE || MissionScreen.state 
                    != 11)) {
                g.setClip(0, 0, w, h);
                Menu.paintLoadingBar(g, CHANGE_BAR_PERCENT, false);
            }
            // Cleared after one paint, so the change bar appears for a single frame per change.
            gameVars[GV_INIT] = 0;
        }
    }

    /**
     * Registers the soft-key commands that menus and screens refer to by id, among them 5 (Back),
     * 7, 13 and 14 used in this class. It runs at startup and again after each language change.
     */
    private static final void registerMenuItems() {
        Platform.registerCommand(13, 31, null, 2);
        Platform.registerCommand(1, 32, null, 0);
        Platform.registerCommand(0, 33, null, 0);
        Platform.registerCommand(2, 34, null, 0);
        Platform.registerCommand(3, 35, null, 1);
        Platform.registerCommand(4, 36, null, 1);
        Platform.registerCommand(5, 37, null, 2);
        Platform.registerCommand(6, 38, null, 3);
        Platform.registerCommand(7, 39, null, 2);
        Platform.registerCommand(8, 40, null, 4);
        Platform.registerCommand(9, 41, null, 2);
        Platform.registerCommand(10, 42, null, 2);
        Platform.registerCommand(11, 43, null, 2);
        Platform.registerCommand(21, 44, null, 0);
        Platform.registerCommand(12, 45, null, 0);
        Platform.registerCommand(17, 46, null, 0);
        Platform.registerCommand(18, 47, null, 0);
        Platform.registerCommand(20, 48, null, 0);
        Platform.registerCommand(19, 49, null, 0);
        Platform.registerCommand(14, 50, null, 0);
    }
    /**
     * Loads an icon once per slot and keeps it across menu rebuilds and language changes. Slot 1
     * of each row reuses the image in slot 0.
     */
    private static Image[] loadImages(int imageId, int idx) {
        if (imageCache == null) {
            imageCache = new Image[7][];
        }
        if (imageCache[idx] == null) {
            imageCache[idx] = new Image[3];
            imageCache[idx][0] = Resources.loadImage(imageId);
            imageCache[idx][1] = imageCache[idx][0];
        }
        return imageCache[idx];
    }

    /**
     * Builds a menu only when its slot is empty. Item values below MAX_MENUS open that menu,
     * values from 100 up are commands for handleMenuAction, and -1 marks an entry with no action.
     */
    private static final void buildMenu(int menuId) {
        int h = Platform.getHeight();
        
        if (menus[menuId] == null) {
            Menu menu = new Menu();
            if (menuId == MENU_MAIN) {
                menu.add(0, 7, 0);
                menu.add(0, 0);
                menu.add(6, 1);
                menu.add(0, 0, Platform.getString(96), loadImages(65585, 0), 102);
                // With platform part 3 the entry opens the ranking table (103); without it, it
                // opens the local scores menu.
                if (Platform.findPart(3) != null) {
                    menu.add(1, 0, Platform.getString(61), loadImages(65587, 1), 103);
                } else {
                    menu.add(1, 0, Platform.getString(TEXT_HIGH_SCORES), loadImages(65587, 1), MENU_SCORES);
                }
                menu.add(2, 0, Platform.getString(4), loadImages(65589, 2), MENU_OPTIONS);
                if (Platform.findPart(5) != null) {
                    menu.add(3, 0, Platform.getString(53), loadImages(65591, 3), 104);
                }
                if (Platform.findPart(6) != null) {
                    menu.add(4, 0, Platform.getString(56), loadImages(65593, 4), 105);
                }
                menu.add(5, 0, Platform.getString(8), loadImages(65595, 5), MENU_HELP);
                menu.add(6, 0, Platform.getString(9), loadImages(65597, 6), MENU_ABOUT);
                if (menuBanner == null) {
                    menuBanner = MissionScreen.createSprite(65599, true);
                }
                // In the main menu the banner takes room at the top, so the menu is laid out
                // in the remaining height.
                h -= menuBanner.getHeight();
            } else if (menuId == MENU_EXIT_CONFIRM) {
                menu.add(1, 1, 3);
                menu.add(Platform.getString(13), null, 1);
                menu.add(2, 0);
                menu.add(7, 1); 
                menu.add(0, 1, Platform.getString(7), null, -1);
            } else if (menuId == MENU_PAUSE) {
                menu.add(0, 5, 0);
                menu.add(Platform.getString(10), null, 1);
                menu.add(0, 0);
                menu.add(13, 1);
                menu.add(0, 0, Platform.getString(97), null, 107);
                addOptionItems(menu);
            } else if (menuId == MENU_OPTIONS) {
                menu.add(0, 5, 0);
                menu.add(Platform.getString(4), null, 1);
                menu.add(0, 0);
                menu.add(5, 1);
                menu.add(0, 0, Platform.getString(11), null, MENU_NEW_GAME_CONFIRM);
                addOptionItems(menu);
                // The language entry appears only when there is more than one language to choose
                // from.
                if (Platform.getLanguages().length > 1) {
                    menu.add(3, 0, Platform.getString(5), null, MENU_LANGUAGE);
                }
            } else if (menuId == MENU_LANGUAGE) {
                String[][] entries = Platform.getLanguages();
                menu.add(0, entries.length, 3);
                menu.add(Platform.getString(5), null, 1);
                menu.add(0, 0);
                menu.add(5, 1);
                for (int n = entries.length; --n >= 0;) {
                    menu.add(n, 0, entries[n][0], null, 101);
                }
            } else if (menuId == MENU_NEW_GAME_CONFIRM) {
                menu.add(1, 1, 0);
                menu.add(Platform.getString(11), null, 1);
                menu.add(2, 0);
                menu.add(7, 1);
                menu.add(0, 1, Platform.getString(12), null, -1);
            } else if (menuId == MENU_HELP) {
                menu.add(0, 3, 0);
                menu.add(Platform.getString(8), null, 1);
                menu.add(0, 0);
                menu.add(5, 1);
                menu.add(0, 0, Platform.getString(15), null, MENU_HELP_GOAL);
                menu.add(1, 0, Platform.getString(19), null, MENU_HELP_CONTROLS);
                menu.add(2, 0, Platform.getString(21), null, MENU_HELP_TIPS);
            } else if (menuId == MENU_ABOUT) {
                
                // The about page is a simple title-and-body menu with a picture and one more text
                // line below.
                menu = buildSimpleMenu(9, 23);
                
                sideImage = Resources.loadImage(131418);
                menu.add(1, 1, null, new Image[]{sideImage}, -1);
                menu.add(2, 1, Platform.getString(24), null, -1);
            } else if (menuId == MENU_HELP_GOAL) {
                menu = buildSimpleMenu(15,16);
            } else if (menuId == MENU_HELP_CONTROLS) {
                menu = buildSimpleMenu(19,20);
            } else if (menuId == MENU_HELP_TIPS) {
                menu = buildSimpleMenu(21,22);
            } else if (menuId == MENU_SCORES) {
                // Created with its header only; showScores adds the score rows each time it is
                // entered.
                menu.add(1, 3, 0);
                menu.add(Platform.getString(TEXT_HIGH_SCORES), null, 1);
                menu.add(5, 1);
            }
            menus[menuId] = menu;
            menus[menuId].layout(Platform.getWidth(), h);
        }
    }
    /**
     * Adds one row per ranking entry, from the last to the first. Each row formats string 231 with
     * the rank n + 1 and that score, and the menu is then laid out again.
     */
    private static final void showScores() {
        String s = Platform.getString(TEXT_GAME_SCORE);
        for (int n = RANK_HIGH; --n >= 0;) {
            menus[MENU_SCORES].add(n, 1, Platform.format(s, new String[]{
                Integer.toString(n + 1), Integer.toString(rankScores[n])}), null, -1);
        }
        menus[MENU_SCORES].layout(Platform.getWidth(), Platform.getHeight());
    }
   
    /**
     * A title and body page with a Back command, shared by the about page and the three help
     * pages.
     */
    private static Menu buildSimpleMenu(int title, int body) {
        Menu m = new Menu();
        m.add(1, 3, 0); 
        m.add(Platform.getString(title), null, 1); 
        m.add(0, 1, Platform.getString(body), null, -1); 
        m.add(5, 1); 
        return m;
    }    
    /**
     * Adds the volume item (value 106) and the hints item (value 108). The two-entry text list is
     * indexed by the GV_HINTS value that updateOptionValues sets.
     */
    private static final void addOptionItems(Menu menu) { 
        String [] on_off = new String[] {Platform.getString(27),Platform.getString(28)};
        menu.add(1,Platform.getString(29),null,0,5, 106);
        menu.add(2,Platform.getString(14),null,on_off,null,108);
        updateOptionValues();
    }
    /**
     * Built during onPhase before any loading, since it is the first screen without a valid save.
     * Item n is language row n, so the selected index can look up Platform.getLanguages()
     * directly.
     */
    private static final void buildFirstMenu() {
        String[][] entries = Platform.getLanguages();
        menus[MENU_FIRST_LANGUAGE] = new Menu();
        menus[MENU_FIRST_LANGUAGE].add(0, entries.length, 3);
        menus[MENU_FIRST_LANGUAGE].add(0, 0);
        for (int n = entries.length; --n >= 0;) {
            menus[MENU_FIRST_LANGUAGE].add(n, 0, entries[n][0], null, 100);
        }
        menus[MENU_FIRST_LANGUAGE].setStyle(textStyles[STYLE_BLACK]);
        menus[MENU_FIRST_LANGUAGE].backColor = 0x90C0D6;
        menus[MENU_FIRST_LANGUAGE].layout(Platform.getWidth(), Platform.getHeight());
    }
    /**
     * Needs images[1], so it must run after loading step 10 has filled images.
     */
    private static final void buildSecondMenu() {
        menus[MENU_SOUND_PROMPT] = new Menu();
        menus[MENU_SOUND_PROMPT].add(1, 2, 3);
        menus[MENU_SOUND_PROMPT].add(2, 0);
        menus[MENU_SOUND_PROMPT].add(7, 1); 
        menus[MENU_SOUND_PROMPT].add(0, 1, null, new Image[]{images[1]}, -1);
        menus[MENU_SOUND_PROMPT].add(1, 1, Platform.getString(30), null, -1);
        menus[MENU_SOUND_PROMPT].setStyle(textStyles[STYLE_BLACK]);
        menus[MENU_SOUND_PROMPT].layout(Platform.getWidth(), Platform.getHeight());
    }
    
    /**
     * Index of the third style in textStyles, used by the two startup menus.
     */
    private static final int STYLE_BLACK              = 2;
}
