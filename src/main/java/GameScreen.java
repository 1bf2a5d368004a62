/*
 * Runs a full-screen canvas game in which a background thread repaints every 100 ms, and paint
 * dispatches on the current screen id to that screen's draw method and then, if a key is pending,
 * to its input handler. Screen changes go through setScreen; a change that asks to save shows the
 * loading screen, which runs one numbered init step per frame until step 9 switches to the target.
 * During play each frame draws the prerendered map buffer and then the actors, pickups and
 * effects, and each of those draw passes also advances its own state machines and collision checks
 * through shared vectors and the shared curActor and otherActor fields. Stage progress and high
 * scores are packed with data streams into the "map" and "fen" records, and input is a single
 * pendingKey that keyPressed sets and that keyReleased or the consuming handler clears.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameScreen extends Canvas implements Runnable {
    /**
     * Raw key codes compared directly with pendingKey. keyPressed stores the code unmapped, with
     * no getGameAction call, so these negative values must equal the codes the device sends for
     * its arrow, centre and soft keys.
     */
    private final byte keyUp = -1;
    private final byte keyDown = -2;
    private final byte keyLeft = -3;
    private final byte keyRight = -4;
    private final byte keyFire = -5;
    private final byte keyLeftSoft = -6;
    private final byte keyRightSoft = -7;
    /**
     * Character codes of '0' to '9', the same values as Canvas.KEY_NUM0 to KEY_NUM9; keyStar and
     * keyHash below are the codes of '*' and '#'.
     */
    private final byte KEY_NUM0 = 48;
    private final byte KEY_NUM1 = 49;
    private final byte KEY_NUM2 = 50;
    private final byte KEY_NUM3 = 51;
    private final byte KEY_NUM4 = 52;
    private final byte KEY_NUM5 = 53;
    private final byte KEY_NUM6 = 54;
    private final byte KEY_NUM7 = 55;
    private final byte KEY_NUM8 = 56;
    private final byte KEY_NUM9 = 57;
    private final byte keyStar = 42;
    private final byte keyHash = 35;

    // --- Screen ids ---
    private final byte screenLogo = 50;
    /**
     * Screen ids held in screen, nextScreen and prevScreen. paint, releaseImages, setScreen and
     * drawLoading each switch on them, so a new screen needs a case in every one of those that
     * applies to it.
     */
    private final byte screenQuit = 59;
    private final byte screenEnding = 51;
    private final byte screenMenu = 52;
    private final byte screenHelp = 53;
    private final byte screenAbout = 54;
    private final byte screenRecords = 55;
    private final byte screenPause = 56;
    private final byte screenGame = 57;
    private final byte screenLoading = 58;

    /**
     * Layout size for everything drawn; frameBuffer is created at this size, and drawSprite culls
     * against 239 and 319, one less than these.
     */
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;
    public static final int HALF_WIDTH = 120;
    public static final int HALF_HEIGHT = 160;
    /**
     * Caps used when a life is refilled and when hp and energy pickups are clamped, and the
     * denominators of the HUD bars in drawHud.
     */
    private final int maxHp = 100;
    private final int maxEnergy = 200;
    /**
     * Used only by drawOutlinedText.
     */
    private final Font font =
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Source for randomRange, which is the only reader of this generator.
     */
    private Random random = new Random();
    /**
     * Scratch holding the latest randomRange result in AI and drop code; its value means nothing
     * between calls.
     */
    private int roll;
    /**
     * True when the "map" record was read as non-null; the main menu lets the cursor stop on entry
     * 1 only when this is set.
     */
    private boolean hasMapData;
    /**
     * Raw "map" record: one byte for mapIndex followed by one byte for stage, as written by
     * advanceStage and read back by the menu's entry 1.
     */
    private byte[] mapData;
    /**
     * Raw "fen" record: a run of ints read in index order into scores.
     */
    private byte[] saveData;
    /**
     * Set by pause and cleared only by fire or 5 in clearPause; while set, paint draws nothing but
     * the resume prompt.
     */
    private boolean paused = false;
    /**
     * Stops the run loop from repainting and counting frames; set by pause and cleared by resume.
     * It is volatile because the lifecycle callbacks and the loop thread both touch it.
     */
    private volatile boolean suspended = false;
    /**
     * Screens that draw on demand (resume prompt, help, records, pause menu) skip drawing while
     * this is false; their handlers set it after changing anything those screens show.
     */
    private boolean needRedraw;
    /**
     * Last pressed key code, or 0 for none. A handler sets it to 0 to consume a press; branches
     * that leave it set act again on every frame until keyReleased clears it.
     */
    private int pendingKey;
    /**
     * Screen now drawn; nextScreen is the target the loading screen switches to at step 9, and
     * prevScreen is where help and about return on the right soft key.
     */
    private byte screen;
    private byte nextScreen;
    private byte prevScreen;
    /**
     * Counted up by the run loop once per pass and reset to 0 on screen changes; it drives logo
     * timing, blinking, and animation parity through modulo checks.
     */
    private int frameTick;
    /**
     * Scratch holding the top byte of the terrainFlags cell most recently read by movement and
     * collision code.
     */
    private int tileType;
    private int scrollX;
    private SoundManager sound;
    /**
     * When false, the per-frame sound.tick calls and the sound.pause calls are skipped; it is
     * toggled from the logo choice, the main menu and the pause menu.
     */
    private boolean soundOn = true;
    /**
     * Route-map stop positions indexed [mapIndex][stage] as {x, y}; drawGame's intro screen draws
     * markers at these points, so both dimensions must cover every mapIndex and stage (0 to 3).
     */
    private final int[][][] routeMarkers = {
            {{162, 150}, {155, 176}, {161, 203}, {163, 222}},
            {{147, 221}, {129, 219}, {119, 206}, {104, 191}},
            {{99, 170}, {101, 147}, {107, 132}, {107, 114}},
            {{122, 97}, {139, 91}, {155, 100}, {171, 120}}};
    /**
     * Each image array is filled lazily by its screen's setup and set to null by releaseImages;
     * draw methods index these arrays directly, so a screen's images must be loaded before it is
     * drawn.
     */
    private Image[] logoImages = null;
    private Image[] qImages = null;
    private Image[] startImages = null;
    private Image[] mapImages = null;
    private Image[] tileImages = null;
    private Image[] npcImages = null;
    private Image[] uiImages = null;
    private Image[] overImages = null;
    /**
     * Off-screen image holding the map background, tiles and right-edge frame drawn by renderMap;
     * it is copied to the screen each game frame and reused as the backdrop of the pause menu.
     */
    private Image frameBuffer;
    private Graphics bufferGraphics;
    /**
     * Set by loadMap so that the next drawMapFrame calls renderMap once; otherwise the buffer is
     * reused unchanged every frame.
     */
    private boolean mapDirty;
    /**
     * Per-map cells [row][col] from the map file. Bits 24 to 31 hold the tile type read by
     * movement and collision code, and bits 8 to 15 hold a tile animation id where 0 means none
     * and any other value is a 1-based index into tileAnims.
     */
    private int[][] terrainFlags;
    /**
     * Tile animations [anim][frame], each frame a flat list of triples: a spriteTable row, an x
     * offset and a y offset.
     */
    private short[][][] tileAnims;
    /**
     * Position tables have rows {image slot, srcX, srcY, width, height, optional flip}; the
     * matching sprite definitions, indexed [id][state][frame], hold triples of position row, x
     * offset and y offset, and drawSpriteFrame joins the two.
     */
    private short[][] startPos;
    private short[][][][] startSpriteDefs;
    private short[][] uiPos;
    private short[][][][] uiSpriteDefs;
    private short[][] npcPos;
    private short[][][][] npcItemDefs;
    /**
     * The player is one Actor in actors; curActor and otherActor are loop variables shared by the
     * update passes, and each new* field keeps the last object its spawn method created.
     */
    private Actor player;
    private Actor curActor;
    private Actor newBullet;
    private Actor newActor;
    private Actor newDrop;
    private Actor otherActor;
    /**
     * Single kind-7 Actor reused across stages and added to actors only on stage 3, where it
     * periodically produces enemies.
     */
    private Actor spawner;
    /**
     * actors holds the player, the spawner and every NPC; effects holds shots and other moving
     * effects; drops holds pickups. Each list is cleared by loadGameSprites at the start of a
     * stage.
     */
    private Vector actors;
    private Vector effects;
    private Vector drops;
    /**
     * Map 0 to 3 and stage 0 to 3 within it; together they index spawn tables, route markers and
     * map file names, and advanceStage moves them forward.
     */
    private byte mapIndex;
    private byte stage;
    /**
     * High scores, eight slots kept in descending order by saveScore and persisted as ints in the
     * "fen" record.
     */
    private int[] scores;
    /**
     * 0 while playing, 1 after a stage is cleared, -1 after game over; drawGame runs drawEndAnim
     * while this is non-zero and stops random spawns.
     */
    private int endState;
    /**
     * endTimer counts frames spent with only the player left; endAnim is the frame of the clear or
     * game-over animation.
     */
    private int endTimer;
    private int endAnim;
    /**
     * Frames the player has stood idle, which starts the idle animation; handleGameInput resets it
     * on every accepted key.
     */
    private int idleCounter;
    /**
     * Subtracted from world positions to get screen positions; loadMap sets both to 0.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Index of the logo image shown; phase 1 waits for the sound choice instead of advancing on a
     * timer.
     */
    private int phase;
    /**
     * Page of the two-page quit screen.
     */
    private int quitPage;
    /**
     * Step counter for the loading screen's init functions; setScreen resets it and each step
     * function increments it once per frame.
     */
    private int initStep;
    private int menuSel;
    /**
     * False during the route-map intro before each stage; game input and the game-world update are
     * skipped until it turns true.
     */
    private boolean gameReady;
    private int markerCount;
    private int introTimer;
    /**
     * Main menu cursor, 0 to maxSelRow; entry 1 continues from the saved map record.
     */
    private int selIndex;
    /**
     * Visibility of the press-a-key image, flipped on even frames until the menu is revealed.
     */
    private boolean blink;
    /**
     * False until the first key press on the main menu, which swaps the blinking prompt for the
     * item list.
     */
    private boolean startReady;
    /**
     * 0 shows the help index with selRow as the cursor, and 1 to 3 show a help page; scroll1 to
     * scroll3 hold the first visible strip of each page.
     */
    private int subMenu;
    private int selRow;
    private int scroll1;
    private int scroll2;
    private int scroll3;
    /**
     * X position of the ending credits strips, moved 1 px left each frame.
     */
    private int slideX;
    /**
     * 0 tells the next loadGameSprites to reset lives, score, hp, energy and weapon; it then
     * becomes 1 so those carry over into later stages.
     */
    private int firstInit;
    /**
     * Bar lengths in pixels, 0 to 30, computed each HUD draw.
     */
    private int hpBarLen;
    private int mpBarLen;
    private final int maxSelRow = 7;
    /**
     * Frames left until the next random kind-6 spawn.
     */
    private int spawnDelay;
    /**
     * Score at which the next extra life is awarded; it starts at 30000 and grows by 30000 per
     * award.
     */
    private int scoreGoal;
    private GameMIDlet midlet;

    // --- Sprite drawing temporaries ---
    private int spriteId;
    private int offsetX;
    private int offsetY;
    private int flipMode;
    /**
     * Tile sprite rows {tileImages slot, srcX, srcY, width, height, optional flip}; renderMap
     * reads the flip only when a row has six entries, so every row here draws unflipped.
     */
    private final short[][] spriteTable = {
            {0, 0, 16, 8, 16}, {0, 0, 0, 8, 16}, {0, 8, 0, 8, 16}, {0, 8, 16, 8, 16}, {0, 16, 0, 8, 16}, {0, 16, 16, 8, 16}, {0, 24, 0, 8, 16}, {0, 24, 16, 8, 16}, {1, 0, 0, 8, 16}, {1, 0, 16, 8, 16}, {1, 0, 32, 8, 16}, {1, 8, 16, 8, 16}, {1, 16, 32, 8, 16}, {1, 16, 16, 8, 16}, {1, 8, 32, 8, 16}, {1, 8, 0, 8, 16}, {1, 16, 0, 8, 16}, {3, 0, 0, 8, 16}, {3, 24, 16, 8, 16}, {3, 0, 16, 8, 16}, {3, 16, 16, 8, 16}, {3, 16, 0, 8, 16}, {3, 8, 0, 8, 16}, {3, 24, 0, 8, 16}, {3, 8, 16, 8, 16}, {2, 8, 0, 8, 16}, {2, 16, 0, 8, 16}, {2, 8, 16, 8, 16}, {2, 16, 16, 8, 16}, {2, 0, 0, 8, 16}, {2, 0, 16, 8, 16},

    };

    /**
     * Sets up the frame buffer and UI images before anything draws, because the loading screen and
     * HUD take sprites from uiImages. It enters the logo screen directly without a loading pass,
     * and the thread starts last so the first repaint already sees that screen.
     */
    public GameScreen(GameMIDlet midlet) {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.frameBuffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
        this.bufferGraphics = this.frameBuffer.getGraphics();
        sound = new SoundManager();
        loadUiImages();
        setScreen(screenLogo, false);
        new Thread(this).start();
    }


    /**
     * Two ways in. With save true, the change is deferred through the loading screen, whose step
     * function for next does the setup over several frames. With save false, any one-time setup
     * runs now and the screen switches at once.
     */
    public void setScreen(byte next, boolean save) {

        // initStep 0 makes the target's step function start from its first step; drawLoading must
        // have a case for next, or the loading screen stays up.
        if (save) {
            frameTick = 0;
            initStep = 0;
            prevScreen = screen;
            nextScreen = next;
            screen = screenLoading;
        } else {
            // Immediate path: only these screens need setup, and any other id simply becomes
            // current with the images it already has.
            switch (next) {
                case screenLogo:
                    loadLogos();
                    break;
                case screenHelp:
                    resetHelp();
                    break;
                case screenAbout:
                    // No setup here; drawSpInfo uses startImages[4], which only the menu or
                    // records loading steps put in place.
                    idleStep();
                    break;
                case screenRecords:
                    initRecords(false);
                    break;
                case screenPause:
                    resetMenuIndex();
                    break;
                case screenQuit:
                    loadQImages();
                    break;
                default:
                    break;
            }
            // prevScreen records the screen being left, so help and about can return to it with
            // the right soft key.
            frameTick = 0;
            prevScreen = screen;
            screen = next;
        }
    }

    /**
     * Drawing and input share this call: a screen's input is handled after its frame is drawn,
     * once per repaint, so keys act on the paint thread rather than inside keyPressed.
     */
    public void paint(Graphics g) {

        // While paused only the prompt is shown, and clearPause checks the pending key on the same
        // pass.
        if (paused) {
            drawResumePrompt(g);
            clearPause();
            return;
        }

        // Any screen id not listed draws nothing, leaving the last frame on the display.
        switch (screen) {
            case screenLogo:
                drawLogos(g);
                if (pendingKey != 0) {
                    handleLogoInput();
                }
                break;
            case screenEnding:
                drawSlide(g);
                if (pendingKey != 0) {
                    updateNothing();
                }
                break;
            case screenMenu:
                drawStartScreen(g);
                if (pendingKey != 0) {
                    handleStartInput();
                }
                break;
            case screenHelp:
                drawHelp(g);
                if (pendingKey != 0) {
                    handleHelpInput();
                }
                break;
            case screenAbout:
                drawSpInfo(g);
                if (pendingKey != 0) {
                    handleBack();
                }
                break;
            case screenRecords:
                drawRecords(g);
                if (pendingKey != 0) {
                    handleRecordsInput();
                }
                break;
            case screenPause:
                drawPauseMenu(g);
                if (pendingKey != 0) {
                    handlePauseInput();
                }
                break;
            case screenGame:
                drawGame(g);
                if (pendingKey != 0) {
                    handleGameInput();
                }
                break;
            case screenLoading:
                drawLoading(g);
                if (pendingKey != 0) {
                    updateLoading();
                }
                break;
            case screenQuit:
                drawQScreen(g);
                if (pendingKey != 0) {
                    handleQInput();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drops the image references of the screen being left and stops music for screens that play
     * it; call this before switching away, since that screen's draw method indexes the arrays
     * directly.
     */
    public void releaseImages(byte s) {
        switch (s) {
            case screenLogo:
                logoImages = null;
                break;
            case screenEnding:
                overImages = null;
                sound.stop();
                break;
            case screenMenu:
                startImages = null;
                sound.stop();
                break;
            case screenGame:
                mapImages = null;
                tileImages = null;
                npcImages = null;
                sound.stop();
                break;
            case screenQuit:
                qImages = null;
                break;
            default:
                break;
        }
        // Requests collection after every release so the freed images can be reclaimed before the
        // next screen loads its own.
        System.gc();
    }

    /**
     * Paints only once per needRedraw: a black screen with the prompt string centred in the
     * outlined style.
     */
    private void drawResumePrompt(Graphics g) {
        if (needRedraw) {
            g.setColor(0x0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            drawOutlinedText(g, "5\u53F7\u952E\u7EE7\u7EED\u6E38\u620F",
                    HALF_WIDTH, HALF_HEIGHT, 0x436985, 0xFFFFFF,
                    Graphics.HCENTER | Graphics.BASELINE);
            needRedraw = false;
        }
    }

    /**
     * Only fire or 5 clears pause; needRedraw is set so that screens which draw on demand repaint
     * when play resumes.
     */
    private void clearPause() {
        if (pendingKey == keyFire || pendingKey == KEY_NUM5) {
            paused = false;
            needRedraw = true;
            pendingKey = 0;
        }
    }

    /**
     * Loads logo1 to logo5 once per array lifetime and always restarts from the first image.
     */
    private void loadLogos() {
        if (logoImages == null) {
            logoImages = new Image[5];
            for (int i = 0; i < logoImages.length; i++) {
                logoImages[i] = loadImage(
                        "/image/logo/logo" + (i + 1) + ".png");
            }
        }
        phase = 0;
    }

    /**
     * Each logo stays until frameTick passes 12, so about 13 frames, except phase 1, which waits
     * for handleLogoInput. After the fifth, the logo images are freed and the menu loads through
     * the loading screen.
     */
    private void drawLogos(Graphics g) {
        if (phase < logoImages.length) {
            g.setColor(0x0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.drawImage(logoImages[phase], HALF_WIDTH, HALF_HEIGHT,
                    Graphics.VCENTER | Graphics.HCENTER);
            // The reset of frameTick gives the next logo its full 13 frames.
            if (phase != 1 && frameTick > 12) {
                phase++;
                frameTick = 0;
            }
        } else {
            releaseImages(screenLogo);
            setScreen(screenMenu, true);
        }
    }

    /**
     * Arrow keys are consumed with no effect; only the sound choice on phase 1 matters.
     */
    private void handleLogoInput() {
        if (pendingKey == keyLeft || pendingKey == KEY_NUM4) {
            pendingKey = 0;
        } else if (pendingKey == keyRight || pendingKey == KEY_NUM6) {
            pendingKey = 0;
        } else if (pendingKey == keyDown || pendingKey == KEY_NUM2) {
            pendingKey = 0;
        } else if (pendingKey == keyUp || pendingKey == KEY_NUM8) {
            pendingKey = 0;
        } else if (pendingKey == keyFire || pendingKey == KEY_NUM5
                || pendingKey == keyLeftSoft) {
            // On the choice page, fire, 5 or the left soft key turns sound on and advances; on
            // other pages the key is just consumed.
            if (phase == 1) {
                phase++;
                frameTick = 0;
                soundOn = true;
            }
            pendingKey = 0;
        } else if (pendingKey == keyRightSoft) {
            // The right soft key on the choice page turns sound off for the session before
            // advancing.
            if (phase == 1) {
                phase++;
                frameTick = 0;
                soundOn = false;
            }
            pendingKey = 0;
        }
    }

    /**
     * Loads Q1 and Q2 once per array lifetime and always starts on the first page.
     */
    private void loadQImages() {
        if (qImages == null) {
            qImages = new Image[2];
            for (int i = 0; i < qImages.length; i++) {
                qImages[i] = loadImage(
                        "/image/logo/Q" + (i + 1) + ".png");
            }
        }
        quitPage = 0;
    }

    /**
     * Draws the current page centred on black; nothing is drawn once quitPage runs past the loaded
     * images.
     */
    private void drawQScreen(Graphics g) {
        if (quitPage < qImages.length) {
            g.setColor(0x0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.drawImage(qImages[quitPage], HALF_WIDTH, HALF_HEIGHT,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Two-page quit confirmation: the right soft key moves forward to exit, and fire, 5 or the
     * left soft key moves back or opens the link, depending on the page.
     */
    private void handleQInput() {
        if (pendingKey != keyFire && pendingKey != KEY_NUM5
                && pendingKey != keyLeftSoft) {
            // Page 0 to page 1; on page 1 the music stops and the application exits.
            if (pendingKey == keyRightSoft) {
                switch (quitPage) {
                    case 0:
                        quitPage = 1;
                        break;
                    case 1:
                        sound.stop();
                        GameMIDlet.exit();
                        break;
                    default:
                        break;
                }
                pendingKey = 0;
            }
        } else {
            // On page 0 the quit images are freed and the menu loads through the loading screen,
            // which is needed because the menu's images were released when quit was chosen.
            switch (quitPage) {
                case 0:
                    releaseImages(screenQuit);
                    setScreen(screenMenu, true);
                    break;
                case 1:
                    // Asks the platform to open a fixed link and prints whether it must exit
                    // first; the code exits afterwards either way, and any exception is printed
                    // rather than stopping the exit.
                    try {
                        boolean ok = midlet.platformRequest(
                                "http://go.portal.example/gcomm1/portal/spchannel.do?url="
                                        + "http://games.portal.example/wap/s.do?j=3channel");
                        System.out.println(ok);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    sound.stop();
                    GameMIDlet.exit();
                    break;
                default:
                    break;
            }
            pendingKey = 0;
        }
    }

    /**
     * The about screen needs no setup, so this step is empty.
     */
    private void idleStep() {
    }

    /**
     * Needs startImages[4], which the loading steps of the menu and the records screen load.
     */
    private void drawSpInfo(Graphics g) {
        g.setColor(0x0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(startImages[4], HALF_WIDTH, HALF_HEIGHT,
                Graphics.VCENTER | Graphics.HCENTER);
        drawSoftKeys(g, -1, 1);
    }

    /**
     * Only the right soft key leaves; screen is set directly, so no setup runs and frameTick keeps
     * counting.
     */
    private void handleBack() {
        if (pendingKey == keyRightSoft) {
            screen = prevScreen;
            pendingKey = 0;
        }
    }

    /**
     * Resets the index page; each page's scroll position resets when that page is opened from the
     * index.
     */
    private void resetHelp() {
        selRow = 0;
        subMenu = 0;
    }

    /**
     * Draws only when needRedraw is set. The index shows three titles at x 50, 100 and 150 with
     * two cursor sprites at x = 51 + selRow * 50; for selRow 2 both sit at x 151.
     */
    private void drawHelp(Graphics g) {
        if (needRedraw) {
            needRedraw = false;
            g.setColor(0x0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            switch (subMenu) {
                case 0:
                    // Cursor sprites at y 103 and 203 bracket the highlighted title.
                    drawSprite(g, uiImages[6], 0, 61, 16, 64, 50, 128, 0, 0);
                    drawSprite(g, uiImages[7], 0, 55, 16, 64, 100, 128, 0, 0);
                    drawSprite(g, uiImages[8], 0, 40, 16, 64, 150, 128, 0, 0);
                    drawSprite(g, uiImages[3], 48, 4, 14, 14, 51 + selRow * 50,
                            103, 0, 0);
                    drawSprite(g, uiImages[3], 48, 4, 14, 14, 51 + selRow * 50,
                            203, 0, 0);
                    drawSoftKeys(g, 1, 1);
                    break;
                case 1:
                    // A page shows 9 strips, each 13 px wide, taken from its help image starting
                    // at strip scroll1 and placed 20 px apart from x 10. With scroll1 3, source x
                    // runs from 55 (16 + 3 * 13) through 159 (16 + 11 * 13).
                    for (int i = scroll1; i < scroll1 + 9; i++) {
                        drawSprite(g, uiImages[6], 16 + i * 13, 0, 13,
                                188, 10 + (i - scroll1) * 20, 66, 0, 0);
                    }
                    drawSoftKeys(g, -1, 1);
                    break;
                case 2:
                    for (int i = scroll2; i < scroll2 + 9; i++) {
                        drawSprite(g, uiImages[7], 16 + i * 13, 0, 13,
                                176, 10 + (i - scroll2) * 20, 72, 0, 0);
                    }
                    drawSoftKeys(g, -1, 1);
                    break;
                case 3:
                    for (int i = scroll3; i < scroll3 + 9; i++) {
                        drawSprite(g, uiImages[8], 16 + i * 13, 0, 13,
                                143, 10 + (i - scroll3) * 20, 89, 0, 0);
                    }
                    drawSoftKeys(g, -1, 1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Left and right move the index cursor or scroll the open page; those branches leave
     * pendingKey set, so a held key keeps moving one step per frame until the limit.
     */
    private void handleHelpInput() {
        if (pendingKey == keyLeft || pendingKey == KEY_NUM4) {
            switch (subMenu) {
                case 0:
                    if (selRow > 0) {
                        selRow--;
                        needRedraw = true;
                    }
                    break;
                case 1:
                    if (scroll1 > 0) {
                        scroll1--;
                        needRedraw = true;
                    }
                    break;
                case 2:
                    if (scroll2 > 0) {
                        scroll2--;
                        needRedraw = true;
                    }
                    break;
                case 3:
                    if (scroll3 > 0) {
                        scroll3--;
                        needRedraw = true;
                    }
                    break;
                default:
                    break;
            }
        } else if (pendingKey == keyRight || pendingKey == KEY_NUM6) {
            switch (subMenu) {
                case 0:
                    if (selRow < 2) {
                        selRow++;
                        needRedraw = true;
                    }
                    break;
                case 1:
                    // Scroll limits of 10, 7 and 8 are the largest start strips for each page;
                    // page 1 at 10 shows strips 10 to 18.
                    if (scroll1 < 10) {
                        scroll1++;
                        needRedraw = true;
                    }
                    break;
                case 2:
                    if (scroll2 < 7) {
                        scroll2++;
                        needRedraw = true;
                    }
                    break;
                case 3:
                    if (scroll3 < 8) {
                        scroll3++;
                        needRedraw = true;
                    }
                    break;
                default:
                    break;
            }
        } else if (pendingKey == keyFire || pendingKey == KEY_NUM5
                || pendingKey == keyLeftSoft) {
            // On the index, a confirm opens the chosen page at its first strip; on a page, confirm
            // does nothing.
            switch (subMenu) {
                case 0:
                    if (selRow == 0) {
                        subMenu = 1;
                        scroll1 = 0;
                    } else if (selRow == 1) {
                        subMenu = 2;
                        scroll2 = 0;
                    } else if (selRow == 2) {
                        subMenu = 3;
                        scroll3 = 0;
                    }
                    needRedraw = true;
                    break;
                default:
                    break;
            }
            pendingKey = 0;
        } else if (pendingKey == keyRightSoft) {
            // On the index the right soft key returns to the screen that opened help; on a page it
            // goes back to the index.
            switch (subMenu) {
                case 0:
                    screen = prevScreen;
                    break;
                case 1:
                case 2:
                case 3:
                    subMenu = 0;
                    break;
                default:
                    break;
            }
            needRedraw = true;
            pendingKey = 0;
        }
    }

    /**
     * Loading-screen steps for the ending. Steps without a case do nothing, so the loading image
     * shows for ten frames before step 9 switches screens.
     */
    private void stepEndingInit() {
        switch (initStep) {
            case 2:
                if (overImages == null) {
                    overImages = new Image[2];
                }
                break;
            case 3:
                if (overImages[0] == null) {
                    overImages[0] = loadImage("/image/ui/over.png");
                }
                if (overImages[1] == null) {
                    overImages[1] = loadImage("/image/ui/over_z.png");
                }
                break;
            case 4:
                // Strips start at x 180 (320 - 140) and slide off the left edge.
                slideX = SCREEN_HEIGHT - 140;
                break;
            case 6:
                // Ending track, started before the switch so it is already playing when the slide
                // begins.
                sound.play(5);
                break;
            // Last step: the target becomes current and frameTick restarts.
            case 9:
                screen = nextScreen;
                frameTick = 0;
                break;
            default:
                break;
        }
        initStep++;
    }

    /**
     * Draws ten 13 px strips from over_z at slideX + i * 20, then over.png on top. slideX drops 1
     * px per frame from 180 until it reaches -111, 291 moves, and on the frame after that the
     * ending images are freed and the menu loads.
     */
    private void drawSlide(Graphics g) {
        g.setColor(0x0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        for (int i = 0; i < 10; i++) {
            drawSprite(g, overImages[1], i * 13, 0, 13, 133,
                    slideX + i * 20, 93, 0, 0);
        }
        g.drawImage(overImages[0], 0, HALF_HEIGHT,
                Graphics.VCENTER | Graphics.LEFT);
        // The check runs after drawing, so the last frame at -111 is still shown before the screen
        // changes.
        if (slideX > -111) {
            slideX--;
        } else {
            releaseImages(screenEnding);
            setScreen(screenMenu, true);
        }
        if (soundOn) {
            sound.tick();
        }
    }

    /**
     * The ending accepts no input; keys are left pending.
     */
    private void updateNothing() {
    }

    /**
     * With step true, this is the loading-screen step function for the records screen: it
     * allocates all six start images, reads scores and the map record, and starts music. With step
     * false, it loads the first four start images and reads scores at once; stepStartInit uses
     * this mode.
     */
    private void initRecords(boolean step) {
        if (step) {
            switch (initStep) {
                // Allocation only; loading waits until the next step so each frame does a small
                // amount of work.
                case 1:
                    if (startImages == null) {
                        startImages = new Image[6];
                    }
                    break;
                case 2:
                    if (startImages[0] == null) {
                        startImages[0] = loadImage("/image/start/zi.png");
                    }
                    if (startImages[1] == null) {
                        startImages[1] = loadImage("/image/start/ph.png");
                    }
                    if (startImages[2] == null) {
                        startImages[2] = loadImage("/image/start/bg.png");
                    }
                    if (startImages[3] == null) {
                        startImages[3] = loadImage("/image/start/key.png");
                    }
                    if (startImages[4] == null) {
                        startImages[4] = loadImage("/image/start/spinfo.png");
                    }
                    if (startImages[5] == null) {
                        startImages[5] = loadImage("/image/start/zi2.png");
                    }
                    break;
                // Reads one int per slot in index order, so scores must already exist
                // (stepStartInit step 8 creates it). A short record makes readInt throw
                // EOFException, which is caught and printed, and the slots not reached keep their
                // old values.
                case 5:
                    saveData = RecordStorage.read("fen");
                    if (saveData != null) {
                        try {
                            ByteArrayInputStream bais =
                                    new ByteArrayInputStream(saveData);
                            DataInputStream dis = new DataInputStream(bais);
                            for (int i = 0; i < scores.length; i++) {
                                scores[i] = dis.readInt();
                            }
                            dis.close();
                            bais.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    break;
                // A missing record disables the menu's continue entry.
                case 6:
                    mapData = RecordStorage.read("map");
                    if (mapData == null) {
                        hasMapData = false;
                    } else {
                        hasMapData = true;
                    }
                    break;
                case 7:
                    sound.play(0);
                    break;
                case 9:
                    screen = nextScreen;
                    frameTick = 0;
                    break;
                default:
                    break;
            }
            initStep++;
        } else {
            // Allocates a 4-slot array only when none exists; after the menu's loading the array
            // already has six slots, so spinfo and zi2 survive this call.
            if (startImages == null) {
                startImages = new Image[4];
            }
            if (startImages[0] == null) {
                startImages[0] = loadImage("/image/start/zi.png");
            }
            if (startImages[1] == null) {
                startImages[1] = loadImage("/image/start/ph.png");
            }
            if (startImages[2] == null) {
                startImages[2] = loadImage("/image/start/bg.png");
            }
            if (startImages[3] == null) {
                startImages[3] = loadImage("/image/start/key.png");
            }
            saveData = RecordStorage.read("fen");
            if (saveData != null) {
                try {
                    ByteArrayInputStream bais =
                            new ByteArrayInputStream(saveData);
                    DataInputStream dis = new DataInputStream(bais);
                    for (int i = 0; i < scores.length; i++) {
                        scores[i] = dis.readInt();
                    }
                    dis.close();
                    bais.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Repaints only on needRedraw, but music ticks every frame. It draws the frame pieces, then
     * for each of seven columns a grade badge and the score.
     */
    private void drawRecords(Graphics g) {
        if (needRedraw) {
            needRedraw = false;
            g.setColor(0xE5ED15);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // Edge pieces every 10 px down the left side, from y 16 to y 306.
            for (int i = 16; i < SCREEN_HEIGHT - 16; i += 10) {
                drawSpriteFrame(g, startImages, 1, 0, 1, 0, i,
                        startPos, startSpriteDefs, 0);
            }
            drawSpriteFrame(g, startImages, 1, 0, 0, 0, SCREEN_HEIGHT,
                    startPos, startSpriteDefs, 0);
            drawSpriteFrame(g, startImages, 1, 0, 2, 0, 0,
                    startPos, startSpriteDefs, 0);
            drawSpriteFrame(g, startImages, 2, 0, 0, 18, HALF_HEIGHT,
                    startPos, startSpriteDefs, 0);
            drawSpriteFrame(g, startImages, 1, 1, 0, 236, 306,
                    startPos, startSpriteDefs, 0);
            drawSpriteFrame(g, startImages, 3, 0, 0, 51, 278,
                    startPos, startSpriteDefs, 0);
            g.setColor(0xEE8913);
            // Column separators at x = 77 + i * 21, so 77 for the first and 203 for the seventh.
            for (int i = 0; i < 7; i++) {
                g.drawLine(57 + i * 21 + 20, 5,
                        57 + i * 21 + 20,
                        240);
            }
            for (int i = 0; i < 7; i++) {
                // Only positive scores are shown. The badge frame is the thousand-band: up to 1000
                // is frame 0, up to 2000 frame 1, and so on, with anything above 6000 frame 6; a
                // score of 2500 gets frame 2.
                if (scores[i] > 0) {
                    if (scores[i] <= 1000) {
                        drawSpriteFrame(g, startImages, 4, 0, 0,
                                49 + i * 21 + 20,
                                230, startPos, startSpriteDefs, 0);
                    } else if (scores[i] <= 2000) {
                        drawSpriteFrame(g, startImages, 4, 1, 0,
                                49 + i * 21 + 20,
                                230, startPos, startSpriteDefs, 0);
                    } else if (scores[i] <= 3000) {
                        drawSpriteFrame(g, startImages, 4, 2, 0,
                                49 + i * 21 + 20,
                                230, startPos, startSpriteDefs, 0);
                    } else if (scores[i] <= 4000) {
                        drawSpriteFrame(g, startImages, 4, 3, 0,
                                49 + i * 21 + 20,
                                230, startPos, startSpriteDefs, 0);
                    } else if (scores[i] <= 5000) {
                        drawSpriteFrame(g, startImages, 4, 4, 0,
                                49 + i * 21 + 20,
                                230, startPos, startSpriteDefs, 0);
                    } else if (scores[i] <= 6000) {
                        drawSpriteFrame(g, startImages, 4, 5, 0,
                                49 + i * 21 + 20,
                                230, startPos, startSpriteDefs, 0);
                    } else if (scores[i] > 6000) {
                        drawSpriteFrame(g, startImages, 4, 6, 0,
                                49 + i * 21 + 20,
                                230, startPos, startSpriteDefs, 0);
                    }
                    // Digits at x = 70 + i * 21, stacked downward from y 10 with the records font
                    // (style 4).
                    drawNumber(g, scores[i],
                            50 + i * 21 + 20,
                            10, 4);
                }
            }
        }
        // Music ticks every frame even when nothing is redrawn.
        if (soundOn) {
            sound.tick();
        }
    }

    /**
     * Either soft key returns straight to the menu without setScreen, relying on the start images
     * still being loaded; needRedraw is set for the next screen that draws on demand.
     */
    private void handleRecordsInput() {
        if (pendingKey == keyRightSoft || pendingKey == keyLeftSoft) {
            screen = screenMenu;
            needRedraw = true;
            pendingKey = 0;
        }
    }

    /**
     * Loading steps for the main menu. Steps 2 and 3 allocate and load the start images, step 5
     * loads the three table pairs that persist once read, then music, the map record and the score
     * table follow; step 9 switches.
     */
    private void stepStartInit() {
        switch (initStep) {
            case 2:
                if (startImages == null) {
                    startImages = new Image[6];
                }
                break;
            case 3:
                if (startImages[0] == null) {
                    startImages[0] = loadImage("/image/start/zi.png");
                }
                if (startImages[1] == null) {
                    startImages[1] = loadImage("/image/start/ph.png");
                }
                if (startImages[2] == null) {
                    startImages[2] = loadImage("/image/start/bg.png");
                }
                if (startImages[3] == null) {
                    startImages[3] = loadImage("/image/start/key.png");
                }
                if (startImages[4] == null) {
                    startImages[4] = loadImage("/image/start/spinfo.png");
                }
                if (startImages[5] == null) {
                    startImages[5] = loadImage("/image/start/zi2.png");
                }
                break;
            // The menu opens on the blinking prompt with the cursor on the first entry.
            case 4:
                selIndex = 0;
                blink = true;
                startReady = false;
                break;
            // The npc, ui and start tables are loaded here only once; the game, pause and records
            // screens all rely on this step having run.
            case 5:
                if (npcPos == null) {
                    npcPos = loadPosTable("/data/npc_Pos.txt");
                }
                if (npcItemDefs == null) {
                    npcItemDefs = loadSpriteTable("/data/npc_nItem.txt");
                }
                if (uiPos == null) {
                    uiPos = loadPosTable("/data/ui_Pos.txt");
                }
                if (uiSpriteDefs == null) {
                    uiSpriteDefs = loadSpriteTable("/data/ui_nItem.txt");
                }
                if (startPos == null) {
                    startPos = loadPosTable("/data/start_Pos.txt");
                }
                if (startSpriteDefs == null) {
                    startSpriteDefs = loadSpriteTable("/data/start_nItem.txt");
                }
                break;
            case 6:
                sound.play(0);
                break;
            case 7:
                mapData = RecordStorage.read("map");
                if (mapData == null) {
                    hasMapData = false;
                } else {
                    hasMapData = true;
                }
                break;
            // Scores are read here, after the start images exist, so the records screen reached
            // from the menu finds everything it needs.
            case 8:
                // scores is recreated on every menu load and filled from the score record, so a
                // game over files its score among the saved ones.
                scores = new int[8];
                initRecords(false);
                break;
            case 9:
                screen = nextScreen;
                frameTick = 0;
                break;
            default:
                break;
        }
        initStep++;
    }

    /**
     * The background draws every frame. Before the first key, the prompt image shows and hides;
     * after it, the highlighted entry is drawn, with variants for entry 5 (sound on or off) and
     * entry 7 (a separate image), plus a cursor cycling through four frames by frameTick % 4.
     */
    private void drawStartScreen(Graphics g) {
        g.drawImage(startImages[2], 0, 0, 0);
        if (startReady) {
            if (selIndex == 5) {
                if (soundOn) {
                    drawSpriteFrame(g, startImages, 0, 5, 0, 210,
                            HALF_HEIGHT, startPos, startSpriteDefs, 0);
                } else {
                    drawSpriteFrame(g, startImages, 0, 5, 1, 210,
                            HALF_HEIGHT, startPos, startSpriteDefs, 0);
                }
            } else if (selIndex == 7) {
                g.drawImage(startImages[5], 203, 134, 0);
            } else {
                drawSpriteFrame(g, startImages, 0, selIndex, 0, 210,
                        HALF_HEIGHT, startPos, startSpriteDefs, 0);
            }
            drawSpriteFrame(g, startImages, 0, 7, frameTick % 4, 210,
                    HALF_HEIGHT, startPos, startSpriteDefs, 0);
        } else {
            // blink flips on even frameTick values, so the prompt alternates between shown and
            // hidden as frames go by.
            if (blink) {
                g.drawImage(startImages[3], 210, HALF_HEIGHT,
                        Graphics.VCENTER | Graphics.HCENTER);
            }
            if (frameTick % 2 == 0) {
                blink = !blink;
            }
        }
        if (soundOn) {
            sound.tick();
        }
    }

    private void handleStartInput() {
        // The first key of any kind only reveals the list and is consumed, so it never selects an
        // entry.
        if (!startReady) {
            if (pendingKey != 0) {
                startReady = true;
                pendingKey = 0;
            }
            return;
        }
        // Down lowers selIndex and wraps 0 to 7. With no saved map, 1 is skipped: from 2 the
        // cursor goes to 1 and is moved on to 0.
        if (pendingKey == keyDown || pendingKey == KEY_NUM2) {
            if (hasMapData) {
                if (selIndex > 0) {
                    selIndex--;
                } else {
                    selIndex = maxSelRow;
                }
            } else {
                if (selIndex > 0) {
                    selIndex--;
                    // Skip "continue" when no saved progress exists
                    if (selIndex == 1) {
                        selIndex = 0;
                    }
                } else {
                    selIndex = maxSelRow;
                }
            }
            pendingKey = 0;
        } else if (pendingKey == keyUp || pendingKey == KEY_NUM8) {
            // Up mirrors down: 7 wraps to 0, and with no saved map, stepping from 0 to 1 jumps to
            // 2.
            if (hasMapData) {
                if (selIndex < maxSelRow) {
                    selIndex++;
                } else {
                    selIndex = 0;
                }
            } else {
                if (selIndex < maxSelRow) {
                    selIndex++;
                    if (selIndex == 1) {
                        selIndex = 2;
                    }
                } else {
                    selIndex = 0;
                }
            }
            pendingKey = 0;
        } else if (pendingKey == keyFire || pendingKey == KEY_NUM5
                || pendingKey == keyLeftSoft) {
            switch (selIndex) {
                // A new game starts at map 0 stage 0, and firstInit 0 makes loadGameSprites reset
                // lives and score.
                case 0:
                    mapIndex = 0;
                    stage = 0;
                    firstInit = 0;
                    releaseImages(screenMenu);
                    setScreen(screenGame, true);
                    break;
                // Continue reads mapIndex then stage from the saved record. It is reachable only
                // when hasMapData is true; if reading fails, the previous values remain.
                case 1:
                    try {
                        ByteArrayInputStream bais =
                                new ByteArrayInputStream(mapData);
                        DataInputStream dis = new DataInputStream(bais);
                        mapIndex = dis.readByte();
                        stage = dis.readByte();
                        dis.close();
                        bais.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    firstInit = 0;
                    releaseImages(screenMenu);
                    setScreen(screenGame, true);
                    break;
                // Records, help and about open immediately with the start images kept, since the
                // records and about screens draw from them.
                case 2:
                    setScreen(screenRecords, false);
                    break;
                case 3:
                    setScreen(screenHelp, false);
                    break;
                case 4:
                    setScreen(screenAbout, false);
                    break;
                // Turning sound on restarts the menu track 0.
                case 5:
                    if (soundOn) {
                        sound.stop();
                        soundOn = false;
                    } else {
                        sound.play(0);
                        soundOn = true;
                    }
                    break;
                // Start images are freed before the quit screen, so going back from it reloads the
                // menu through the loading screen.
                case 6:
                    releaseImages(screenMenu);
                    setScreen(screenQuit, false);
                    break;
                // The link entry asks the platform to open the same fixed link as the quit page,
                // then stops sound and exits.
                case 7: {
                    try {
                        boolean ok = midlet.platformRequest(
                                "http://go.portal.example/gcomm1/portal/spchannel.do?url="
                                        + "http://games.portal.example/wap/s.do?j=3channel");
                        System.out.println(ok);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    sound.stop();
                    GameMIDlet.exit();
                    break;
                }
                default:
                    break;
            }
            pendingKey = 0;
        } else if (pendingKey == keyRightSoft) {
            pendingKey = 0;
        }
    }

    /**
     * The pause menu always opens on its first item.
     */
    private void resetMenuIndex() {
        menuSel = 0;
    }

    /**
     * On needRedraw it draws the last map buffer (without actors), the HUD and the panel, then
     * four items 22 px apart from x 88. The selected item uses frame 1 and the others frame 0;
     * item 2 uses entry 2 or 4 to show whether sound is on.
     */
    private void drawPauseMenu(Graphics g) {
        if (needRedraw) {
            needRedraw = false;
            // frameBuffer holds only the map layer, so actors and effects are hidden behind the
            // menu.
            g.drawImage(frameBuffer, 0, 0, 0);
            drawHud(g);
            drawSpriteFrame(g, uiImages, 2, 0, 0, 66, HALF_HEIGHT,
                    uiPos, uiSpriteDefs, 0);
            // Item x positions: 88, 110, 132, 154.
            for (int i = 0; i < 4; i++) {
                if (menuSel == i) {
                    if (i == 2) {
                        if (soundOn) {
                            drawSpriteFrame(g, uiImages, 3, 2, 1,
                                    88 + i * 22, HALF_HEIGHT, uiPos, uiSpriteDefs, 0);
                        } else {
                            drawSpriteFrame(g, uiImages, 3, 4, 1,
                                    88 + i * 22, HALF_HEIGHT, uiPos, uiSpriteDefs, 0);
                        }
                    } else {
                        drawSpriteFrame(g, uiImages, 3, i, 1,
                                88 + i * 22, HALF_HEIGHT, uiPos, uiSpriteDefs, 0);
                    }
                } else {
                    if (i == 2) {
                        if (soundOn) {
                            drawSpriteFrame(g, uiImages, 3, 2, 0,
                                    88 + i * 22, HALF_HEIGHT, uiPos, uiSpriteDefs, 0);
                        } else {
                            drawSpriteFrame(g, uiImages, 3, 4, 0,
                                    88 + i * 22, HALF_HEIGHT, uiPos, uiSpriteDefs, 0);
                        }
                    } else {
                        drawSpriteFrame(g, uiImages, 3, i, 0,
                                88 + i * 22, HALF_HEIGHT, uiPos, uiSpriteDefs, 0);
                    }
                }
            }
        }
        if (soundOn) {
            sound.tick();
        }
    }

    private void handlePauseInput() {
        if (pendingKey == keyLeft || pendingKey == KEY_NUM4) {
            if (menuSel > 0) {
                menuSel--;
                needRedraw = true;
            }
            pendingKey = 0;
        } else if (pendingKey == keyRight || pendingKey == KEY_NUM6) {
            if (menuSel < 3) {
                menuSel++;
                needRedraw = true;
            }
            pendingKey = 0;
        } else if (pendingKey == keyFire || pendingKey == KEY_NUM5
                || pendingKey == keyLeftSoft) {
            // Resume sets screen directly, so frameTick keeps counting and no stage setup runs
            // again.
            switch (menuSel) {
                case 0:
                    screen = screenGame;
                    break;
                case 1:
                    setScreen(screenHelp, false);
                    break;
                case 2:
                    if (soundOn) {
                        sound.stop();
                        soundOn = false;
                    } else {
                        // Turning sound back on restarts the map's own track, numbered mapIndex +
                        // 1.
                        sound.play(mapIndex + 1);
                        soundOn = true;
                    }
                    break;
                case 3:
                    releaseImages(screenGame);
                    setScreen(screenMenu, true);
                    break;
                default:
                    break;
            }
            needRedraw = true;
            pendingKey = 0;
        } else if (pendingKey == keyRightSoft) {
            screen = screenGame;
            needRedraw = true;
            pendingKey = 0;
        }
    }

    /**
     * Loading steps for a stage: step 1 loads the map, step 2 loads sprites and places actors,
     * then the spawn delay, music, intro state and end state are set; step 9 switches after ten
     * frames.
     */
    private void stepGameInit() {
        switch (initStep) {
            case 1:
                loadMap();
                break;
            case 2:
                loadGameSprites();
                break;
            case 5:
                spawnDelay = 100;
                break;
            case 6:
                sound.play(mapIndex + 1);
                break;
            case 7:
                gameReady = false;
                introTimer = 0;
                break;
            case 8:
                endState = 0;
                endAnim = 0;
                endTimer = 0;
                break;
            case 9:
                screen = nextScreen;
                frameTick = 0;
                break;
            default:
                break;
        }
        initStep++;
    }

    /**
     * Order matters: map buffer first, then actors, pickups and effects, with the HUD on top. Each
     * of those draw methods also updates its list after drawing, so objects appear where they were
     * before this frame's movement.
     */
    private void drawGame(Graphics g) {
        if (gameReady) {
            drawMapFrame(g);
            drawActors(g);
            drawPickups(g);
            drawEffects(g);
            drawHud(g);
            // Random kind-6 spawns run only while no end animation plays. The first one comes 100
            // frames in, and later ones follow at the per-map, per-stage period from
            // GameData.spawnDelays.
            if (endState != 0) {
                drawEndAnim(g);
            } else {
                if (spawnDelay > 0) {
                    spawnDelay--;
                } else {
                    spawnRandomNpc();
                    spawnDelay = GameData.spawnDelays[mapIndex][stage];
                }
            }
            if (soundOn) {
                sound.tick();
            }
        } else {
            // Intro route screen drawn before play: background, map title, every stop reached so
            // far and a blinking marker on the current one.
            g.drawImage(uiImages[4], 0, 0, 0);
            drawSpriteFrame(g, uiImages, 6, mapIndex, 0, 13, HALF_HEIGHT,
                    uiPos, uiSpriteDefs, 0);
            // Earlier maps show all four stops, and the current map shows stage + 1. For mapIndex
            // 1 and stage 2, map 0 shows 4 stops and map 1 shows 3, with the third blinking.
            for (int i = 0; i < mapIndex + 1; i++) {
                if (i < mapIndex) {
                    markerCount = 4;
                } else {
                    markerCount = stage + 1;
                }
                for (int j = 0; j < markerCount; j++) {
                    // The fourth stop of each map uses state 2 of the marker sprite and blinks on
                    // odd frames; the other stops use state 1 and blink on even frames.
                    if (j == 3) {
                        if (i == mapIndex && j == stage) {
                            if (frameTick % 2 == 1) {
                                drawSpriteFrame(g, uiImages, 7, 2, 0,
                                        routeMarkers[i][j][0], routeMarkers[i][j][1], uiPos, uiSpriteDefs, 0);
                            }
                        } else {
                            drawSpriteFrame(g, uiImages, 7, 2, 0,
                                    routeMarkers[i][j][0], routeMarkers[i][j][1], uiPos, uiSpriteDefs, 0);
                        }
                    } else {
                        if (i == mapIndex && j == stage) {
                            if (frameTick % 2 == 0) {
                                drawSpriteFrame(g, uiImages, 7, 1, 0,
                                        routeMarkers[i][j][0], routeMarkers[i][j][1], uiPos, uiSpriteDefs, 0);
                            }
                        } else {
                            drawSpriteFrame(g, uiImages, 7, 1, 0,
                                    routeMarkers[i][j][0], routeMarkers[i][j][1], uiPos, uiSpriteDefs, 0);
                        }
                    }
                }
            }
            // The position marker sits 10 px left of the current stop and alternates between two
            // frames with frameTick % 2.
            drawSpriteFrame(g, uiImages, 7, 0, frameTick % 2,
                    routeMarkers[mapIndex][stage][0] - 10,
                    routeMarkers[mapIndex][stage][1], uiPos, uiSpriteDefs, 0);
            // introTimer runs 0 to 30, so the intro lasts 31 frames before play begins.
            if (introTimer < 30) {
                introTimer++;
            } else {
                gameReady = true;
            }
        }
    }

    /**
     * Input is ignored during the intro and while the player is busy (canAct false), so a press
     * made during an action stays pending and acts once the action ends, unless it is released
     * first.
     */
    private void handleGameInput() {
        if (!gameReady) {
            return;
        }
        if (!player.canAct) {
            return;
        }
        // Starts a straight jump toward -x from the current x; counter holds the moveActor
        // direction that state 1 uses each frame, and range stores the start x that bounds the
        // jump.
        if (pendingKey == keyLeft || pendingKey == KEY_NUM4) {
            player.canAct = false;
            player.state = 1;
            player.frame = 0;
            player.counter = 1;
            player.range = player.posX;
            pendingKey = 0;
        } else if (pendingKey == KEY_NUM7) {
            // 7 and 1 jump diagonally (direction 13 or 14) while facing +y or -y. pendingKey stays
            // set here, so if the key is still held when the player can act again, the jump
            // repeats.
            player.canAct = false;
            player.state = 1;
            player.frame = 0;
            player.dir = 3;
            player.counter = 13;
            player.range = player.posX;
        } else if (pendingKey == KEY_NUM1) {
            player.canAct = false;
            player.state = 1;
            player.frame = 0;
            player.dir = 4;
            player.counter = 14;
            player.range = player.posX;
        } else if (pendingKey == keyRight || pendingKey == KEY_NUM6) {
            // A step toward +x is allowed only before the last column and when the next tile's
            // type is not 2. State 2 then keeps moving until the player sits centred on a type-1
            // tile; with 15 columns the limit is x 232.
            if (player.posX < terrainFlags[0].length * 16 - 8) {
                tileType = (terrainFlags[player.tileRow][player.tileCol + 1]
                        >> 24) & 0xFF;
                if (tileType != 2) {
                    player.canAct = false;
                    player.posX = player.posX + player.stepX;
                    player.state = 2;
                    player.frame = 0;
                }
            }
            pendingKey = 0;
        } else if (pendingKey == keyDown || pendingKey == KEY_NUM8) {
            // The down key and 8 move along +y, and the up key and 2 along -y. The key is not
            // consumed, so movement repeats while held, and state 0 drops back to idle on release.
            player.dir = 3;
            if (player.state != 0) {
                player.frame = 0;
            }
            player.state = 0;
            moveActor(player, 3);
        } else if (pendingKey == keyUp || pendingKey == KEY_NUM2) {
            player.dir = 4;
            if (player.state != 0) {
                player.frame = 0;
            }
            player.state = 0;
            moveActor(player, 4);
        } else if (pendingKey == keyFire || pendingKey == KEY_NUM5
                || pendingKey == keyLeftSoft) {
            // Fire starts the shot animation; the shot itself appears at frame 1 in
            // updateActorStates.
            player.state = 5;
            player.frame = 0;
            player.canAct = false;
        } else if (pendingKey == KEY_NUM3) {
            // Specials need strictly more energy than their cost: 3 costs 15 and 9 costs 80. With
            // exactly 15 energy, 3 does nothing.
            if (player.energy > 15) {
                player.energy -= 15;
                player.state = 8;
                player.frame = 0;
                player.canAct = false;
            }
        } else if (pendingKey == KEY_NUM9) {
            if (player.energy > 80) {
                player.energy -= 80;
                player.state = 9;
                player.frame = 0;
                player.canAct = false;
            }
        } else if (pendingKey == keyStar) {
            // * and # cost 5 energy and teleport to x 16 or x 208; the move happens at frame 3 of
            // state 7.
            if (player.energy > 5) {
                player.energy -= 5;
                player.state = 7;
                player.frame = 0;
                player.targetX = 16;
                player.canAct = false;
            }
        } else if (pendingKey == keyHash) {
            if (player.energy > 5) {
                player.energy -= 5;
                player.state = 7;
                player.frame = 0;
                player.targetX = 208;
                player.canAct = false;
            }
        } else if (pendingKey == keyRightSoft) {
            // The right soft key opens the pause menu immediately, keeping game images loaded.
            setScreen(screenPause, false);
            pendingKey = 0;
        }
        // Reached only for accepted input, and it restarts the count toward the idle animation.
        idleCounter = 0;
    }

    /**
     * Only these four targets have step functions; any other nextScreen leaves the loading screen
     * showing. The step runs before the frame is drawn.
     */
    private void drawLoading(Graphics g) {
        switch (nextScreen) {
            case screenEnding:
                stepEndingInit();
                break;
            case screenMenu:
                stepStartInit();
                break;
            case screenRecords:
                initRecords(true);
                break;
            case screenGame:
                stepGameInit();
                break;
            default:
                break;
        }
        // The loading image is drawn after the step, so even the frame on which step 9 switches
        // screens shows it.
        g.setColor(0x0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(uiImages[5], 238, 2, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * The loading screen ignores keys.
     */
    private void updateLoading() {
    }

    /**
     * Keeps only the current map's background image and tile slot. Maps 0 and 1 use tile slots 0
     * and 1, map 2 uses slot 3 and map 3 uses slot 2; the first column of the spriteTable rows
     * that a map's animations use must match its slot.
     */
    private void loadMap() {
        if (mapImages == null) {
            mapImages = new Image[4];
        }
        if (tileImages == null) {
            tileImages = new Image[4];
        }
        for (int i = 0; i < 4; i++) {
            if (mapIndex == i) {
                if (mapImages[i] == null) {
                    mapImages[i] = loadImage(
                            "/image/map/map" + mapIndex + "_0.png");
                }
                // Terrain and animations are per map and stage, while the background is per map:
                // mapIndex 2 and stage 1 read "/map/map2_1.txt" over "map2_0.png".
                loadMapData("/map/map" + mapIndex + "_" + stage + ".txt");
            } else {
                mapImages[i] = null;
            }
        }
        // The other slots are nulled so that only one tile sheet stays in memory.
        switch (mapIndex) {
            case 0:
                tileImages[1] = null;
                tileImages[3] = null;
                tileImages[2] = null;
                if (tileImages[0] == null) {
                    tileImages[0] = loadImage("/image/map/map0_1.png");
                }
                break;
            case 1:
                tileImages[0] = null;
                tileImages[3] = null;
                tileImages[2] = null;
                if (tileImages[1] == null) {
                    tileImages[1] = loadImage("/image/map/map1_1.png");
                }
                break;
            case 2:
                tileImages[0] = null;
                tileImages[1] = null;
                tileImages[2] = null;
                if (tileImages[3] == null) {
                    tileImages[3] = loadImage("/image/map/map2_1.png");
                }
                break;
            case 3:
                tileImages[0] = null;
                tileImages[1] = null;
                tileImages[3] = null;
                if (tileImages[2] == null) {
                    tileImages[2] = loadImage("/image/map/map3_1.png");
                }
                break;
            default:
                break;
        }
        // Forces renderMap on the next game frame and puts the camera at the origin.
        mapDirty = true;
        cameraX = 0;
        cameraY = 0;
    }

    /**
     * Rebuilds frameBuffer from the background, the tile animations and the right-edge frame
     * pieces. It runs only when mapDirty is set, so each tile keeps the animation frame chosen at
     * that moment until the next rebuild.
     */
    private void renderMap() {
        bufferGraphics.drawImage(mapImages[mapIndex], 0, 0, 0);
        for (int r = 0; r < terrainFlags.length; r++) {
            for (int c = 0; c < terrainFlags[r].length; c++) {
                int tileId = (terrainFlags[r][c] >> 8) & 0xFF;
                if (tileId != 0) {
                    // The animation frame is chosen as frameTick modulo that animation's frame
                    // count; a tile id of 3 uses tileAnims[2].
                    int frameIdx = this.frameTick % tileAnims[tileId - 1].length;
                    for (int j = 0; j < tileAnims[tileId - 1][frameIdx].length;
                         j += 3) {
                        short spr = tileAnims[tileId - 1][frameIdx][j];
                        short ox = tileAnims[tileId - 1][frameIdx][j + 1];
                        short oy = tileAnims[tileId - 1][frameIdx][j + 2];
                        short flip;
                        // A missing sixth entry means no flip, so only six-entry rows can mirror.
                        if (spriteTable[spr].length == 6) {
                            flip = spriteTable[spr][5];
                        } else {
                            flip = 0;
                        }
                        // Sprites are centred on the tile centre plus the offset. At column 2 with
                        // offset 0, an 8x16 sprite lands at x = 32 + 8 - 4 = 36.
                        drawSprite(bufferGraphics,
                                tileImages[spriteTable[spr][0]],
                                spriteTable[spr][1], spriteTable[spr][2],
                                spriteTable[spr][3], spriteTable[spr][4],
                                c * 16 + ox - (spriteTable[spr][3] >> 1) + 16 / 2,
                                r * 16 + oy - (spriteTable[spr][4] >> 1) + 16 / 2,
                                0, flip);
                    }
                }
            }
        }
        // Edge pieces run every 15 px at x 240 from y 10 to y 295, then the corner and HUD-panel
        // pieces follow.
        for (int y = 10; y < SCREEN_HEIGHT - 10; y += 15) {
            drawSpriteFrame(bufferGraphics, uiImages, 0, 0, 1,
                    SCREEN_WIDTH, y, uiPos, uiSpriteDefs, 0);
        }
        drawSpriteFrame(bufferGraphics, uiImages, 0, 0, 0,
                SCREEN_WIDTH, 0, uiPos, uiSpriteDefs, 0);
        drawSpriteFrame(bufferGraphics, uiImages, 0, 0, 2,
                SCREEN_WIDTH, SCREEN_HEIGHT, uiPos, uiSpriteDefs, 0);
        drawSpriteFrame(bufferGraphics, uiImages, 0, 1, 0,
                SCREEN_WIDTH, SCREEN_HEIGHT - 12, uiPos, uiSpriteDefs, 0);
        drawSpriteFrame(bufferGraphics, uiImages, 0, 1, 1,
                SCREEN_WIDTH, SCREEN_HEIGHT - 12 - 18, uiPos, uiSpriteDefs, 0);
        drawSpriteFrame(bufferGraphics, uiImages, 0, 2, 0,
                SCREEN_WIDTH, 247, uiPos, uiSpriteDefs, 0);
    }

    /**
     * Only the first frame after loadMap pays for renderMap; later frames copy the buffer.
     */
    private void drawMapFrame(Graphics g) {
        if (mapDirty) {
            mapDirty = false;
            renderMap();
        }
        g.drawImage(frameBuffer, 0, 0, 0);
    }

    /**
     * Loads the shared actor images, keeps only the current map's enemy and boss slots, clears the
     * three lists, places the stage-3 spawner and the player, and creates the stage's fixed NPCs.
     * Image slots are referenced by the image column of npcPos, so each slot number must match
     * that table.
     */
    private void loadGameSprites() {
        if (npcImages == null) {
            npcImages = new Image[24];
        }
        if (npcImages[0] == null) {
            npcImages[0] = loadImage("/image/npc/hero.png");
        }
        if (npcImages[2] == null) {
            npcImages[2] = loadImage("/image/npc/xq.png");
        }
        if (npcImages[3] == null) {
            npcImages[3] = loadImage("/image/npc/tx.png");
        }
        if (npcImages[5] == null) {
            npcImages[5] = loadImage("/image/npc/item.png");
        }
        if (npcImages[7] == null) {
            npcImages[7] = loadImage("/image/npc/men.png");
        }
        if (npcImages[6] == null) {
            npcImages[6] = loadImage("/image/npc/bx.png");
        }
        if (npcImages[8] == null) {
            npcImages[8] = loadImage("/image/npc/mf.png");
        }
        // Each map nulls the other maps' slots before loading its own four, keeping at most one
        // map's enemy images in memory.
        switch (mapIndex) {
            case 0:
                npcImages[11] = null;
                npcImages[12] = null;
                npcImages[13] = null;
                npcImages[14] = null;
                npcImages[15] = null;
                npcImages[16] = null;
                npcImages[17] = null;
                npcImages[18] = null;
                npcImages[19] = null;
                npcImages[21] = null;
                npcImages[22] = null;
                npcImages[23] = null;
                if (npcImages[1] == null) {
                    npcImages[1] = loadImage("/image/npc/npc1.png");
                }
                if (npcImages[9] == null) {
                    npcImages[9] = loadImage("/image/npc/npc2.png");
                }
                if (npcImages[10] == null) {
                    npcImages[10] = loadImage("/image/npc/npc3.png");
                }
                if (npcImages[20] == null) {
                    npcImages[20] = loadImage("/image/npc/boss1.png");
                }
                break;
            case 1:
                npcImages[1] = null;
                npcImages[9] = null;
                npcImages[10] = null;
                npcImages[13] = null;
                npcImages[14] = null;
                npcImages[16] = null;
                npcImages[17] = null;
                npcImages[18] = null;
                npcImages[19] = null;
                npcImages[20] = null;
                npcImages[21] = null;
                npcImages[23] = null;
                if (npcImages[11] == null) {
                    npcImages[11] = loadImage("/image/npc/npc4.png");
                }
                if (npcImages[12] == null) {
                    npcImages[12] = loadImage("/image/npc/npc5.png");
                }
                if (npcImages[15] == null) {
                    npcImages[15] = loadImage("/image/npc/npc6.png");
                }
                if (npcImages[22] == null) {
                    npcImages[22] = loadImage("/image/npc/boss2.png");
                }
                break;
            case 2:
                npcImages[1] = null;
                npcImages[9] = null;
                npcImages[10] = null;
                npcImages[11] = null;
                npcImages[12] = null;
                npcImages[15] = null;
                npcImages[17] = null;
                npcImages[18] = null;
                npcImages[19] = null;
                npcImages[20] = null;
                npcImages[21] = null;
                npcImages[22] = null;
                if (npcImages[13] == null) {
                    npcImages[13] = loadImage("/image/npc/npc7.png");
                }
                if (npcImages[14] == null) {
                    npcImages[14] = loadImage("/image/npc/npc8.png");
                }
                if (npcImages[16] == null) {
                    npcImages[16] = loadImage("/image/npc/npc9.png");
                }
                if (npcImages[23] == null) {
                    npcImages[23] = loadImage("/image/npc/boss3.png");
                }
                break;
            case 3:
                npcImages[1] = null;
                npcImages[9] = null;
                npcImages[10] = null;
                npcImages[11] = null;
                npcImages[12] = null;
                npcImages[13] = null;
                npcImages[14] = null;
                npcImages[15] = null;
                npcImages[16] = null;
                npcImages[20] = null;
                npcImages[22] = null;
                npcImages[23] = null;
                if (npcImages[17] == null) {
                    npcImages[17] = loadImage("/image/npc/npc10.png");
                }
                if (npcImages[18] == null) {
                    npcImages[18] = loadImage("/image/npc/npc11.png");
                }
                if (npcImages[19] == null) {
                    npcImages[19] = loadImage("/image/npc/npc12.png");
                }
                if (npcImages[21] == null) {
                    npcImages[21] = loadImage("/image/npc/boss4.png");
                }
                break;
            default:
                break;
        }
        // The lists are reused across stages; clearing them drops the previous stage's actors,
        // effects and pickups.
        if (actors == null) {
            actors = new Vector();
        } else {
            actors.removeAllElements();
        }
        if (effects == null) {
            effects = new Vector();
        } else {
            effects.removeAllElements();
        }
        if (drops == null) {
            drops = new Vector();
        } else {
            drops.removeAllElements();
        }
        // The spawner and player objects survive between stages, which lets the player's carried
        // values persist.
        if (spawner == null) {
            spawner = new Actor();
        }
        if (player == null) {
            player = new Actor();
        }
        // Only the fourth stage of a map has a spawner, and while it exists actors never drops to
        // just the player, so the stage clears only after the boss defeat removes it.
        if (stage == 3) {
            spawner.posX = GameData.spawnerPos[mapIndex][0];
            spawner.posY = GameData.spawnerPos[mapIndex][1];
            spawner.kind = 7;
            spawner.state = 0;
            spawner.frame = 0;
            spawner.dir = 4;
            spawner.timer = 0;
            spawner.frameCount = 0;
            updateActorPos(spawner);
            actors.addElement(spawner);
        }
        // Every stage starts the player at (216, 296), idle and facing direction 4, able to act
        // and able to be hit.
        player.posX = 216;
        player.posY = 296;
        player.width = GameData.kindStats[0][2];
        player.height = GameData.kindStats[0][3];
        player.kind = 0;
        player.state = 3;
        player.frame = 0;
        player.dir = 4;
        player.speed = GameData.kindStats[0][0];
        player.stepX = GameData.kindStats[0][1];
        player.dead = false;
        player.canAct = true;
        player.hittable = true;
        // Lives, hp, energy, weapon, score and the extra-life goal carry over between stages; they
        // are reset only when firstInit is 0.
        if (firstInit == 0) {
            player.lives = 2;
            player.score = 0;
            scoreGoal = 30000;
            player.hp = maxHp;
            player.energy = maxEnergy;
            player.weapon = 0;
            player.ammo = 0;
            firstInit = 1;
        }
        updateActorPos(player);
        actors.addElement(player);
        // Each spawn row is {kind, x, y, dir}; aiMode starts equal to dir. The kindStats row for
        // the kind supplies speed, stepX, width, height, score, frameCount, attackFrames, hp and
        // threshold at indices 0 to 8.
        for (int i = 0; i < GameData.npcSpawns[mapIndex][stage].length; i++) {
            newActor = new Actor();
            newActor.kind = GameData.npcSpawns[mapIndex][stage][i][0];
            newActor.state = 0;
            newActor.frame = 0;
            newActor.posX = GameData.npcSpawns[mapIndex][stage][i][1];
            newActor.posY = GameData.npcSpawns[mapIndex][stage][i][2];
            newActor.dir = GameData.npcSpawns[mapIndex][stage][i][3];
            newActor.aiMode = newActor.dir;
            newActor.speed = GameData.kindStats[newActor.kind][0];
            newActor.stepX = GameData.kindStats[newActor.kind][1];
            newActor.width = GameData.kindStats[newActor.kind][2];
            newActor.height = GameData.kindStats[newActor.kind][3];
            newActor.score = GameData.kindStats[newActor.kind][4];
            newActor.frameCount = GameData.kindStats[newActor.kind][5];
            newActor.attackFrames = GameData.kindStats[newActor.kind][6];
            newActor.hp = GameData.kindStats[newActor.kind][7];
            newActor.threshold = GameData.kindStats[newActor.kind][8];
            newActor.canAct = true;
            newActor.hittable = true;
            updateActorPos(newActor);
            actors.addElement(newActor);
        }
    }

    /**
     * Respawns after a lost life: back at the start position with the weapon reset. blinkTimer 20
     * gives 20 flickering frames before updateActorStates makes the player hittable again. It
     * clears dead through curActor, which is the player when this is called from
     * updateActorStates.
     */
    private void resetPlayer() {
        player.posX = 216;
        player.posY = 296;
        player.kind = 0;
        player.state = 3;
        player.frame = 0;
        player.dir = 4;
        curActor.dead = false;
        player.canAct = true;
        player.weapon = 0;
        player.ammo = 0;
        player.blinkTimer = 20;
        updateActorPos(player);
    }

    private void drawActors(Graphics g) {
        for (int i = 0; i < actors.size(); i++) {
            curActor = (Actor) actors.elementAt(i);
            if (curActor.kind == 0) {
                // The player is skipped when dead and on odd blinkTimer values, which makes it
                // flicker while the timer counts down.
                if (!curActor.dead && curActor.blinkTimer % 2 == 0) {
                    drawSpriteFrame(g, npcImages, curActor.kind,
                            curActor.state, curActor.frame, curActor.screenX,
                            curActor.screenY, npcPos, npcItemDefs, curActor.dir);
                }
            } else {
                drawSpriteFrame(g, npcImages, curActor.kind,
                        curActor.state, curActor.frame, curActor.screenX,
                        curActor.screenY, npcPos, npcItemDefs, curActor.dir);
            }
        }
        updateActorStates(g);
        // A stage clears once only the player is left and no effects remain for 26 frames
        // (endTimer 0 to 25); any new spawn in that window stops the count but does not reset it.
        if (actors.size() == 1 && effects.size() == 0) {
            if (endTimer < 25) {
                endTimer++;
            } else {
                endState = 1;
            }
        }
    }

    /**
     * Advances one frame for every actor by kind: 0 is the player, 4 is the pickup carrier, 6 the
     * random wanderer, 7 the spawner, 8 to 19 two enemy groups, and 20 to 23 bosses. Within the
     * switch, continue moves to the next actor.
     */
    private void updateActorStates(Graphics g) {
        for (int i = 0; i < actors.size(); i++) {
            curActor = (Actor) actors.elementAt(i);
            switch (curActor.kind) {
                // Player: the blink countdown, the state machine, and then contact checks against
                // every other actor.
                case 0:
                    if (curActor.blinkTimer > 0) {
                        curActor.blinkTimer--;
                    } else if (curActor.state != 6 && curActor.state != 10) {
                        curActor.hittable = true;
                    }
                    // Speed is the base plus ammo, and ammo rises with each weapon pickup up to 3,
                    // so upgrades also move the player faster along y.
                    curActor.speed = GameData.kindStats[0][0] + curActor.ammo;
                    switch (curActor.state) {
                        // State 0 cycles four frames while moving and falls back to idle as soon
                        // as no key is pending.
                        case 0:
                            if (curActor.frame < 3) {
                                curActor.frame++;
                            } else {
                                curActor.frame = 0;
                            }
                            if (pendingKey == 0) {
                                curActor.state = 3;
                                curActor.frame = 0;
                            }
                            break;
                        // Jump: two frames of animation, then each frame moves in the stored
                        // direction until moveActor ends it.
                        case 1:
                            if (curActor.frame < 1) {
                                curActor.frame++;
                            }
                            moveActor(curActor, curActor.counter);
                            break;
                        // Slide toward +x until clampActor finds the centre of a type-1 tile.
                        case 2:
                            moveActor(curActor, 2);
                            break;
                        // Idle cycles four frames; after 81 idle frames the longer idle animation
                        // plays.
                        case 3:
                            if (curActor.frame < 3) {
                                curActor.frame++;
                            } else {
                                curActor.frame = 0;
                            }
                            idleCounter++;
                            if (idleCounter > 80) {
                                curActor.state = 4;
                                curActor.frame = 0;
                            }
                            break;
                        // The idle animation runs 11 frames, then returns to plain idle with the
                        // counter cleared.
                        case 4:
                            if (curActor.frame < 10) {
                                curActor.frame++;
                                break;
                            }
                            curActor.state = 3;
                            curActor.frame = 0;
                            idleCounter = 0;
                            break;
                        // Shot: three frames, then idle again and able to act.
                        case 5:
                            if (curActor.frame < 2) {
                                curActor.frame++;
                            } else {
                                curActor.state = 3;
                                curActor.frame = 0;
                                curActor.canAct = true;
                            }
                            // The shot appears at frame 1, and the weapon level picks the effect:
                            // weapon 0 uses effect 0, 1 uses 5, 2 uses 6 and 3 uses 7, all on team
                            // 0.
                            if (curActor.frame == 1) {
                                switch (curActor.weapon) {
                                    case 0:
                                        spawnEffect(curActor, 0, curActor.dir, 0, -1, -1);
                                        break;
                                    case 1:
                                        spawnEffect(curActor, 5, curActor.dir, 0, -1, -1);
                                        break;
                                    case 2:
                                        spawnEffect(curActor, 6, curActor.dir, 0, -1, -1);
                                        break;
                                    case 3:
                                        spawnEffect(curActor, 7, curActor.dir, 0, -1, -1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        // Death plays 10 frames, then the player is hidden for 10 more via timer;
                        // after that a life is spent and everything refills, or with no lives left
                        // the game-over animation starts.
                        case 6:
                            if (curActor.frame < 9) {
                                curActor.frame++;
                                break;
                            }
                            curActor.dead = true;
                            if (curActor.timer > 0) {
                                curActor.timer--;
                                break;
                            }
                            if (curActor.lives > 0) {
                                curActor.lives--;
                                curActor.hp = maxHp;
                                curActor.energy = maxEnergy;
                                resetPlayer();
                                break;
                            }
                            endState = -1;
                            break;
                        // Teleport: the position jumps to targetX at frame 3, and after frame 4
                        // the player slides from there.
                        case 7:
                            if (curActor.frame < 4) {
                                curActor.frame++;
                                if (curActor.frame == 3) {
                                    curActor.posX = curActor.targetX;
                                    updateActorPos(curActor);
                                }
                                break;
                            }
                            curActor.state = 2;
                            curActor.frame = 0;
                            break;
                        // Special attack: effect 3 fires at frame 4, and the player recovers after
                        // frame 5.
                        case 8:
                            if (curActor.frame < 5) {
                                curActor.frame++;
                            } else {
                                curActor.state = 3;
                                curActor.frame = 0;
                                curActor.canAct = true;
                            }
                            if (curActor.frame == 4) {
                                spawnEffect(curActor, 3, curActor.dir, 0, -1, -1);
                            }
                            break;
                        // Big attack lasts 18 frames; effect 4, fired at frame 4, stays only until
                        // the player's frame returns to 0.
                        case 9:
                            if (curActor.frame < 18) {
                                curActor.frame++;
                            } else {
                                curActor.state = 3;
                                curActor.frame = 0;
                                curActor.canAct = true;
                            }
                            if (curActor.frame == 4) {
                                spawnEffect(curActor, 4, curActor.dir, 0, -1, -1);
                            }
                            break;
                        // Hurt: five frames of knockback, then a slide with 20 flickering frames.
                        case 10:
                            if (curActor.frame < 5) {
                                curActor.frame++;
                                break;
                            }
                            curActor.state = 2;
                            curActor.frame = 0;
                            curActor.blinkTimer = 20;
                            break;
                        default:
                            break;
                    }
                    // Contact with any actor except the player, carriers (4) and spawners (7).
                    // Boxes use left edges of posX - width / 2 and posY as is.
                    for (int j = 0; j < actors.size(); j++) {
                        otherActor = (Actor) actors.elementAt(j);
                        if (otherActor.kind != 0 && otherActor.kind != 4 && otherActor.kind != 7
                                && collides(curActor.posX - (curActor.width >> 1),
                                curActor.posY, curActor.width, curActor.height,
                                otherActor.posX - (otherActor.width >> 1),
                                otherActor.posY, otherActor.width, otherActor.height)) {
                            // A hittable enemy touching a hittable player costs 20 hp and causes
                            // knockback; when hp is already 0 or below, it kills instead, with a
                            // 10-frame timer. From 100 hp, the sixth hit is fatal (100, 80, 60,
                            // 40, 20, 0).
                            if (otherActor.hittable) {
                                if (curActor.hittable) {
                                    curActor.hittable = false;
                                    curActor.canAct = false;
                                    if (curActor.hp > 0) {
                                        curActor.hp -= 20;
                                        curActor.state = 10;
                                        curActor.frame = 0;
                                    } else {
                                        curActor.hp = 0;
                                        curActor.state = 6;
                                        curActor.frame = 0;
                                        curActor.timer = 10;
                                    }
                                }
                            } else if (otherActor.state == 3 && otherActor.frame == 8) {
                                // An enemy fully captured (state 3 at frame 8) becomes effect 1 on
                                // team 2 at its position and leaves actors, which starts the
                                // rolling attack.
                                spawnEffect(curActor, 1, curActor.dir, 2,
                                        otherActor.posX, otherActor.posY);
                                actors.removeElement(otherActor);
                            }
                        }
                    }
                    break;
                // Carrier: while it cannot act, it first moves 8 px toward -x twice, then 8 px
                // toward +x until centred on a type-1 tile. From x 104 it goes to 96 and 88; at 88
                // (column 5 centre) it stops if that tile is type 1, otherwise it keeps going, so
                // x must stay on 8 + 16n to stop.
                case 4:
                    // Movement runs before any state animation, and the carrier is hittable only
                    // once it settles.
                    if (!curActor.canAct) {
                        if (curActor.counter < 2) {
                            curActor.posX -= 8;
                            curActor.counter++;
                        } else {
                            tileType = (terrainFlags[curActor.tileRow][curActor.tileCol]
                                    >> 24) & 0xFF;
                            if (tileType == 1) {
                                if (curActor.posX == curActor.tileCol * 16 + 16 / 2) {
                                    curActor.canAct = true;
                                    curActor.hittable = true;
                                } else {
                                    curActor.posX += 8;
                                }
                            } else {
                                curActor.posX += 8;
                            }
                        }
                        updateActorPos(curActor);
                        break;
                    }
                    // States 0 to 2: 0 cycles its frames, 1 is a hit that drops a pickup after 7
                    // frames, and 2 is the final hit that drops a pickup, adds its score and
                    // removes it.
                    switch (curActor.state) {
                        case 0:
                            if (curActor.frame < curActor.frameCount) {
                                curActor.frame++;
                                continue;
                            }
                            curActor.frame = 0;
                            continue;
                        case 1:
                            if (curActor.frame < 6) {
                                curActor.frame++;
                                continue;
                            }
                            spawnPickup(curActor);
                            curActor.state = 0;
                            curActor.frame = 0;
                            curActor.hittable = true;
                            continue;
                        case 2:
                            if (curActor.frame < 5) {
                                curActor.frame++;
                                continue;
                            }
                            spawnPickup(curActor);
                            player.score += curActor.score;
                            actors.removeElement(curActor);
                            continue;
                        default:
                            continue;
                    }
                // Wanderer: state 0 is an 11-frame appearance, state 1 moves, 2 and 3 play the hit
                // and score popup.
                case 6:
                    switch (curActor.state) {
                        // Appearance frames keep it unhittable, since spawnRandomNpc creates it
                        // that way.
                        case 0:
                            if (curActor.frame < 10) {
                                curActor.frame++;
                                continue;
                            }
                            curActor.state = 1;
                            curActor.frame = 0;
                            curActor.hittable = true;
                            continue;
                        case 1:
                            if (curActor.frame < 1) {
                                curActor.frame++;
                            } else {
                                curActor.frame = 0;
                            }
                            // Chase the player when close, otherwise wander
                            if (Math.abs(curActor.posX - player.posX) < 60
                                    && Math.abs(curActor.posY - player.posY) < 60) {
                                // Within the 60 px box it closes x first at its speed until within
                                // 4 px, then closes y and faces the way it moves.
                                if (Math.abs(curActor.posX - player.posX) > 4) {
                                    if (curActor.posX > player.posX) {
                                        curActor.posX -= curActor.speed;
                                    } else if (curActor.posX < player.posX) {
                                        curActor.posX += curActor.speed;
                                    }
                                } else {
                                    if (curActor.posY > player.posY) {
                                        curActor.posY -= curActor.speed;
                                        curActor.dir = 4;
                                    } else if (curActor.posY < player.posY) {
                                        curActor.posY += curActor.speed;
                                        curActor.dir = 3;
                                    }
                                }
                            } else {
                                // Wander modes: 1 is -x, 2 +x, 3 +y and 4 -y, clamped to x 8 to
                                // 208 and y 8 to 312. Each frame a roll of 1 to 40 keeps the mode
                                // on 10 or more (31 of 40), and rolls of 1-3, 4-6 and 7-9 switch
                                // to each of the other three modes.
                                switch (curActor.aiMode) {
                                    case 1:
                                        curActor.posX -= curActor.speed;
                                        if (curActor.posX < 8) {
                                            curActor.posX = 8;
                                        }
                                        // Direction 3 or 4 is set along with the y modes, so
                                        // updateActorPos computes tileRow to match.
                                        roll = randomRange(1, 40);
                                        if (roll >= 10) {
                                            curActor.aiMode = 1;
                                        } else {
                                            if (roll >= 1 && roll <= 3) {
                                                curActor.aiMode = 2;
                                            }
                                            if (roll >= 4 && roll <= 6) {
                                                curActor.aiMode = 3;
                                                curActor.dir = 3;
                                            }
                                            if (roll >= 7 && roll <= 9) {
                                                curActor.aiMode = 4;
                                                curActor.dir = 4;
                                            }
                                        }
                                        break;
                                    case 2:
                                        curActor.posX += curActor.speed;
                                        if (curActor.posX > 208) {
                                            curActor.posX = 208;
                                        }
                                        roll = randomRange(1, 40);
                                        if (roll >= 10) {
                                            curActor.aiMode = 2;
                                        } else {
                                            if (roll >= 1 && roll <= 3) {
                                                curActor.aiMode = 1;
                                            }
                                            if (roll >= 4 && roll <= 6) {
                                                curActor.aiMode = 3;
                                                curActor.dir = 3;
                                            }
                                            if (roll >= 7 && roll <= 9) {
                                                curActor.aiMode = 4;
                                                curActor.dir = 4;
                                            }
                                        }
                                        break;
                                    case 3:
                                        curActor.posY += curActor.speed;
                                        if (curActor.posY > 312) {
                                            curActor.posY = 312;
                                        }
                                        roll = randomRange(1, 40);
                                        if (roll >= 10) {
                                            curActor.aiMode = 3;
                                            curActor.dir = 3;
                                        } else {
                                            if (roll >= 1 && roll <= 3) {
                                                curActor.aiMode = 2;
                                            }
                                            if (roll >= 4 && roll <= 6) {
                                                curActor.aiMode = 1;
                                            }
                                            if (roll >= 7 && roll <= 9) {
                                                curActor.aiMode = 4;
                                                curActor.dir = 4;
                                            }
                                        }
                                        break;
                                    case 4:
                                        curActor.posY -= curActor.speed;
                                        if (curActor.posY < 8) {
                                            curActor.posY = 8;
                                        }
                                        roll = randomRange(1, 40);
                                        if (roll >= 10) {
                                            curActor.aiMode = 4;
                                            curActor.dir = 4;
                                        } else {
                                            if (roll >= 1 && roll <= 3) {
                                                curActor.aiMode = 2;
                                            }
                                            if (roll >= 4 && roll <= 6) {
                                                curActor.aiMode = 3;
                                                curActor.dir = 3;
                                            }
                                            if (roll >= 7 && roll <= 9) {
                                                curActor.aiMode = 1;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            updateActorPos(curActor);
                            continue;
                        // Hit: two frames, then the score popup.
                        case 2:
                            if (curActor.frame < 1) {
                                curActor.frame++;
                                continue;
                            }
                            curActor.state = 3;
                            curActor.frame = 0;
                            continue;
                        // The popup rises for four frames at the actor's position, then its score
                        // is credited and it is removed.
                        case 3:
                            if (curActor.frame < 4) {
                                curActor.frame++;
                                drawNumber(g, curActor.score,
                                        curActor.posX - curActor.width - curActor.frame * 3,
                                        curActor.posY - curActor.frame * 2, 3);
                                continue;
                            }
                            player.score += curActor.score;
                            actors.removeElement(curActor);
                            continue;
                        default:
                            continue;
                    }
                // Spawner: waits 150 frames, then if fewer than 8 actors exist (player and spawner
                // included), animates for 20 frames and produces one enemy.
                case 7:
                    switch (curActor.state) {
                        case 0:
                            if (curActor.timer < 150) {
                                curActor.timer++;
                                continue;
                            }
                            // When the list is full, timer stays at 150 and the count is rechecked
                            // every frame.
                            if (actors.size() < 8) {
                                curActor.state = 1;
                                curActor.frame = 0;
                                curActor.timer = 0;
                                curActor.frameCount = 0;
                            }
                            continue;
                        case 1:
                            if (curActor.frameCount < 20) {
                                if (curActor.frame < 1) {
                                    curActor.frame++;
                                } else {
                                    curActor.frame = 0;
                                }
                                curActor.frameCount++;
                                continue;
                            }
                            spawnEnemy(curActor);
                            curActor.state = 0;
                            curActor.frame = 0;
                            continue;
                        default:
                            continue;
                    }
                // Enemy group A: state 0 walks, 1 jumps, 2 slides, 3 is captured, 4 is dying.
                case 8:
                case 9:
                case 10:
                case 12:
                case 14:
                case 17:
                case 18:
                case 19:
                    switch (curActor.state) {
                        case 0:
                            if (curActor.frame < curActor.frameCount) {
                                curActor.frame++;
                            } else {
                                curActor.frame = 0;
                            }
                            // Each frame while able to act: 96 in 100 it keeps its y direction 80%
                            // of the time and reverses otherwise; 4 in 100 it either jumps (half)
                            // or steps toward +x, unless on map 0 stage 2 or blocked by a type-2
                            // tile. Then it moves one step along its y direction.
                            if (curActor.canAct) {
                                roll = randomRange(1, 100);
                                if (roll <= 96) {
                                    if (curActor.dir == 3) {
                                        if (randomRange(1, 10) <= 8) {
                                            curActor.dir = 3;
                                        } else {
                                            curActor.dir = 4;
                                        }
                                    } else if (curActor.dir == 4) {
                                        if (randomRange(1, 10) <= 8) {
                                            curActor.dir = 4;
                                        } else {
                                            curActor.dir = 3;
                                        }
                                    }
                                } else if (randomRange(1, 10) <= 5) {
                                    curActor.state = 1;
                                    curActor.frame = 0;
                                    curActor.canAct = false;
                                    curActor.range = curActor.posX;
                                } else if (curActor.posX < terrainFlags[0].length * 16 - 8) {
                                    // A +x step is allowed only before the last column; the tile
                                    // type is read from the next column over.
                                    tileType = (terrainFlags[curActor.tileRow][curActor.tileCol + 1] >> 24) & 0xFF;
                                    if ((mapIndex != 0 || stage != 2) && tileType != 2) {
                                        curActor.canAct = false;
                                        curActor.posX += curActor.stepX;
                                        curActor.state = 2;
                                        curActor.frame = 0;
                                    }
                                }
                                switch (curActor.dir) {
                                    case 3:
                                        moveActor(curActor, 3);
                                        break;
                                    case 4:
                                        moveActor(curActor, 4);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            continue;
                        // The jump animation stops at frame 3 while moving; moveActor ends the
                        // jump by switching to state 2.
                        case 1:
                            if (curActor.frame < 3) {
                                curActor.frame++;
                            }
                            moveActor(curActor, 1);
                            continue;
                        case 2:
                            moveActor(curActor, 2);
                            continue;
                        // Captured: frame is the capture level, which drops by one every 20
                        // frames; at 0 the enemy walks again and can be hit. From level 8 it takes
                        // 160 frames to break free.
                        case 3:
                            if (curActor.frame > 0) {
                                curActor.timer++;
                                if (curActor.timer == 20) {
                                    curActor.frame--;
                                    curActor.timer = 0;
                                }
                                continue;
                            }
                            curActor.state = 0;
                            curActor.frame = 0;
                            curActor.hittable = true;
                            continue;
                        // Dying: the score popup rises for 5 frames, then the enemy leaves a
                        // carrier (20 in 100) or a pickup, credits its score and is removed.
                        case 4:
                            if (curActor.frame < 5) {
                                curActor.frame++;
                                drawNumber(g, curActor.score,
                                        curActor.posX - curActor.width - curActor.frame * 3,
                                        curActor.posY - curActor.frame * 2, 3);
                                continue;
                            }
                            if (randomRange(1, 100) <= 20) {
                                spawnRandomNpcAt(curActor);
                            } else {
                                spawnPickup(curActor);
                            }
                            player.score += curActor.score;
                            actors.removeElement(curActor);
                            continue;
                        default:
                            continue;
                    }
                // Enemy group B: like group A, but within the common branch 4 in 100 turns into an
                // attack (state 5).
                case 11:
                case 13:
                case 15:
                case 16:
                    switch (curActor.state) {
                        case 0:
                            if (curActor.frame < curActor.frameCount) {
                                curActor.frame++;
                            } else {
                                curActor.frame = 0;
                            }
                            if (curActor.canAct) {
                                roll = randomRange(1, 100);
                                if (roll <= 96) {
                                    // An attack roll happens only within the 96% branch, so about
                                    // 3.8% of thinking frames start an attack.
                                    if (randomRange(1, 100) <= 96) {
                                        if (curActor.dir == 3) {
                                            if (randomRange(1, 10) <= 8) {
                                                curActor.dir = 3;
                                            } else {
                                                curActor.dir = 4;
                                            }
                                        } else if (curActor.dir == 4) {
                                            if (randomRange(1, 10) <= 8) {
                                                curActor.dir = 4;
                                            } else {
                                                curActor.dir = 3;
                                            }
                                        }
                                    } else {
                                        curActor.state = 5;
                                        curActor.frame = 0;
                                    }
                                } else if (randomRange(1, 10) <= 5) {
                                    curActor.state = 1;
                                    curActor.frame = 0;
                                    curActor.canAct = false;
                                    curActor.range = curActor.posX;
                                } else if (curActor.posX < terrainFlags[0].length * 16 - 8) {
                                    tileType = (terrainFlags[curActor.tileRow][curActor.tileCol + 1] >> 24) & 0xFF;
                                    if ((mapIndex != 0 || stage != 2) && tileType != 2) {
                                        curActor.canAct = false;
                                        curActor.posX += curActor.stepX;
                                        curActor.state = 2;
                                        curActor.frame = 0;
                                    }
                                }
                                switch (curActor.dir) {
                                    case 3:
                                        moveActor(curActor, 3);
                                        break;
                                    case 4:
                                        moveActor(curActor, 4);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            continue;
                        case 1:
                            if (curActor.frame < 3) {
                                curActor.frame++;
                            }
                            moveActor(curActor, 1);
                            continue;
                        case 2:
                            moveActor(curActor, 2);
                            continue;
                        case 3:
                            if (curActor.frame > 0) {
                                curActor.timer++;
                                if (curActor.timer == 20) {
                                    curActor.frame--;
                                    curActor.timer = 0;
                                }
                                continue;
                            }
                            curActor.state = 0;
                            curActor.frame = 0;
                            curActor.hittable = true;
                            continue;
                        case 4:
                            if (curActor.frame < 5) {
                                curActor.frame++;
                                drawNumber(g, curActor.score,
                                        curActor.posX - curActor.width - curActor.frame * 3,
                                        curActor.posY - curActor.frame * 2, 3);
                                continue;
                            }
                            if (randomRange(1, 100) <= 20) {
                                spawnRandomNpcAt(curActor);
                            } else {
                                spawnPickup(curActor);
                            }
                            player.score += curActor.score;
                            actors.removeElement(curActor);
                            continue;
                        // Attack: runs through attackFrames frames, and at frame 2 fires a team-1
                        // projectile by kind: 11 uses effect 8, 13 uses 9, 15 uses 10 and 16 uses
                        // 11.
                        case 5:
                            if (curActor.frame < curActor.attackFrames) {
                                curActor.frame++;
                            } else {
                                curActor.state = 0;
                                curActor.frame = 0;
                            }
                            if (curActor.frame == 2) {
                                if (curActor.kind == 11) {
                                    spawnEffect(curActor, 8, curActor.dir, 1, -1, -1);
                                    continue;
                                }
                                if (curActor.kind == 13) {
                                    spawnEffect(curActor, 9, curActor.dir, 1, -1, -1);
                                    continue;
                                }
                                if (curActor.kind == 15) {
                                    spawnEffect(curActor, 10, curActor.dir, 1, -1, -1);
                                    continue;
                                }
                                if (curActor.kind == 16) {
                                    spawnEffect(curActor, 11, curActor.dir, 1, -1, -1);
                                }
                            }
                            continue;
                        default:
                            continue;
                    }
                // Bosses: states 0 to 2 are the walk, jump and slide family, and 5 to 7 are the
                // same actions in the stronger family; hits move them to 3 or 8, and 9 is the
                // attack.
                case 20:
                case 21:
                case 22:
                case 23:
                    switch (curActor.state) {
                        // States 0 and 5 share the thinking code; only state 5 can begin an
                        // attack, at 4 in 100 of the common branch.
                        case 0:
                        case 5:
                            if (curActor.frame < 3) {
                                curActor.frame++;
                            } else {
                                curActor.frame = 0;
                            }
                            if (curActor.canAct) {
                                roll = randomRange(1, 100);
                                if (roll <= 96) {
                                    if (randomRange(1, 100) <= 96) {
                                        if (curActor.dir == 3) {
                                            if (randomRange(1, 10) <= 8) {
                                                curActor.dir = 3;
                                            } else {
                                                curActor.dir = 4;
                                            }
                                        } else if (curActor.dir == 4) {
                                            if (randomRange(1, 10) <= 8) {
                                                curActor.dir = 4;
                                            } else {
                                                curActor.dir = 3;
                                            }
                                        }
                                    } else if (curActor.state == 5) {
                                        curActor.state = 9;
                                        curActor.frame = 0;
                                    }
                                } else if (randomRange(1, 10) <= 5) {
                                    // Jump and slide choices keep the boss in its own family: 0
                                    // leads to 1 or 2, and 5 leads to 6 or 7.
                                    if (curActor.state == 0) {
                                        curActor.state = 1;
                                    } else if (curActor.state == 5) {
                                        curActor.state = 6;
                                    }
                                    curActor.frame = 0;
                                    curActor.canAct = false;
                                    curActor.range = curActor.posX;
                                } else if (curActor.posX < terrainFlags[0].length * 16 - 8) {
                                    tileType = (terrainFlags[curActor.tileRow][curActor.tileCol + 1] >> 24) & 0xFF;
                                    if (tileType != 2) {
                                        curActor.canAct = false;
                                        curActor.posX += curActor.stepX;
                                        if (curActor.state == 0) {
                                            curActor.state = 2;
                                        } else if (curActor.state == 5) {
                                            curActor.state = 7;
                                        }
                                        curActor.frame = 0;
                                    }
                                }
                                switch (curActor.dir) {
                                    case 3:
                                        moveActor(curActor, 3);
                                        break;
                                    case 4:
                                        moveActor(curActor, 4);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            continue;
                        // Jumps in either family move through moveActor direction 1, which maps 1
                        // to 2 and 6 to 7 when the jump ends.
                        case 1:
                        case 6:
                            if (curActor.frame < 3) {
                                curActor.frame++;
                            }
                            moveActor(curActor, 1);
                            continue;
                        case 2:
                        case 7:
                            moveActor(curActor, 2);
                            continue;
                        // Hit while above threshold: six frames, then either the low-health
                        // transition (state 4) once hp is at or below threshold, or a slide back.
                        case 3:
                            if (curActor.frame < 5) {
                                curActor.frame++;
                                continue;
                            }
                            if (curActor.hp <= curActor.threshold) {
                                curActor.state = 4;
                                curActor.frame = 0;
                                continue;
                            }
                            curActor.state = 2;
                            curActor.frame = 0;
                            curActor.hittable = true;
                            continue;
                        // Transition plays through frameCount frames, then slides in the stronger
                        // family.
                        case 4:
                            if (curActor.frame < curActor.frameCount) {
                                curActor.frame++;
                                continue;
                            }
                            curActor.state = 7;
                            curActor.frame = 0;
                            curActor.hittable = true;
                            continue;
                        // Hit at or below threshold: each of the five frames has a 10 in 100
                        // chance of going straight into an attack.
                        case 8:
                            if (curActor.frame < 5) {
                                curActor.frame++;
                                if (randomRange(1, 100) <= 10) {
                                    curActor.state = 9;
                                    curActor.frame = 0;
                                }
                                continue;
                            }
                            curActor.state = 7;
                            curActor.frame = 0;
                            curActor.hittable = true;
                            continue;
                        // Attack: the fire frame depends on the kind, and kind 21 fires in both
                        // directions at once; when the animation ends the boss returns to state 5
                        // and can be hit.
                        case 9:
                            if (curActor.frame < curActor.attackFrames) {
                                curActor.frame++;
                            } else {
                                curActor.state = 5;
                                curActor.frame = 0;
                                curActor.hittable = true;
                            }
                            switch (curActor.kind) {
                                case 20:
                                    if (curActor.frame == 5) {
                                        spawnEffect(curActor, 12, curActor.dir, 1, -1, -1);
                                    }
                                    continue;
                                case 21:
                                    if (curActor.frame == 6) {
                                        spawnEffect(curActor, 13, 3, 1, -1, -1);
                                        spawnEffect(curActor, 13, 4, 1, -1, -1);
                                    }
                                    continue;
                                case 22:
                                    if (curActor.frame == 3) {
                                        spawnEffect(curActor, 14, curActor.dir, 1, -1, -1);
                                    }
                                    continue;
                                case 23:
                                    if (curActor.frame == 6) {
                                        spawnEffect(curActor, 15, curActor.dir, 1, -1, -1);
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        // Defeat: the boss slides +x by 20 per tick until x reaches 240, then its
                        // score is credited once and it is removed. Every other non-player actor
                        // is then finished: spawners are removed, kind 6 goes to its score state,
                        // kind 4 is left alone, and the rest go to their dying state.
                        case 10:
                            if (curActor.frame < 2) {
                                curActor.frame++;
                            }
                            if (curActor.posX < SCREEN_WIDTH) {
                                curActor.posX += 20;
                                continue;
                            }
                            player.score += curActor.score;
                            actors.removeElement(curActor);
                            // Boss defeated: clear spawners and finish off the rest
                            for (int k = 0; k < actors.size(); k++) {
                                newActor = (Actor) actors.elementAt(k);
                                if (newActor.kind != 0) {
                                    if (newActor.kind == 7) {
                                        actors.removeElement(newActor);
                                    } else if (newActor.kind != 4) {
                                        if (newActor.kind == 6) {
                                            newActor.state = 3;
                                            newActor.frame = 0;
                                        } else {
                                            newActor.state = 4;
                                            newActor.frame = 0;
                                        }
                                    }
                                }
                            }
                            continue;
                        default:
                            continue;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Moves one step in a direction code: 1 jumps toward -x up to four steps from range, 2 slides
     * toward +x, 3 and 4 move along y clamped to 8 to 312, and 13 and 14 jump diagonally. Dead
     * actors don't move, and the tile wall checks run before the screen position is refreshed.
     */
    private void moveActor(Actor a, int dir) {
        if (a.dead) {
            return;
        }
        switch (dir) {
            case 1:
                a.posX = a.posX - a.stepX;
                // A jump ends at range - 4 * stepX. From range 216 with stepX 8, the actor steps
                // to 208, 200, 192 and 184; the next step to 176 is pulled back to 184 and the
                // slide begins.
                if (a.posX < a.range - a.stepX * 4) {
                    a.posX = a.range - a.stepX * 4;
                    // Bosses switch to the slide of their own family.
                    if (a.kind >= 20) {
                        if (a.state == 1) {
                            a.state = 2;
                        } else if (a.state == 6) {
                            a.state = 7;
                        }
                    } else {
                        a.state = 2;
                    }
                    a.frame = 0;
                }
                clampActor(a, 1);
                break;
            case 2:
                clampActor(a, 2);
                break;
            case 3:
                a.posY += a.speed;
                if (a.posY > 312) {
                    a.posY = 312;
                }
                clampActor(a, 3);
                break;
            case 4:
                a.posY -= a.speed;
                if (a.posY < 8) {
                    a.posY = 8;
                }
                clampActor(a, 4);
                break;
            // Diagonal jumps use stepX on both axes, so y changes as much as x each step.
            case 13:
                a.posX = a.posX - a.stepX;
                a.posY += a.stepX;
                if (a.posX < a.range - a.stepX * 4) {
                    a.posX = a.range - a.stepX * 4;
                    a.state = 2;
                    a.frame = 0;
                }
                if (a.posY > 312) {
                    a.posY = 312;
                }
                clampActor(a, 13);
                break;
            case 14:
                a.posX = a.posX - a.stepX;
                a.posY -= a.stepX;
                if (a.posX < a.range - a.stepX * 4) {
                    a.posX = a.range - a.stepX * 4;
                    a.state = 2;
                    a.frame = 0;
                }
                if (a.posY < 8) {
                    a.posY = 8;
                }
                clampActor(a, 14);
                break;
            default:
                break;
        }
        updateActorPos(a);
    }

    /**
     * Also computes the tile cell used by the wall checks. Moving toward +y uses (posY - 1) / 16,
     * so an actor exactly on a row boundary counts in the row above; at y 96 that is row 5 rather
     * than 6.
     */
    private void updateActorPos(Actor a) {
        a.screenX = a.posX - cameraX;
        a.screenY = a.posY - cameraY;
        a.tileCol = a.posX / 16;
        // Directions other than 3 and 4 leave tileRow as it was.
        if (a.dir == 3) {
            a.tileRow = (a.posY - 1) / 16;
        } else if (a.dir == 4) {
            a.tileRow = a.posY / 16;
        }
    }

    /**
     * Applies the tile rules after a move: type 2 blocks, type 1 is where a slide stops, and on y
     * moves type 0 in the next row ends the move with a slide.
     */
    private void clampActor(Actor a, int dir) {
        switch (dir) {
            // Jumping into a type-2 tile on the left stops at x = (tileCol - 1) * 16 + 32; at
            // column 5 that is x 96, the right edge of column 5.
            case 1:
                if (a.tileCol > 0) {
                    tileType = (terrainFlags[a.tileRow][a.tileCol - 1] >> 24)
                            & 0xFF;
                    if (tileType == 2 && a.posX <= (a.tileCol - 1) * 16
                            + 16 * 2) {
                        a.posX = (a.tileCol - 1) * 16
                                + 16 * 2;
                        if (a.kind >= 20) {
                            if (a.state == 1) {
                                a.state = 2;
                            } else if (a.state == 6) {
                                a.state = 7;
                            }
                        } else {
                            a.state = 2;
                        }
                        a.frame = 0;
                    }
                }
                break;
            // The slide stops only when x equals the centre of a type-1 tile, so stepX must keep x
            // on 8 + 16n or the slide continues past.
            case 2:
                tileType = (terrainFlags[a.tileRow][a.tileCol] >> 24) & 0xFF;
                if (tileType == 1) {
                    if (a.posX == a.tileCol * 16 + 16 / 2) {
                        if (a.kind >= 20) {
                            if (a.state == 2) {
                                a.state = 0;
                            } else if (a.state == 7) {
                                a.state = 5;
                            }
                        } else {
                            a.state = 0;
                        }
                        a.frame = 0;
                        a.canAct = true;
                    } else {
                        a.posX = a.posX + a.stepX;
                    }
                } else {
                    a.posX = a.posX + a.stepX;
                }
                break;
            // Moving +y: if the next row is type 0 and y has crossed into it, y snaps to that
            // row's centre and a slide starts; if the next row is type 2, y stays at or above the
            // current row's centre. At row 5 with type 2 below, y is capped at 88.
            case 3:
                if (a.tileRow < terrainFlags.length - 1) {
                    tileType = (terrainFlags[a.tileRow + 1][a.tileCol] >> 24) & 0xFF;
                    if (tileType == 0) {
                        if (a.posY > (a.tileRow + 1) * 16) {
                            a.posY = (a.tileRow + 1) * 16
                                    + 16 / 2;
                            if (a.kind >= 20) {
                                if (a.state == 0) {
                                    a.state = 2;
                                } else if (a.state == 5) {
                                    a.state = 7;
                                }
                            } else {
                                a.state = 2;
                            }
                            a.frame = 0;
                            a.canAct = false;
                        }
                    } else if (tileType == 2) {
                        if (a.posY > a.tileRow * 16 + 16 / 2) {
                            a.posY = a.tileRow * 16 + 16 / 2;
                        }
                    }
                }
                break;
            // Moving -y mirrors this: type 0 above snaps y to the centre of the row above (tileRow
            // * 16 - 8) and starts a slide, and type 2 above keeps y at or below the current
            // centre.
            case 4:
                if (a.tileRow > 0) {
                    tileType = (terrainFlags[a.tileRow - 1][a.tileCol] >> 24)
                            & 0xFF;
                    if (tileType == 0) {
                        if (a.posY < a.tileRow * 16) {
                            a.posY = a.tileRow * 16 - 16
                                    / 2;
                            if (a.kind >= 20) {
                                if (a.state == 0) {
                                    a.state = 2;
                                } else if (a.state == 5) {
                                    a.state = 7;
                                }
                            } else {
                                a.state = 2;
                            }
                            a.frame = 0;
                            a.canAct = false;
                        }
                    } else if (tileType == 2) {
                        if (a.posY < (a.tileRow + 1) * 16
                                - 16 / 2) {
                            a.posY = (a.tileRow + 1) * 16
                                    - 16 / 2;
                        }
                    }
                }
                break;
            // Diagonal jumps combine the left-wall rule with the type-2 rule of their y direction,
            // but do not react to type-0 rows.
            case 13:
                if (a.tileCol > 0) {
                    tileType = (terrainFlags[a.tileRow][a.tileCol - 1] >> 24) & 0xFF;
                    if (tileType == 2) {
                        if (a.posX <= (a.tileCol - 1) * 16
                                + 16 * 2) {
                            a.posX = (a.tileCol - 1) * 16
                                    + 16 * 2;
                            a.state = 2;
                            a.frame = 0;
                        }
                    }
                }
                if (a.tileRow < terrainFlags.length - 1) {
                    tileType = (terrainFlags[a.tileRow + 1][a.tileCol] >> 24) & 0xFF;
                    if (tileType == 2) {
                        if (a.posY > a.tileRow * 16 + 16 / 2) {
                            a.posY = a.tileRow * 16 + 16 / 2;
                        }
                    }
                }
                break;
            case 14:
                if (a.tileCol > 0) {
                    tileType = (terrainFlags[a.tileRow][a.tileCol - 1] >> 24) & 0xFF;
                    if (tileType == 2) {
                        if (a.posX <= (a.tileCol - 1) * 16
                                + 16 * 2) {
                            a.posX = (a.tileCol - 1) * 16
                                    + 16 * 2;
                            a.state = 2;
                            a.frame = 0;
                        }
                    }
                }
                if (a.tileRow > 0) {
                    tileType = (terrainFlags[a.tileRow - 1][a.tileCol] >> 24) & 0xFF;
                    if (tileType == 2) {
                        if (a.posY < (a.tileRow + 1) * 16
                                - 16 / 2) {
                            a.posY = (a.tileRow + 1) * 16
                                    - 16 / 2;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Creates one enemy at the spawner's position, with a random kind from the current map's
     * three-kind range, a random y direction and stats from kindStats.
     */
    private void spawnEnemy(Actor source) {
        newActor = new Actor();
        newActor.posX = source.posX;
        newActor.posY = source.posY;
        // Ranges are map 0: 8 to 10, map 1: 11 to 13, map 2: 14 to 16, map 3: 17 to 19.
        switch (mapIndex) {
            case 0:
                newActor.kind = randomRange(8, 10);
                break;
            case 1:
                newActor.kind = randomRange(11, 13);
                break;
            case 2:
                newActor.kind = randomRange(14, 16);
                break;
            case 3:
                newActor.kind = randomRange(17, 19);
                break;
            default:
                break;
        }
        newActor.state = 0;
        newActor.frame = 0;
        newActor.dir = randomRange(3, 4);
        newActor.aiMode = newActor.dir;
        newActor.speed = GameData.kindStats[newActor.kind][0];
        newActor.stepX = GameData.kindStats[newActor.kind][1];
        newActor.width = GameData.kindStats[newActor.kind][2];
        newActor.height = GameData.kindStats[newActor.kind][3];
        newActor.score = GameData.kindStats[newActor.kind][4];
        newActor.frameCount = GameData.kindStats[newActor.kind][5];
        newActor.attackFrames = GameData.kindStats[newActor.kind][6];
        newActor.hp = GameData.kindStats[newActor.kind][7];
        newActor.canAct = true;
        newActor.hittable = true;
        updateActorPos(newActor);
        actors.addElement(newActor);
    }

    /**
     * Creates a wanderer at a random spot, x 10 to 204 and y 10 to 310, with a random y direction.
     */
    private void spawnRandomNpc() {
        newActor = new Actor();
        newActor.posX = randomRange(10, 204);
        newActor.posY = randomRange(10, 310);
        newActor.kind = 6;
        newActor.state = 0;
        newActor.frame = 0;
        newActor.dir = randomRange(3, 4);
        newActor.aiMode = newActor.dir;
        newActor.speed = GameData.kindStats[newActor.kind][0];
        newActor.stepX = GameData.kindStats[newActor.kind][1];
        newActor.width = GameData.kindStats[newActor.kind][2];
        newActor.height = GameData.kindStats[newActor.kind][3];
        newActor.score = GameData.kindStats[newActor.kind][4];
        newActor.frameCount = GameData.kindStats[newActor.kind][5];
        newActor.attackFrames = GameData.kindStats[newActor.kind][6];
        newActor.hp = GameData.kindStats[newActor.kind][7];
        newActor.canAct = true;
        // It starts unhittable; its state 0 appearance makes it hittable when that ends.
        newActor.hittable = false;
        updateActorPos(newActor);
        actors.addElement(newActor);
    }

    /**
     * Creates a carrier at a defeated enemy's position. With canAct false and counter 0, it first
     * moves two 8 px steps toward -x, then settles as updateActorStates describes.
     */
    private void spawnRandomNpcAt(Actor source) {
        newActor = new Actor();
        newActor.posX = source.posX;
        newActor.posY = source.posY;
        newActor.kind = 4;
        newActor.state = 0;
        newActor.frame = 0;
        newActor.dir = source.dir;
        newActor.width = GameData.kindStats[newActor.kind][2];
        newActor.height = GameData.kindStats[newActor.kind][3];
        newActor.score = GameData.kindStats[newActor.kind][4];
        newActor.frameCount = GameData.kindStats[newActor.kind][5];
        newActor.hp = GameData.kindStats[newActor.kind][7];
        newActor.counter = 0;
        newActor.canAct = false;
        newActor.hittable = false;
        updateActorPos(newActor);
        actors.addElement(newActor);
    }

    /**
     * Every effect has kind 1, with the effect id stored in state. bulletStats supplies speed,
     * width, height, a back offset in x, a forward offset in y, range, extra steps and frameCount
     * at indices 0 to 7. Team 0 hits NPCs, team 1 hits the player, and team 2 is the rolling
     * capture.
     */
    private void spawnEffect(Actor source, int effectId, int dir, int team,
                             int targetX, int targetY) {
        newBullet = new Actor();
        // Effect 1 starts at the given coordinates rather than at an offset from the source.
        if (effectId == 1) {
            newBullet.posX = targetX;
            newBullet.posY = targetY;
        } else {
            // Other effects start bulletStats[3] px back in x and bulletStats[4] px ahead along
            // the facing y direction.
            newBullet.posX = source.posX - GameData.bulletStats[effectId][3];
            if (dir == 3) {
                newBullet.posY = source.posY + GameData.bulletStats[effectId][4];
            } else if (dir == 4) {
                newBullet.posY = source.posY - GameData.bulletStats[effectId][4];
            }
        }
        newBullet.range = GameData.bulletStats[effectId][5];
        newBullet.extraSteps = GameData.bulletStats[effectId][6];
        newBullet.kind = 1;
        newBullet.state = effectId;
        newBullet.frame = 0;
        newBullet.dir = dir;
        newBullet.speed = GameData.bulletStats[effectId][0];
        newBullet.width = GameData.bulletStats[effectId][1];
        newBullet.height = GameData.bulletStats[effectId][2];
        newBullet.frameCount = GameData.bulletStats[effectId][7];
        newBullet.team = team;
        newBullet.dead = false;
        updatePos(newBullet);
        effects.addElement(newBullet);
    }

    /**
     * Draws every effect, then advances them; all share kind 1's sprite entries, and state selects
     * the effect.
     */
    private void drawEffects(Graphics g) {
        for (int i = 0; i < effects.size(); i++) {
            curActor = (Actor) effects.elementAt(i);
            drawSpriteFrame(g, npcImages, curActor.kind, curActor.state,
                    curActor.frame, curActor.screenX, curActor.screenY,
                    npcPos, npcItemDefs, curActor.dir);
        }
        updateEffects();
    }

    /**
     * Moves each effect, retires it when finished, then checks its hits against every actor
     * according to its team.
     */
    private void updateEffects() {
        if (effects.size() == 0) {
            return;
        }
        for (int i = 0; i < effects.size(); i++) {
            curActor = (Actor) effects.elementAt(i);
            switch (curActor.state) {
                // Player shots travel range steps along y, then extraSteps more while drifting 5
                // px toward +x, then stop on an impact frame (1 for effect 0, 2 for effects 5 to
                // 7) and play out to frameCount before removal. With range 10 and speed 6, the
                // shot covers 60 px before the drift.
                case 0:
                case 5:
                case 6:
                case 7:
                    if (curActor.dead) {
                        if (curActor.frame < curActor.frameCount) {
                            curActor.frame++;
                            break;
                        }
                        effects.removeElement(curActor);
                        break;
                    }
                    // Upgraded shots (effects 5 to 7) alternate two frames while flying.
                    if (curActor.state == 5 || curActor.state == 6
                            || curActor.state == 7) {
                        if (curActor.frame < 1) {
                            curActor.frame++;
                        } else {
                            curActor.frame = 0;
                        }
                    }
                    // Directions other than 3 and 4 don't move the shot and never retire it here.
                    switch (curActor.dir) {
                        case 3:
                            if (curActor.range > 0) {
                                curActor.posY += curActor.speed;
                                curActor.range--;
                                break;
                            }
                            if (curActor.extraSteps > 0) {
                                curActor.posY += curActor.speed;
                                curActor.posX += 5;
                                curActor.extraSteps--;
                                break;
                            }
                            curActor.dead = true;
                            if (curActor.state != 5 && curActor.state != 6
                                    && curActor.state != 7) {
                                curActor.frame = 1;
                                break;
                            }
                            curActor.frame = 2;
                            break;
                        case 4:
                            if (curActor.range > 0) {
                                curActor.posY -= curActor.speed;
                                curActor.range--;
                                break;
                            }
                            if (curActor.extraSteps > 0) {
                                curActor.posY -= curActor.speed;
                                curActor.posX += 5;
                                curActor.extraSteps--;
                                break;
                            }
                            curActor.dead = true;
                            if (curActor.state != 5 && curActor.state != 6
                                    && curActor.state != 7) {
                                curActor.frame = 1;
                                break;
                            }
                            curActor.frame = 2;
                            break;
                        default:
                            break;
                    }
                    break;
                // Rolling capture: bounces along y off the map edge or a type-2 wall, spending one
                // range per bounce, and drifts toward +x across type-0 rows. When range runs out
                // it stops on frame 3 and, after frameCount, is removed.
                case 1:
                case 2:
                    if (curActor.dead) {
                        if (curActor.frame < curActor.frameCount) {
                            curActor.frame++;
                            break;
                        }
                        // State 2 means it has swept up the player, who reappears at its position
                        // with 20 flickering frames, pushed 16 px along its direction when that
                        // spot is a type-2 tile.
                        if (curActor.state == 2) {
                            player.state = 3;
                            player.frame = 0;
                            player.canAct = true;
                            player.blinkTimer = 20;
                            player.dead = false;
                            player.posX = curActor.posX;
                            player.posY = curActor.posY;
                            player.dir = curActor.dir;
                            tileType = (terrainFlags[curActor.tileRow][curActor.tileCol]
                                    >> 24) & 0xFF;
                            // The push uses the effect's tile cell, which updatePos computed on
                            // its last move.
                            if (tileType == 2) {
                                if (player.dir == 3) {
                                    player.posY += 16;
                                } else if (player.dir == 4) {
                                    player.posY -= 16;
                                }
                            }
                            updateActorPos(player);
                        }
                        effects.removeElement(curActor);
                        break;
                    }
                    if (curActor.frame < 2) {
                        curActor.frame++;
                    } else {
                        curActor.frame = 0;
                    }
                    switch (curActor.dir) {
                        case 3:
                            if (curActor.range > 0) {
                                curActor.posY += curActor.speed;
                                // The map edge is the number of rows * 16 minus half the height;
                                // at 20 rows and height 16, y stops at 312.
                                if (curActor.posY > terrainFlags.length * 16 - (curActor.height >> 1)) {
                                    curActor.posY = terrainFlags.length * 16 - (curActor.height >> 1);
                                    curActor.dir = 4;
                                    curActor.range--;
                                    break;
                                }
                                // Type-0 below means it is crossing a gap, so it drifts toward +x
                                // at its speed.
                                if (curActor.tileRow < terrainFlags.length - 1) {
                                    tileType = (terrainFlags[curActor.tileRow + 1][curActor.tileCol] >> 24) & 0xFF;
                                    if (tileType == 0) {
                                        if (curActor.posY > (curActor.tileRow + 1) * 16) {
                                            curActor.posX += curActor.speed;
                                        }
                                    } else if (tileType == 2 && curActor.posY > curActor.tileRow * 16 + (curActor.height >> 1)) {
                                        curActor.posY = curActor.tileRow * 16 + (curActor.height >> 1);
                                        curActor.dir = 4;
                                        curActor.range--;
                                    }
                                }
                                break;
                            }
                            curActor.dead = true;
                            curActor.frame = 3;
                            break;
                        case 4:
                            if (curActor.range > 0) {
                                curActor.posY -= curActor.speed;
                                if (curActor.posY < curActor.height >> 1) {
                                    curActor.posY = curActor.height >> 1;
                                    curActor.dir = 3;
                                    curActor.range--;
                                    break;
                                }
                                if (curActor.tileRow > 0) {
                                    tileType = (terrainFlags[curActor.tileRow - 1][curActor.tileCol] >> 24) & 0xFF;
                                    if (tileType == 0) {
                                        if (curActor.posY < curActor.tileRow * 16) {
                                            curActor.posX += curActor.speed;
                                        }
                                    } else if (tileType == 2 && curActor.posY < (curActor.tileRow + 1) * 16 - (curActor.height >> 1)) {
                                        curActor.posY = (curActor.tileRow + 1) * 16 - (curActor.height >> 1);
                                        curActor.dir = 3;
                                        curActor.range--;
                                    }
                                }
                                break;
                            }
                            curActor.dead = true;
                            curActor.frame = 3;
                            break;
                        default:
                            break;
                    }
                    break;
                // Straight projectiles (effect 3 and the enemy shots 8 to 11) loop frames and fly
                // until half a height beyond the top or bottom screen edge, or until marked dead
                // by a hit.
                case 3:
                case 8:
                case 9:
                case 10:
                case 11:
                    if (curActor.frame < curActor.frameCount) {
                        curActor.frame++;
                    } else {
                        curActor.frame = 0;
                    }
                    switch (curActor.dir) {
                        case 3:
                            curActor.posY += curActor.speed;
                            if (curActor.posY <= SCREEN_HEIGHT + (curActor.height >> 1)
                                    && !curActor.dead) {
                                break;
                            }
                            effects.removeElement(curActor);
                            break;
                        case 4:
                            curActor.posY -= curActor.speed;
                            if (curActor.posY >= 0 - (curActor.height >> 1)
                                    && !curActor.dead) {
                                break;
                            }
                            effects.removeElement(curActor);
                            break;
                        default:
                            break;
                    }
                    break;
                // The big-attack effect follows the player's state 9 animation and is removed once
                // the player's frame returns to 0.
                case 4:
                    if (curActor.frame < curActor.frameCount) {
                        curActor.frame++;
                    } else {
                        curActor.frame = 0;
                    }
                    if (player.frame == 0) {
                        effects.removeElement(curActor);
                    }
                    break;
                // Boss projectiles loop frames the same way, except effect 12, which loops back to
                // frame 4 rather than 0.
                case 12:
                case 13:
                case 14:
                case 15:
                    if (curActor.frame < curActor.frameCount) {
                        curActor.frame++;
                    } else {
                        switch (curActor.state) {
                            case 12:
                                curActor.frame = 4;
                                break;
                            case 13:
                                curActor.frame = 0;
                                break;
                            case 14:
                                curActor.frame = 0;
                                break;
                            case 15:
                                curActor.frame = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    switch (curActor.dir) {
                        case 3:
                            curActor.posY += curActor.speed;
                            if (curActor.posY <= SCREEN_HEIGHT + (curActor.height >> 1)
                                    && !curActor.dead) {
                                break;
                            }
                            effects.removeElement(curActor);
                            break;
                        case 4:
                            curActor.posY -= curActor.speed;
                            if (curActor.posY >= 0 - (curActor.height >> 1)
                                    && !curActor.dead) {
                                break;
                            }
                            effects.removeElement(curActor);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // The position is refreshed before hit checks, including for effects removed above
            // this pass.
            updatePos(curActor);
            for (int j = 0; j < actors.size(); j++) {
                otherActor = (Actor) actors.elementAt(j);
                // Team 0 hits only actors that can act, so carriers still settling and hit
                // wanderers are skipped.
                if (curActor.team == 0 && !curActor.dead) {
                    if (otherActor.kind != 0
                            && otherActor.canAct
                            && collides(curActor.posX - (curActor.width >> 1), curActor.posY,
                            curActor.width, curActor.height,
                            otherActor.posX - (otherActor.width >> 1),
                            otherActor.posY, otherActor.width, otherActor.height)) {
                        // Effects 3 and 4 are the specials; every other team-0 effect is a basic
                        // shot.
                        if (curActor.state != 0 && curActor.state != 5
                                && curActor.state != 6 && curActor.state != 7) {
                            // Effect 3 costs a boss 5 hp, hits a carrier or wanderer once, and
                            // captures any other enemy fully at frame 8 immediately. The effect is
                            // spent only when it connects.
                            if (curActor.state == 3) {
                                if (otherActor.kind >= 20) {
                                    if (otherActor.hittable && otherActor.state != 4) {
                                        if (otherActor.hp > 0) {
                                            otherActor.hittable = false;
                                            if (otherActor.hp > otherActor.threshold) {
                                                otherActor.state = 3;
                                            } else {
                                                otherActor.state = 8;
                                            }
                                            otherActor.frame = 0;
                                            otherActor.hp -= 5;
                                        } else {
                                            otherActor.state = 10;
                                            otherActor.frame = 0;
                                        }
                                        curActor.dead = true;
                                    }
                                } else {
                                    if (otherActor.kind == 4) {
                                        if (otherActor.hittable) {
                                            if (otherActor.hp > 0) {
                                                otherActor.hittable = false;
                                                otherActor.state = 1;
                                                otherActor.frame = 0;
                                                otherActor.hp--;
                                            } else {
                                                otherActor.hittable = false;
                                                otherActor.state = 2;
                                                otherActor.frame = 0;
                                            }
                                        }
                                    } else if (otherActor.kind == 6) {
                                        if (otherActor.hittable) {
                                            otherActor.hittable = false;
                                            otherActor.canAct = false;
                                            otherActor.state = 2;
                                            otherActor.frame = 0;
                                        }
                                    } else {
                                        otherActor.state = 3;
                                        otherActor.frame = 8;
                                        otherActor.timer = 0;
                                        otherActor.hittable = false;
                                    }
                                    curActor.dead = true;
                                }
                            } else if (curActor.state == 4) {
                                // Effect 4 is never marked dead here, so it can hit several
                                // actors. It costs a boss 8 hp and sends ordinary enemies into
                                // their dying state.
                                if (otherActor.kind >= 20) {
                                    if (otherActor.hittable && otherActor.state != 4) {
                                        if (otherActor.hp > 0) {
                                            otherActor.hittable = false;
                                            if (otherActor.hp > otherActor.threshold) {
                                                otherActor.state = 3;
                                            } else {
                                                otherActor.state = 8;
                                            }
                                            otherActor.frame = 0;
                                            otherActor.hp -= 8;
                                        } else {
                                            otherActor.state = 10;
                                            otherActor.frame = 0;
                                        }
                                    }
                                } else if (otherActor.kind == 4) {
                                    if (otherActor.hittable) {
                                        if (otherActor.hp > 0) {
                                            otherActor.hittable = false;
                                            otherActor.state = 1;
                                            otherActor.frame = 0;
                                            otherActor.hp--;
                                        } else {
                                            otherActor.hittable = false;
                                            otherActor.state = 2;
                                            otherActor.frame = 0;
                                        }
                                    }
                                } else if (otherActor.kind == 6) {
                                    if (otherActor.hittable) {
                                        otherActor.hittable = false;
                                        otherActor.canAct = false;
                                        otherActor.state = 2;
                                        otherActor.frame = 0;
                                    }
                                } else if (otherActor.state != 4) {
                                    otherActor.state = 4;
                                    otherActor.frame = 0;
                                }
                            }
                        } else {
                            // A basic shot is always spent. It costs a boss 1 to 4 hp by weapon
                            // level; a fresh enemy is captured at frame 1, and later hits add 1 to
                            // 4 more frames up to 8 and restart the decay. With weapon 2 (effect
                            // 6), the level goes 1, 4, 7, 8.
                            curActor.dead = true;
                            if (otherActor.kind >= 20) {
                                if (otherActor.hittable && otherActor.state != 4) {
                                    if (otherActor.hp > 0) {
                                        otherActor.hittable = false;
                                        if (otherActor.hp > otherActor.threshold) {
                                            otherActor.state = 3;
                                        } else {
                                            otherActor.state = 8;
                                        }
                                        otherActor.frame = 0;
                                        if (curActor.state == 0) {
                                            otherActor.hp--;
                                        } else if (curActor.state == 5) {
                                            otherActor.hp -= 2;
                                        } else if (curActor.state == 6) {
                                            otherActor.hp -= 3;
                                        } else if (curActor.state == 7) {
                                            otherActor.hp -= 4;
                                        }
                                    } else {
                                        otherActor.state = 10;
                                        otherActor.frame = 0;
                                    }
                                }
                            } else if (otherActor.kind == 4) {
                                if (otherActor.hittable) {
                                    if (otherActor.hp > 0) {
                                        otherActor.hittable = false;
                                        otherActor.state = 1;
                                        otherActor.frame = 0;
                                        otherActor.hp--;
                                    } else {
                                        otherActor.hittable = false;
                                        otherActor.state = 2;
                                        otherActor.frame = 0;
                                    }
                                }
                            } else if (otherActor.kind == 6) {
                                if (otherActor.hittable) {
                                    otherActor.hittable = false;
                                    otherActor.canAct = false;
                                    otherActor.state = 2;
                                    otherActor.frame = 0;
                                }
                            } else if (otherActor.hittable) {
                                otherActor.hittable = false;
                                otherActor.state = 3;
                                otherActor.frame = 1;
                                otherActor.timer = 0;
                            } else {
                                // The decay timer restarts on every hit, so steady fire holds an
                                // enemy captured.
                                if (otherActor.frame < 8) {
                                    if (curActor.state == 0) {
                                        otherActor.frame++;
                                    } else if (curActor.state == 5) {
                                        otherActor.frame += 2;
                                    } else if (curActor.state == 6) {
                                        otherActor.frame += 3;
                                    } else if (curActor.state == 7) {
                                        otherActor.frame += 4;
                                    }
                                    if (otherActor.frame > 8) {
                                        otherActor.frame = 8;
                                    }
                                }
                                otherActor.timer = 0;
                            }
                        }
                    }
                } else if (curActor.team == 1 && !curActor.dead) {
                    // Enemy shots cost the player 40 hp and cause knockback; at 0 or below they
                    // kill. From 100 hp the hits go 60, 20, -20, and the fourth is fatal. The shot
                    // is not spent, but the player stops being hittable.
                    if (otherActor.kind == 0
                            && otherActor.hittable
                            && collides(curActor.posX - (curActor.width >> 1), curActor.posY,
                            curActor.width, curActor.height,
                            otherActor.posX - (otherActor.width >> 1),
                            otherActor.posY, otherActor.width, otherActor.height)) {
                        otherActor.hittable = false;
                        otherActor.canAct = false;
                        if (otherActor.hp > 0) {
                            otherActor.hp -= 40;
                            otherActor.state = 10;
                            otherActor.frame = 0;
                        } else {
                            otherActor.hp = 0;
                            otherActor.state = 6;
                            otherActor.frame = 0;
                            otherActor.timer = 10;
                        }
                    }
                } else if (curActor.team == 2 && !curActor.dead) {
                    // The rolling capture sweeps up the player on touch (hidden and unable to act)
                    // and switches itself to state 2; other actors it touches take a
                    // special-strength hit, with bosses losing 5 hp and ordinary enemies dying.
                    if (otherActor.kind == 0) {
                        if (collides(
                                curActor.posX - (curActor.width >> 1),
                                curActor.posY, curActor.width, curActor.height,
                                otherActor.posX - (otherActor.width >> 1),
                                otherActor.posY, otherActor.width, otherActor.height)) {
                            otherActor.dead = true;
                            otherActor.canAct = false;
                            otherActor.hittable = false;
                            curActor.state = 2;
                        }
                    } else if (collides(curActor.posX
                            - (curActor.width >> 1), curActor.posY,
                            curActor.width, curActor.height,
                            otherActor.posX - (otherActor.width >> 1),
                            otherActor.posY, otherActor.width, otherActor.height)) {
                        if (otherActor.kind >= 20) {
                            if (otherActor.hittable && otherActor.state != 4) {
                                if (otherActor.hp > 0) {
                                    otherActor.hittable = false;
                                    if (otherActor.hp > otherActor.threshold) {
                                        otherActor.state = 3;
                                    } else {
                                        otherActor.state = 8;
                                    }
                                    otherActor.frame = 0;
                                    otherActor.hp -= 5;
                                } else {
                                    otherActor.state = 10;
                                    otherActor.frame = 0;
                                }
                            }
                        } else if (otherActor.kind == 4) {
                            if (otherActor.hittable) {
                                if (otherActor.hp > 0) {
                                    otherActor.hittable = false;
                                    otherActor.state = 1;
                                    otherActor.frame = 0;
                                    otherActor.hp--;
                                } else {
                                    otherActor.hittable = false;
                                    otherActor.state = 2;
                                    otherActor.frame = 0;
                                }
                            }
                        } else if (otherActor.kind == 6) {
                            if (otherActor.hittable) {
                                otherActor.hittable = false;
                                otherActor.canAct = false;
                                otherActor.state = 2;
                                otherActor.frame = 0;
                            }
                        } else if (otherActor.state != 4) {
                            otherActor.state = 4;
                            otherActor.frame = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same computation as updateActorPos, applied to effects; tileRow follows their y direction.
     */
    private void updatePos(Actor a) {
        a.screenX = a.posX - cameraX;
        a.screenY = a.posY - cameraY;
        a.tileCol = a.posX / 16;
        if (a.dir == 3) {
            a.tileRow = (a.posY - 1) / 16;
        } else if (a.dir == 4) {
            a.tileRow = a.posY / 16;
        }
    }

    /**
     * Drops a pickup at the source's position: 10 in 100 are hp, energy or weapon (states 0 to 2),
     * and the rest are score items 3 to 7 valued from GameData.dropValues. canAct true starts the
     * settling slide.
     */
    private void spawnPickup(Actor source) {
        newDrop = new Actor();
        newDrop.posX = source.posX;
        newDrop.posY = source.posY;
        newDrop.kind = 2;
        newDrop.frame = 0;
        // Each of the two bands picks a state uniformly with randomRange.
        roll = randomRange(1, 100);
        if (roll <= 10) {
            newDrop.state = randomRange(0, 2);
        } else {
            newDrop.state = randomRange(3, 7);
        }
        newDrop.score = GameData.dropValues[newDrop.state];
        newDrop.hittable = true;
        newDrop.counter = 0;
        newDrop.canAct = true;
        updatePickPos(newDrop);
        drops.addElement(newDrop);
    }

    private void drawPickups(Graphics g) {
        for (int i = 0; i < drops.size(); i++) {
            curActor = (Actor) drops.elementAt(i);
            drawSpriteFrame(g, npcImages, curActor.kind,
                    curActor.state, curActor.frame, curActor.screenX,
                    curActor.screenY, npcPos, npcItemDefs, 0);
        }
        updatePickups();
    }

    /**
     * Pickups settle exactly like carriers (two 8 px steps toward -x, then 8 px steps toward +x to
     * a type-1 tile centre), then blink between two frames. State 8 is the collection effect,
     * removed after three frames.
     */
    private void updatePickups() {
        if (drops.size() == 0) {
            return;
        }
        for (int i = 0; i < drops.size(); i++) {
            curActor = (Actor) drops.elementAt(i);
            // States 0 to 7 are uncollected pickups; 8 is the collected effect.
            if (curActor.state <= 7) {
                if (curActor.canAct) {
                    if (curActor.counter < 2) {
                        curActor.posX -= 8;
                        curActor.counter++;
                    } else {
                        tileType = (terrainFlags[curActor.tileRow][curActor.tileCol] >> 24) & 0xFF;
                        if (tileType == 1) {
                            if (curActor.posX == curActor.tileCol * 16 + 8) {
                                curActor.canAct = false;
                            } else {
                                curActor.posX += 8;
                            }
                        } else {
                            curActor.posX += 8;
                        }
                    }
                } else if (curActor.frame < 1) {
                    curActor.frame++;
                } else {
                    curActor.frame = 0;
                }
            } else if (curActor.state == 8) {
                if (curActor.frame < 2) {
                    curActor.frame++;
                } else {
                    drops.removeElement(curActor);
                }
            }
            updatePickPos(curActor);
            // Only settled pickups are collected, tested as a 16x16 box with its left edge at posX
            // - 8 against the player's box.
            if (curActor.canAct
                    || !collides(curActor.posX - 8, curActor.posY, 16, 16,
                    player.posX - (player.width >> 1), player.posY,
                    player.width, player.height)) {
                continue;
            }
            // hittable makes collection happen once. hp adds 30 and energy 50, each capped; the
            // weapon pickup raises weapon and ammo up to 3; score items add their value.
            if (curActor.hittable) {
                curActor.hittable = false;
                if (curActor.state == 0) {
                    player.hp += 30;
                    if (player.hp > maxHp) {
                        player.hp = maxHp;
                    }
                } else if (curActor.state == 1) {
                    player.energy += 50;
                    if (player.energy > maxEnergy) {
                        player.energy = maxEnergy;
                    }
                } else if (curActor.state == 2) {
                    // At weapon 3, further weapon pickups are collected with no effect.
                    if (player.weapon < 3) {
                        player.weapon++;
                        player.ammo++;
                    }
                } else {
                    player.score += curActor.score;
                }
                curActor.state = 8;
                curActor.frame = 0;
            }
        }
    }

    /**
     * Pickups always use posY / 16 for the row, since they have no direction.
     */
    private void updatePickPos(Actor a) {
        a.screenX = a.posX - cameraX;
        a.screenY = a.posY - cameraY;
        a.tileCol = a.posX / 16;
        a.tileRow = a.posY / 16;
    }

    /**
     * Slots are fixed: 0 digits and HUD parts, 1 pause, 2 wl, 3 wenzi, 4 route map, 5 loading, 6
     * to 8 help pages. Nothing releases this array, so these images stay for the whole run.
     */
    private void loadUiImages() {
        if (uiImages == null) {
            uiImages = new Image[9];
        }
        if (uiImages[0] == null) {
            uiImages[0] = loadImage("/image/ui/num.png");
        }
        if (uiImages[1] == null) {
            uiImages[1] = loadImage("/image/ui/pause.png");
        }
        if (uiImages[2] == null) {
            uiImages[2] = loadImage("/image/ui/wl.png");
        }
        if (uiImages[3] == null) {
            uiImages[3] = loadImage("/image/ui/wenzi.png");
        }
        if (uiImages[4] == null) {
            uiImages[4] = loadImage("/image/ui/dt.png");
        }
        if (uiImages[5] == null) {
            uiImages[5] = loadImage("/image/ui/loading.png");
        }
        if (uiImages[6] == null) {
            uiImages[6] = loadImage("/image/ui/help1.png");
        }
        if (uiImages[7] == null) {
            uiImages[7] = loadImage("/image/ui/help2.png");
        }
        if (uiImages[8] == null) {
            uiImages[8] = loadImage("/image/ui/help3.png");
        }
    }

    /**
     * Draws lives, weapon and ammo icons, the hp and energy bars, and the score, then checks for
     * an extra life.
     */
    private void drawHud(Graphics g) {
        drawNumber(g, player.lives, 238, 280, 1);
        drawSpriteFrame(g, uiImages, 0, 3, player.weapon, SCREEN_WIDTH, 264, uiPos, uiSpriteDefs, 0);
        // Bars are 30 px at full. hp 50 gives 50 * 100 / 100 = 50, then 50 * 30 / 100 = 15 px;
        // energy 100 of 200 also gives 15 px.
        hpBarLen = (((player.hp * 100 / maxHp) * 30) / 100);
        g.setColor(0xFF004E);
        g.drawLine(229, 244, 229, 244 - hpBarLen);
        g.drawLine(229 + 1, 244, 229 + 1, 244 - hpBarLen);
        mpBarLen = (((player.energy * 100 / maxEnergy) * 30) / 100);
        g.setColor(0xABFF);
        g.drawLine(229 + 5, 244 - 12, 229 + 5, 244 - 12 - mpBarLen);
        g.drawLine(229 + 6, 244 - 12, 229 + 6, 244 - 12 - mpBarLen);
        drawSpriteFrame(g, uiImages, 0, 4, player.ammo, SCREEN_WIDTH, 198, uiPos, uiSpriteDefs, 0);
        drawNumber(g, player.score, SCREEN_WIDTH - 2, 23, 2);
        // Awards at most one life per frame; at 31000 with the goal at 30000, lives grows by one
        // and the goal moves to 60000.
        if (player.score >= scoreGoal) {
            player.lives++;
            scoreGoal += 30000;
        }
    }

    /**
     * Plays the clear or game-over animation for 16 frames, advancing on even frameTick values,
     * then either moves to the next stage or saves the score and goes to records.
     */
    private void drawEndAnim(Graphics g) {
        switch (endState) {
            case -1:
                drawSpriteFrame(g, uiImages, 4, 1, endAnim,
                        HALF_WIDTH, HALF_HEIGHT, uiPos, uiSpriteDefs, 0);
                break;
            case 1:
                drawSpriteFrame(g, uiImages, 4, 0, endAnim,
                        HALF_WIDTH, HALF_HEIGHT, uiPos, uiSpriteDefs, 0);
                break;
            default:
                break;
        }
        // endAnim moves only on even ticks, so the animation lasts about 32 frames.
        if (endAnim < 15) {
            if (frameTick % 2 == 0) {
                endAnim++;
            }
        } else {
            if (endState == 1) {
                endState = 0;
                endAnim = 0;
                endTimer = 0;
                advanceStage();
            } else if (endState == -1) {
                // Game over: files the score, writes all eight slots as ints in index order to
                // "fen", and goes to records through the loading screen, which reads them back.
                saveScore(player.score);
                byte[] data = null;
                try {
                    ByteArrayOutputStream ba =
                            new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(ba);
                    // Written in index order, matching how initRecords reads them back.
                    for (int i = 0; i < scores.length; i++) {
                        dos.writeInt(scores[i]);
                    }
                    data = ba.toByteArray();
                    dos.close();
                    ba.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                RecordStorage.write("fen", data);
                endState = 0;
                endAnim = 0;
                endTimer = 0;
                releaseImages(screenGame);
                setScreen(screenRecords, true);
            }
        }
    }

    /**
     * Moves to the next stage and saves progress; the fourth stage rolls over to the next map.
     * After the last stage of map 3, the score is saved and the ending loads. From map 1 stage 3,
     * this writes {2, 0}.
     */
    private void advanceStage() {
        if (stage < 3) {
            stage++;
            byte[] data = null;
            try {
                ByteArrayOutputStream ba = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(ba);
                dos.writeByte(mapIndex);
                dos.writeByte(stage);
                data = ba.toByteArray();
                dos.close();
                ba.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            RecordStorage.write("map", data);
            if (soundOn) {
                sound.pause();
            }
            setScreen(screenGame, true);
        } else {
            // stage is reset before the map check, so after the final map it stays 0.
            stage = 0;
            if (mapIndex < 3) {
                mapIndex++;
                byte[] data = null;
                try {
                    ByteArrayOutputStream ba =
                            new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(ba);
                    dos.writeByte(mapIndex);
                    dos.writeByte(stage);
                    data = ba.toByteArray();
                    dos.close();
                    ba.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                RecordStorage.write("map", data);
                if (soundOn) {
                    sound.pause();
                }
                setScreen(screenGame, true);
            } else {
                // Final clear files the score exactly as game over does, but goes to the ending.
                saveScore(player.score);
                byte[] data = null;
                try {
                    ByteArrayOutputStream ba =
                            new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(ba);
                    for (int i = 0; i < scores.length; i++) {
                        dos.writeInt(scores[i]);
                    }
                    data = ba.toByteArray();
                    dos.close();
                    ba.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                RecordStorage.write("fen", data);
                releaseImages(screenGame);
                setScreen(screenEnding, true);
            }
        }
    }

    /**
     * A score enters the table only if it beats the last slot. It replaces that slot, and an
     * exchange sort puts all eight in descending order: with {500, 300, 0, ...} and 400, the table
     * becomes {500, 400, 300, 0, ...}.
     */
    private void saveScore(int score) {
        int temp;
        // Ties with the last slot are not filed.
        if (scores[7] < score) {
            scores[7] = score;
            for (int i = 0; i < scores.length - 1; i++) {
                for (int j = i + 1; j < scores.length; j++) {
                    if (scores[i] < scores[j]) {
                        temp = scores[i];
                        scores[i] = scores[j];
                        scores[j] = temp;
                    }
                }
            }
        }
    }

    /**
     * Style 1 is one glyph whose frame index is the value itself; styles 2 and 4 stack digits;
     * style 3 is the floating score. Styles 2 to 4 draw the least significant digit first at y,
     * then each next digit further along y.
     */
    private void drawNumber(Graphics g, int num, int x, int y,
                            int style) {
        switch (style) {
            case 1:
                drawSpriteFrame(g, uiImages, 1, 0, num, x, y,
                        uiPos, uiSpriteDefs, 0);
                break;
            case 2:
                // 305 draws 5 at y, 0 at y + 10 and 3 at y + 20.
                while (num > 9) {
                    drawSpriteFrame(g, uiImages, 1, 1, num % 10,
                            x, y, uiPos, uiSpriteDefs, 0);
                    num /= 10;
                    y += 10;
                }
                drawSpriteFrame(g, uiImages, 1, 1, num, x, y,
                        uiPos, uiSpriteDefs, 0);
                break;
            case 3:
                // Popup digits step 8 px, and glyph 10 is drawn after the most significant digit.
                while (num > 9) {
                    drawSpriteFrame(g, uiImages, 1, 2, num % 10,
                            x, y, uiPos, uiSpriteDefs, 0);
                    num /= 10;
                    y += 8;
                }
                drawSpriteFrame(g, uiImages, 1, 2, num, x, y,
                        uiPos, uiSpriteDefs, 0);
                drawSpriteFrame(g, uiImages, 1, 2,
                        10, x, y + 8,
                        uiPos, uiSpriteDefs, 0);
                break;
            // Uses the records digit font from the start images, so it works only while those are
            // loaded.
            case 4:
                while (num > 9) {
                    drawSpriteFrame(g, startImages, 5, 0, num % 10,
                            x, y, startPos, startSpriteDefs, 0);
                    num /= 10;
                    y += 10;
                }
                drawSpriteFrame(g, startImages, 5, 0, num, x, y,
                        startPos, startSpriteDefs, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the left or right soft-key label at the bottom corners; -1 hides a side.
     */
    private void drawSoftKeys(Graphics g, int left, int right) {
        if (left != -1) {
            drawSpriteFrame(g, uiImages, 5, 0, 0, 2, 318,
                    uiPos, uiSpriteDefs, 0);
        }
        if (right != -1) {
            drawSpriteFrame(g, uiImages, 5, 1, 0, 238, 318,
                    uiPos, uiSpriteDefs, 0);
        }
    }

    /**
     * Reads a map file: a short count of animations (8888 means none), then per animation a short
     * frame count, per frame a short length and its shorts; then a short row count (8888 means
     * none), per row a short column count and its ints. Errors are printed and leave the arrays
     * null or partly filled.
     */
    private void loadMapData(String path) {
        tileAnims = null;
        terrainFlags = null;
        try {
            InputStream is =
                    "".getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            int count = dis.readShort();
            // tileAnims stays null when the first count is 8888, and renderMap then must not meet
            // a non-zero tile id.
            if (count != 8888) {
                tileAnims = new short[count][][];
                for (int i = 0; i < tileAnims.length; i++) {
                    tileAnims[i] = new short[dis.readShort()][];
                    for (int j = 0; j < tileAnims[i].length; j++) {
                        tileAnims[i][j] =
                                new short[dis.readShort()];
                        for (int k = 0; k < tileAnims[i][j].length;
                             k++) {
                            tileAnims[i][j][k] = dis.readShort();
                        }
                    }
                }
            }
            // The terrain section follows directly after the animations in the same stream.
            count = dis.readShort();
            if (count != 8888) {
                terrainFlags = new int[count][];
                for (int i = 0; i < terrainFlags.length; i++) {
                    terrainFlags[i] = new int[dis.readShort()];
                    for (int j = 0; j < terrainFlags[i].length;
                         j++) {
                        terrainFlags[i][j] = dis.readInt();
                    }
                }
            }
            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads a two-level table: a short count (8888 means none, returning null), then per row a
     * short length and its shorts. Errors return whatever was built so far.
     */
    private short[][] loadPosTable(String path) {
        short[][] data = null;
        try {
            InputStream is =
                    "".getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            int count = dis.readShort();
            if (count != 8888) {
                data = new short[count][];
                for (int i = 0; i < data.length; i++) {
                    data[i] = new short[dis.readShort()];
                    for (int j = 0; j < data[i].length; j++) {
                        data[i][j] = dis.readShort();
                    }
                }
            }
            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Reads a four-level table of [id][state][frame] short lists using the same length-prefixed
     * layout and 8888 sentinel as loadPosTable.
     */
    private short[][][][] loadSpriteTable(String path) {
        short[][][][] data = null;
        try {
            InputStream is =
                    "".getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            int count = dis.readShort();
            if (count != 8888) {
                data = new short[count][][][];
                for (int i = 0; i < data.length; i++) {
                    data[i] = new short[dis.readShort()][][];
                    for (int j = 0; j < data[i].length; j++) {
                        data[i][j] =
                                new short[dis.readShort()][];
                        for (int k = 0; k < data[i][j].length; k++) {
                            data[i][j][k] =
                                    new short[dis.readShort()];
                            for (int l = 0; l < data[i][j][k].length; l++) {
                                data[i][j][k][l] = dis.readShort();
                            }
                        }
                    }
                }
            }
            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Takes left edges and widths for x (callers pass posX - width / 2) and posY with height for
     * y, and reports overlap when the gap on each axis is under the average size. With widths 16
     * and 24 and left edges 100 and 115, |100 - 115| = 15 < 20, so x overlaps.
     */
    private boolean collides(int x1, int y1, int w1, int h1, int x2,
                             int y2, int w2, int h2) {
        return Math.abs(x1 - x2) < (w1 + w2) / 2
                && Math.abs(y1 - y2) < (h1 + h2) / 2;
    }

    /**
     * Draws the string four times offset by 1 px in the outline colour, then once on top in the
     * text colour.
     */
    private void drawOutlinedText(Graphics g, String str, int x, int y,
                                  int outlineColor, int textColor, int anchor) {
        g.setFont(font);
        g.setColor(outlineColor);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x, y - 1, anchor);
        g.drawString(str, x, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(str, x, y, anchor);
    }

    /**
     * Returns a value from min to max inclusive. For (1, 40), nextInt() % 40 lies in -39..39, abs
     * folds that to 0..39, and adding min gives 1..40.
     */
    private int randomRange(int min, int max) {
        return Math.abs(random.nextInt() % (Math.abs(max - min) + 1))
                + min;
    }

    /**
     * Returns null when createImage throws, after printing the stack trace.
     */
    public static Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return img;
    }

    /**
     * Draws a w by h region of img at (x, y) and restores a full-screen clip afterwards. Regions
     * starting past x 239 or y 319, or ending before 0, are skipped.
     */
    public static void drawSprite(Graphics g, Image img, int srcX, int srcY,
                                  int w, int h, int x, int y, int anchor, int transform) {
        if (x > 239 || y > 319
                || x + w < 0 || y + h < 0) {
            return;
        }
        // With no transform, the whole image is drawn shifted by -srcX, -srcY under a clip of the
        // target rectangle, so only the region shows. Transforms 4 and 5 use drawRegion mirrored,
        // and any other transform draws nothing.
        if (transform == 0) {
            g.setClip(x, y, w, h);
            g.drawImage(img, x - srcX, y - srcY, anchor);
        } else if (transform == 4) {
            g.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_MIRROR, x, y, anchor);
        } else if (transform == 5) {
            g.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_MIRROR_ROT180, x, y, anchor);
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Draws frame [id][state][frame] of spriteDefs as sprites centred at (x + offset). Each triple
     * names a posTable row that supplies the image slot and region. A row {0, 0, 16, 8, 16} with
     * offset (4, -2) at (100, 50) draws an 8x16 region at (100, 40).
     */
    private void drawSpriteFrame(Graphics g, Image[] imgs, int id, int state,
                                 int frame, int x, int y, short[][] posTable,
                                 short[][][][] spriteDefs, int dir) {
        int count = spriteDefs[id][state][frame].length;
        for (int i = 0; i < count; i += 3) {
            this.spriteId = spriteDefs[id][state][frame][i];
            this.offsetX = spriteDefs[id][state][frame][i + 1];
            this.offsetY = spriteDefs[id][state][frame][i + 2];
            // Only six-entry rows carry a flip; shorter rows draw unflipped unless direction 3
            // applies below.
            if (posTable[spriteId].length < 6) {
                this.flipMode = 0;
            } else {
                this.flipMode = posTable[spriteId][5];
            }
            // Facing direction 3 mirrors the frame vertically
            if (dir == 3) {
                this.offsetY = -this.offsetY;
                if (this.flipMode == 0) {
                    this.flipMode = 5;
                } else if (this.flipMode == 5) {
                    this.flipMode = 0;
                }
            }
            // The region's top-left is found by subtracting half its size from the centre.
            drawSprite(g, imgs[posTable[spriteId][0]], posTable[spriteId][1],
                    posTable[spriteId][2], posTable[spriteId][3], posTable[spriteId][4],
                    x + this.offsetX - (posTable[spriteId][3] >> 1),
                    y + this.offsetY - (posTable[spriteId][4] >> 1),
                    0, this.flipMode);
        }
    }

    /**
     * Frame loop: each pass requests a repaint, counts a frame and sleeps 100 ms. While suspended,
     * it neither repaints nor counts.
     */
    public void run() {
        try {
            while (true) {
                // The loop runs until an exception ends it; there is no stop flag.
                if (suspended) {
                    continue;
                }
                repaint();
                frameTick++;
                Thread.sleep(100);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The canvas returning to view clears suspension, while paused stays set until the player
     * confirms in clearPause.
     */
    protected void showNotify() {
        resume();
    }

    /**
     * Leaving view freezes the game the same way an incoming pause does.
     */
    protected void hideNotify() {
        pause();
    }

    public void resume() {
        suspended = false;
        needRedraw = true;
    }

    /**
     * Drops any pending key so nothing acts on resume, and pauses music only when sound is on.
     */
    public void pause() {
        pendingKey = 0;
        paused = true;
        suspended = true;
        if (soundOn) {
            sound.pause();
        }
    }

    /**
     * Only one key is tracked; a new press replaces the pending one.
     */
    protected void keyPressed(int key) {
        pendingKey = key;
    }

    /**
     * Releasing any key clears the pending key, even if another key is still held.
     */
    protected void keyReleased(int key) {
        pendingKey = 0;
    }
}
