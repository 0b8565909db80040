/*
 * Drives the game under JUnit without a visible screen. Each test either builds the game objects
 * the way load does or opens a real window with open. It then alternates update and render into an
 * off-screen 640x512 image and reads private fields through get. Keys are fed with setKey, held
 * for single frames by press or steered frame by frame by towards, so most timing is counted in
 * frames rather than wall time, except where a test sleeps. The Viewer subclass keeps every clip
 * it hands out, so tests can count plays and check looping.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Plays the game as the program joins it: an Entry given the stand-in viewer, its AppletHost and
 * a GameScreen, stepped a frame at a time and driven by the keys GameScreen.setKey receives.
 */
public class GameTest
{
    /**
     * These are the key numbers GameScreen.setKey receives. The value 0, which towards uses when
     * it is close enough, matches none of them, so all four arrows are released.
     */
    static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, SELECT = 5, BACK = 6;

    /**
     * The stand-in viewer with clips that note what is asked of them instead of sounding.
     */
    static class Viewer extends AppletViewer
    {
        /**
         * Clips are kept in request order. Index 0 is the first clip the game asks for, which the
         * tests treat as the title music, and index 1 as the game music.
         */
        final List<Clip> clips = new ArrayList<Clip>();

        public AudioClip getAudioClip(URL url)
        {
            Clip clip = new Clip();
            clips.add(clip);
            return clip;
        }

        /**
         * Only play adds to the total. A clip started with loop adds nothing, so looping music
         * never counts as a play.
         */
        int plays()
        {
            int plays = 0;
            for (Clip clip : clips)
            {
                plays += clip.plays;
            }
            return plays;
        }
    }

    /**
     * Records calls instead of making sound. plays counts calls to play, looping is set only by
     * loop, and sounding stays true after play or loop until stop clears it.
     */
    static class Clip implements AudioClip
    {
        int plays;
        boolean looping;
        boolean sounding;

        public void play()
        {
            plays++;
            sounding = true;
        }
        public void loop()
        {
            looping = sounding = true;
        }
        public void stop()
        {
            looping = sounding = false;
        }
    }

    Viewer viewer = new Viewer();
    Entry entry = new Entry();
    AppletHost host;
    GameScreen game;
    GameScene scene;
    /**
     * Same size as the window, so pixel checks read exactly what the last render drew.
     */
    BufferedImage screen = new BufferedImage(640, 512, BufferedImage.TYPE_INT_RGB);
    Graphics g = screen.getGraphics();

    /**
     * Finds only fields declared on the object's own class, private or not; a field inherited from
     * a superclass is not found. Any reflection failure becomes an AssertionError, which fails the
     * test.
     */
    static Object get(Object owner, String name)
    {
        try
        {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    int state()
    {
        return (Integer) get(game, "giState");
    }

    int selection()
    {
        return (Integer) get(game, "giSelection");
    }

    /**
     * TYPE_INT_RGB pixels come back from getRGB with the alpha byte set, so it is masked off to
     * compare plain 0xRRGGBB values.
     */
    int pixel(int x, int y)
    {
        return screen.getRGB(x, y) & 0xFFFFFF;
    }

    /**
     * One frame is one update followed by one render, so the image always shows the state after
     * the latest update.
     */
    void step(int frames)
    {
        for (int i = 0; i < frames; i++)
        {
            game.update();
            game.render(g);
        }
    }

    /**
     * The key is down for exactly one update per press and is released before the next press or
     * before press returns.
     */
    void press(int key, int times)
    {
        for (int i = 0; i < times; i++)
        {
            game.setKey(key, true);
            step(1);
            game.setKey(key, false);
        }
    }

    /**
     * Moves the menu selection down the given number of items, then selects.
     */
    void choose(int down)
    {
        press(DOWN, down);
        press(SELECT, 1);
    }

    /**
     * Starts the game in the viewer's window, on its own thread, and waits for the title menu.
     */
    void open() throws InterruptedException
    {
        // open runs on the Viewer itself, so Entry gets its clips from the recording getAudioClip.
        // The wait ends once 35 clips exist and the first is looping. If that never happens, the
        // test's timeout stops it.
        entry = viewer.open();
        while (viewer.clips.size() < 35 || !viewer.clips.get(0).looping)
        {
            Thread.sleep(50);
        }
    }

    /**
     * Creates the game as AppletHost.runLoop does and steps it through the loading stages.
     */
    void load()
    {
        // Setting the Viewer as the stub sends the game's clip requests to the recording
        // getAudioClip, which is how the tests see 35 clips.
        entry.setStub(viewer);
        host = new AppletHost(entry);
        game = new GameScreen(host);
        scene = (GameScene) get(game, "gameSession");
        // Loading is capped at 100 frames, so a game that never reaches the menu ends the loop
        // instead of hanging. load itself asserts nothing about the state.
        for (int i = 0; i < 100 && state() != GameScreen.TITLE_MENU; i++)
        {
            step(1);
        }
    }

    /**
     * Selects New game, then waits 125 frames, the intro length that playsARoundToGameOver
     * measures, and fails unless play has begun.
     */
    void play()
    {
        load();
        press(SELECT, 1);
        step(125);
        assertEquals(GameScreen.PLAYING, state());
    }

    Cursor cursor()
    {
        return (Cursor) get(scene, "player");
    }

    int score()
    {
        return (Integer) get(scene, "score");
    }

    /**
     * Holds for one frame the arrow that brings the cursor's middle toward (x, y), or none.
     */
    void towards(int x, int y)
    {
        // Adding 24 and 27 to the top-left posX and posY gives the cursor's middle. For example, a
        // cursor at posX 100 aiming at x 140 gives dx 16, so RIGHT is held.
        int dx = x - (cursor().posX + 24);
        int dy = y - (cursor().posY + 27);
        // The horizontal gap is handled first. The vertical gap is acted on only once the
        // horizontal gap is under 8 pixels, the cursor's step per frame. For example, dx 5 and dy
        // -20 hold UP, and gaps under 8 on both axes hold nothing.
        int key = Math.abs(dx) >= 8 ? (dx < 0 ? LEFT : RIGHT) : Math.abs(dy) >= 8 ? (dy < 0 ? UP : DOWN) : 0;
        for (int k = UP; k <= RIGHT; k++)
        {
            game.setKey(k, k == key);
        }
        step(1);
    }

    /**
     * Takes every coin, then the exit bubble, and lets the bonus figures run out.
     */
    void clearLevel()
    {
        // The scene's coins field heads a chain of bubbles linked through neighbor: the exit
        // first, then the coins. The coins are copied out first, so the loop walks them as they
        // stood before any was taken.
        Bubble exit = (Bubble) get(scene, "coins");
        List<Bubble> coins = new ArrayList<Bubble>();
        for (Bubble b = exit.neighbor; b != null; b = b.neighbor)
        {
            coins.add(b);
        }
        for (Bubble coin : coins)
        {
            // Each coin gets at most 200 frames, after which the assert reports a coin that was
            // never reached.
            for (int i = 0; i < 200 && !coin.finished; i++)
            {
                towards(coin.posX + 16, coin.posY + 17);
            }
            assertTrue(coin.finished);
        }
        // The exit counts as taken once the scene's coins field points at a new head bubble.
        for (int i = 0; i < 200 && get(scene, "coins") == exit; i++)
        {
            towards(exit.posX + 30, exit.posY + 34);
        }
        assertTrue(get(scene, "coins") != exit);
        // The cursor stays put while the bonus figures show.
        for (int i = 0; i < 200 && (Boolean) get(scene, "bonusVisible"); i++)
        {
            // Aiming at its own middle makes dx and dy both 0, so towards holds no arrow and
            // simply steps a frame.
            towards(cursor().posX + 24, cursor().posY + 27);
        }
    }

    String[] strings(String name)
    {
        return (String[]) get(game, name);
    }

    @Test
    public void loadsThenShowsTheTitleMenuOverTheBackground()
    {
        entry.setStub(viewer);
        host = new AppletHost(entry);
        game = new GameScreen(host);
        step(3);
        assertEquals(GameScreen.LOAD_STAGE, state());
        assertEquals("loading bar", 0x00CC00, pixel(151, 450));
        step(100);

        assertEquals(GameScreen.TITLE_MENU, state());
        assertEquals(35, viewer.clips.size());
        assertArrayEquals(new String[] {"New game", "Options", "Results", "High scores", "Credits"},
            strings("mainItems"));
        assertEquals("background image", 0x203060, pixel(5, 5));
        assertTrue("background music loops", viewer.clips.get(0).looping);
        assertEquals("the title jingle", 35 + 1, viewer.plays());

        press(UP, 1);
        assertEquals(0, selection());
        press(DOWN, 6);
        assertEquals(4, selection());
    }

    @Test
    public void playsARoundToGameOver() throws InterruptedException
    {
        load();
        press(SELECT, 1);
        assertEquals(GameScreen.INTRO_IMG, state());
        assertEquals("intro image", 0x206080, pixel(5, 5));
        // The intro lasts 125 frames after the select press. It is still showing after 124 frames
        // and play starts on the next one.
        step(124);
        assertEquals(GameScreen.INTRO_IMG, state());
        step(1);
        assertEquals(GameScreen.PLAYING, state());
        assertTrue("game music", viewer.clips.get(1).looping);

        Bubble coin = ((Bubble) get(scene, "coins")).neighbor;
        int plays = viewer.plays();
        // Chases the first coin behind the exit until the score moves. One coin is worth 100.
        for (int i = 0; i < 200 && score() == 0; i++)
        {
            towards(coin.posX + 16, coin.posY + 17);
        }
        assertEquals(100, score());
        assertTrue("a pickup sound", viewer.plays() > plays);

        clearLevel();
        // After the coin already taken, the level held three coins in all. So at least 1000 of the
        // score must come from the time left, and the next level's coins are counted the same way,
        // starting from the exit's neighbor.
        assertTrue("coins and time bonus: " + score(), score() >= 300 + 1000);
        Bubble exit = (Bubble) get(scene, "coins");
        int coins = 0;
        for (Bubble b = exit.neighbor; b != null; b = b.neighbor)
        {
            coins++;
        }
        assertEquals("one coin more", 4, coins);

        // The cursor blinks, and cannot be hurt, for two seconds of a level.
        Thread.sleep(2300);
        // The wait is in real time rather than in frames, so the cursor's two-second shield is
        // timed by the clock. The extra 300 ms is a margin.
        Slider walker = (Slider) get(scene, "walkers");
        // Steps for at most 400 frames, stopping at the first frame where screenPhase leaves 0.
        // The assert then requires the value 2.
        for (int i = 0; i < 400 && (Integer) get(scene, "screenPhase") == 0; i++)
        {
            // Waits on the walker's line for it to come by.
            int x = walker.orientation == 0 ? walker.x + 32 : cursor().posX + 24;
            // Walkers with orientation 0 move along a column, as walkersPatrolBetweenTheirBounds
            // shows, so the cursor matches the walker's x and keeps its own y. Walkers with
            // orientation 1 move along a row, so the cursor matches the y instead.
            int y = walker.orientation == 1 ? walker.y + 36 : cursor().posY + 27;
            towards(x, y);
        }
        assertEquals("hit by the walker", 2, get(scene, "screenPhase"));
        Animation burst = (Animation) get(cursor(), "burstSprite");
        int frames = 0;
        for (int i = 0; i < 100 && state() == GameScreen.PLAYING; i++)
        {
            step(1);
            // Keeps the highest frame index seen while the burst is visible, plus one, so an
            // animation of four frames gives 4.
            frames = burst.visible ? Math.max(frames, burst.frame + 1) : frames;
        }
        assertEquals("the death animation's four frames", 4, frames);
        // The title menu appears one frame after play ends.
        step(1);
        assertEquals(GameScreen.TITLE_MENU, state());
        // The round's score lands in the last of the five slots, and that slot is the one marked
        // to blink.
        assertEquals(score(), game.iScore[4]);
        assertEquals(4, game.iBlinkIndex);
        // A new GameScreen on the same host reads the same table back, so the score outlives the
        // GameScreen that wrote it.
        assertEquals("the score is kept", score(), new GameScreen(host).iScore[4]);
    }

    @Test
    public void pauseMenuResumesQuitsAndOpensOptionsAndResults() throws InterruptedException
    {
        play();
        Object round = get(scene, "coins");
        int timeLeft = (Integer) get(scene, "timeLeft");
        press(BACK, 1);
        assertEquals(GameScreen.GAME_MENU, state());
        assertArrayEquals(new String[] {"Resume", "Options", "Results", "Quit"}, strings("pauseItems"));
        // Waits more than a second of real time while paused. The unchanged timeLeft afterwards
        // shows the clock does not run in the pause menu.
        Thread.sleep(1100);
        press(SELECT, 1);
        assertEquals(GameScreen.PLAYING, state());
        assertEquals("the clocks as they were", timeLeft, get(scene, "timeLeft"));

        press(BACK, 1);
        // choose counts downward from the current selection, which each menu here starts at 0. So
        // item 1 of the pause menu is Options, and item 2 of the options menu leads back to the
        // pause menu.
        choose(1);
        assertEquals(GameScreen.OPTIONS, state());
        choose(2);
        assertEquals(GameScreen.GAME_MENU, state());
        choose(2);
        assertEquals(GameScreen.RESULTS_1, state());
        press(SELECT, 1);
        assertEquals(GameScreen.GAME_MENU, state());

        // Quit opens a confirmation menu, where item 1 cancels and the first item continues.
        choose(3);
        assertEquals(GameScreen.CONFIRM, state());
        choose(1);
        assertEquals("cancel", GameScreen.GAME_MENU, state());
        choose(3);
        press(SELECT, 1);
        // One extra frame after confirming is needed before the title menu shows.
        step(1);
        assertEquals("continue", GameScreen.TITLE_MENU, state());
        press(SELECT, 1);
        step(125);
        // A different head bubble in coins shows the round was built anew.
        assertTrue("a new round", get(scene, "coins") != round);
    }

    @Test
    public void optionsSwitchMusicAndSound()
    {
        load();
        Clip music = viewer.clips.get(0);
        choose(1);
        assertEquals(GameScreen.OPTIONS, state());
        // Selection starts on the music item, so each select toggles the music: turning it off
        // stops the clip and turning it on loops it again.
        press(SELECT, 1);
        assertFalse("music off", music.sounding);
        press(SELECT, 1);
        assertTrue("music on", music.looping);

        // One step down reaches the sound item, and selecting it turns sound effects off.
        choose(1);
        assertFalse(game.bSFXOn);
        int plays = viewer.plays();
        // One more step down reaches the third options item, which returns to the title menu. With
        // sound off, the jingle that played on the first title menu is not played.
        choose(1);
        assertEquals(GameScreen.TITLE_MENU, state());
        assertEquals("no title jingle", plays, viewer.plays());
        assertFalse("sound off is kept", new GameScreen(host).bSFXOn);
    }

    @Test
    public void resultsShowUntilEnter()
    {
        load();
        choose(2);
        assertEquals(GameScreen.RESULTS_1, state());
        assertEquals("results image", 0x806020, pixel(5, 5));
        press(SELECT, 1);
        assertEquals(GameScreen.TITLE_MENU, state());
    }

    @Test
    public void creditsShowUntilEnterOr200Ticks()
    {
        load();
        choose(4);
        assertEquals(GameScreen.CREDITS, state());
        assertEquals("credits image", 0x602080, pixel(5, 5));
        press(SELECT, 1);
        assertEquals(GameScreen.TITLE_MENU, state());

        choose(4);
        // Left alone, the credits return to the title on the 200th frame, not the 199th.
        step(199);
        assertEquals(GameScreen.CREDITS, state());
        step(1);
        assertEquals(GameScreen.TITLE_MENU, state());
    }

    @Test
    public void highScoresShowTheNewScoreHighlighted()
    {
        load();
        game.addHighScore(3500);
        choose(3);
        assertEquals(GameScreen.HIGHSCORE, state());
        // Lines are spaced by the menu font and drawn in the graphics' own font.
        int spacing = g.getFontMetrics(AppletHost.createFont(2, 2)).getHeight() + 8;
        int height = g.getFontMetrics().getHeight();
        for (int i = 0; i < 5; i++)
        {
            // The list starts at y 278, and each entry adds one menu-font line plus 8. For each
            // line, the scan runs from one graphics-font height above the baseline down to the
            // baseline.
            int line = 278 + i * spacing + height;
            boolean white = false;
            for (int y = line - height; y <= line; y++)
            {
                for (int x = 250; x < 390; x++)
                {
                    white |= pixel(x, y) == 0xFFFFFF;
                }
            }
            assertEquals("line " + i, i == 2, white);
        }
        press(SELECT, 1);
        assertEquals(GameScreen.TITLE_MENU, state());

        choose(3);
        // The high-score view also gives way to the title on the 200th frame.
        step(199);
        assertEquals(GameScreen.HIGHSCORE, state());
        step(1);
        assertEquals(GameScreen.TITLE_MENU, state());
    }

    @Test(timeout = 20000)
    public void closingTheWindowSilencesTheClipsAndEndsTheGameThread() throws InterruptedException
    {
        open();
        Thread thread = (Thread) get(entry, "gameThread");
        Frame frame = (Frame) entry.getParent();
        // Dispatching the event runs the Viewer's windowClosing listener on this thread before
        // dispatchEvent returns. That listener stops and destroys the applet and disposes the
        // frame, so the asserts need no wait, and the game thread must already have ended.
        frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));

        assertFalse(thread.isAlive());
        assertFalse(frame.isDisplayable());
        for (Clip clip : viewer.clips)
        {
            assertFalse(clip.sounding);
        }
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    @Test(timeout = 20000)
    public void keysMapToTheGameKeysAndOthersAreIgnored() throws InterruptedException
    {
        open();
        // With the loop ended nothing consumes the keys.
        entry.stop();
        entry.destroy();
        // Entry's game field holds an object whose own game field is the GameScreen, and the key
        // flags are read from there.
        game = (GameScreen) get(get(entry, "game"), "game");
        // These are AWT key codes: the four arrows, Enter, Space, P, numpad 0 and A. So Space also
        // selects, P and numpad 0 both go back, and A sets no flag.
        int[] codes = {38, 40, 37, 39, 10, 32, 80, 96, 65};
        String[] keys = {"Key_Up", "Key_Down", "Key_Left", "Key_Right", "Key_Select", "Key_Select", "Key_Back",
            "Key_Back", null};
        String[] all = {"Key_Up", "Key_Down", "Key_Left", "Key_Right", "Key_Select", "Key_Back"};
        for (int i = 0; i < codes.length; i++)
        {
            entry.keyPressed(new KeyEvent(entry, KeyEvent.KEY_PRESSED, 0, 0, codes[i], '\uFFFF'));
            for (String key : all)
            {
                assertEquals(codes[i] + " " + key, key.equals(keys[i]), get(game, key));
            }
            entry.keyReleased(new KeyEvent(entry, KeyEvent.KEY_RELEASED, 0, 0, codes[i], '\uFFFF'));
            for (String key : all)
            {
                assertEquals(codes[i] + " released " + key, false, get(game, key));
            }
        }
        ((Frame) entry.getParent()).dispose();
    }

    @Test
    public void highScoreTableInsertsTiesBelowAndDropsTooLow()
    {
        load();
        // 3500 goes in between 4000 and 3000 at index 2, the entries below it move down one, and
        // the old last entry drops out.
        assertTrue(game.addHighScore(3500));
        assertArrayEquals(new int[] {5000, 4000, 3500, 3000, 2000}, game.iScore);
        assertEquals(2, game.iBlinkIndex);
        // A tie is placed below the equal score: 4000 enters at index 2, under the existing 4000,
        // and 2000 falls off the end.
        assertTrue(game.addHighScore(4000));
        assertArrayEquals(new int[] {5000, 4000, 4000, 3500, 3000}, game.iScore);
        assertEquals(2, game.iBlinkIndex);
        // 3000 equals the lowest kept score, and since ties go below, it would come sixth. It is
        // refused, and iBlinkIndex becomes -1.
        assertFalse(game.addHighScore(3000));
        assertArrayEquals(new int[] {5000, 4000, 4000, 3500, 3000}, game.iScore);
        assertEquals(-1, game.iBlinkIndex);
        assertTrue(game.addHighScore(9000));
        assertEquals(0, game.iBlinkIndex);
    }

    @Test
    public void textTableKeepsBlankLinesSoLineNumbersStayTheIndexes()
    {
        load();
        String[] texts = strings("TEXTS");
        assertEquals(20, texts.length);
        assertEquals("", texts[10]);
        assertEquals("High scores", texts[13]);
        assertEquals("Music", texts[15]);
        assertEquals("Off", texts[19]);
        // A list that is not present makes openList return false.
        assertFalse(host.openList("missing.lump", true));
    }

    @Test
    public void cursorTurnsThenMovesAndStaysOnTheBoard()
    {
        play();
        Cursor cursor = cursor();
        int x = cursor.posX;
        game.setKey(LEFT, true);
        step(1);
        // The first frame with a new arrow only turns the cursor. Movement starts on the next
        // frame, at 8 pixels per frame.
        assertEquals("a new direction only turns", x, cursor.posX);
        step(1);
        assertEquals(x - 8, cursor.posX);
        step(60);
        // Sixty more frames could carry the cursor 480 pixels, yet it stops at posX 40, the left
        // edge.
        assertEquals(40, cursor.posX);
        game.setKey(LEFT, false);
        int[] keys = {RIGHT, UP, DOWN};
        // Each arrow is held for 80 frames, far enough to reach the edge: 552 on the right, 37 at
        // the top and 413 at the bottom.
        int[] ends = {552, 37, 413};
        for (int i = 0; i < keys.length; i++)
        {
            game.setKey(keys[i], true);
            step(80);
            game.setKey(keys[i], false);
            assertEquals(ends[i], i == 0 ? cursor.posX : cursor.posY);
        }
    }

    @Test
    public void levelsAddWalkersThenACritter()
    {
        play();
        // Walker counts after each of six clears: one after the first two, then two. A chaser
        // appears only after the sixth clear.
        int[] walkers = {1, 1, 2, 2, 2, 2};
        for (int level = 0; level < walkers.length; level++)
        {
            clearLevel();
            int count = 0;
            for (Slider w = (Slider) get(scene, "walkers"); w != null; w = w.next)
            {
                count++;
            }
            assertEquals("level " + level, walkers[level], count);
            assertEquals("a critter from level 6", level == 5, get(scene, "chasers") != null);
        }
    }

    @Test
    public void animationCountsFramesOfStripsAndSequences()
    {
        load();
        BufferedImage strip = new BufferedImage(10, 40, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 40; y++)
        {
            for (int x = 0; x < 10; x++)
            {
                // Each 10-pixel band of the 40-pixel strip gets its own red, 0x100000 times the
                // band number plus one. The drawn pixel therefore shows which frame was drawn; for
                // example, band 2 is 0x300000.
                strip.setRGB(x, y, 0x100000 * (y / 10 + 1));
            }
        }
        Animation down = new Animation(host, strip, 10, 10);
        down.setDrawPosition(100, 100);
        for (int frame = 0; frame < 5; frame++)
        {
            down.draw(g);
            // Five draws over four frames, so the fifth draw shows frame 0 again.
            assertEquals("frame " + frame, 0x100000 * (frame % 4 + 1), pixel(105, 105));
            down.nextFrame();
        }

        // A strip laid out sideways counts its frames the same way: 40 / 10 gives 4.
        Animation across = new Animation(host, new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB), 10, 10);
        for (int i = 0; i < 3; i++)
        {
            across.nextFrame();
        }
        assertEquals(3, across.frame);
        across.nextFrame();
        assertEquals("four frames across wrap", 0, across.frame);

        // Setting a sequence resets frame to 0, the first step, which draws strip frame 3 in
        // 0x400000. Two steps through the two-entry sequence wrap it back to 0.
        down.setSequence(new int[] {3, 1});
        assertEquals(0, down.frame);
        down.draw(g);
        assertEquals(0x400000, pixel(105, 105));
        down.nextFrame();
        down.nextFrame();
        assertEquals("sequence wraps", 0, down.frame);
        // Swapping in an image with eight frames keeps the two-step sequence, so two steps still
        // wrap to 0.
        down.setImage(new BufferedImage(10, 80, BufferedImage.TYPE_INT_RGB), 10, 10);
        down.nextFrame();
        down.nextFrame();
        assertEquals("a sequence keeps its length", 0, down.frame);
    }

    @Test(timeout = 20000)
    public void orbiterCirclesTheCentre()
    {
        play();
        Orbiter orbiter = new Orbiter(host, new CircleTable(), game, cursor(), (Image) get(scene, "orbiterImage"), null, 60);
        // No radius keeps clear of another orbiter, nor of a cursor near the top: placement still ends.
        new Orbiter(host, new CircleTable(), game, cursor(), (Image) get(scene, "orbiterImage"), orbiter, 60);
        cursor().posY = 101;
        new Orbiter(host, new CircleTable(), game, cursor(), (Image) get(scene, "orbiterImage"), null, 60);
        // The test takes the start point to be straight above the centre, (296, 229). All 250
        // steps must stay within 2 pixels of that radius, a tolerance that covers CircleTable's
        // rounding to a scale of 1024.
        int radius = 229 - orbiter.screenY;
        for (int i = 0; i < 250; i++)
        {
            orbiter.advance();
            double distance = Math.hypot(orbiter.screenX - 296, orbiter.screenY - 229);
            assertEquals(radius, distance, 2.0);
        }
    }

    @Test
    public void walkersPatrolBetweenTheirBounds()
    {
        play();
        Image image = (Image) get(scene, "walkerLeftImage");
        // Orientation 0 gives a column walker and orientation 1 a row walker. The blank boolean
        // arrays and 16 are passed as given.
        Slider column = new Slider(host, game, cursor(), image, image, null, new boolean[9], new boolean[7], 0, 16);
        Slider row = new Slider(host, game, cursor(), image, image, null, new boolean[9], new boolean[7], 1, 16);
        int top = 1000, bottom = 0, left = 1000, right = 0;
        for (int i = 0; i < 200; i++)
        {
            column.move();
            row.move();
            top = Math.min(top, column.y);
            bottom = Math.max(bottom, column.y);
            left = Math.min(left, row.x);
            right = Math.max(right, row.x);
        }
        // Over 200 moves each walker reaches both ends of its range: y from 36 to 404 for the
        // column, and x from 36 to 540 for the row.
        assertArrayEquals(new int[] {36, 404, 36, 540}, new int[] {top, bottom, left, right});
    }

    @Test
    public void critterLeapsAtTheCursorAndComesBack()
    {
        play();
        Image body = (Image) get(scene, "chaserBottomImage");
        Image shadow = (Image) get(scene, "chaserBottomShadowImage");
        Cursor cursor = cursor();
        Critter critter = new Critter(host, game, cursor, body, body, shadow, shadow, null, new boolean[9],
            new boolean[7], 2, 8);
        int baseY = critter.y;
        assertEquals("type 2 sits at the bottom", 446 - 10, baseY);
        // Lining the cursor up on the critter's x starts the leap, and within 28 updates its phase
        // is 1.
        cursor.posX = critter.x;
        for (int i = 0; i < 28; i++)
        {
            critter.update();
        }
        assertEquals(1, critter.phase);
        int highest = critter.y;
        for (int i = 0; i < 200 && critter.phase != 0; i++)
        {
            critter.update();
            highest = Math.min(highest, critter.y);
        }
        // At its highest point the critter reaches exactly the cursor's posY. Once phase is back
        // to 0, it is at its starting y again.
        assertEquals("reached the cursor", cursor.posY, highest);
        assertEquals("back", baseY, critter.y);
    }

    @Test
    public void bubblesKeepClearOfTheCursorAndEachOther()
    {
        play();
        Cursor cursor = cursor();
        Image image = (Image) get(scene, "exitImage");
        Bubble bubbles = null;
        for (int i = 0; i < 5; i++)
        {
            bubbles = new Bubble(host, game, image, bubbles, cursor, false);
        }
        for (Bubble a = bubbles; a != null; a = a.neighbor)
        {
            // Each bubble keeps more than 34 pixels from the cursor on both axes. Any two bubbles
            // are at least 64 pixels apart on at least one axis.
            assertTrue(Math.abs(a.posX - cursor.posX) > 34 && Math.abs(a.posY - cursor.posY) > 34);
            for (Bubble b = a.neighbor; b != null; b = b.neighbor)
            {
                assertTrue(Math.abs(a.posX - b.posX) >= 64 || Math.abs(a.posY - b.posY) >= 64);
            }
        }
    }
}
