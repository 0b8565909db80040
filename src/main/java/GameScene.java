/*
 * Runs one play screen: loadNextAsset reads the level map and images over seven calls, then tick
 * advances play and render draws it, both switching on screenPhase (1 builds a fresh level, 0
 * plays, 2 runs the death sequence). The player collects a list of coins, then enters an exit,
 * which scores time and combo bonuses, rebuilds the coins and raises difficulty or adds walkers,
 * chasers and orbiters. Timers are millisecond stamps read in 1024 ms units, and the blocked row
 * and column arrays are shared with every spawned enemy.
 */
import java.awt.Graphics;
import java.awt.Image;

public final class GameScene
{

  /**
   * Consecutive sound ids 257 through 289. The smaller sound tables below and the literal ids 263,
   * 266 and 267 all fall in this range.
   */
  public static final int[] soundIds = { 
    257, 258, 259, 260, 261, 262, 263, 264, 265, 266, 267, 268, 269, 270, 271, 272, 
    273, 274, 275, 276, 277, 278, 279, 280, 281, 282, 283, 284, 285, 286, 287, 288, 289 };
  private static final int[] pickupSounds = { 262, 274, 275 };
  private static final int[] deathSounds = { 276, 277, 278, 279 };
  private static final int[] bonusSounds = { 288, 289 };
  private static final int[] nearMissSounds = { 280, 281, 282, 283, 286, 285, 287 };
  private static final int[] chaserTypes = { 2, 3, 4 };
  /**
   * Pixel advance of each digit 0-9 in the score digit strip. It is used to step x between digits
   * and to centre numbers, so glyphs sit closer than the 26 px frame cells.
   */
  private static final int[] digitWidths = { 26, 16, 26, 23, 23, 22, 23, 21, 26, 26 };
  /**
   * Indexed by difficulty, which stays 0 to 3: exits raise it at coinRows 3, 4 and 5, and the exit
   * that would take coinRows to 6 resets both. The array is not final because a full loop raises
   * every entry.
   */
  private final int[] levelSpeeds = { 8, 12, 16, 16 };
  /**
   * Holds 8 rows of 10 tile indices, read in row order by drawBoard.
   */
  private byte[] levelMap = new byte[80];
  private AppletHost loader;
  private GameScreen gameState;
  private CircleTable circleTable = new CircleTable();
  private Cursor player;
  private Slider walkers;
  private Critter chasers;
  private Orbiter orbiters;
  private Bubble coins;
  private Bubble targetCoin;
  private Animation scoreDigitSprite;
  private Animation timerDigitSprite;
  private Animation hintSprite;
  private Animation livesSprite;
  /**
   * Passed to every Slider and Critter, and set true at each spawned enemy's slot. Cleared at
   * level start and at a full loop reset.
   */
  private boolean[] columnsBlocked = new boolean[9];
  private boolean[] rowsBlocked = new boolean[7];
  /**
   * Runs 0 to 4. Modes 1 and 2 show a hint over targetCoin. Modes 3 and 4 show a timer digit and
   * run the 5-unit timeBudget, which ends play in mode 4 and drops mode 3 to 2.
   */
  private int comboMode = 0;
  private boolean scoreDirty = false;
  private boolean timeDirty = false;
  private boolean comboAllowed = true;
  private int loadStep;
  /**
   * 0 plays, 1 builds a new level on the next tick, 2 runs the death sequence.
   */
  public int screenPhase;
  private long levelStartMs = 0L;
  private long stageStartMs = 0L;
  /**
   * Throttles near-miss sounds to one per 1200 ms.
   */
  private long lastNearMissMs = 0L;
  private int score = 0;
  /**
   * Number shown by the bonus popup. Building its digits divides it down to 0.
   */
  private int pendingScore;
  private int highScore = 0;
  private int lives = 1;
  private int coinRows = 0;
  private int stepIndex = 0;
  private int pairIndex = 0;
  private int phaseCount = 0;
  private int loops = 0;
  private int difficulty = 0;
  private int scoreLen = 0;
  private int highScoreLen = 0;
  /**
   * Counts down from 15 in 1024 ms units measured from levelStartMs.
   */
  private int timeLeft;
  private int timeLen = 0;
  private int timeWidth = 0;
  private int timeBudget = 0;
  private int endPhase;
  private int ticks = 0;
  /**
   * These digit buffers hold the least significant digit first.
   */
  private byte[] scoreDigitBuf = new byte[6];
  private byte[] highScoreDigits = new byte[6];
  private byte[] timeDigits = new byte[2];
  public Image imgBackground;
  public Image boardTiles;
  public Image digitImage;
  public Image timerDigitImage;
  public Image hintImage;
  public Image exitImage;
  public Image chaserBottomImage;
  public Image chaserLeftImage;
  public Image chaserRightImage;
  public Image chaserBottomShadowImage;
  public Image chaserLeftShadowImage;
  public Image chaserRightShadowImage;
  public Image walkerLeftImage;
  public Image walkerRightImage;
  public Image walkerUpImage;
  public Image walkerDownImage;
  private Image pickupImage;
  public Image cursorUpImage;
  public Image cursorDownImage;
  public Image cursorLeftImage;
  public Image cursorRightImage;
  public Image burstImage;
  public Image orbiterImage;
  private Image[] coinFrames = new Image[5];
  private int bonusX;
  private int bonusRise;
  private int bonusStep = 0;
  private int bonusPoints;
  private int bonusLen;
  private int bonusAge;
  private byte[] bonusDigits = new byte[4];
  private boolean bonusVisible = false;

  /**
   * screenPhase 1 makes the first tick call startLevel. Render draws nothing until then.
   */
  public GameScene(AppletHost loader, GameScreen gameState)
  {
    this.loader = loader;
    this.gameState = gameState;
    this.loadStep = 0;
    this.screenPhase = 1;
  }

  /**
   * Each call runs one step and returns how many steps have run. Seven calls load everything, and
   * later calls only count up. loadImage takes no name, so each image depends on how many were
   * read before it from the list opened in step 0 and closed in step 6.
   */
  public final int loadNextAsset()
  {
    switch (loadStep)
    {
      default: break;
      case 0:
        loader.openList("grassy.map", true);
        int mapLength = loader.readStreamBytes();
        // A map longer than the 80-byte levelMap makes arraycopy throw.
        System.arraycopy(this.loader.fileData, 0, this.levelMap, 0, mapLength);
        loader.closeList();
        loader.openList("gfx.lump", true);
        this.imgBackground = loader.loadImage();
        this.gameState.imgFont = loader.loadImage();
        this.gameState.fontAnimation = new Animation(loader, this.gameState.imgFont, 32, 32);
        for (int i = 0; i < 1; i++)
        {
          this.gameState.imgChapters[i] = this.loader.loadImage();
        }
        this.gameState.imgCredits = loader.loadImage();
        this.gameState.imgIntro = loader.loadImage();
        break;
      case 1:
        this.boardTiles = loader.loadImage();
        this.hintImage = loader.loadImage();
        this.timerDigitImage = loader.loadImage();
        this.digitImage = loader.loadImage();
        this.exitImage = loader.loadImage();
        break;
      case 2:
        this.pickupImage = loader.loadImage();
        for (int i = 0; i < 5; i++)
          this.coinFrames[i] = loader.loadImage();
        break;
      case 3:
        this.cursorDownImage = loader.loadImage();
        this.cursorLeftImage = loader.loadImage();
        this.cursorRightImage = loader.loadImage();
        this.cursorUpImage = loader.loadImage();
        this.burstImage = loader.loadImage();
        break;
      case 4:
        this.walkerDownImage = loader.loadImage();
        this.walkerLeftImage = loader.loadImage();
        this.walkerRightImage = loader.loadImage();
        this.walkerUpImage = loader.loadImage();
        break;
      case 5:
        this.chaserBottomImage = loader.loadImage();
        this.chaserLeftImage = loader.loadImage();
        this.chaserRightImage = loader.loadImage();
        break;
      case 6:
        this.chaserBottomShadowImage = loader.loadImage();
        this.chaserLeftShadowImage = loader.loadImage();
        this.chaserRightShadowImage = loader.loadImage();
        this.orbiterImage = loader.loadImage();
        loader.closeList();
        // These sprites use images from steps 1 and 3, so this step must come after those.
        this.scoreDigitSprite = new Animation(loader, this.digitImage, 26, 32);
        this.timerDigitSprite = new Animation(loader, this.timerDigitImage, 8, 10);
        this.hintSprite = new Animation(loader, this.hintImage, 20, 20);
        this.livesSprite = new Animation(loader, this.cursorDownImage, 48, 55);
      }
    loadStep += 1;
    return loadStep;
  }

  /**
   * Resets score, timers, combo state and progress counters. It then builds the player, three
   * coins plus the exit, and one walker. The high score display starts from gameState.iScore[0].
   */
  private void startLevel()
  {
    this.lives = 1;
    this.highScoreLen = 0;
    this.scoreLen = 0;
    this.score = 0;
    this.scoreDirty = true;
    this.timeDirty = true;
    this.endPhase = 0;
    this.comboMode = 0;
    this.bonusPoints = 0;
    this.bonusVisible = false;
    this.bonusStep = 0;
    this.levelStartMs = (this.stageStartMs = System.currentTimeMillis());
    this.lastNearMissMs = 0L;
    this.ticks = 0;
    this.highScore = this.gameState.iScore[0];
    this.stepIndex = 1;
    this.pairIndex = 1;
    this.phaseCount = 0;
    this.loops = 0;
    this.difficulty = 0;
    this.timeLeft = 15;
    this.timeBudget = 5;
    int remaining = this.highScore;
    // The do-while still gives one digit for 0. For example, 250 is stored as 0, 5, 2.
    do
    {
      this.highScoreDigits[this.highScoreLen] = (byte)(remaining % 10);
      remaining /= 10;
      this.highScoreLen += 1;
    }
    while (remaining > 0);
    for (int i = 0; i < 9; i++)
      this.columnsBlocked[i] = false;
    for (int i = 0; i < 7; i++)
      this.rowsBlocked[i] = false;
    this.player = new Cursor(this.loader, this.gameState, this, this.cursorDownImage, this.burstImage);
    this.player.blinking = true;
    this.walkers = null;
    this.chasers = null;
    this.orbiters = null;
    this.coinRows = 3;
    this.coins = null;
    // Each new Bubble takes the current head. After the loop the head is the coinFrames[2] coin,
    // which becomes the first combo target. The exit, built last, is the head of the list that
    // updateGame treats specially.
    for (int i = 0; i < 3; i++)
    {
      this.coins = new Bubble(this.loader, this.gameState, this.coinFrames[i], this.coins, this.player, false);
    }
    this.targetCoin = this.coins;
    this.coins = new Bubble(this.loader, this.gameState, this.exitImage, this.coins, this.player, true);
    spawnWalker();
    this.stepIndex += 1;
  }

  /**
   * Rebases both start stamps so the countdowns resume from their current values. The shift binds
   * after the subtraction: with timeLeft 9, levelStartMs becomes now - 6*1024. Setting
   * lastNearMissMs to now also mutes near-miss sounds for 1200 ms.
   */
  public final void syncTimers()
  {
    this.lastNearMissMs = System.currentTimeMillis();
    this.levelStartMs = (this.lastNearMissMs - (15 - this.timeLeft << 10));
    this.stageStartMs = (this.lastNearMissMs - (5 - this.timeBudget << 10));
  }

  /**
   * The first walker picks a side at random. Each later one takes the side opposite the newest
   * walker's orientation. Side 0 uses the up and down images, and side 1 uses left and right.
   */
  private void spawnWalker()
  {
    int side;
    if (this.walkers == null)
    {
      side = this.gameState.randomInt(100) < 50 ? 1 : 0;
    }
    else
    {
      int last = this.walkers.orientation;
      side = last == 0 ? 1 : 0;
    }
    this.walkers = new Slider(this.loader, this.gameState, this.player,
      side == 0 ? this.walkerUpImage : this.walkerLeftImage,
      side == 0 ? this.walkerDownImage : this.walkerRightImage,
      this.walkers, this.columnsBlocked, this.rowsBlocked, side, this.levelSpeeds[0]);
    // Side 0 marks its slot in columnsBlocked and side 1 in rowsBlocked.
    if (side == 0)
      this.columnsBlocked[this.walkers.slot] = true;
    else
      this.rowsBlocked[this.walkers.slot] = true;
  }

  private void spawnChaser()
  {
    // phaseCount is 1 to 3 when this runs. At 0 it would index below chaserTypes.
    int type = chaserTypes[(phaseCount - 1)];
    // Types 2, 3 and 4 come from phaseCount 1, 2 and 3. Type 4 uses the right-facing images and
    // the others use the bottom ones. Chasers move at half the current level speed.
    this.chasers = new Critter(this.loader, this.gameState, this.player,
      this.chaserLeftImage,
      type == 4 ? this.chaserRightImage : this.chaserBottomImage,
      this.chaserLeftShadowImage,
      type == 4 ? this.chaserRightShadowImage : this.chaserBottomShadowImage,
      this.chasers, this.columnsBlocked, this.rowsBlocked, type, this.levelSpeeds[this.difficulty] >> 1);
    if (type == 2)
      this.columnsBlocked[this.chasers.slot] = true;
    else
      this.rowsBlocked[this.chasers.slot] = true;
  }

  /**
   * Walkers get the full speed for this difficulty, chasers half, and orbiters 25 + 12 per step.
   * At difficulty 2 with the starting table that is 16, 8 and 49.
   */
  private void applyDifficulty()
  {
    for (Slider wt = this.walkers; wt != null; wt = wt.next)
      wt.speed = this.levelSpeeds[this.difficulty];
    for (Critter ct = this.chasers; ct != null; ct = ct.partner)
      ct.speed = (this.levelSpeeds[this.difficulty] >> 1);
    for (Orbiter ot = this.orbiters; ot != null; ot = ot.previous)
      ot.speed = (25 + this.difficulty * 12);
  }

  private void updateGame()
  {
    long now = System.currentTimeMillis();
    if (bonusVisible)
    {
      // bonusStep goes 0 to build the digits, 1 to show them with play frozen, 2 to stretch them
      // out, and 3 to hide them. drawBonus advances steps 1 and 2.
      switch (bonusStep)
      {
      default: break;
      case 0:
        bonusRise = 1;
        bonusLen = 0;
        bonusAge = 0;
        int w = 0;
        do
        {
          bonusDigits[bonusLen] = (byte)(pendingScore % 10);
          w += digitWidths[bonusDigits[bonusLen]];
          pendingScore /= 10;
          bonusLen += 1;
        } while (pendingScore > 0);
        // Centres the number on x=320. For example, 5000 is 22+26+26+26 = 100 px wide, so bonusX =
        // 270.
        bonusX = (320 - (w >> 1));
        bonusStep = 1;
        return;
      case 1:
        // Restamping both timers each frame while the digits show means the countdowns restart
        // from full once the popup moves on.
        stageStartMs = now;
        levelStartMs = now;
        timeBudget = 5;
        return;
      case 2:
        // A time bonus queued behind a 5000 combo bonus is shown next by rebuilding the digits.
        // Otherwise play resumes while the digits stretch.
        if (bonusPoints > 0)
        {
          pendingScore = bonusPoints;
          bonusPoints = 0;
          bonusStep = 0;
          return;
        }
        break;
      case 3:
        bonusVisible = false;
        bonusStep = 0;
      }

    }

    // The player blinks for the first two units of the countdown, from timeLeft 15 until it
    // reaches 13. A blinking player ignores enemy hits.
    if (timeLeft == 15)
      player.blinking = true;
    else if (15 - timeLeft == 2)
      player.blinking = false;
    player.update();
    // Hit point of the player sprite, compared against each object's centre with a 34 px box.
    int hx = player.posX + 24;
    int hy = player.posY + 27;
    Bubble prevB = null;
    // The for-update moves prevB even on continue, so prevB is null only for the head, which is
    // the exit.
    for (Bubble b = coins; b != null; prevB = b, b = b.neighbor)
    {
      if (b.finished)
        continue;
      if ((prevB != null) && (Math.abs(hx - (b.posX + 16)) < 34) && (Math.abs(hy - (b.posY + 17)) < 34))
      {
        // While a combo runs, taking targetCoin moves the target to the next coin and restarts the
        // budget. A wrong coin is refused in modes 2 and 4, drops mode 3 to 2, and in mode 1 ends
        // the combo for this round.
        if ((comboMode != 0) && (comboAllowed))
        {
          if (b != targetCoin)
          {
            if ((comboMode != 2) && (comboMode != 4))
            {
              if (comboMode == 3)
              {
                comboMode = 2;
                stageStartMs = now;
              }
              else
              {
                targetCoin = null;
                comboAllowed = false;
              }
            }
            else break;
          }
          else
          {
            targetCoin = b.neighbor;
            stageStartMs = now;
          }
        }
        // At most one coin is taken per frame because of the break below.
        gameState.playSound(pickupSounds[gameState.randomInt(pickupSounds.length)]);
        b.setImage(pickupImage);
        score += 100;
        scoreDirty = true;

        break;
      }
      // The exit can be entered only once its neighbor is null. That happens after render has
      // unlinked every coin.
      if ((prevB == null) && (Math.abs(hx - (b.posX + 30)) < 34) && (Math.abs(hy - (b.posY + 34)) < 34))
      {
        if (b.neighbor != null) break;
        // The 5000 bonus needs an unbroken combo in mode 1.
        if ((comboAllowed) && (comboMode == 1))
        {
          pendingScore = 5000;
          score += 5000;
          scoreDirty = true;
        }
        else
        {
          pendingScore = 0;
        }
        if (timeLeft > 0)
        {
          // For example, 7 units left gives 700.
          bonusPoints = (timeLeft * 100);
          score += bonusPoints;
          scoreDirty = true;
        }
        else
        {
          bonusPoints = 0;
          bonusDigits[0] = 0;
          bonusLen = 1;
        }
        // With no combo bonus the time bonus is shown first. Otherwise 5000 shows first and the
        // time bonus follows through bonus step 2.
        if ((pendingScore == 0) && (bonusPoints > 0))
        {
          pendingScore = bonusPoints;
          bonusPoints = 0;
        }
        if (comboMode == 1)
          comboMode = 0;
        else if (comboMode == 3)
          comboMode = 2;
        difficulty += 1;
        applyDifficulty();
        coinRows += 1;
        if (coinRows > 5)
        {
          coinRows = 3;
          difficulty = 0;
          applyDifficulty();
          // stepIndex counts coin cycles. Over 3, a cycle adds a chaser for phaseCount 1 to 3,
          // then orbiters. Below that, it adds a walker until pairIndex reaches 6.
          stepIndex += 1;
          if (stepIndex > 3)
          {
            if (phaseCount < 3) stepIndex = 1;
            if (comboMode == 0)
              comboMode = 1;
            else if (comboMode == 2)
              comboMode = 3;
            phaseCount += 1;
            if (phaseCount > 3)
            {
              stepIndex = 3;
              loops += 1;
              if (loops > 1)
              {
                // A full loop clears every enemy and restarts with faster speeds. From
                // {8,12,16,16} the loop below gives {16,20,24,24}.
                if (comboMode != 4) comboMode = 2;
                stepIndex = 1;
                pairIndex = 1;
                walkers = null;
                phaseCount = 0;
                chasers = null;
                loops = 0;
                orbiters = null;
                coinRows = 3;
                // From the last entry down, so each is raised by the first before it changes.
                for (int i = levelSpeeds.length - 1; i >= 0; i--)
                  levelSpeeds[i] += levelSpeeds[0];
                for (int i = 0; i < 9; i++) columnsBlocked[i] = false;
                for (int i = 0; i < 7; i++) rowsBlocked[i] = false;
                spawnWalker();
              }
              else
              {
                orbiters = new Orbiter(loader, circleTable, gameState, player, orbiterImage, orbiters, 25);
              }
            }
            else spawnChaser();
          }
          else if (pairIndex < 6)
          {
            pairIndex += 1;
            spawnWalker();
          }
        }
        // coinRows is kept at 5 or less above, as coinFrames has only 5 images.
        rebuildCoins();
        bonusVisible = true;
        comboAllowed = true;

        break;
      }
    }

    // Allows one near-miss sound per frame, and none within 1200 ms of the last.
    boolean nearMissHeard = now - lastNearMissMs < 1200L;
    boolean safe = player.blinking;
    Slider w = walkers;
    for (; w != null; w = w.next)
    {
      w.move();
      int dx = Math.abs(hx - (w.x + 32));
      int dy = Math.abs(hy - (w.y + 36));
      if ((!safe) && (dx < 34) && (dy < 34))
      {
        // Returning here skips the remaining enemies and the timers for this frame.
        screenPhase = 2;
        return;
      }
      if ((!nearMissHeard) && (dx < 50) && (dy < 50))
      {
        nearMissHeard = true;
        lastNearMissMs = now;
        gameState.playSound(nearMissSounds[gameState.randomInt(nearMissSounds.length)]);
      }
    }
    Critter ct = chasers;
    for (; ct != null; ct = ct.partner)
    {
      ct.update();
      int dx = Math.abs(hx - (ct.x + 20));
      int dy = Math.abs(hy - (ct.y + 20));
      // Chasers hurt only when their phase is nonzero. Near-miss sounds ignore phase.
      if ((!safe) && (ct.phase != 0) && (dx < 34) && (dy < 34))
      {
        screenPhase = 2;
        return;
      }
      if ((!nearMissHeard) && (dx < 50) && (dy < 50))
      {
        nearMissHeard = true;
        lastNearMissMs = now;
        gameState.playSound(nearMissSounds[gameState.randomInt(nearMissSounds.length)]);
      }
    }
    Orbiter ot = orbiters;
    for (; ot != null; ot = ot.previous)
    {
      ot.advance();
      int dx = Math.abs(hx - (ot.screenX + 32));
      int dy = Math.abs(hy - (ot.screenY + 36));
      if ((!safe) && (dx < 34) && (dy < 34))
      {
        screenPhase = 2;
        return;
      }
      if ((!nearMissHeard) && (dx < 50) && (dy < 50))
      {
        nearMissHeard = true;
        lastNearMissMs = now;
        gameState.playSound(nearMissSounds[gameState.randomInt(nearMissSounds.length)]);
      }
    }
    // Timers stand still while bonus step 1 shows.
    if (bonusStep != 1)
    {
      int el;
      // Elapsed whole units, for example 6200 ms gives el 6 and timeLeft 9. Below 5 units left,
      // each change plays sound 263.
      if ((el = (int)(now - levelStartMs >> 10)) != 15 - timeLeft)
      {
        timeLeft = (15 - el);
        timeDirty = true;
        if (timeLeft < 5) { gameState.playSound(263);
        }
      }
      if ((comboMode == 3) || (comboMode == 4))
      {
        int st;
        if ((st = (int)(now - stageStartMs >> 10)) != 5 - timeBudget)
        {
          timeBudget = (5 - st);
        }
        // A budget over 5 units ends play in mode 4 and drops mode 3 to mode 2.
        if (st > 5)
        {
          if (comboMode == 4) screenPhase = 2; else
            comboMode = 2;
        }
      }
      // At el 16, after about 16.4 s, timeLeft is -1 and the death sequence starts.
      if (el > 15) screenPhase = 2;
    }
  }

  /**
   * Builds the same list shape as startLevel with coinRows coins. Setting timeLeft to 0 makes the
   * next timer check rewrite it from levelStartMs and mark it dirty.
   */
  private void rebuildCoins()
  {
    coins = null;
    for (int i = 0; i < coinRows; i++)
    {
      coins = new Bubble(loader, gameState, coinFrames[i], coins, player, false);
    }
    targetCoin = coins;
    coins = new Bubble(loader, gameState, exitImage, coins, player, true);
    timeLeft = 0;
    timeBudget = 5;
  }

  /**
   * Phase 0 starts the death animation and sound. Phase 1 updates the player every second tick
   * until update returns false. Phase 2 waits 25 ticks and then takes a life. With no lives left,
   * the score goes to the high score table and screenPhase 1 rebuilds the level on a later tick.
   */
  private void updateEnding()
  {
    switch (endPhase)
    {
    default: 
      break;
    case 0: 
      ticks = 0;
      player.setState(5);
      gameState.stopSound(267);
      gameState.playSound(deathSounds[gameState.randomInt(deathSounds.length)]);
      endPhase = 1;
      break;
    case 1: 
      ticks += 1;
      if (ticks == 2)
      {
        ticks = 0;
        if (!player.update())
          endPhase = 2;
      }
      break;
    case 2: 
      ticks += 1;
      if (ticks == 25)
      {
        ticks = 0;
        endPhase = 0;
        lives -= 1;
        if (lives == 0)
        {
          gameState.addHighScore(score);
          screenPhase = 1;
          gameState.setState(GameScreen.ATTRACT);
        }
        else
        {
          // With a life left, the player and coins reset and the countdowns restart from full.
          player.reset();
          player.blinking = true;
          levelStartMs = (stageStartMs = System.currentTimeMillis());
          lastNearMissMs = 0L;
          ticks = 0;
          timeLeft = 15;
          timeBudget = 5;
          timeDirty = true;
          rebuildCoins();
          screenPhase = 0;
        }
      }
      break;
    }
  }

  /**
   * Draws 8 rows of 10 tiles, each 64 px. A tile index picks a 64 px row of the boardTiles strip.
   * A negative byte maps to 128 - value, so -3 gives 131.
   */
  private void drawBoard(Graphics g)
  {
    int yy = 0;
    int idx = 0;
    for (int r = 0; r < 8; r++)
    {
      int xx = 0;
      for (int c = 0; c < 10; c++)
      {
        int tile = levelMap[(idx++)];
        if (tile < 0) tile = 128 - tile;
        loader.drawImageRegion(g, boardTiles, 0, tile * 64, 64, 64, xx, yy);
        xx += 64;
      }
      yy += 64;
    }
  }

  /**
   * The hint is 20 px wide and the timer digit 8 px wide. Their offsets centre each one over the
   * coin's centre at posX + 16. The timer frame shows timeBudget.
   */
  private void drawTargetMarker(Graphics g)
  {
    if (targetCoin != null)
    {
      int dx = 0;
      int dy = 0;
      Animation a = null;
      switch (comboMode)
      {
      default: 
        break;
      case 2: case 1: 
        a = hintSprite;
        dx = targetCoin.posX + 16 - 10;
        dy = targetCoin.posY - 20;
        a.nextFrame();
        break;
      case 4: case 3: 
        a = timerDigitSprite;
        dx = targetCoin.posX + 16 - 4;
        dy = targetCoin.posY - 10;
        a.frame = timeBudget;
      }
      a.setDrawPosition(dx, dy);
      a.draw(g);
    }
  }

  /**
   * Digits are rebuilt only when dirty. The high score follows the score live once it is passed.
   * Lives are drawn from x 248 in 24 px steps, the time is centred on 372, the score is left
   * aligned at 36, and the high score is right aligned ending at 604.
   */
  private void drawScore(Graphics g)
  {
    int v = score;
    int tv = timeLeft;
    int x;
    if (scoreDirty)
    {
      scoreDirty = false;
      scoreLen = 0;
      do {
        scoreDigitBuf[scoreLen] = (byte)(v % 10);
        v /= 10;
        scoreLen += 1;
      } while (v > 0);
      if (score > highScore)
      {
        highScore = score;
        highScoreLen = scoreLen;
        for (int i = 0; i < scoreLen; i++)
          highScoreDigits[i] = scoreDigitBuf[i];
      }
    }
    // Skipped in phase 2, because the frame that runs out of time leaves timeLeft at -1. For
    // timeLeft 12 the width is 16 + 26 = 42, so the time starts at x 351.
    if ((timeDirty) && (screenPhase != 2))
    {
      int w = 0;
      timeDirty = false;
      timeLen = 0;
      do {
        timeDigits[timeLen] = (byte)(tv % 10);
        w += digitWidths[timeDigits[timeLen]];
        tv /= 10;
        timeLen += 1;
      } while (tv > 0);
      timeWidth = w;
    }
    x = 248;
    for (int i = 0; i < lives; i++)
    {
      this.livesSprite.setDrawPosition(x, 465);
      this.livesSprite.draw(g);
      x += 24;
    }
    x = (372 - (timeWidth >> 1));
    for (int i = timeLen - 1; i >= 0; i--)
    {
      scoreDigitSprite.frame = timeDigits[i];
      scoreDigitSprite.setDrawPosition(x, 472);
      scoreDigitSprite.draw(g);
      x += digitWidths[timeDigits[i]];
    }
    // For a score of 1200, digits land at x 36, 52, 78 and 104.
    x = 36;
    for (int i = scoreLen - 1; i >= 0; i--)
    {
      scoreDigitSprite.frame = scoreDigitBuf[i];
      scoreDigitSprite.setDrawPosition(x, 472);
      scoreDigitSprite.draw(g);
      x += digitWidths[scoreDigitBuf[i]];
    }
    x = 604;
    // Drawn least significant first, moving left. For 250, x is 578, 556 and 530.
    for (int i = 0; i < highScoreLen; i++)
    {
      x -= digitWidths[highScoreDigits[i]];
      scoreDigitSprite.frame = highScoreDigits[i];
      scoreDigitSprite.setDrawPosition(x, 472);
      scoreDigitSprite.draw(g);
    }
  }

  /**
   * At step 0 it only plays a bonus sound, and updateGame builds the digits. Step 1 shows the
   * number at y 240 for 26 frames, then plays 266 and starts the stretch.
   */
  private void drawBonus(Graphics g)
  {
    int dx = bonusX;
    switch (bonusStep)
    {
    default:
      break;
    case 0:
      gameState.playSound(bonusSounds[gameState.randomInt(bonusSounds.length)]);
      return;
    case 1:
      int digitX = bonusX;
      for (int i = bonusLen - 1; i >= 0; i--)
      {
        scoreDigitSprite.frame = bonusDigits[i];
        scoreDigitSprite.setDrawPosition(digitX, 240);
        scoreDigitSprite.draw(g);
        digitX += digitWidths[bonusDigits[i]];
      }
      bonusAge += 1;
      if (bonusAge > 25) {
        gameState.playSound(266);
        bonusStep = 2;
      }break;
    case 2:
      // bonusRise starts at 1 and grows by 2 per frame, so the effect ends after about 32 frames.
      if (bonusRise > 64) { bonusStep = 3; break; }
      int totalW = 0;
      for (int i = bonusLen - 1; i >= 0; i--)
      {
        int dw = digitWidths[bonusDigits[i]];
        int dpos = bonusDigits[i] * 32;
        // Each pass copies rows 16-s and 15+s of the 32 px digit cell, mirrored about y=256 at a
        // spacing of s*bonusRise, so the digit spreads vertically. With bonusRise 3 and s=2 the
        // rows land at y 250 and 261.
        int s = 2;
        for (; s < 16; s++)
        {
          int yy;
          if ((yy = s * bonusRise) > 256) break;
          loader.drawImageRegion(g, digitImage, 0, dpos + (16 - s), dw, 1, dx, 256 - yy);
          loader.drawImageRegion(g, digitImage, 0, dpos + (16 + s - 1), dw, 1, dx, 256 + yy - 1);
        }

        dx += dw;
      }
      bonusRise += 2;
    }
  }

  public final void render(Graphics g)
  {
    switch (screenPhase)
    {
    case 0: case 2: 
      // Draw order puts the board at the bottom and the HUD on top.
      drawBoard(g);
      Bubble prevB = null;
      Bubble b = coins;
      while (b != null)
      {
        // A Bubble whose draw returns false is unlinked here. This is what eventually leaves the
        // exit with no neighbor.
        if (!b.draw(g))
        {
          b = b.neighbor;
          prevB.neighbor = b;
        }
        else
        {
          prevB = b;
          b = b.neighbor;
        }
      }

      if (comboMode != 0) drawTargetMarker(g);
      player.draw(g);
      Slider w = walkers;
      for (; w != null; w = w.next) w.draw(g);
      Critter ct = chasers;
      for (; ct != null; ct = ct.partner) ct.draw(g);
      Orbiter ot = orbiters;
      for (; ot != null; ot = ot.previous) ot.draw(g);
      if (bonusVisible) drawBonus(g);
      drawScore(g);
    }
  }

  /**
   * Phase 1 builds the level and switches to 0 in the same tick, so render never draws phase 1.
   */
  public final void tick()
  {
    switch (screenPhase)
    {
    case 0:
      updateGame();
      break;
    case 1:
      startLevel();
      screenPhase = 0;
      break;
    case 2:
      updateEnding();
    }
  }
}
