/*
 * Runs play. startLevel copies the level's record into the static fields and makes one GameState
 * per column; update then runs once a frame. On its first frame begin drops the preset blocks.
 * After that, input moves the cursor and swaps the colours of resting blocks, while rules spawns
 * blocks from a pool, lets them fall and land, lights runs of three through findMatches and, 400
 * ms later, has launch send the lit blocks and those above them flying. A reached goal, a full
 * column or a timeout calls end, and finish then records the best score and the unlocks. The
 * blocks array from initBlocks must exist before startLevel, since newBlock indexes it with pool
 * values.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Play (screenState 2): the rules, the board and the records. Each instance is a column of the
 * board and holds its resting blocks from the floor up; falling and flying blocks belong to no
 * slot. Level record parameters (levelParam): 0 gameMode, 1 columns, 2 goal, 3 time limit in
 * seconds, 4 colours, 5 mission launches, 6-11 cumulative colour weights, 12 milliseconds between
 * blocks, 13 speed (a column of speedTable), 14 bar style, 15 bar start, 17 default best score,
 * 19 points a block. levelInfo: 0 gameType, 1 soft key images, 2 world, 3 stage, 6 preset blocks.
 */
public final class GameState
{
  /**
   * A column that fills all 11 slots ends the level as failed.
   */
  public static final int ROWS = 11;
  /**
   * Left edge of the board; startLevel recentres it for the level's column count.
   */
  public static int boardX = 29;
  public static int columnCount = 8;
  /**
   * 128 blocks. Block i carries pool value i in its index, so a pool value picks its block.
   */
  public static Sprite[] blocks;
  /**
   * The block the player has taken; moves swap colours with it, and the mark follows the swap.
   */
  public static Sprite selectedSprite;
  // The last unlocked stage (0-23) and the last unlocked challenge (24-43).
  public static int clearedStages;
  public static int unlockedPlanets;
  /**
   * Position of the chosen level within Stage's level list, used to place the cursor when that
   * list is shown again.
   */
  public static int lastPlanet;
  /**
   * Bit 1 is set by clearing stage 23 and opens the bonus.
   */
  public static int unlockFlags;
  /**
   * Stage reads it modulo 3 as the game type, and takes a negative value as 0.
   */
  public static int lastMode;
  public static int planetLimit;
  /**
   * Bit 0 marks the intro text as seen.
   */
  public static int progressFlags;
  /**
   * 0 to 2; picks the group of three speeds in speedTable.
   */
  public static int difficulty;
  public static boolean extraUnlocked;
  // The best score of level i, big-endian at i * 4; i = 44 is the bonus.
  public static byte[] mapData;
  public static int bonusBest;
  /**
   * While set, begin pauses play under text 107 until the confirm key.
   */
  public static boolean introPending;
  /**
   * While false, launches and empty confirms post hint messages.
   */
  public static boolean hintShown;
  /**
   * 4 in play, 16 the pause menu, 20 paused under text 106; setSubState keeps paused in step with
   * it.
   */
  public static int subState;
  public static boolean paused;
  public static boolean fullRedraw;
  public static int gameMode;
  public static byte[][] levelInfo;
  public static short[][] levelShorts;
  public static short[] levelValues;
  public static byte[][] levelItemIds;
  public static short[][] levelItemValues;
  public static byte[] blockTable;
  /**
   * Fall speeds in pixels a second, indexed by difficulty * 3 plus the level's speed column.
   */
  public static short[] speedTable;
  public static short[] levelTable;
  public static int currentLevel;
  public static Image backgroundImage;
  public static int world;
  public static int stage;
  public static int levelId;
  public static int goal;
  public static int score;
  // 0 play time in ms, 1 time since the last block, 2 time left before lit blocks launch, 3 mission
  // launches left.
  public static int[] timers = new int[4];
  public static int timeLimit;
  public static int barStyle;
  public static int barStart;
  public static int launchCount;
  /**
   * The last column that launched; startLevel sets the middle one.
   */
  public static int lastColumn;
  public static int cursorColumn;
  public static boolean showPrompt;

  static GameState[] columns;
  /**
   * Counted from the floor, so a larger row is higher on screen.
   */
  static int cursorRow;
  /**
   * Blocks launched this level, compared with goal.
   */
  static int launched;
  /**
   * The pool of block values in play; rules and drawBoard each walk it with poolNext to its end.
   */
  private static int blockPool;
  /**
   * Cumulative colour weights for pickWeighted, one per colour.
   */
  private static short[] weights;
  /**
   * False until the first update of a level has run begin.
   */
  private static boolean started;
  /**
   * Set by a landing or a swap; rules then scans for matches once.
   */
  private static boolean checkMatches;
  /**
   * Keeps the new-record popup to one per level.
   */
  private static boolean recordShown;

  /**
   * Slot 0 is on the floor.
   */
  final Sprite[] stack = new Sprite[ROWS];
  /**
   * Number of filled slots; at() treats any slot at or above it as empty.
   */
  int height;
  private final int index;

  private GameState(int index) {
    this.index = index;
  }

  public static int gameType() {
    return levelInfo[levelId][0];
  }

  public static int levelParam(int n) {
    return levelShorts[levelId][n];
  }

  public static void resetMapData() {
    mapData = new byte[180];
  }

  public static int readMapValue(int i, int size) {
    return (int)MeteosCanvas.readBytesValue(mapData, i * 4, size, true);
  }

  public static void initBlocks() {
    blocks = new Sprite[128];
    for (int i = 0; i < 128; i++) {
      blocks[i] = new Sprite();
      blocks[i].index = i;
    }
  }

  public static void freeBlocks() {
    blocks = null;
  }

  // Sets up the level levelId; the canvas runs it at step 1 of the level's load.
  public static void startLevel() {
    short[] p = levelShorts[levelId];
    byte[] info = levelInfo[levelId];
    gameMode = p[0];
    columnCount = p[1];
    goal = p[2];
    timeLimit = p[3];
    barStyle = p[14];
    barStart = p[15];
    // Only the first p[4] cumulative weights are taken, one per colour.
    weights = new short[p[4]];
    System.arraycopy(p, 6, weights, 0, weights.length);
    world = info[2];
    stage = info[3];
    currentLevel = world;
    // Columns are 10 px wide, so 8 columns give (128 - 80) / 2 + 5 = 29 and 6 columns give 39.
    // Sprite.load takes 5 back off for each column's left x.
    boardX = (128 - 10 * columnCount) / 2 + 5;
    columns = new GameState[columnCount];
    for (int c = 0; c < columnCount; c++)
      columns[c] = new GameState(c);
    blockPool = MeteosCanvas.createPool(128);
    score = 0;
    launched = 0;
    launchCount = 0;
    timers = new int[4];
    // Mission launches left; launch counts these down, and mode 1 clears when they run out.
    timers[3] = p[5];
    MeteosCanvas.lastLaunchesLeft = p[5];
    // With 8 columns the cursor starts in column 4.
    lastColumn = columnCount / 2;
    cursorColumn = columnCount / 2;
    cursorRow = 0;
    selectedSprite = null;
    paused = false;
    // Makes the next update run begin, which places the preset blocks.
    started = false;
    recordShown = false;
    showPrompt = true;
    subState = 4;
    MeteosCanvas.pendingRestart = false;
    MeteosCanvas.initLevel();
  }

  /**
   * 16 opens the pause menu as Stage screen 20, and 20 pauses play under text 106; any other value
   * resumes play and clears the text mode.
   */
  public static void setSubState(int state) {
    subState = state;
    if (state == 16) {
      paused = true;
      Stage.open(20);
    } else if (state == 20) {
      paused = true;
      MeteosCanvas.setTextMode(106, 1);
    } else {
      paused = false;
      MeteosCanvas.setTextMode(-1, 0);
    }
  }

  public static void detachSprite(Sprite s) {
    // The slot is cleared only while it still holds s, so a block that has moved on does not empty
    // another block's slot.
    if ((s.column != null) && (s.column.stack[s.slot] == s))
      s.column.stack[s.slot] = null;
  }

  // Puts a block at a slot of this column and sets its position; a landing block comes to rest.
  public final void place(Sprite s, int slot, boolean landed) {
    stack[slot] = s;
    s.column = this;
    s.slot = slot;
    s.row = slot;
    s.x = Sprite.columnX[index] + s.offsetX;
    // The floor is at y 147 and each slot is 10 px tall. The whole sum is shifted into sixteenths,
    // so slot 0 with no offset gives 137 << 4 = 2192.
    s.y = 147 - 10 * (slot + 1) + s.offsetY << 4;
    if (landed) {
      s.state = Sprite.LANDED;
      // Height becomes slot + 1, so callers land a block at the column's current height.
      height = slot + 1;
      checkMatches = true;
    }
  }

  private static Sprite newBlock(int column, int color) {
    // Starts the block falling from y 27 over the column; it joins the column's stack only when it
    // lands.
    int v = MeteosCanvas.poolTake(blockPool);
    Sprite s = blocks[v];
    s.color = color;
    s.state = Sprite.FALLING;
    s.offsetX = 0;
    s.offsetY = 0;
    s.column = columns[column];
    s.slot = 0;
    s.x = Sprite.columnX[column];
    s.y = 27 << 4;
    return s;
  }

  public static void update() {
    // The pause menu draws over a frozen board; rules do not run.
    if (subState == 16) {
      drawBoard();
      MeteosCanvas.dirtyFlags = -1;
      MeteosCanvas.drawHud();
      Stage.update();
      return;
    }
    if (!started)
      begin();
    int dt = (int)MeteosCanvas.frameDelta;
    // Phase 8 is the end sequence. The cleared or failed message shows for 2500 ms, then finish
    // records the result.
    if (MeteosCanvas.phase == 8) {
      MeteosCanvas.setMessage(Hud.state == 5 ? 0x5500002D : 0x5500002E);
      Hud.timer += dt;
      if (Hud.timer >= 2500)
        finish();
    } else {
      input();
      if (!paused)
        rules(dt);
    }
    draw();
  }

  private static void begin() {
    started = true;
    MeteosCanvas.playSound(1);
    MeteosCanvas.setMessage(0);
    MeteosCanvas.popupTimer = 0;
    byte[] ids = levelItemIds[levelId];
    // Each id is a column and the matching value is its colour. Each block lands on top of its
    // column, so a repeated column stacks.
    for (int j = 0; j < ids.length; j++) {
      GameState column = columns[ids[j]];
      column.place(newBlock(ids[j], levelItemValues[levelId][j]), column.height, true);
    }
    MeteosCanvas.startSpriteSwap();
    // A pending intro pauses play under text 107; otherwise a start message shows.
    if (introPending) {
      paused = true;
      MeteosCanvas.setTextMode(107, 1);
    } else {
      MeteosCanvas.setMessage(0x55000073);
    }
  }

  private static void input() {
    // While a text shows, only the confirm key acts. A text outside subState 20 is the intro, so
    // confirming it marks the intro seen and saves.
    if (MeteosCanvas.textMode != 0) {
      if (MeteosCanvas.isKeyTriggered(0x411)) {
        if (subState != 20) {
          introPending = false;
          progressFlags |= 1;
          MeteosCanvas.saveOrLoadState(true);
        }
        setSubState(4);
      }
      return;
    }
    // The key whose hold lights the left soft key image opens the pause menu.
    if (MeteosCanvas.isKeyTriggered(0x40008)) {
      setSubState(16);
      return;
    }
    // Left, right, up and down. Up adds a row, because rows count from the floor.
    if (MeteosCanvas.isKeyTriggered(0x200))
      move(-1, 0);
    else if (MeteosCanvas.isKeyTriggered(0x800))
      move(1, 0);
    else if (MeteosCanvas.isKeyTriggered(0x82))
      move(0, 1);
    else if (MeteosCanvas.isKeyTriggered(0x2004))
      move(0, -1);
    // Confirm drops a taken block, or else takes the resting block under the cursor, or else posts
    // a hint while hints are not yet shown.
    if (MeteosCanvas.isKeyTriggered(0x411)) {
      MeteosCanvas.startSpriteSwap();
      Sprite s = at(cursorColumn, cursorRow);
      if (selectedSprite != null) {
        selectedSprite = null;
      } else if ((s != null) && (s.state == Sprite.LANDED)) {
        selectedSprite = s;
      } else if (!hintShown) {
        MeteosCanvas.blinkCycles = 0;
        MeteosCanvas.setMessage(0x70000072);
      }
      Hud.cursor.active = selectedSprite != null;
    }
  }

  // Moves the cursor; with a block taken, swaps it with the resting block it moves onto.
  static void move(int dc, int dr) {
    MeteosCanvas.startSpriteSwap();
    int c = cursorColumn + dc;
    int r = cursorRow + dr;
    // A step off the board is ignored, and the cursor stays where it is.
    if ((c < 0) || (c >= columnCount) || (r < 0) || (r >= ROWS))
      return;
    if (selectedSprite != null) {
      Sprite other = at(c, r);
      // Both blocks must be resting; a lit, falling or missing target stops the move.
      if ((other == null) || (other.state != Sprite.LANDED) || (selectedSprite.state != Sprite.LANDED))
        return;
      // Colours are exchanged rather than blocks, so slots and positions stay as they are and only
      // the taken mark moves on to other.
      int color = selectedSprite.color;
      selectedSprite.color = other.color;
      other.color = color;
      selectedSprite = other;
      checkMatches = true;
      MeteosCanvas.playSound(5);
    }
    cursorColumn = c;
    cursorRow = r;
  }

  static Sprite at(int c, int r) {
    // Returns null off the board and above the column's height; c is checked before columns[c] is
    // read.
    if ((c < 0) || (c >= columnCount) || (r < 0) || (r >= columns[c].height))
      return null;
    return columns[c].stack[r];
  }

  private static int colorAt(int c, int r) {
    Sprite s = at(c, r);
    // Lit, falling and flying blocks give -1, so they break runs.
    return (s != null) && (s.state == Sprite.LANDED) ? s.color : -1;
  }

  // True when the resting block at c, r is part of three or more of its colour in a row or column.
  static boolean matchAt(int c, int r) {
    int color = colorAt(c, r);
    if (color < 0)
      return false;
    // Counts outward both ways from c, r. For example, colour 2 at columns 3, 4 and 5 gives a run
    // of 3 from column 4.
    int run = 1;
    for (int i = c - 1; colorAt(i, r) == color; i--) run++;
    for (int i = c + 1; colorAt(i, r) == color; i++) run++;
    if (run >= 3)
      return true;
    run = 1;
    for (int i = r - 1; colorAt(c, i) == color; i--) run++;
    for (int i = r + 1; colorAt(c, i) == color; i++) run++;
    return run >= 3;
  }

  // Lights every resting block that is part of a match; they launch 400 ms later.
  static void findMatches() {
    // All matches are gathered before any is lit, because a lit block reads -1 in colorAt and
    // would cut the runs of cells scanned later. The array fits every slot of the board.
    Sprite[] found = new Sprite[ROWS * columnCount];
    int n = 0;
    for (int c = 0; c < columnCount; c++)
      for (int r = 0; r < columns[c].height; r++)
        if (matchAt(c, r))
          found[n++] = at(c, r);
    for (int i = 0; i < n; i++) {
      found[i].state = Sprite.LIT;
      if (found[i] == selectedSprite)
        selectedSprite = null;
    }
    // A countdown already running is kept, so blocks lit during it launch with the earlier ones.
    if ((n > 0) && (timers[2] <= 0))
      timers[2] = 400;
    Hud.cursor.active = selectedSprite != null;
  }

  private static void rules(int dt) {
    timers[0] += dt;
    // Messages of types 0x60000000 and 0x70000000 stay until replaced; other non-zero types time
    // out.
    int type = MeteosCanvas.messageType & 0xFF000000;
    if ((type != 0) && (type != 0x60000000) && (type != 0x70000000)) {
      MeteosCanvas.messageDuration -= dt;
      if (MeteosCanvas.messageDuration <= 0)
        MeteosCanvas.setMessage(0);
    }
    for (int c = 0; c < columnCount; c++)
      Sprite.columnGlow[c] -= Math.min(dt, Sprite.columnGlow[c]);
    timers[1] += dt;
    // A new block comes every levelParam(12) ms, as long as fewer than 120 of the 128 are in use.
    if ((timers[1] >= levelParam(12)) && (MeteosCanvas.poolSize(blockPool) < 120)) {
      timers[1] = 0;
      newBlock(MeteosCanvas.randomInt(0, columnCount - 1), MeteosCanvas.pickWeighted(weights, weights.length));
    }
    // In sixteenths of a pixel: speed 60 at dt 50 ms gives 60 * 50 * 16 / 1000 = 48, which is 3
    // px.
    int fall = speedTable[difficulty * 3 + levelParam(13)] * dt * 16 / 1000;
    for (int v = MeteosCanvas.poolNext(blockPool); v != -1; v = MeteosCanvas.poolNext(blockPool)) {
      Sprite s = blocks[v];
      if (s.state == Sprite.FALLING) {
        GameState column = s.column;
        s.y += fall;
        // The block lands once its top reaches the top of the column's next free slot.
        if (s.y >= 147 - 10 * (column.height + 1) << 4) {
          column.place(s, column.height, true);
          if (column.height >= ROWS) {
            // Ends the walk, so that the pool's cursor is back at the start.
            while (MeteosCanvas.poolNext(blockPool) != -1) { }
            end(6);
            return;
          }
        }
      } else if (s.state == Sprite.FLYING) {
        // Rises 240 px a second; at dt 50 that is 192 sixteenths, or 12 px. Above y 27 the block
        // goes back to the pool.
        s.y -= 240 * dt * 16 / 1000;
        if (s.y < 27 << 4)
          MeteosCanvas.poolRemove(blockPool, v);
      }
    }
    // Matches are checked after this frame's landings and swaps.
    if (checkMatches) {
      checkMatches = false;
      findMatches();
    }
    if (timers[2] > 0) {
      timers[2] -= dt;
      if (timers[2] <= 0)
        launch();
    }
    // Warns when any column reaches 9 of its 11 slots.
    for (int c = 0; c < columnCount; c++)
      if (columns[c].height >= ROWS - 2)
        MeteosCanvas.setMessage(0x45000055);
    // Modes 3 and 4 are timed. With a limit of 60 s, the warning runs from 50000 ms and the level
    // fails at 60000.
    if ((gameMode == 3) || (gameMode == 4)) {
      if (timers[0] >= timeLimit * 1000)
        end(6);
      else if (timers[0] >= timeLimit * 1000 - 10000)
        MeteosCanvas.setMessage(0x45000054);
    }
  }

  // Each column launches from its lowest lit block up, with the blocks resting on it.
  static void launch() {
    int n = 0;
    for (int c = 0; c < columnCount; c++) {
      GameState column = columns[c];
      // low starts at height, meaning nothing lit; the downward scan leaves it at the lowest lit
      // slot.
      int low = column.height;
      for (int r = column.height - 1; r >= 0; r--)
        if (column.stack[r].state == Sprite.LIT)
          low = r;
      // Every block from low to the top flies, lit or not.
      for (int r = low; r < column.height; r++) {
        Sprite s = column.stack[r];
        // A block in the hint pair ends that hint before it leaves.
        if ((MeteosCanvas.spritePair != null) && ((s == MeteosCanvas.spritePair[0]) || (s == MeteosCanvas.spritePair[1])))
          MeteosCanvas.startSpriteSwap();
        detachSprite(s);
        s.state = Sprite.FLYING;
        if (s == selectedSprite)
          selectedSprite = null;
        n++;
      }
      if (low < column.height) {
        Sprite.columnGlow[c] = 500;
        lastColumn = c;
        int y = 147 - 10 * (low + 1);
        Hud.spawnEffect(6, 3, Sprite.columnX[c], y, Sprite.columnX[c], y, 10, 10, 1);
        // Blocks below low stay. Height drops, so at() no longer sees the launched slots.
        column.height = low;
      }
    }
    Hud.cursor.active = selectedSprite != null;
    // With nothing lit, no counter moves.
    if (n == 0)
      return;
    launchCount += n;
    launched += n;
    score += n * levelParam(19);
    // One mission launch is spent per launch, whatever its size.
    if (timers[3] > 0)
      timers[3] -= 1;
    MeteosCanvas.playSound(2);
    int type = MeteosCanvas.messageType & 0xFF000000;
    if ((!hintShown) && (type != 0x60000000) && (type != 0x70000000))
      MeteosCanvas.setMessage(0x60000071);
    if (score > MeteosCanvas.bestScore) {
      MeteosCanvas.bestScore = score;
      if (!recordShown) {
        recordShown = true;
        MeteosCanvas.showPopup(126);
      }
    }
    // The bonus has no goal, so launches never end it.
    if (gameType() == 2)
      return;
    MeteosCanvas.checkProgress(launched, n);
    // In mode 2 the HUD counts down what is left of the goal.
    MeteosCanvas.targetProgress = gameMode == 2 ? goal - launched : launched;
    // Mode 1 clears when the mission launches run out; other modes clear when launched reaches
    // goal. For example, goal 50 with 48 launched and 3 more gives 51 and the clear.
    if (gameMode == 1 ? timers[3] <= 0 : launched >= goal)
      end(5);
  }

  // The end is decided: 5 cleared, 6 failed. The results follow after the end sequence.
  static void end(int state) {
    // Phase 8 makes update run the end sequence instead of input and rules.
    MeteosCanvas.phase = 8;
    MeteosCanvas.pendingRestart = true;
    Hud.state = state;
    Hud.timer = 0;
    selectedSprite = null;
    Hud.cursor.active = false;
    MeteosCanvas.setMessage(0);
    MeteosCanvas.stopAllSounds();
    MeteosCanvas.playSound(3);
  }

  // Keeps the best score, unlocks what a win opens, saves and goes to the results.
  static void finish() {
    // Only a clear adds the level's bonus and unlocks anything.
    if (Hud.state == 5) {
      score += levelValues[levelId];
      // The next stage opens only when the newest open stage is cleared, up to stage 23.
      if ((gameType() == 0) && (levelId == clearedStages) && (clearedStages < 23))
        clearedStages += 1;
      if ((gameType() == 0) && (levelId == 23))
        unlockFlags |= 2;
      if ((gameType() == 1) && (levelId == unlockedPlanets) && (unlockedPlanets < 43))
        unlockedPlanets += 1;
      // Three cleared stages open the challenges in Stage's game type list.
      if (clearedStages >= 3)
        Stage.unlockLevel = 1;
      if ((unlockFlags & 0x2) != 0)
        Stage.bonusUnlocked = true;
    }
    // The bonus is level 44, so its best is kept in the same map slot as bonusBest reads.
    if (score > readMapValue(levelId, 4)) {
      // A failed level's score is kept too, when it beats the best.
      MeteosCanvas.writeLong(mapData, levelId * 4, score, 4);
      if (gameType() == 2)
        bonusBest = score;
    }
    MeteosCanvas.pendingRestart = false;
    showPrompt = false;
    MeteosCanvas.saveOrLoadState(true);
    MeteosCanvas.setProgress(64, 16, 0);
  }

  // Quit from the pause menu: the level ends as failed, straight to the results.
  static void quit() {
    // Failed, so finish unlocks nothing; resetting subState and paused leaves the pause menu.
    Hud.state = 6;
    subState = 4;
    paused = false;
    finish();
  }

  // Among resting neighbours, a pair whose swap would make a match, for the swap hint.
  private static void findHintPair() {
    for (int c = 0; c < columnCount; c++)
      for (int r = 0; r < columns[c].height; r++)
        for (int d = 0; d < 2; d++) {
          Sprite a = at(c, r);
          // d 0 pairs the block with its right neighbour, d 1 with the one above.
          Sprite b = at(c + 1 - d, r + d);
          // colorAt is checked first, so a and b are resting blocks when read. Equal colours are
          // skipped, since swapping them would change nothing.
          if ((colorAt(c, r) < 0) || (colorAt(c + 1 - d, r + d) < 0) || (a.color == b.color))
            continue;
          // The colours are swapped only for the test and are put back before anything else reads
          // them.
          int color = a.color;
          a.color = b.color;
          b.color = color;
          boolean match = matchAt(c, r) || matchAt(c + 1 - d, r + d);
          b.color = a.color;
          a.color = color;
          if (match) {
            MeteosCanvas.setSpritePair(a, b);
            return;
          }
        }
  }

  static void drawBoard() {
    Graphics g = MeteosCanvas.graphics;
    // Clips to the board area, y 37 to 149.
    MeteosCanvas.clip(0, 37, 128, 112);
    if (backgroundImage != null)
      g.drawImage(backgroundImage, 0, 37, Graphics.TOP | Graphics.LEFT);
    else
      MeteosCanvas.fillRectColor(0, 37, 128, 112, 1052736);
    for (int c = 0; c < columnCount; c++)
      if (Sprite.columnGlow[c] > 0)
        MeteosCanvas.clipFillRect(Sprite.columnX[c], 37, 10, 112, 10070015);
    // Walks the pool to its end, as rules does, so the pool's cursor is left back at the start.
    for (int v = MeteosCanvas.poolNext(blockPool); v != -1; v = MeteosCanvas.poolNext(blockPool))
      blocks[v].draw();
  }

  private static void draw() {
    Graphics g = MeteosCanvas.graphics;
    if (fullRedraw) {
      fullRedraw = false;
      MeteosCanvas.clip(0, 0, 128, 160);
      g.setColor(0);
      g.fillRect(0, 0, 128, 160);
    }
    drawBoard();
    // The cursor frame sits 1 px outside the 10 px cell under the cursor.
    Hud.items[0].setPosition(Sprite.columnX[cursorColumn] - 1, 147 - 10 * (cursorRow + 1) - 1);
    // Hidden during the end sequence.
    Hud.visible[0] = MeteosCanvas.phase != 8;
    MeteosCanvas.dirtyFlags = -1;
    MeteosCanvas.drawHud();
    MeteosCanvas.updateSprites();
    MeteosCanvas.drawMessage();
    MeteosCanvas.drawPopup();
    MeteosCanvas.drawPrompt();
    MeteosCanvas.clip(0, 149, 128, 11);
    g.setColor(0);
    g.fillRect(0, 149, 128, 11);
    // The pressed image shows while the pause key is held.
    Image left = MeteosCanvas.leftKeyImages[(MeteosCanvas.heldKeys & 0x40008) != 0 ? 1 : 0];
    if (left != null)
      g.drawImage(left, 2, 150, Graphics.TOP | Graphics.LEFT);
    if (MeteosCanvas.rightKeyImages[0] != null)
      g.drawImage(MeteosCanvas.rightKeyImages[0], 126, 150, Graphics.TOP | Graphics.RIGHT);
    if ((MeteosCanvas.phase != 8) && (!paused)) {
      // Looks for a hint after 4 s without a move, while hints are on and no hint is under way.
      if ((MeteosCanvas.hintsEnabled) && (MeteosCanvas.spritePair != null) && (MeteosCanvas.spritePair[0] == null) && (MeteosCanvas.swapCount == 0) && (MeteosCanvas.lastPaintTime - MeteosCanvas.lastMoveTime > 4000L))
        findHintPair();
      MeteosCanvas.updateSpriteSwap();
    }
  }
}
