/*
 * Runs the game's front end as a state machine: update() advances whatever state giState names
 * (loading, intro, menus, options, credits, high scores, play, results) and render() draws that
 * same state. setState does the entry work for each state, such as switching music, saving records
 * and resetting counters. Loading runs one small step per update so the bar can be redrawn between
 * steps, and its last step builds the menu arrays from the localized text table. Key flags are set
 * through setKey, and each handler clears a flag once it acts on it. Scores and settings travel as
 * a 24-byte buffer exchanged with the host.
 */
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public final class GameScreen
{
	/**
	 * Host that provides drawing, audio clips, resource lists and the persisted byte buffer; all
	 * audio and file access goes through it.
	 */
	private AppletHost	canvas		= null;
	private GameScene	gameSession;

	/**
	 * Matched by prefix against the host language. The matching index becomes giLocale, which also
	 * selects the section of txt.bin to read.
	 */
	public static final String LANGUAGES[] =
	{
		"en"
			, "de"
			, "es"
			, "fr"
			, "it"
			, "nl"
			, "pt"
	};
	/**
	 * Picked at random on entering the title menu and passed to playSound, which keeps the low
	 * byte and subtracts one, so 264 plays snSound[7] and 265 plays snSound[8].
	 */
	private static final int TRACKS[] = new int[]
	{
			264, 265
	};
	/**
	 * Vertical wave offsets, stepped one entry per glyph for selected text so the letters ripple.
	 */
	private static final int SHAKE_Y[] =
	{
			0, 2, 4, 6, 6, 4, 2, 0, -2, -4, -6, -6, -4, -2
	};
	/**
	 * Advance width per glyph, indexed by character minus 'A'. Characters below 'A', such as
	 * spaces and digits, advance 16 pixels instead.
	 */
	private final int LETTER_WIDTHS[] =
	{
			24, 24, 23, 24, 22
			, 22, 25, 25, 14, 21
			, 24, 17, 32, 26, 26
			, 23, 26, 23, 22, 21
			, 24, 22, 31, 26, 22
			, 26, 12, 16
	};

	// ========================================================================
	// LOAD
	// ========================================================================
	private int			loadStage	= 0;
	/**
	 * Seeded from the clock in the constructor, so randomInt sequences differ from run to run.
	 */
	private Random		random;

	// ========================================================================
	// GAME STATE
	// ========================================================================
	public static final int	LOAD_STAGE		= 0x00;
	/**
	 * State ids held in giState. Any value from RESULTS_1 upward falls to the default branch of
	 * both update and render.
	 */
	public static final int	INTRO_IMG		= 0x01;
	public static final int	ATTRACT			= 0x02;
	public static final int	TITLE_MENU		= 0x03;
	public static final int	GAME_MENU		= 0x04;
	public static final int	CONFIRM			= 0x05;
	public static final int	OPTIONS			= 0x06;
	public static final int	CREDITS			= 0x07;
	public static final int	HIGHSCORE		= 0x08;
	public static final int	PLAYING			= 0x09;
	public static final int	RESULTS_1		= 0x0A;
	public static final int	RESULTS_2		= 0x0B;

	// ========================================================================
	// GUI
	// ========================================================================
	private final int	TXT_CONTINUE			= 0;
	/**
	 * Line indices into TEXTS, counted within the current language's section of the text file.
	 */
	private final int	TXT_CANCEL				= 1;
	private final int	TXT_CONFIRM				= 2;
	private final int	TXT_PAUSED				= 3;
	private final int	TXT_MENU_RESUME			= 4;
	private final int	TXT_MENU_NEWGAME		= 5;
	private final int	TXT_MENU_OPTIONS		= 6;
	private final int	TXT_MENU_RESULTS		= 7;
	private final int	TXT_MENU_CREDITS		= 8;
	private final int	TXT_MENU_BACK			= 9;
	private final int	TXT_HIGHSCORES			= 13;
	private final int	TXT_OPTIONS_MUSIC		= 15;
	private final int	TXT_OPTIONS_SOUND		= 16;
	private final int	TXT_ON					= 18;
	private final int	TXT_OFF					= 19;
	/**
	 * Used here only to measure row height in drawHighScores.
	 */
	private Font		font;
	/**
	 * drawGlyphs sets the frame to the letter index and sets the position before each draw.
	 */
	public Animation	fontAnimation;
	/**
	 * Filled at load stage 9. It stays null if the text table cannot be read.
	 */
	private static String	TEXTS[];
	/**
	 * Menu arrays hold the very same String objects as TEXTS, which lets the menu handlers
	 * identify the chosen item with ==.
	 */
	private static String mainItems[];
	private static String	pauseItems[];
	private static String	confirmItems[];
	private static String	optionItems[];
	public Image		imgFont, imgIntro, imgCredits;
	/**
	 * Indexed by giState - RESULTS_1, so the one slot serves RESULTS_1.
	 */
	public Image		imgChapters[]	= new Image[1];
	/**
	 * Clip handle for menu music, 0 until load stage 7. snGame is the in-game music, and 0 there
	 * means none loaded.
	 */
	public int			snBackground	= 0;
	public int			snGame			= 0;
	/**
	 * Row of the most recently inserted score, which drawHighScores highlights; -1 means none.
	 */
	public int			iBlinkIndex		= -1;
	/**
	 * Kept in descending order, which the search in addHighScore depends on.
	 */
	public int			iScore[]		= new int[5];

	/**
	 * CONSTRUCTOR
	 *
	 * @param cvs
	 *            reference to the lower-level canvas
	 */
	public GameScreen(AppletHost cvs)
	{
		canvas = cvs;
		// snSound already has its 33 slots here, because field initializers run before the
		// constructor body.
		canvas.allocateAudio(2, snSound.length);
		random = new Random(System.currentTimeMillis());

		font = AppletHost.createFont(2, 2);

		// =====================================================================
		// DEFAULT APPLICATION STATE
		// =====================================================================
		if (!loadRecords())
		{
			// Without saved records, the first LANGUAGES entry that prefixes the host language
			// wins; giLocale stays 0 if none match.
			String locale = AppletHost.getLanguage();
			for (int i = 0; i < GameScreen.LANGUAGES.length; i++)
			{
				if (locale.startsWith(GameScreen.LANGUAGES[i]))
				{
					giLocale = i;
					break;
				}
			}

			for (int i = 0; i < 5; i++)
			{
				// Default table: 5000, 4000, 3000, 2000, 1000.
				iScore[i] = (5 - i) * 1000;
			}
		}

		// =====================================================================
		// END
		// =====================================================================
		// create the game session
		gameSession = new GameScene(canvas, this);
	}

	/**
	 * get a random number from 0 to n-1
	 */
	public final int randomInt(int maxExcl)
	{
		// A zero bound returns 0 instead of failing on the modulo.
		if (maxExcl == 0)
		{
			return 0;
		}

		int r = random.nextInt();
		if (r < 0)
		{
			// Maps negatives with -(r+1) so that Integer.MIN_VALUE becomes MAX_VALUE rather than
			// staying negative; -1 becomes 0. For a positive bound the result lies in
			// 0..maxExcl-1.
			r = -(r + 1);
		}

		return r % maxExcl;
	}

	// =========================================================================
	// FRONT-END
	// =========================================================================

	/**
	 * insert a score into the table, shifting lower scores down
	 */
	public final boolean addHighScore(int score)
	{
		// search for standing in table
		int i = 0;
		// Skips every entry at or above the score, so ties stay above the new score. i ends at the
		// first lower entry, or at 5.
		while (i < 5)
		{
			if (score <= iScore[i])
			{
				i++;
			}
			else
			{
				break;
			}
		}

		// Copies entries down from the bottom (3 to 4, then 2 to 3, and so on) for 4-index steps,
		// dropping the last one. For 3500 on 5000..1000: index 2, giving 5000,4000,3500,3000,2000.
		int index = i;
		int spot = 1;
		while (i < (5 - 1))
		{
			iScore[5 - spot] =
				iScore[5 - spot - 1];
			spot++;
			i++;
		}

		// Index 5 means the score did not place; the shift loop did not run, so the table is
		// unchanged.
		if (index < 5)
		{
			iScore[index] = score;
			iBlinkIndex = index;
			return true;
		}
		else
		{
			iBlinkIndex = -1;
			return false;
		}
	}

	/**
	 * State that options, results and high scores return to, set by whichever menu opened them.
	 */
	private int			giReturnState	= LOAD_STAGE;
	/**
	 * Index into LANGUAGES and the text file sections; persisted as a single byte.
	 */
	private int			giLocale		= 0;

	/**
	 * Set by setKey. Handlers clear a flag after acting on it, so one press triggers one action.
	 */
	public boolean	Key_Left, Key_Right, Key_Up, Key_Down, Key_Select,
		Key_Back;

	/**
	 * Tick counter shared by the intro, credits and high-score timeouts; setState zeroes it on
	 * entering those states.
	 */
	private int		giSplashAnimCount	= 0;

	private int		giState				= LOAD_STAGE;
	/**
	 * State entered when loading reaches stage 10: ATTRACT at startup, or the options return state
	 * after a language reload.
	 */
	private int		giNextState			= ATTRACT;

	/**
	 * Highlighted menu row; setState resets it to 0 on every transition.
	 */
	private int		giSelection			= 0;

	/**
	 * draw the session background, or clear the screen if there is none
	 */
	private void renderBackground(Graphics g)
	{
		// Falls back to clearing the screen when no session or background image exists yet.
		if (gameSession != null && gameSession.imgBackground != null)
		{
			AppletHost.drawImage(g, gameSession.imgBackground, 0, 0);
			return;
		}

		canvas.clearBackground(0);
	}

	/**
	 * draw the loading bar
	 */
	private void renderLoadingBar(Graphics g)
	{
		renderBackground(g);

		AppletHost.setColor(g, 0xCC00);
		g.drawRect(150, 437, 340, 25);
		// Bar width is 340*loadStage/10, so stage 5 fills 170 of 340 pixels.
		g.fillRect(150, 437, (340 * loadStage) / 10, 25);
	}

	/**
	 * render the intro image
	 */
	private void renderIntro(Graphics g)
	{
		AppletHost.drawImage(g, imgIntro, 0, 0);
	}

	/**
	 * Full glyph height, used by flag 0x20 in drawText to shift text down by one line.
	 */
	private static final int	GLYPH_HEIGHT	= 32;

	/**
	 * Uses the host's drawText and font rather than the bitmap glyphs. Rows start at y=278 and are
	 * spaced by font height plus 8.
	 */
	private void drawHighScores(Graphics g)
	{
		int x = 320, y = 278;
		int height = AppletHost.fontHeight(g, font);

		renderBackground(g);
		canvas.drawText(g, TEXTS[TXT_HIGHSCORES], x, 10
			, 17, 0xF0F0F0, true);

		for (int i = 0; i < iScore.length; i++, y += height + 8)
		{
			if (i == iBlinkIndex)
			{
				// The newly inserted score is wrapped in markers and drawn in a brighter colour.
				canvas.drawText(g, ">> " + iScore[i] + " <<", x, y
					, 17, 0xFFFFFF
					, true);
			}
			else
			{
				canvas.drawText(g, "" + iScore[i], x, y
					, 17, 0xF0F0F0
					, true);
			}
		}
	}

	private int moveSelection(int count, int selection)
	{
		// Up wins if both are held. The result is clamped to 0..count-1 without wrapping: with
		// count 3 and selection 2, Down gives 3, clamped back to 2.
		if (Key_Up || Key_Down)
		{
			selection += (Key_Up) ? -1 : 1;
			if (selection < 0)
			{
				selection = 0;
			}
			else if (selection >= count)
			{
				selection = count - 1;
			}
			// Both flags are cleared, so moving again needs a new setKey press.
			Key_Down = Key_Up = false;
		}

		return selection;
	}

	private void drawOptions(Graphics g)
	{
		// ON/OFF labels are appended to the first two rows in optionItems order (music, then
		// sound); the Back row is shown plain.
		String val[] = new String[2];
		val[0] = (bMIDIOn) ? TEXTS[TXT_ON] : TEXTS[TXT_OFF];
		val[1] = (bSFXOn) ? TEXTS[TXT_ON] : TEXTS[TXT_OFF];

		renderBackground(g);

		int x = 320, y = 278;
		drawText(g, TEXTS[TXT_MENU_OPTIONS], x, 10, 17, false);
		for (int i = 0; i < optionItems.length; i++)
		{
			String txt = optionItems[i];
			if (i < 2)
			{
				txt += ' ' + val[i];
			}
			drawText(g, txt, x, y, 17
					, i == giSelection);
			y += 40;
		}
	}

	private void drawText(Graphics g, String string, int x, int y, int flags
		, boolean select)
	{
		// Upper-casing maps letters onto the A-based glyph indices.
		string = string.toUpperCase();

		// Vertical Offset
		if ((flags & 0x20) != 0)
		{
			y += GLYPH_HEIGHT;
		}
		else if ((flags & 2) != 0)
		{
			y += 16;
		}

		// Horizontal Offset
		if ((flags & 1) != 0)
		{
			// Centring: x=320 with a 100-pixel string starts drawing at 270.
			x -= measureText(string) >> 1;
		}
		else if ((flags & 8) != 0)
		{
			x -= measureText(string);
		}

		if (select)
		{
			// The modulus is 1, so giY advances on every selected draw and the wave moves one step
			// per frame.
			giCharMod++;
			if (giCharMod == 1)
			{
				giCharMod = 0;
				giY++;

				if (giY == SHAKE_Y.length)
				{
					giY = 0;
				}
			}

			// Four copies offset by one pixel are drawn first, forming a border around the main
			// pass drawn below.
			drawGlyphs(g, string, x - 1, y, true);
			drawGlyphs(g, string, x + 1, y, true);
			drawGlyphs(g, string, x, y - 1, true);
			drawGlyphs(g, string, x, y + 1, true);
		}

		drawGlyphs(g, string, x, y, select);
	}

	/**
	 * Uses the same advances as drawGlyphs, so centring matches what is drawn.
	 */
	private int measureText(String string)
	{
		int w = 0;
		int length = string.length();
		for (int i = 0; i < length; i++)
		{
			int c = string.charAt(i) - 'A';
			w += (c < 0) ? 16 : LETTER_WIDTHS[c];
		}
		return w;
	}

	private int	giCharMod	= 0;
	/**
	 * Starting phase into SHAKE_Y, shared by all selected text.
	 */
	private int	giY			= 0;

	private void drawGlyphs(Graphics g, String text, int x, int y, boolean shake)
	{
		int length = text.length();
		// The phase advances once per letter (spaces skip it), so neighbouring letters sit at
		// successive wave heights. With giY 3, the first letter uses SHAKE_Y[4]=6 and the next
		// uses 4.
		int index = giY;
		for (int i = 0; i < length; i++)
		{
			int c = text.charAt(i) - 'A';
			if (c < 0)
			{
				x += 16;
				continue;
			}

			if (shake)
			{
				index++;
				if (index == SHAKE_Y.length)
				{
					index = 0;
				}
				fontAnimation.setDrawPosition(x, y + SHAKE_Y[index]);
			}
			else
			{
				fontAnimation.setDrawPosition(x, y);
			}
			fontAnimation.frame = c;
			fontAnimation.draw(g);
			x += LETTER_WIDTHS[c];
		}
	}

	/**
	 * render a menu with the current selection highlighted
	 */
	private void drawMenu(Graphics g, String title, String items[])
	{
		renderBackground(g);

		// Rows start at y=278 and are 40 pixels apart; the optional title sits at y=10.
		int x = 320, y = 278;
		if (title != null)
		{
			drawText(g, title, x, 10, 17, false);
		}
		for (int i = 0; i < items.length; i++, y += 40)
		{
			drawText(g, items[i], x, y, 17
					, i == giSelection);
		}
	}

	/**
	 * show a chapter-results screen
	 */
	private void drawResultImage(Graphics g)
	{
		// With a single slot in imgChapters, only RESULTS_1 draws an image; other states leave the
		// screen as it is.
		if ((giState < RESULTS_1) || (giState >= RESULTS_2))
		{
			return;
		}

		AppletHost.drawImage(g, imgChapters[giState - RESULTS_1], 0, 0);
	}

	/**
	 * render the credits screen
	 */
	private void drawCredits(Graphics g)
	{
		AppletHost.drawImage(g, imgCredits, 0, 0);
	}

	/**
	 * render the running game
	 */
	private void drawStage(Graphics g)
	{
		gameSession.render(g);
	}

	/**
	 * draw the screen for the current state
	 *
	 * @param g
	 *            Graphic context bound to the screen
	 */
	public final void render(Graphics g)
	{
		switch (giState)
		{
			case LOAD_STAGE:
			{
				// Until stage 2 the screen is only cleared.
				if (loadStage > 1)
				{
					renderLoadingBar(g);
				}
				else
				{
					// clear the screen until the bar can be drawn
					canvas.clearBackground(0);
				}
				break;
			}

			case INTRO_IMG:
			{
				renderIntro(g);
				break;
			}

			case ATTRACT:
			{
				// Nothing is drawn; update moves on to the title menu on the next tick.
				break;
			}

			case TITLE_MENU:
			{
				drawMenu(g, null, mainItems);
				break;
			}

			case GAME_MENU:
			{
				drawMenu(g, TEXTS[TXT_PAUSED], pauseItems);
				break;
			}

			case CONFIRM:
			{
				drawMenu(g, TEXTS[TXT_CONFIRM], confirmItems);
				break;
			}

			case OPTIONS:
			{
				drawOptions(g);
				break;
			}

			case CREDITS:
			{
				drawCredits(g);
				break;
			}

			case HIGHSCORE:
			{
				drawHighScores(g);
				break;
			}

			case PLAYING:
			{
				drawStage(g);
				break;
			}

			default:
			{
				drawResultImage(g);
				break;
			}
		}
	}

	public final void setKey(int key, boolean state)
	{
		// Codes 1 to 6 map to up, down, left, right, select and back; other codes are ignored.
		switch (key)
		{
			case 1:
			{
				Key_Up = state;
				break;
			}

			case 2:
			{
				Key_Down = state;
				break;
			}

			case 3:
			{
				Key_Left = state;
				break;
			}

			case 4:
			{
				Key_Right = state;
				break;
			}

			case 5:
			{
				Key_Select = state;
				break;
			}

			case 6:
			{
				Key_Back = state;
				break;
			}
		}
	}

	// =========================================================================
	// AUDIO COMMANDS
	// =========================================================================

	public boolean	bSFXOn	= true;
	/**
	 * Controls the two music clips; persisted by saveRecords.
	 */
	private boolean	bMIDIOn	= true;

	/**
	 * start a sound playing
	 */
	public final void playSound(int index)
	{
		// -1 means no sound. The low byte minus one picks the snSound slot, so 0x105 plays
		// snSound[4].
		if (!bSFXOn || (index == -1))
		{
			return;
		}

		canvas.playClip(snSound[(index & 0xFF) - 1], false);
	}

	/**
	 * start a looping sound playing
	 */
	public final void playLoopingSound(int index)
	{
		if (!bSFXOn || (index == -1))
		{
			return;
		}

		// Same slot rule as playSound, but the clip loops.
		canvas.playClip(snSound[(index & 0xFF) - 1], true);
	}

	/**
	 * stop a sound that was playing
	 */
	public final void stopSound(int index)
	{
		// Skipped while effects are off, like the play calls.
		if (!bSFXOn || (index == -1))
		{
			return;
		}

		canvas.stopClip(snSound[(index & 0xFF) - 1]);
	}

	// =========================================================================
	// INIT METHODS
	// =========================================================================

	/**
	 * load a small part of the resources, so the next frame can render a bar
	 */
	private void loadStageStep()
	{
		try
		{
			// Stages 0-6 are handed to the session, whose return value becomes the new stage. -1
			// stops all sounds, and because -1 is below 7 the next update asks the session again.
			if (loadStage < 7)
			{
				// load module assets
				loadStage = gameSession.loadNextAsset();
				if (loadStage == -1)
				{
					canvas.stopAllSounds();
				}
			}
			else
			{
				// load system assets
				switch (loadStage)
				{
					case 7:
					{
						// music
						canvas.openList("music.lump", true);
						// Both clips are read from music.lump in turn: the first is menu music and
						// the second is game music.
						snBackground = canvas.loadAudioClip(0);
						snGame = canvas.loadAudioClip(0);
						canvas.closeList();
						System.gc();

						loadStage++;
						break;
					}

					case 8:
					{
						// Stage 8 spans 35 updates: 0 opens sfx.lump, 1-33 fill snSound[0..32],
						// and 34 closes the file and advances to stage 9. Java matches case 34
						// exactly even though it follows default.
						switch (soundLoadStage)
						{
							case 0:
							{
								// head resource file
								canvas.openList("sfx.lump", true);
								break;
							}

							default:
							{
								// sound effects
								int index = soundLoadStage - 1;
								// -1 leaves the slot at 0. Above 256 a clip is loaded from the
								// open list; otherwise the value is a 1-based earlier slot whose
								// handle is reused, so soundIds[5]=3 copies snSound[2].
								if (GameScene.soundIds[index] != -1)
								{
									if (GameScene.soundIds[index] > 256)
									{
										snSound[index] = canvas.loadAudioClip(1);
									}
									else
									{
										// section shares inst with another
										// sound
										snSound[index] = snSound[GameScene.soundIds[index] - 1];
									}
								}

								break;
							}

							case 34:
							{
								// close resource file
								canvas.closeList();
								System.gc();

								loadStage++;
								break;
							}
						}
						// Counts past 34 as well. A language reload starts at stage 9, so this
						// stage does not run again.
						soundLoadStage++;
						break;
					}

					case 9:
					{
						// trigger a garbage collection
						System.gc();

						// The menu arrays below are built from the TEXTS objects themselves, which
						// the == tests in the menu handlers depend on. A null table throws here
						// before loadStage advances, so this step retries on the next update.
						TEXTS = loadTextTable(giLocale);

						mainItems =
							new String[]
						{
									TEXTS[TXT_MENU_NEWGAME]
									, TEXTS[TXT_MENU_OPTIONS], TEXTS[TXT_MENU_RESULTS]
									, TEXTS[TXT_HIGHSCORES], TEXTS[TXT_MENU_CREDITS]
						};
						pauseItems =
							new String[]
						{
									TEXTS[TXT_MENU_RESUME], TEXTS[TXT_MENU_OPTIONS]
									, TEXTS[TXT_MENU_RESULTS], TEXTS[TXT_CONFIRM]
						};
						confirmItems =
							new String[]
						{
									TEXTS[TXT_CONTINUE], TEXTS[TXT_CANCEL]
						};
						optionItems =
							new String[]
						{
									TEXTS[TXT_OPTIONS_MUSIC], TEXTS[TXT_OPTIONS_SOUND], TEXTS[TXT_MENU_BACK]
						};

						// now free up all the extra stuff
						System.gc();

						loadStage++;
						break;
					}
				}
			}

			// Stage 10 ends loading with a redraw and a jump to giNextState.
			if (loadStage == 10)
			{
				canvas.redraw();
				setState(giNextState);

				return;
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// Each of the three caught exceptions stops all sounds and leaves the stage unchanged,
			// so the same step runs again on the next update.
			canvas.stopAllSounds();
		}
		catch (IllegalArgumentException e)
		{
			canvas.stopAllSounds();
		}
		catch (NullPointerException e)
		{
			canvas.stopAllSounds();
		}
	}

	// =========================================================================
	// SPLASH
	// =========================================================================

	/**
	 * time out the intro screen
	 */
	private void tickSplash()
	{
		// The intro lasts 125 updates and then enters PLAYING; the counter is zeroed for its next
		// use.
		if (++giSplashAnimCount != 125)
		{
			return;
		}
		giSplashAnimCount = 0;

		setState(PLAYING);
	}

	// =========================================================================
	// MENU HANDLERS
	// =========================================================================

	/**
	 * go straight to the title menu
	 */
	private void goToMainMenu()
	{
		// Clearing select keeps an earlier press from also choosing a title menu item.
		Key_Select = false;
		setState(TITLE_MENU);
	}

	private void tickCredits()
	{
		// leave on select or after 200 ticks
		if (Key_Select || (++giSplashAnimCount == 200))
		{
			giSplashAnimCount = 0;
			Key_Select = false;

			setState(TITLE_MENU);
		}
	}

	private void tickHighScores()
	{
		// leave on select or after 200 ticks
		if (Key_Select || (++giSplashAnimCount == 200))
		{
			giSplashAnimCount = 0;
			Key_Select = false;

			setState(TITLE_MENU);
		}
	}

	/**
	 * startup page
	 */
	private void updateMainMenu()
	{
		// menu nav
		giSelection = moveSelection(mainItems.length, giSelection);

		// menu selection
		if (!Key_Select)
		{
			return;
		}

		// Selection resets to 0 so the next screen opens on its first row.
		String section = mainItems[giSelection];
		Key_Select = false;
		giSelection = 0;

		if (section == TEXTS[TXT_MENU_NEWGAME])
		{
			setState(INTRO_IMG);
			return;
		}

		if (section == TEXTS[TXT_MENU_OPTIONS])
		{
			giReturnState = TITLE_MENU;
			setState(OPTIONS);
			return;
		}

		if (section == TEXTS[TXT_MENU_RESULTS])
		{
			giReturnState = TITLE_MENU;
			setState(RESULTS_1);
			return;
		}

		if (section == TEXTS[TXT_HIGHSCORES])
		{
			giReturnState = TITLE_MENU;
			setState(HIGHSCORE);
			return;
		}

		if (section == TEXTS[TXT_MENU_CREDITS])
		{
			giReturnState = TITLE_MENU;
			setState(CREDITS);
			return;
		}

		// Reached only when the chosen string is none of the five TEXTS entries tested above.
		if (bMIDIOn)
		{
			canvas.stopClip(snBackground);
		}

		saveRecords();

		canvas.stopAllSounds();
	}

	/**
	 * options page
	 */
	private void updateSettings()
	{
		// The music state before the toggle is kept so that only an actual change starts or stops
		// the background clip.
		boolean soundWasEnabled = bMIDIOn;

		// menu nav
		giSelection = moveSelection(optionItems.length, giSelection);

		// menu selection
		if (!Key_Select)
		{
			return;
		}

		String section = optionItems[giSelection];
		Key_Select = false;

		// Toggle options
		if (section == TEXTS[TXT_OPTIONS_MUSIC])
		{
			bMIDIOn = !bMIDIOn;
		}
		else if (section == TEXTS[TXT_OPTIONS_SOUND])
		{
			bSFXOn = !bSFXOn;
		}
		else
		{
			// Back with a changed locale reloads texts by restarting the loader at stage 9.
			// giNextState carries the return state through the reload.
			if (giLocale != giNextLocale)
			{
				giLocale = giNextLocale;
				giNextState = giReturnState;
				loadStage = 9;

				setState(LOAD_STAGE);
				return;
			}

			setState(giReturnState);
		}

		// The clip is stopped or started only when the setting actually flips.
		if (soundWasEnabled && !bMIDIOn)
		{
			canvas.stopClip(snBackground);
		}
		else if (!soundWasEnabled && bMIDIOn)
		{
			canvas.playClip(snBackground, true);
		}
	}

	private void updatePauseMenu()
	{
		// menu nav
		giSelection = moveSelection(pauseItems.length, giSelection);

		// menu selection
		if (!Key_Select)
		{
			return;
		}

		// The fourth item (the TXT_CONFIRM text) matches none of the tests and opens the confirm
		// screen.
		String section = pauseItems[giSelection];
		Key_Select = false;
		giSelection = 0;

		if (section == TEXTS[TXT_MENU_RESUME])
		{
			setState(PLAYING);
			return;
		}

		if (section == TEXTS[TXT_MENU_OPTIONS])
		{
			giReturnState = GAME_MENU;
			setState(OPTIONS);
			return;
		}

		if (section == TEXTS[TXT_MENU_RESULTS])
		{
			giReturnState = GAME_MENU;
			setState(RESULTS_1);
			return;
		}

		setState(CONFIRM);
	}

	private void updateConfirmMenu()
	{
		// menu nav
		giSelection = moveSelection(confirmItems.length, giSelection);

		// menu selection
		if (!Key_Select)
		{
			return;
		}
		Key_Select = false;

		// Item 0 is continue. ATTRACT passes straight to the title menu on the next update, and the
		// quit round is dropped, so the next game starts a new one.
		if (giSelection == 0)
		{
			gameSession.screenPhase = 1;
			setState(ATTRACT);
			return;
		}

		// Cancel returns to the pause menu on its first row.
		giSelection = 0;
		setState(GAME_MENU);
	}

	/**
	 * if select is pushed, leave the results screen
	 */
	private void updateResults()
	{
		// Past this guard, giState is RESULTS_1 or RESULTS_2, so the RESULTS_1 test below is false
		// and select returns to giReturnState.
		if (giState < RESULTS_1 || giState > RESULTS_2)
		{
			return;
		}

		if (!Key_Select)
		{
			return;
		}
		Key_Select = false;

		canvas.clearBackground(0);

		if (giState < RESULTS_1)
		{
			setState(giState + 1);
		}
		else
		{
			setState(giReturnState);
		}
	}

	private void updatePlay()
	{
		// Back pauses before the session ticks, so the session does not advance on that update.
		if (Key_Back)
		{
			Key_Back = false;
			setState(GAME_MENU);
			return;
		}

		gameSession.tick();
	}

	/**
	 * update the menu manager
	 */
	public final void update()
	{
		switch (giState)
		{
			case LOAD_STAGE:
			{
				loadStageStep();
				break;
			}

			case INTRO_IMG:
			{
				tickSplash();
				break;
			}

			case ATTRACT:
			{
				goToMainMenu();
				break;
			}

			case TITLE_MENU:
			{
				updateMainMenu();
				break;
			}

			case GAME_MENU:
			{
				updatePauseMenu();
				break;
			}

			case CONFIRM:
			{
				updateConfirmMenu();
				break;
			}

			case OPTIONS:
			{
				updateSettings();
				break;
			}

			case CREDITS:
			{
				tickCredits();
				break;
			}

			case HIGHSCORE:
			{
				tickHighScores();
				break;
			}

			case PLAYING:
			{
				updatePlay();
				break;
			}

			default:
			{
				updateResults();
				break;
			}
		}
	}

	// =========================================================================
	// STATE SERVICES
	// =========================================================================

	public final boolean setState(int next)
	{
		// Leaving PLAYING or LOAD_STAGE with music on swaps game music for looping menu music.
		// This also runs when re-entering PLAYING, whose case below swaps back.
		if ((giState == PLAYING) || (giState == LOAD_STAGE))
		{
			if (bMIDIOn)
			{
				if (snGame != 0)
				{
					canvas.stopClip(snGame);
				}
				canvas.playClip(snBackground, true);
			}
		}

		giState = next;

		// display the correct media
		switch (next)
		{
			case INTRO_IMG:
			{
				giSplashAnimCount = 0;
				// LOAD_STAGE sets the opposite pair of these host flags.
				canvas.throttle = true;
				canvas.alternateFrames = false;
				break;
			}

			case ATTRACT:
			{
				giSplashAnimCount = 0;
				canvas.throttle = true;
				canvas.alternateFrames = false;
				break;
			}

			case TITLE_MENU:
			{
				// Records are saved whenever the title menu shows, so changed options and scores are
				// kept.
				saveRecords();
				// Plays one of the two TRACKS entries at random through playSound, so nothing
				// plays while effects are off.
				playSound(TRACKS[randomInt(TRACKS.length)]);
				Key_Back = false;
				break;
			}

			case OPTIONS:
			{
				// Snapshot that the options Back item compares against to detect a language
				// change.
				giNextLocale = giLocale;
				break;
			}

			case LOAD_STAGE:
			{
				canvas.throttle = false;
				canvas.alternateFrames = true;
				break;
			}

			case PLAYING:
			{
				if (bMIDIOn && (snGame != 0))
				{
					canvas.stopClip(snBackground);
					canvas.playClip(snGame, true);
				}

				gameSession.syncTimers();
				// Runs updatePlay straight away, so the session ticks once within this same call.
				update();
				break;
			}

			case HIGHSCORE:
			case CREDITS:
			{
				giSplashAnimCount = 0;
				break;
			}
		}

		// Every transition opens the new screen on its first row.
		giSelection = 0;

		return true;
	}

	/**
	 * Only stored and restored with the records in this class.
	 */
	private boolean	giHintsOn	= false;

	private int		giNextLocale	= 0;
	/**
	 * One clip handle per sound id, filled during load stage 8. A slot may share another slot's
	 * handle.
	 */
	private int		snSound[]	= new int[33];

	/**
	 * counter for the sound effects loading stage
	 */
	private int		soundLoadStage	= 0;

	/**
	 * read in the strings for the given language section of the text file
	 *
	 * @param locale
	 *            index of the language section
	 */
	private String[] loadTextTable(int locale)
	{
		try
		{
			// Returns null if the file cannot be opened, the section is empty or reading fails.
			if (!canvas.openList("txt.bin", true))
			{
				return null;
			}

			// skip to correct locale section
			for (int i = 0; i < locale; i++)
			{
				// Each call advances past one language section, so locale calls land on the wanted
				// section.
				canvas.hasNextEntry();
			}

			// read in the file
			if (canvas.readResourceBytes() == 0)
			{
				// no data
				return null;
			}

			DataInputStream buf =
				new DataInputStream(new ByteArrayInputStream(canvas.fileData));
			String line		= null;
			Vector vec	= new Vector();
			// Collects lines until readLine returns null at the end of the data.
			while ((line = readLine(buf)) != null)
			{
				vec.addElement(line);
			}
			String lines[] = new String[vec.size()];
			for (int i = 0; i < lines.length; i++)
			{
				lines[i] = (String) vec.elementAt(i);
			}
			buf.close();
			canvas.closeList();

			return lines;
		}
		catch (IOException ex)
		{
		}

		return null;
	}

	private static String readLine(DataInputStream buf)
	{
		try
		{
			char c;
			String out = "";
			// Each byte becomes one char. A line ends at CR, LF or NUL.
			while (((c = (char) buf.readUnsignedByte()) != '\r')
					&& (c != '\n') && (c != '\0'))
			{
				out += c;
			}

			// skip one extra byte for DOS \r\n files
			if (c == '\r')
			{
				// One byte after a CR is consumed on the assumption that it is the LF.
				buf.readUnsignedByte();
			}

			return out.trim();
		}
		catch (IOException ex)
		{
			// The end of data raises here, so a final line with no terminator is dropped along
			// with the null return.
			return null;
		}
	}

	/**
	 * try to recover the records for this player
	 *
	 * @return true if saved records were found
	 */
	private boolean loadRecords()
	{
		// Layout: five big-endian 4-byte scores, then effects, music and hints flags (1 means on),
		// then the locale byte, 24 bytes in all, as written by saveRecords.
		int index = 0;
		byte buffer[] = canvas.copiedBytes;
		if (buffer == null)
		{
			return false;
		}

		for (int i = 0; i < iScore.length; i++)
		{
			int score = 0;
			for (int j = 0; j < 4; j++)
			{
				int k = buffer[j + index];
				if (k < 0)
				{
					// Restores the unsigned byte value: -1 becomes 255.
					k = 256 + k;
				}

				// Shifts by (3-j)*8 bits, so j=0 fills bits 24-31 and j=3 fills bits 0-7.
				score |= (k << ((3 - j) << 3));
			}
			iScore[i] = score;
			index += 4;
		}

		bSFXOn = (buffer[index++] == 1);
		bMIDIOn = (buffer[index++] == 1);
		giHintsOn = (buffer[index++] == 1);
		giLocale = buffer[index];

		return true;
	}
	private boolean saveRecords()
	{
		int index = 0;
		// 4 bytes per score plus 4 setting bytes: 24 bytes for five scores.
		int length	= 4 * iScore.length;
		length += 4;
		byte buffer[] = new byte[length];

		for (int i = 0; i < iScore.length; i++)
		{
			// High byte first, matching the decode order in loadRecords.
			buffer[index++] = (byte) ((iScore[i] & 0xFF000000) >> 24);
			buffer[index++] = (byte) ((iScore[i] & 0xFF0000) >> 16);
			buffer[index++] = (byte) ((iScore[i] & 0xFF00) >> 8);
			buffer[index++] = (byte) (iScore[i] & 0xFF);
		}

		// configuration
		buffer[index++] = (byte) ((bSFXOn) ? 1 : 0);
		buffer[index++] = (byte) ((bMIDIOn) ? 1 : 0);
		buffer[index++] = (byte) ((giHintsOn) ? 1 : 0);
		buffer[index] = (byte) giLocale;

		// Passes on the host's success result.
		return canvas.copyBytes(buffer);
	}
}
