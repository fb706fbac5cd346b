/*
 * Runs the game's frame loop and keeps most of its shared state in static fields. A thread
 * repaints about every 56 ms. Each paint measures the frame time, latches key input and advances
 * whichever screen is active: first-time loading, the stage screens, or GameState. Loading is
 * split into numbered steps. Steps 1 to 5 run setup commands, the image steps load at most one
 * image per call from package resources, and steps 71 to 75 finish the screen. Packages are read
 * forwards only, so asking for an earlier frame closes and reopens the resource. Settings live in
 * record 1 (18 bytes) and map data in record 2 of the "METEOS" record store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class MeteosCanvas extends Canvas
  implements Runnable, PlayerListener
{

  /**
   * handleCheatKey compares each entry with cheatInput. A match at index i toggles bit i of
   * cheatFlags.
   */
  public static final int[] cheatCodes = {
    42099, 43334, 41911, 42678, 43188, 42935
  };
  /**
   * Twelve slots named by timingNames and shown one at a time by drawDebugOverlay. Only slot 0 is
   * written in this class, by paint.
   */
  public static int[] timings = new int[12];
  private static int timingIndex = 0;
  private static final String[] timingNames = {
    "All", "AI", "SC", "IF", "PF", "CS", "BG", "ST", "BM", "BA", "FA", "UA"
  };
  private static int frameCount;
  private static int fps;
  /**
   * -1 means no one-second window has started yet. The first paint sets it, and after that it
   * moves forward by exactly 1000 so the windows do not drift.
   */
  private static long fpsWindowStart = -1L;
  /**
   * Bits read here: 0 unlocks progress and saves at once, 1 acts in phase 8, 2 shows the fps line,
   * 3 shows free and total memory, and 5 steps timingIndex.
   */
  public static int cheatFlags;
  public static int cheatInput;
  public static GloftMTOS midlet;
  public static Graphics graphics;
  public static int screenState;
  public static int phase;
  public static int frameTick;
  public static long lastPaintTime;
  /**
   * Holds every string of one language. String n occupies bytes stringOffsets[n] up to, but not
   * including, stringOffsets[n+1].
   */
  public static byte[] stringData;
  /**
   * 205 offsets, so string ids run from 0 to 203 and entry 204 is the total length of stringData.
   */
  public static short[] stringOffsets;
  public static int loadedStage;
  public static boolean pendingRestart;
  /**
   * When this is false, run leaves its loop, closes the record store and destroys the midlet.
   */
  public static boolean running = true;
  public static long now;
  public static long frameStart;
  /**
   * Settings record layout by index: 0 language, 2 sound level, 4 setting value, 5 bonus flag, 6
   * unlock level, 7 unlock flags, 8 difficulty, 9 hints (0 means on), 10 cleared stages, 11 last
   * planet, 12 last mode, 13 unlocked planets, 14 planet limit, 15 and 16 the low and high bytes
   * of progressFlags, 17 extra flag. Indices 1 and 3 are not written here.
   */
  public static byte[] recordBuffer;
  public static boolean resetRequested = false;
  public static RecordStore recordStore = null;
  /**
   * pauseGame sets this to 6. updateGame then forces a full redraw on each of the next six frames.
   */
  public static int hideFrames;
  public static boolean hidden = false;
  /**
   * One entry per language. It gives the offset inside string 36 where the five version characters
   * are copied.
   */
  static final int[] versionOffsets = {
    32, 32, 32, 33, 32, 31
  };
  /**
   * -1 means nothing has been loaded yet, so step 0 skips changeScreen. After that it holds the
   * load mask of the screen being loaded.
   */
  public static int loadState = -1;
  public static int missingImages;
  public static int loadedImages;
  public static int nextScreen;
  public static int nextCursor;
  public static int loadingMask;
  public static final int[] shiftTable = {0, 1, 12, 16, 2};
  /**
   * X offsets of the four small timer characters (two minute digits, two second digits) in 4-pixel
   * cells. The gap after the second one separates minutes from seconds.
   */
  public static final byte[] digitOffsetsSmall = {
    0, 4, 10, 14
  };
  /**
   * X offsets for the large 8-pixel timer. Only the first two entries are used, because the large
   * timer draws two characters.
   */
  public static final byte[] digitOffsetsLarge = {
    0, 8, 15, 19
  };
  /**
   * HUD parts enabled for this level: 0x1 score, 0x2 best score, 0x4 level title, 0x8 timer label,
   * 0x10 timer, 0x20 progress bar.
   */
  public static int hudFlags;
  /**
   * -1 repaints the whole HUD background. Otherwise 0x1 score, 0x2 best, 0x4 stripes, 0x8 bar,
   * 0x20 timer label, 0x40 title and 0x80 timer frame. Each bit is cleared once its part is drawn.
   */
  public static int dirtyFlags;
  public static int maxProgress;
  public static int targetProgress;
  public static int shownProgress;
  /**
   * Game time in ms compared against GameState.timers[0]. The timer text is refreshed whenever the
   * difference reaches 1000.
   */
  public static int timerOffset;
  /**
   * Characters currently on screen in the timer. Only positions that differ from renderChars are
   * repainted.
   */
  public static char[] displayChars;
  public static char[] renderChars;
  public static boolean largeTimer;
  public static int timerLabel;
  /**
   * Right end of the progress bar's second segment plus barOffset. It is passed to Hud.addEffect
   * in modes 4 and 5.
   */
  public static int barEndX;
  public static int bestScore;
  public static int barOffset;
  public static int barFilledEnd;
  public static int barEmptyEnd;
  public static int barColorFilled;
  public static int barColorEmpty;
  public static boolean redrawRequested;
  public static String levelTitle;
  public static int titleWidth = 0;
  /**
   * Last seen value of GameState.timers[3]. A change spawns an effect in drawMissionHud.
   */
  public static int lastLaunchesLeft;
  public static int iconDelayFrames = 0;
  public static int blinkCycles = 0;
  /**
   * Top byte is the message kind and priority. The low 24 bits are a string id.
   */
  public static int messageType;
  public static int messageDuration;
  private static int messageTextIndex;
  /**
   * Horizontal span that clipToSlide widens so it covers every range passed to it.
   */
  public static int slideX;
  public static int slideWidth;
  public static int popupText;
  /**
   * Milliseconds left on the popup, reduced by frameDelta on each draw.
   */
  public static int popupTimer;
  public static Image[] leftKeyImages;
  public static Image[] rightKeyImages;
  public static int mode;
  public static long frameDelta;
  public static long lastFrameDelta;
  public static byte[] gameData;
  /**
   * Key code for each bit: index i maps to bit 1 << i in every key mask, so 19 bits are used.
   */
  public static int[] keyTable = {
    -5, -1, -2, -6, -20, 48, 49, 50, 51, 52, 
    53, 54, 55, 56, 57, 42, 35, -22, -21
  };
  public static boolean repeatFired;
  /**
   * Bits of keys pressed since the last latch. keyPressed fills them and latchKeys moves them into
   * heldKeys.
   */
  private static int pressedBits;
  private static int releasedBits;
  public static int heldKeys;
  public static long keyPressStart;
  public static int prevHeld;
  /**
   * Keys that were held at the start of this frame and are still held after the latch. A key
   * pressed only this frame is not included.
   */
  public static int newlyPressed;
  public static Random random;
  public static short[] counters = new short[11];
  /**
   * formatNumber fills this from index 15 backwards and leaves digitPos on the first digit.
   */
  public static byte[] digitBuffer = new byte[16];
  public static int digitPos;
  public static String leftText = " ";
  public static String rightText = " ";
  /**
   * 66 slots. Slots 0 to 64 are described by the resource table, and slot 65 is a 1×1 placeholder
   * created by loadImages.
   */
  public static Image[] images;
  public static byte[] imageFlags;
  /**
   * Packed image location: package id in bits 9 to 15, frame in bits 4 to 8, part in bits 0 to 3.
   */
  public static short[] imageInfo;
  /**
   * Load masks that need each image. scanImages unloads any image whose mask shares no bit with
   * the current load mask.
   */
  public static short[] imageMasks;
  private static byte[] imageTable;
  /**
   * (packageId << 9) + (frame << 4) of the block held in blockData, or -1 when none is held.
   */
  public static int currentBlock = -1;
  public static byte[] blockData;
  /**
   * One image assembled from the shared header, the selected frame's pixel bytes and the trailing
   * data, ready for Image.createImage.
   */
  public static byte[] imageBuffer;
  public static int headLength;
  public static int pixelLength;
  public static int frameSize;
  public static int headerSize;
  public static InputStream packageStream;
  /**
   * Absolute offset of each frame within the package, plus one extra entry for the end of the last
   * frame.
   */
  public static int[] packageOffsets;
  public static int frameIndex;
  public static int frameLength;
  /**
   * 1000 means no package stream is open.
   */
  public static int loadedPackageId = 1000;
  public static byte[] poolCount;
  /**
   * Each pool is a permutation of 0..n-1. The first poolCount slots hold values in use, and
   * poolIndex maps a value back to its slot.
   */
  public static byte[][] poolValues;
  public static byte[][] poolIndex;
  /**
   * Iteration slot used by poolFirst and poolNext per pool, or -1 when no iteration is in
   * progress.
   */
  public static byte[] poolCursor;
  private static boolean poolReady;
  public static int poolAllocated;
  public static boolean hintsEnabled = true;
  public static long lastMoveTime = 0L;
  /**
   * Two sprites that updateSpriteSwap nudges towards each other as a swap hint.
   */
  public static Sprite[] spritePair;
  public static int swapFrame = 0;
  public static int swapCount = 0;
  public static int textIndex;
  public static int textMode;
  public static int textY;
  public static int textHeight;
  public static int currentSound = -1;
  /**
   * 0 makes playSound do nothing.
   */
  public static int soundLevel = 1;
  public static boolean soundPaused = false;
  /**
   * One player per sound, each made from the frame of package 2 with the same index.
   */
  public static Player[] players = new Player[8];
  /**
   * loadSound compares these with the first bytes of a sound to pick an entry of mimeTypes.
   */
  public static byte[] formatSig1 = {77, 82, 35, 73, 77};
  public static byte[] formatSig2 = {84, 0, 0, 0, 77};
  public static String[] mimeTypes = {
    "audio/midi", "audio/x-wav", "audio/amr", "audio/mp3", "Application/vnd.smaf"
  };
  /**
   * saveSoundState packs screenState and GameState.subState here. resumeSound replays savedSound
   * only when both match again.
   */
  public static int savedGameState = -1;
  public static int savedSound = -1;
  /**
   * Reads resource "/20" in the fixed order that loadData expects.
   */
  public static DataInputStream dataStream;

  private static void drawDebugOverlay() {
    int color = graphics.getColor();
    graphics.setColor(65280);
    // Clips to the whole 128×149 screen so the overlay is not cut by the HUD's last clip.
    clip(0, 0, 128, 149);
    if (isCheatOn(2)) {
      // Bit 5 advances timingIndex by one and clears itself, so each toggle shows
      // the next of the 12 entries.
      if (isCheatOn(5)) {
        timingIndex += 1;
        if (timingIndex == 12)
          timingIndex = 0;
        cheatFlags &= ~0x20;
      }
      // Blanks the strip before writing so the previous frame's text does not show through.
      graphics.setColor(0);
      graphics.fillRect(0, 44, GameState.boardX + 25, 16);
      graphics.setColor(65280);
      graphics.drawString(fps + " " + timingNames[timingIndex] + " " + timings[timingIndex], 2, 44, 0);
    }

    if (isCheatOn(3))
    {
      graphics.drawString("FM: " + Runtime.getRuntime().freeMemory(), 2, 49, 0);

      graphics.drawString("TM: " + Runtime.getRuntime().totalMemory(), 2, 64, 0);
    }

    // pendingRestart moves Hud to state 5 with its timer reset. The flag bit is cleared either
    // way.
    if ((phase == 8) && (isCheatOn(1))) {
      if (pendingRestart) {
        Hud.state = 5;
        Hud.timer = 0;
      }
      // Bit 1 acts once per toggle.
      cheatFlags &= ~0x2;
    }

    // Restores the caller's colour so later drawing is unaffected.
    graphics.setColor(color);
  }
  // Typed digit sequences that match an entry of cheatCodes toggle the matching bit in cheatFlags.
  private static void handleCheatKey(int keyCode) {
    boolean flag = false;
    // '#' starts a sequence with the value 10, each digit appends a 4-bit field and '*' appends
    // 11. A code therefore matches only when everything typed since the last '#' equals it. After
    // a match cheatInput drops to 0.
    if (keyCode == KEY_POUND)
      cheatInput = 10;
    else if (keyCode == KEY_STAR)
      cheatInput = (cheatInput << 4) + 11;
    else if ((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9)) {
      // Example: '#', '1', '2' gives 10, then 10*16+1 = 161, then 161*16+2 = 2578. Any other key
      // leaves the value unchanged but still runs the check below.
      cheatInput = (cheatInput << 4) + (keyCode - KEY_NUM0);
    }
    // Each matching entry toggles its own bit, and cheatInput is then 0, so later entries cannot
    // match in the same call.
    for (int i = 0; i < 6; i++) {
      if (cheatCodes[i] == cheatInput) {
        flag = (cheatFlags & 1 << i) != 0;
        if (flag)
          cheatFlags &= ~(1 << i);
        else
          cheatFlags |= 1 << i;
        cheatInput = 0;
      }
    }
    // Bit 0 does not stay on: it clears every flag, sets the unlock values and saves them at once.
    if (isCheatOn(0)) {
      cheatFlags = 0;
      GameState.clearedStages = 23;
      GameState.unlockedPlanets = 43;
      Stage.unlockLevel = 1;
      saveOrLoadState(true);
    }
  }
  public static boolean isCheatOn(int bit)
  {
    return (cheatFlags & 1 << bit) != 0;
  }
  /**
   * Each frame paints synchronously through repaint and serviceRepaints. Exceptions from painting
   * are swallowed so the loop keeps running.
   */
  public final void run() {
    while (running) {
      frameStart = System.currentTimeMillis();
      try {
        repaint();
        serviceRepaints();
      }
      catch (Exception localException) {
      }
      // Waits until 56 ms have passed since frameStart. The now >= frameStart test ends the wait
      // early if the clock goes backwards.
      do {
        now = System.currentTimeMillis();
        Thread.yield();
      }while ((now < frameStart + 56L) && (now >= frameStart));
    }
    // Runs only after running becomes false.
    closeRecords();
    midlet.destroyApp(true);
  }
  /**
   * With resetRequested set, saveOrLoadState overwrites records 1 and 2 with defaults and then,
   * because its flag is false, reads them straight back into the game fields.
   */
  public static void resetRecords() {
    try {
      resetRequested = true;
      saveOrLoadState(false);
    }
    catch (Exception e2) {
      System.out.println(new StringBuffer().append("RMS_reset error : ").append(e2.getMessage()).toString());
    }
  }

  private static void openRecords() {
    try {
      // Creates the store when it does not exist. A failure leaves recordStore null, and later
      // record calls then fail inside their own try blocks.
      recordStore = RecordStore.openRecordStore("METEOS", true);
    }
    catch (Exception e2)
    {
    }
  }

  private static void closeRecords() {
    try {
      recordStore.closeRecordStore();
      recordStore = null;
    }
    catch (Exception e2)
    {
    }
  }

  private static void writeRecord(RecordStore recordstore, int recordId, byte[] data) {
    try {
      // Ids beyond the current count are added and the others overwritten. On an empty store,
      // writing id 1 and then id 2 adds them in that order.
      if (recordId > recordstore.getNumRecords())
        recordstore.addRecord(data, 0, data.length);
      else
        recordstore.setRecord(recordId, data, 0, data.length);
    }
    catch (Exception e2)
    {
    }
  }

  private static void clearRecordBuffer() {
    // Reuses the 18-byte buffer when it exists, zeroing it so no stale setting survives into the
    // defaults.
    if (recordBuffer == null) {
      recordBuffer = new byte[18];
    } else {
      for (int i = 0; i < 18; i++)
      {
        recordBuffer[i] = 0;
      }
    }
  }
  /**
   * flag true saves the game fields, and false loads them. An empty store, or a requested reset,
   * is first filled with defaults, and then the chosen save or load runs on top of them.
   */
  public static void saveOrLoadState(boolean flag) {
    try {
      RecordStore store = recordStore;
      if ((store.getNumRecords() == 0) || (resetRequested)) {
        clearRecordBuffer();
        recordBuffer[0] = (byte)Stage.language;
        // Default unlocked planets and planet limit are both 24.
        recordBuffer[13] = 24;
        recordBuffer[14] = 24;
        recordBuffer[4] = 0;
        recordBuffer[8] = 1;
        recordBuffer[7] = 0;
        recordBuffer[2] = 0;
        if (Stage.settingValue == 1) {
          recordBuffer[4] = 1;
        }
        // A reset overwrites ids 1 and 2 that already exist, while a new store gets them added
        // through writeRecord.
        if (resetRequested)
          store.setRecord(1, recordBuffer, 0, recordBuffer.length);
        else {
          writeRecord(store, 1, recordBuffer);
        }
        GameState.resetMapData();
        if (resetRequested) {
          store.setRecord(2, GameState.mapData, 0, GameState.mapData.length);
          // The reset request is used up here, so a later call does not wipe the records again.
          resetRequested = false;
        } else {
          writeRecord(store, 2, GameState.mapData);
        }
        GameState.bonusBest = 0;
      }
      if (flag) {
        recordBuffer[0] = (byte)Stage.language;
        recordBuffer[10] = (byte)GameState.clearedStages;
        recordBuffer[11] = (byte)GameState.lastPlanet;
        recordBuffer[13] = (byte)GameState.unlockedPlanets;
        recordBuffer[7] = (byte)GameState.unlockFlags;
        recordBuffer[12] = (byte)GameState.lastMode;
        recordBuffer[14] = (byte)GameState.planetLimit;
        // progressFlags is split into two bytes. Example: 0x0103 stores 3 at index 15 and 1 at
        // index 16.
        recordBuffer[15] = (byte)(GameState.progressFlags & 0xFF);
        recordBuffer[16] = (byte)(GameState.progressFlags >> 8 & 0xFF);
        recordBuffer[4] = (byte)Stage.settingValue;
        recordBuffer[6] = (byte)Stage.unlockLevel;
        recordBuffer[5] = (byte)(Stage.bonusUnlocked ? 1 : 0);
        recordBuffer[8] = (byte)GameState.difficulty;
        recordBuffer[2] = (byte)soundLevel;
        // Stored inverted, so the zeroed default buffer means hints are on.
        recordBuffer[9] = (byte)(hintsEnabled ? 0 : 1);
        recordBuffer[17] = (byte)(GameState.extraUnlocked ? 1 : 0);
        store.setRecord(1, recordBuffer, 0, recordBuffer.length);
        // Map data is not written while menuState is 7 or 23; only the settings record is saved
        // then.
        if ((Stage.menuState != 7) && (Stage.menuState != 23))
          store.setRecord(2, GameState.mapData, 0, GameState.mapData.length);
      }
      else {
        recordBuffer = store.getRecord(1);
        Stage.language = recordBuffer[0];
        GameState.clearedStages = recordBuffer[10];
        GameState.lastPlanet = recordBuffer[11];
        GameState.unlockedPlanets = recordBuffer[13];
        GameState.planetLimit = recordBuffer[14];
        GameState.unlockFlags = recordBuffer[7];
        GameState.lastMode = recordBuffer[12];
        // Masks each byte to 0..255 before recombining, so a high byte of 0x80 or more does not
        // sign-extend.
        GameState.progressFlags = ((recordBuffer[15] & 0xFF) + ((recordBuffer[16] & 0xFF) << 8));
        Stage.unlockLevel = recordBuffer[6];
        Stage.bonusUnlocked = recordBuffer[5] != 0;
        GameState.difficulty = recordBuffer[8];
        soundLevel = recordBuffer[2];
        hintsEnabled = recordBuffer[9] == 0;
        Stage.settingValue = recordBuffer[4];
        GameState.extraUnlocked = (recordBuffer[17] == 1);
        // Drops the old map array and collects garbage before reading record 2, so the old and new
        // arrays are not both held.
        GameState.mapData = null;
        collectGarbage();
        GameState.mapData = store.getRecord(2);
        // Progress bit 0 clear means the intro is still pending. Bit 1 records that the hint was
        // shown.
        GameState.introPending = ((GameState.progressFlags & 0x1) == 0);
        GameState.hintShown = ((GameState.progressFlags & 0x2) != 0);
        GameState.bonusBest = GameState.readMapValue(44, 4);
      }
    }
    catch (Exception e2) {
      System.out.println(new StringBuffer().append("RMS error : ").append(e2.getMessage()).toString());
    }
  }
  public static void pauseGame() {
    // Runs once per hide, because hidden stays true until the end of the next paint.
    if (hidden)
      return;
    System.out.println(new StringBuffer().append("Hide Notify Begin : ").append(frameTick).toString());
    hidden = true;
    clearKeys();
    Stage.invalidate();
    // During active, unpaused play (screen 2, sub-state 4) the game moves to sub-state 20.
    // Otherwise the playing sound is saved and stopped.
    if ((screenState == 2) && (GameState.subState == 4) && (!GameState.paused))
      GameState.setSubState(20);
    else {
      saveSoundState();
    }
    if ((screenState == 2) && (GameState.subState == 16) && (Stage.menuState == 20)) {
      Stage.screens[20][2].select(0);
    }
    // In menu states 4 and 17 the selection is set to the third value of the current cursor's
    // three-entry group in Stage.menuItems.
    if ((Stage.menuState == 4) || (Stage.menuState == 17)) {
      Stage.current().select(Stage.menuItems[(3 * Stage.cursor + 2)]);
    }
    dirtyFlags = -1;
    GameState.fullRedraw = true;
    // Restarts frame timing from now, so the next frameDelta starts counting from this moment.
    lastPaintTime = System.currentTimeMillis();
    collectGarbage();
    Stage.pauseFrame = frameTick;
    hideFrames = 6;
    System.out.println(new StringBuffer().append("Hide Notify End : ").append(frameTick).toString());
  }
  protected final void hideNotify() {
    pauseGame();
  }

  protected final void showNotify()
  {
    // Runs the same steps as a hide, which do nothing while hidden is already set, then replays
    // the saved sound if the screen and sub-state still match.
    System.out.println(new StringBuffer().append("Show Notify Begin : ").append(frameTick).toString());

    pauseGame();
    resumeSound();

    System.out.println(new StringBuffer().append("Show Notify Begin : ").append(frameTick).toString());
  }
  public final void paint(Graphics g)
  {
    graphics = g;
    Renderer.graphics = g;
    frameTick += 1;
    frameDelta = (currentTime() - lastPaintTime);
    // A zero or negative delta from a clock that did not advance, or went back, becomes 10 ms.
    // While hidden and paused the delta is capped at 100 ms.
    if (frameDelta <= 0L) {
      frameDelta = 10L;
    } else if ((hidden) && (GameState.paused) && (frameDelta >= 100L)) {
      frameDelta = 100L;
    }
    // Adding the delta rather than reading the clock keeps lastPaintTime equal to the clock,
    // except on frames where the delta was clamped.
    lastPaintTime += frameDelta;
    lastFrameDelta = frameDelta;
    frameCount += 1;
    // Counts paints per one-second window. Example: 18 paints in a window set fps to 18 when the
    // next window begins.
    if (lastPaintTime > fpsWindowStart + 1000L) {
      if (fpsWindowStart == -1L)
        fpsWindowStart = lastPaintTime;
      else
        fpsWindowStart += 1000L;
      fps = frameCount;
      frameCount = 0;
    }
    // Releases are applied before new presses are latched. A key pressed and released between two
    // frames is excluded from the release mask, so it is held for exactly one frame and dropped on
    // the next.
    updateKeyState();
    latchKeys();
    updateGame();
    // Clears bits 4, 17 and 18 (key codes -20, -22 and -21), so those keys count as held only in
    // the frame they were latched.
    heldKeys &= ~0x60010;
    // timings[0] gets roughly the milliseconds spent on input and update in this paint. The
    // overlay shows it when timingIndex is 0.
    timings[0] = (int)(currentTime() - lastPaintTime);
    // Clearing hidden here lets pauseGame run again on the next hide.
    hidden = false;
  }
  public static void loadStrings()
  {
    stringOffsets = new short[205];
    // The language index wraps modulo 6. Package 1 holds one frame per language.
    int language = Stage.language % 6;
    openPackage(1, language);
    int i = 0;
    try {
      // 410 bytes are 205 big-endian two-byte offsets.
      while (i < 410) {
        stringOffsets[(i >> 1)] = (short)((packageStream.read() & 0xFF) << 8 | packageStream.read() & 0xFF);
        i += 2;
      }
      stringData = new byte[stringOffsets[204]];
      packageStream.read(stringData);
      closePackage();
      // The application version is written into string 36.
      byte[] version = toBytes(midlet.getAppProperty("MIDlet-Version"));
      // Copies exactly five bytes, so a version string shorter than five characters throws here
      // and ends in the catch below.
      System.arraycopy(version, 0, stringData, stringOffsets[36] + versionOffsets[language], 5);
    } catch (Exception e2) {
      System.out.println(new StringBuffer().append("load string error !").append(e2.toString()).toString());
    }
  }

  public static String getString(int id) {
    String str = "";
    // -1 gives a single space, the same default the labels start with.
    if (id == -1) {
      return " ";
    }
    for (int i = stringOffsets[id]; i < stringOffsets[(id + 1)]; i++) {
      // Each byte becomes the char 0..255 with the same value.
      str = new StringBuffer().append(str).append((char)(stringData[i] & 0xFF)).toString();
    }
    return str;
  }
  // Replaces each %S or %s in the string with the next entry of text.
  public static String formatString(int id, String[] text) {
    String str = "";
    int next = 0;
    for (int i = stringOffsets[id]; i < stringOffsets[(id + 1)]; i++) {
      // Example: "%s pts" with text {"12"} gives "12 pts". A '%' in the last position, or one not
      // followed by S or s, is copied as it is.
      if (((stringData[i] & 0xFF) == '%') && (i < stringOffsets[(id + 1)] - 1) && (((stringData[(i + 1)] & 0xFF) == 'S') || ((stringData[(i + 1)] & 0xFF) == 's')))
      {
        str = new StringBuffer().append(str).append(text[(next++)]).toString();
        i++;
      } else {
        str = new StringBuffer().append(str).append((char)(stringData[i] & 0xFF)).toString();
      }
    }

    return str;
  }
  /**
   * Full screen and current display are set before the frame thread starts, so the first paint
   * already runs on this canvas.
   */
  public MeteosCanvas(GloftMTOS j2meapp) {
    setFullScreenMode(true);
    midlet = j2meapp;
    Display.getDisplay(midlet).setCurrent(this);
    Thread thread = new Thread(this);
    thread.start();
  }
  private static void scanImages(int loadMask) {
    missingImages = 0;
    // Only slots 0 to 64 are scanned. The needed but missing images are counted in missingImages,
    // and loadedImages restarts at 0 for the new load.
    for (int i = 0; i < 65; i++) {
      if ((imageMasks[i] & loadMask) == 0)
        unloadImage(i);
      else if (images[i] == null)
        missingImages += 1;
    }
    loadedImages = 0;
  }
  private static void changeScreen() {
    // Masks 8 and 64 release stage range 0 to 1, sound 0 (when it is not the current one) and the
    // block objects, then rebuild the blocks. Mask 8 also releases stage range 17 to 24.
    if ((loadState == 8) || (loadState == 64)) {
      Stage.unloadRange(0, 1);
      loadSound(0);
      if (currentSound != 3)
        stopAllSounds();
      if (loadState == 8)
        Stage.unloadRange(17, 24);
      if (GameState.blocks != null)
        GameState.freeBlocks();
      spritePair = null;
      GameState.initBlocks();
    }
    // Masks from 256 to 32768 drop level resources: the first sound player, column sprite data,
    // HUD, pools and stage range 3 to 16.
    if ((256 <= loadState) && (32768 >= loadState)) {
      if (players[0] != null)
        try {
          if ((!GameState.paused) && (GameState.gameMode != 1))
            stopSound(0);
          players[0].close();
        }
        catch (Exception localException) {
        }
      players[0] = null;
      Sprite.columnGlow = null;
      Sprite.columnX = null;
      Hud.clear();
      freePool();
      Stage.clear();
      Stage.unloadRange(3, 16);
    }
    Stage.needsReload = true;
    // Runs after the releases above, so images outside the new mask are unloaded and the rest
    // counted.
    scanImages(loadState);
  }
  private static void handleCommand(int command) {
    // command is (loadState << 16) + step. Example: load mask 1, step 1 gives 65537, the
    // first-time start-up case below.
    int step = command & 0xFF;
    if (1 == step) {
      // Step 1 of any load makes sure the pools and HUD exist before the screen is rebuilt.
      if (!poolReady) {
        initPool();
        Hud.init();
      }
      Stage.invalidate();
    }
    switch (command) {
    case 65537:
      // Data, saved settings, strings, then images: the strings need the language read from the
      // record store, which is why the load comes first.
      loadData();
      if (random == null) {
        random = new Random(lastPaintTime);
      }
      collectGarbage();
      saveOrLoadState(false);
      loadStrings();
      loadImages();
      Stage.loadRange(0, 4);
      Stage.open(0);
      break;
    // Mask 4, step 1: grants unlocks earned by progress and saves each change before the renderer,
    // pools and HUD are built.
    case 262145:
      if ((Stage.unlockLevel == 0) && (GameState.clearedStages >= 3)) {
        Stage.unlockLevel = 1;
        saveOrLoadState(true);
      }
      if ((GameState.unlockFlags & 0x2) == 2) {
        Stage.bonusUnlocked = true;
        saveOrLoadState(true);
      }
      Renderer.sprites = new Renderer[27];
      Renderer.init();
      collectGarbage();
      initPool();
      Hud.init();
      collectGarbage();
      break;
    case 262147:
      loadTables();
      break;
    // Mask 8, step 3 loads every sound, then continues into the mask 16 case to build stage
    // screens 3 to 16 if they are missing.
    case 524291:
      loadAllSounds();
      // falls through
    case 1048579:
      if (Stage.screens[6] == null) {
        Stage.loadRange(3, 16);
        Stage.build();
      }
      break;
    default:
      break;
    }
    int state = command >> 16 & 0xFFFF;
    // For level masks, step 1 starts the level and returns, and step 3 loads the column sprites
    // once, with 11 columns in game mode 1.
    if ((256 <= state) && (32768 >= state)) {
      switch (step) {
      case 1:
        GameState.startLevel();
        Stage.invalidate();
        return;
      case 2:
        return;
      case 3:
        if (Sprite.columnX == null) {
          int columns = GameState.gameMode == 1 ? 11 : GameState.columnCount;
          Sprite.load(columns);
        }
        break;
      default:
        break;
      }
    }
  }
  private static void handleLoadCommand(int command) {
    int state = command >> 16 & 0xFFFF;
    if ((256 <= state) && (32768 >= state)) {
      switch (command & 0xFF) {
      // Step 71 loads stage range 16 to 24 for a level.
      case 71:
        Stage.loadRange(16, 24);
        break;
      case 73:
        // Each key-image value k selects the pair at 55 + 2k and 56 + 2k. The level background is
        // image 45 + level.
        int keyImage = GameState.levelInfo[GameState.currentLevel][1];
        leftKeyImages[0] = images[(55 + 2 * keyImage)];
        leftKeyImages[1] = images[(55 + 2 * keyImage + 1)];
        rightKeyImages[0] = images[53];
        rightKeyImages[1] = images[54];
        GameState.backgroundImage = images[(45 + GameState.currentLevel)];
        break;
      case 75:
        // The last step enters play. Resetting lastPaintTime keeps loading time out of the first
        // frameDelta.
        setScreenState(2);
        lastPaintTime = currentTime();
        phase = (mode == 0 ? 131072 : 1);
        break;
      default:
        break;
      }
    }
  }
  public static void loadSteps(int loadMask) {
    // Runs a whole load in one call. runLoadStep returns the step it reached, so after image steps
    // the loop carries on past the image just loaded. After the final image it returns 70 and the
    // loop moves on to 71.
    for (int step = 0; step <= 75; step++) {
      step = runLoadStep(loadMask, step);
    }
  }
  /**
   * Stores where to go after loading and switches to screen state 3, whose frames call
   * Stage.update.
   */
  public static void setProgress(int mask, int screen, int cursor) {
    loadingMask = mask;
    nextScreen = screen;
    nextCursor = cursor;
    Stage.enter(2);

    setScreenState(3);
  }
  // Steps 1-5 run commands, 6-70 load one image each, 71-75 finish the screen.
  public static int runLoadStep(int loadMask, int step) {
    System.out.println(new StringBuffer().append("Loading step : ").append(loadMask).append(" ").append(step).append(" freeMemory: ").append(Runtime.getRuntime().freeMemory()).toString());

    int next = step;
    // Step 0 only records the mask on the very first load. Later loads also free the previous
    // screen's resources.
    if (0 == step) {
      if (loadState != -1) {
        loadState = loadMask;
        changeScreen();
      } else {
        loadState = loadMask;
      }
    } else if ((step <= 5) && (step >= 1)) {
      handleCommand((loadState << 16) + step);
    } else if ((step > 75) || (step < 71)) {
      // Image steps map step to image index step - 6. Example: at step 6 with images 0 to 2 loaded
      // and image 3 needed, image 3 is loaded and 9 is returned, so the next step is 10, which is
      // index 4.
      int index = step - 6;
      do {
        if ((images[index] == null) && ((imageMasks[index] & loadMask) != 0)) {
          // Loads the same image again until it exists, collecting garbage after every try, since
          // loadImage catches its own errors and leaves the slot null.
          while (images[index] == null) {
            try {
              loadImage(index);
              collectGarbage();
            }
            catch (Exception localException) {
              collectGarbage();
              System.out.println("Loading image error ,try again!");
            }

          }

          System.out.println(new StringBuffer().append("Loading image : ").append(index).toString());

          next = index + 6;
          loadedImages += 1;
          collectGarbage();
          return next;
        }
        index++;
      } while (index < images.length);

      // No needed image is left, so the package is closed and 70 is returned to jump to the
      // finishing steps.
      closePackage();
      return 70;
    }
    else {
      handleLoadCommand((loadState << 16) + step);
    }
    collectGarbage();
    return next;
  }
  private static void updateGame() {
    if (hidden) return;
    // The frames after a resume repaint everything, because the screen contents may have been lost
    // while hidden.
    if (hideFrames > 0) {
      Stage.invalidate();
      dirtyFlags = -1;
      GameState.fullRedraw = true;
      hideFrames -= 1;
    }
    // The first frame loads all start-up data synchronously with mask 1, then moves to the menu
    // state.
    if (screenState == 0) {
      System.out.println(new StringBuffer().append("total mem : ").append(Runtime.getRuntime().totalMemory()).toString());

      openRecords();
      loadSteps(1);

      setScreenState(1);
    }
    else if (screenState == 3) {
      Stage.update();
    }
    else if (screenState == 1) {
      Stage.update();
    }
    else if (screenState == 2)
      GameState.update();
    drawDebugOverlay();
  }
  public static void initLevel() {
    dirtyFlags = -1;
    hudFlags = -1;
    // -500 staggers timer refreshes half a second behind whole seconds of timers[0]. See drawHud.
    timerOffset = -500;
    displayChars = new char[4];
    renderChars = new char[4];
    timerLabel = (141 + GameState.gameMode);
    levelTitle = new StringBuffer().append(getString(194)).append(" ").append(GameState.world + 1).append("-").append(GameState.stage + 1).toString();

    redrawRequested = false;
    largeTimer = false;
    // A best score of 0 or less falls back to level parameter 17, except for game type 2. Only the
    // low 24 bits are kept.
    bestScore = GameState.readMapValue(GameState.levelId, 4);
    if ((bestScore <= 0) && (GameState.gameType() != 2)) {
      bestScore = GameState.levelParam(17);
    }
    bestScore &= 16777215;
    barEndX = 12;
    maxProgress = GameState.goal;
    // In game mode 2 the bar starts full and moves down. In other modes it starts empty.
    if (GameState.gameMode == 2) {
      targetProgress = (shownProgress = maxProgress);
    } else {
      shownProgress = 0;
      targetProgress = 0;
    }
    if (GameState.gameMode == 5)
      barOffset = 0;
    else {
      barOffset = 10;
    }
    if ((GameState.gameMode == 5) || (GameState.gameMode == 4))
      Hud.addEffect(6, 2, 8, barEndX, 15, 3);
    if (GameState.gameMode == 2)
      barColorFilled = 16711680;
    else {
      barColorFilled = 8126463;
    }
    barColorEmpty = 4435119;
    // Modes 3 and 4 drop the timer label bit, and the others drop the timer bit.
    if ((GameState.gameMode == 3) || (GameState.gameMode == 4))
      hudFlags &= ~0x8;
    else {
      hudFlags &= ~0x10;
    }

    if (GameState.gameMode == 1)
    {
      Renderer.setFlags(8960);
      int count;
      // Width of title string 134 when there is more than one launch icon, or of string 133
      // otherwise, plus 2. drawMissionHud uses it to centre the title and icons.
      if ((count = GameState.levelParam(5)) > 1)
        titleWidth = (Renderer.textWidth(stringData, stringOffsets[134], stringOffsets[135]) + 2);
      else {
        titleWidth = (Renderer.textWidth(stringData, stringOffsets[133], stringOffsets[134]) + 2);
      }

    }

    // Game type 2 replaces everything with 0x13: score, best score and timer only.
    if (GameState.gameType() == 2)
      hudFlags = 19;
  }
  public static void drawHud() {
    if (GameState.gameMode == 1) {
      drawMissionHud();
      return;
    }
    // Mode 2 clears the strip under the timer label and title every frame and marks both for
    // redrawing.
    if (GameState.gameMode == 2) {
      dirtyFlags |= 96;
      clip(0, 27, 128, 10);
      graphics.setColor(0);
      graphics.fillRect(0, 27, 128, 9);
      graphics.setColor(16777215);
      graphics.drawLine(0, 36, 129, 36);
    }
    // A full redraw blanks the 37-pixel band, draws string 69 when the best score is enabled, and
    // redraws the white separator at y 36.
    if (dirtyFlags == -1) {
      clip(0, 0, 128, 37);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 37);
      Renderer.setFlags(772);
      if ((hudFlags & 0x2) != 0) {
        Renderer.drawString(stringData, 69, 101, 3);
      }
      graphics.setColor(16777215);
      graphics.setClip(0, 0, 128, 149);
      graphics.fillRect(0, 36, 130, 1);
    }
    if (((dirtyFlags & 0x1) != 0) && ((hudFlags & 0x1) != 0)) {
      clip(2, 3, 49, 6);
      graphics.setColor(0);
      graphics.fillRect(2, 3, 49, 6);
      Renderer.setFlags(260);
      // The low 16 bits of drawString's result are taken as the x where the label ends. The score
      // starts one pixel after it.
      int x = (Renderer.drawString(stringData, 10, 2, 3) & 0xFFFF) + 1;
      formatNumber(GameState.score, 6);
      Renderer.setFlags(256);
      Renderer.drawString(digitBuffer, -1, x, 3);
      dirtyFlags &= ~0x1;
    }
    if (((dirtyFlags & 0x2) != 0) && ((hudFlags & 0x2) != 0)) {
      clip(101, 3, 49, 6);
      graphics.setColor(0);
      graphics.fillRect(101, 3, 49, 6);
      formatNumber(bestScore, 6);
      Renderer.setFlags(256);
      Renderer.drawString(digitBuffer, -1, 101, 3);
      dirtyFlags &= ~0x2;
    }
    if (((dirtyFlags & 0x20) != 0) && ((hudFlags & 0x8) != 0)) {
      Renderer.setFlags(260);
      Renderer.drawString(stringData, timerLabel, 2, 26);
      dirtyFlags &= ~0x20;
    }
    if (((dirtyFlags & 0x40) != 0) && ((hudFlags & 0x4) != 0)) {
      Renderer.setFlags(772);
      Renderer.drawString(toBytes(levelTitle), -1, 126, 26);
      dirtyFlags &= ~0x40;
    }
    if ((hudFlags & 0x10) != 0) {
      if ((dirtyFlags & 0x80) != 0) {
        // Setting -2000 makes the refresh test below pass at once. After drawing, the offset is
        // set back to -500.
        timerOffset = -2000;
        int y = 26;
        if (GameState.gameType() == 2)
          y = 20;
        if (largeTimer) {
          String str = new StringBuffer().append("29 ").append(getString(161)).toString();
          graphics.setColor(0);
          clip(0, 26, 84, 7);
          graphics.fillRect(0, 26, 84, 7);
          Renderer.setFlags(772);
          Renderer.drawString(stringData, 9, 40, 26);
          Renderer.setFlags(8448);
          Renderer.setColor(16724364);
          Renderer.drawString(toBytes(str), -1, 45, 25);
        }
        else {
          clip(60, y, 20, 7);
          graphics.setColor(0);
          graphics.fillRect(60, y, 20, 7);
          Renderer.setFlags(772);
          Renderer.drawString(stringData, 9, 60, y);
          Renderer.setFlags(256);
          Renderer.drawString(toBytes(":"), -1, 72, y);
        }
        dirtyFlags &= ~0x80;
        // Blanking displayChars makes every timer character count as changed on the next refresh.
        for (int i = 0; i < 4; i++)
          displayChars[i] = ' ';
      }
      if (GameState.timers[0] - timerOffset >= 1000) {
        // Time left for counting-down modes. Game type 2 shows elapsed time instead and draws six
        // pixels higher.
        int remaining = GameState.timeLimit * 1000 - GameState.timers[0];
        int y = 26;
        int x = 64;
        if (GameState.gameType() == 2) {
          remaining = GameState.timers[0];
          y = 20;
        }
        // The timer switches once per level to the large seconds-only style when 30 s or less
        // remain.
        if ((remaining <= 30000) && (GameState.gameType() != 2) && (!largeTimer)) {
          largeTimer = true;
          String str = new StringBuffer().append("29 ").append(getString(161)).toString();
          graphics.setColor(0);
          clip(0, 26, 84, 7);
          graphics.fillRect(0, 26, 84, 7);
          Renderer.setFlags(772);
          Renderer.drawString(stringData, 9, 40, 26);
          Renderer.setFlags(8448);
          Renderer.setColor(16724364);
          Renderer.drawString(toBytes(str), -1, 45, 25);
        }
        int cellWidth = 4;
        int cellHeight = 6;
        byte[] offsets = digitOffsetsSmall;
        int digits = 4;

        if (largeTimer) {
          y = 25;
          x = 45;
          offsets = digitOffsetsLarge;
          Renderer.setFlags(8448);
          Renderer.setColor(16724364);
          cellWidth = 8;
          cellHeight = 8;
          digits = 2;
        }
        else
        {
          Renderer.setFlags(256);
        }
        // Example: 75 400 ms left gives 75 s, which is 1 minute 15 seconds, so "0115". The large
        // style shows seconds only, so 9 000 ms gives "09".
        int seconds = remaining / 1000;
        int minutes = seconds / 60;
        seconds -= minutes * 60;
        String str;
        if (largeTimer) {
          str = new StringBuffer().append(seconds).append(" ").append(getString(161)).toString();
          if (seconds < 10)
            str = new StringBuffer().append("0").append(str).toString();
        }
        else {
          String minuteText = new StringBuffer().append("").append(minutes).toString();
          if (minutes < 10)
            minuteText = new StringBuffer().append("0").append(minuteText).toString();
          if (seconds < 10)
            str = new StringBuffer().append(minuteText).append("0").append(seconds).toString();
          else {
            str = new StringBuffer().append(minuteText).append(seconds).toString();
          }
        }
        // Only digits that changed since the last draw are repainted.
        for (int i = 0; i < digits; i++) {
          renderChars[i] = str.charAt(i);
          if (renderChars[i] != displayChars[i]) {
            graphics.setColor(0);
            clip(x + offsets[i], y, cellWidth, cellHeight);
            graphics.fillRect(x + offsets[i], y, cellWidth, cellHeight);
            Renderer.drawString(toBytes(new StringBuffer().append("").append(renderChars[i]).toString()), -1, x + offsets[i], y);
            displayChars[i] = renderChars[i];
          }
        }
        // Worked sequence from initLevel: timerOffset starts at -500, so the first refresh is at
        // timers[0] 500. It then goes to 500, refreshes at 1500, goes to 1500, and so on. After
        // the -2000 reset it becomes -500 again.
        if (timerOffset < -500)
          timerOffset = -500;
        else {
          timerOffset += 1000;
        }
      }
    }
    // The two stripes around the bar are redrawn in a colour chosen by game type, and in type 0
    // also by mode.
    if (((dirtyFlags & 0x4) != 0) || (redrawRequested)) {
      if (GameState.gameType() == 2) {
        graphics.setColor(4900599);
        clip(0, 12, 128, 5);
        graphics.fillRect(0, 12, 128, 5);
        clip(0, 30, 128, 5);
        graphics.fillRect(0, 30, 128, 5);
      }
      else if ((GameState.gameType() == 0) && (GameState.gameMode == 2)) {
        graphics.setColor(21327);
        clip(0, 12, 128, 3);
        graphics.fillRect(0, 12, 128, 3);
        clip(0, 20, 128, 3);
        graphics.fillRect(0, 20, 128, 3);
      }
      else
      {
        graphics.setColor(8363207);
        clip(0, 12, 128, 3);
        graphics.fillRect(0, 12, 128, 3);
        clip(0, 20, 128, 3);
        graphics.fillRect(0, 20, 128, 3);
      }
      dirtyFlags &= ~0x4;
    }
    if (((hudFlags & 0x20) != 0) && (((dirtyFlags & 0x8) != 0) || (shownProgress != targetProgress))) {
      int left;
      // The number shown is what is still missing, clamped at 0, and the target is capped at the
      // maximum.
      if ((left = maxProgress - targetProgress) < 0) {
        left = 0;
        targetProgress = maxProgress;
      }
      // The shown value moves two units per frame towards the target.
      int direction = 1;
      if (GameState.gameMode == 2)
        direction = -1;
      if ((targetProgress - shownProgress) * direction > 0) {
        shownProgress += direction * 2;
        if ((targetProgress - shownProgress) * direction <= 0)
          shownProgress = targetProgress;
      }
      // Mode 2 swaps the roles: the solid part ends at the target and the lighter part covers what
      // is still moving.
      int shown = shownProgress;
      int target = targetProgress;
      if (GameState.gameMode == 2) {
        shown = targetProgress;
        target = shownProgress;
      }
      // maxProgress must be non-zero here. Example: max 100, target 40, shown 38 gives ends 2 +
      // 4712/100 = 49 and 2 + 4960/100 = 51.
      barFilledEnd = (2 + shown * 124 / maxProgress);
      barEmptyEnd = (2 + target * 124 / maxProgress);
      // In mode 2 a non-zero value gets at least one pixel of bar.
      if (GameState.gameMode == 2) {
        if ((shown > 0) && (barFilledEnd == 2))
          barFilledEnd = 3;
        if ((target > 0) && (barEmptyEnd == 2))
          barEmptyEnd = 3;
      }
      barEndX = (barEmptyEnd + barOffset);
      // Bar style 1 keeps the background behind the bar instead of blanking it.
      if (GameState.barStyle != 1) {
        clip(2, 15, 124, 5);
        graphics.setColor(0);
        graphics.fillRect(2, 15, 124, 5);
      }
      clip(2, 16, barFilledEnd - 2, 3);
      graphics.setColor(barColorFilled);
      int fillX = 2;
      int fillWidth = barFilledEnd - 2;
      // A bar start of 2 or more moves the left edge of the solid part.
      if (2 <= GameState.barStart) {
        fillX = GameState.barStart;
        fillWidth = barFilledEnd - GameState.barStart;
      }
      graphics.fillRect(fillX, 16, fillWidth, 3);
      clip(barFilledEnd, 16, barEmptyEnd - barFilledEnd, 3);
      graphics.setColor(barColorEmpty);
      graphics.fillRect(barFilledEnd, 16, barEmptyEnd - barFilledEnd, 3);

      String str = new StringBuffer().append("").append(left).toString();
      Renderer.setFlags(256);
      // The remaining count is shown only for bar style 0 and when no restart is pending.
      if ((GameState.barStyle == 0) && (!pendingRestart))
        Renderer.drawString(toBytes(str), -1, 58, 14);
      dirtyFlags &= ~0x8;
    }
  }
  private static void drawMissionHud() {
    int count = GameState.levelParam(5);
    // Centres the title plus count icons of 11 pixels each. Example: title width 40 and 3 icons
    // give (128 - 73) >> 1 = 27, so the icons start at 67.
    int textX = 128 - (titleWidth + 11 * count) >> 1;
    int iconX = textX + titleWidth;
    int remaining = GameState.timers[3];
    if (iconDelayFrames > 0)
      iconDelayFrames -= 1;
    // The full mission HUD is drawn only on a full redraw, and dirtyFlags is then 0.
    if (dirtyFlags == -1) {
      clip(0, 0, 128, 149);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 37);
      graphics.setColor(8105430);
      clip(0, 2, 128, 5);
      graphics.fillRect(0, 2, 128, 5);
      clip(0, 18, 128, 5);
      graphics.fillRect(0, 18, 128, 5);
      if (hudFlags != 0) {
        Renderer.setFlags(260);
        Renderer.drawString(stringData, 142, 2, 26);
        Renderer.setFlags(772);
        String str;
        if (GameState.gameType() == 1) {
          // Game type 1 numbers its levels from 24 in groups of 5. Example: level id 31 shows
          // "2-3".
          int level = GameState.levelId - 24;
          str = new StringBuffer().append(getString(194)).append(" ").append(level / 5 + 1).append("-").append(level % 5 + 1).toString();
        }
        else
        {
          str = new StringBuffer().append(getString(194)).append(" ").append(GameState.world + 1).append("-").append(GameState.stage + 1).toString();
        }
        Renderer.drawString(toBytes(str), -1, 126, 26);
        Renderer.setFlags(8448);
        String str2 = getString(133);
        if (count > 1) {
          str2 = getString(134);
        }
        Renderer.drawString(toBytes(str2), -1, textX, 8);
        // Frame 20 fills every icon slot. Frame 19 is then clipped to cover the used slots, and
        // one extra slot while the launch effect delay lasts.
        Renderer.setClip(iconX, 7, 11 * count, 10);
        Renderer.sprites[6].drawFrame(20, iconX, 7);
        if (iconDelayFrames > 0)
          Renderer.setClip(iconX, 7, 11 * (count - remaining + 1), 10);
        else
          Renderer.setClip(iconX, 7, 11 * (count - remaining), 10);
        Renderer.sprites[6].drawFrame(19, iconX, 7);
      }
      graphics.setColor(14671839);
      clip(0, 36, 128, 37);
      graphics.drawLine(0, 36, 128, 36);
      dirtyFlags = 0;
    }
    // When the launches left change, an effect is spawned near the icons and the icon drawing is
    // delayed for 16 frames.
    if (remaining != lastLaunchesLeft) {
      Hud.spawnEffect(6, 3, iconX + 11 * (count - lastLaunchesLeft - 1), 7, 0, 0, 128, 149, 1);

      iconDelayFrames = 16;
      lastLaunchesLeft = remaining;
    }
  }

  // The top byte of a message is its priority; a lower one never replaces a higher one.
  public static void setMessage(int message)
  {
    // Message 0 always gets through, which is how a message is cleared.
    if ((message != 0) && ((messageType & 0xFF000000) > (message & 0xFF000000))) {
      return;
    }
    messageType = message;
    // Messages of top byte 0x55 last 1400 ms; all others last 1000 ms.
    if ((message & 0xFF000000) == 0x55000000)
      messageDuration = 1400;
    else
      messageDuration = 1000;
  }
  public static void drawMessage()
  {
    // In game mode 1 only messages with bit 0x10000000 or 0x20000000 set are kept.
    if (((messageType & 0x30000000) == 0) && (GameState.gameMode == 1)) {
      messageType = 0;
      return;
    }
    int type;
    if ((type = messageType & 0xFF000000) == 0) return;
    // Hint message 0x60 ends after more than 40 launches or 13 s of play. It is marked as shown in
    // progressFlags and saved.
    if ((type == 0x60000000) && ((GameState.launchCount > 40) || (GameState.timers[0] >= 13000)))
    {
      GameState.hintShown = true;
      GameState.progressFlags |= 2;
      saveOrLoadState(true);
      setMessage(0);
      return;
    }

    messageTextIndex = messageType & 0xFFFFFF;
    Renderer.setFlags(4608);
    int y = type == 0x55000000 ? 84 : 40;
    // Message 0x45 puts a red rounded box behind its text on 3 of every 4 frames, except for
    // string 84. The message is cleared after this one frame.
    if (type == 0x45000000) {
      if ((frameTick % 4 >= 1) && (messageTextIndex != 84)) {
        Renderer.setFlags(512);
        int width = Renderer.textWidth(stringData, stringOffsets[messageTextIndex], stringOffsets[(messageTextIndex + 1)]) + 5;
        graphics.setColor(16711680);
        clip(0, 0, 128, 149);
        graphics.fillRoundRect(128 - width >> 1, y, width, 11, 3, 3);
      }

      messageType = 0;
    }
    if ((type != 0x60000000) && (type != 0x70000000)) {
      // Type 0x15 draws nothing here. Other plain messages are centred at x 64, at y 84 for 0x55
      // and y 40 otherwise.
      if (type != 0x15000000)
      {
        Renderer.setFlags(536879616);
        Renderer.setColor(16777215);
        slideX = 0;
        slideWidth = 128;
        Renderer.drawString(stringData, messageTextIndex, 64, y);
      }
    } else {
      Renderer.setFlags(512);
      // For top byte 0x70, the text and marker blink off on 3 of every 8 frames. blinkCycles counts
      // finished blink cycles, and after 3 the hint ends as for 0x60.
      if ((type != 0x60000000) && ((type != 0x70000000) || (frameTick % 8 < 3) || (blinkCycles >= 3))) {
        if (blinkCycles >= 3) {
          GameState.hintShown = true;
          GameState.progressFlags |= 2;
          saveOrLoadState(true);
          setMessage(0);
          return;
        }
      }
      else {
        Renderer.drawString(stringData, messageTextIndex, 64, 64);
        // 0x60 points at the last column, kept one column away from either edge. 0x70 follows the
        // cursor column. The marker is centred on the 10-pixel column.
        int column = GameState.lastColumn;
        if (type == 0x60000000) {
          if (column == 0) column = 1;
          if (column == GameState.columnCount - 1)
            column = GameState.columnCount - 2;
        }
        else {
          column = GameState.cursorColumn;
        }
        int x = column * 10 + GameState.boardX - 5;
        Renderer.sprites[6].paintFrame(18, x, 86);
        if ((type == 0x70000000) && (frameTick % 8 == 7))
          blinkCycles += 1;
      }
    }
  }
  public static void clipToSlide(int left, int right) {
    // Example: slideX 0, width 128 and left -5 give slideX -5 and width 133.
    if (left < slideX) {
      slideWidth += slideX - left;
      slideX = left;
    }
    if (right > slideX + slideWidth)
      slideWidth = (right - slideX);
  }
  public static void showPopup(int text) {
    popupText = text;
    // Shown for 4000 ms of frame time.
    popupTimer = 4000;
  }
  // Shows a popup when the value passes 25, 50 or 75 percent of the goal.
  public static void checkProgress(int value, int gained)
  {
    int type = messageType & 0xFF000000;
    int goal = GameState.goal;
    if (value >= goal) {
      if (GameState.gameMode != 1)
        showPopup(136);
    } else {
      // While a hint message is up, any popup is cancelled instead of shown.
      if ((type == 0x70000000) || (type == 0x60000000)) {
        popupTimer = 0;
        return;
      }
      // Only the highest threshold crossed by this gain is shown. Example: goal 200, value 104,
      // gain 10: 104 is 52% and 94 is 47%, so the 50% popup, 138, is shown.
      if ((value * 100 / goal >= 75) && ((value - gained) * 100 / goal < 75)) {
        showPopup(137);
      } else if ((value * 100 / goal >= 50) && ((value - gained) * 100 / goal < 50)) {
        showPopup(138);
      } else if ((value * 100 / goal >= 25) && ((value - gained) * 100 / goal < 25))
        showPopup(139);
    }
  }
  public static void drawPopup() { if (popupTimer > 0) {
      // Text 126 uses the white style. Other popups use flag set 515.
      if (popupText == 126) {
        Renderer.setFlags(536879616);
        Renderer.setColor(16777215);
      } else {
        Renderer.setFlags(515);
      }
      Renderer.drawString(stringData, popupText, 64, 76);
      popupTimer = ((int)(popupTimer - frameDelta));
      if (popupTimer <= 0)
        popupTimer = 0;
    }
  }
  public static void updateSprites() {
    // With bar style 1 only item 0 is drawn.
    for (int i = 0; i < Hud.count; i++)
      if ((i <= 0) || (GameState.barStyle != 1))
      {
        // Small vertical bob that changes every three frames.
        int bob = (8449 >> frameTick / 3 % 4 * 4 & 0xF) - 1;

        Hud hud = Hud.items[i];
        int x = hud.getX();
        // Over frameTick / 3 mod 4 = 0, 1, 2, 3 the offset is 0, -1, 0, 1.
        int y = hud.getY() + bob;
        hud.setPosition(x, y);
        if (Hud.visible[i]) {
          hud.draw();
          if ((0 == i) && (Hud.cursor != null) && (Hud.cursor.active)) {
            Hud.cursor.setPosition(x, y);
            Hud.cursor.draw();
          }
        }
        // The position is restored after drawing, so the bob never builds up in the item's stored
        // y.
        hud.setPosition(x, y - bob);
      }
  }
  public static void setScreenState(int state) {
    screenState = state;
  }
  public static void fillRectColor(int x, int y, int width, int height, int color) {
    clip(0, 0, 128, 149);
    graphics.setColor(color);
    graphics.fillRect(x, y, width, height);
  }
  public static void clipFillRect(int x, int y, int width, int height, int color) {
    clip(x, y, width, height);
    graphics.setColor(color);
    graphics.fillRect(x, y, width, height);
  }
  /**
   * Draws the four sides one pixel short of each corner, giving a rectangle with the corners cut
   * off.
   */
  public static void drawFrame(int x, int y, int width, int height) {
    int right = x + width - 1;
    int bottom = y + height - 1;
    graphics.drawLine(x + 1, y, right - 1, y);
    graphics.drawLine(x + 1, bottom, right - 1, bottom);
    graphics.drawLine(x, y + 1, x, bottom - 1);
    graphics.drawLine(right, y + 1, right, bottom - 1);
  }
  public static final void clip(int x, int y, int width, int height)
  {
    graphics.setClip(x, y, width, height);
  }
  /**
   * Unknown key codes give 0, so they set no key bit.
   */
  private static int keyToBit(int keyCode) {
    for (int i = 0; i < 19; i++)
      if (keyTable[i] == keyCode)
        return 1 << i;
    return 0;
  }
  // True on the first press, then again as auto-repeat after a short delay.
  public static boolean isKeyTriggered(int keyMask)
  {
    // The first frame a key is held returns true and starts the repeat clock. repeatFired is
    // shared by every mask, so only one repeating key is tracked at a time.
    if ((heldKeys & keyMask) != 0) {
      if ((newlyPressed & keyMask) != 0) {
        // After 200 ms, masks touching bits 0x10 or 0x400 (key codes -20 and 53) do not repeat
        // unless the mask is -1. Others return true on every frame once 450 ms have passed.
        // Example: at 300 ms false, at 460 ms true and then on every later frame.
        if ((lastPaintTime - keyPressStart >= 200L) && ((keyMask == -1) || ((0x410 & keyMask) == 0))) {
          if (repeatFired)
            return true;
          if (lastPaintTime - keyPressStart > 450L) {
            repeatFired = true;
            return true;
          }
          return false;
        }
        repeatFired = false;
        return false;
      }
      repeatFired = false;
      keyPressStart = lastPaintTime;
      return true;
    }
    return false;
  }
  public static void clearKeys() {
    heldKeys = 0;
    pressedBits = 0;
    prevHeld = 0;
    newlyPressed = 0;
    releasedBits = 0;
  }
  public final synchronized void keyPressed(int keyCode) {
    if (hidden) return;
    onKeyPressed(keyCode);
  }
  private static void onKeyPressed(int keyCode) {
    handleCheatKey(keyCode);
    int bit;
    // Bits 0, 1, 2, 3, 7, 9, 11 and 13 (codes -5, -1, -2, -6, 50, 52, 54, 56) exclude one another:
    // pressing one drops the others from heldKeys.
    if (((bit = keyToBit(keyCode)) & 0x2A8F) != 0) {
      heldKeys &= ~0x2A8F;
    }
    pressedBits |= bit;
  }

  private static void latchKeys()
  {
    heldKeys |= pressedBits;
    pressedBits = 0;
    // prevHeld was taken before this latch, so a key first pressed this frame is held but not in
    // newlyPressed.
    newlyPressed = (prevHeld & heldKeys);
  }
  public final synchronized void keyReleased(int keyCode) {
    onKeyReleased(keyCode);
  }

  private static void onKeyReleased(int keyCode) {
    releasedBits |= keyToBit(keyCode);
  }

  private static void updateKeyState()
  {
    // Releases of keys that were also pressed since the last frame wait one more frame, so the
    // press is still seen.
    int released = releasedBits & ~pressedBits;
    heldKeys &= ~released;
    releasedBits &= ~released;
    prevHeld = heldKeys;
  }

  public static byte[] toBytes(String s) {
    char[] chars = s.toCharArray();
    byte[] bytes = new byte[chars.length];
    // Keeps the low 8 bits of each char, the reverse of getString's byte-to-char mapping.
    for (int i = 0; i < chars.length; i++)
      bytes[i] = (byte)chars[i];

    return bytes;
  }
  public static boolean inRange(int value, int bound1, int bound2) {
    // Inclusive, and the bounds may come in either order. Example: inRange(5, 9, 3) is true.
    return ((value <= bound1) && (value >= bound2)) || ((value <= bound2) && (value >= bound1));
  }
  public static int randomInt(int min, int max)
  {
    int value = random.nextInt();
    if (value < 0)
      value = -value;
    // The result is between min and max inclusive. Example: randomInt(2, 4) returns 2 plus the
    // value mod 3.
    return min + value % (max - min + 1);
  }
  // values holds cumulative weights; returns the index of a random pick.
  public static int pickWeighted(short[] values, int count) {
    // Example: values {3, 5, 10} with count 3: the pick falls in 1..10. A pick of 4 passes 3 but
    // not 5, so index 1 is returned.
    int pick = randomInt(0, values[(count - 1)] - 1) + 1;

    int i = 0;
    while (pick > values[(i++)]) { }
    return i - 1;
  }
  // Writes value as decimal digits into digitBuffer, padded to the given width.
  private static void formatNumber(int value, int digits)
  {
    digitPos = 15;
    int end = digitPos - digits;
    // Writes at least the given number of digits, zero-padded, and more if the value is longer.
    // Example: 42 with 6 digits fills indices 10 to 15 with "000042", and digitPos ends at 10.
    while ((digitPos > end) || (0 != value)) {
      digitBuffer[digitPos] = (byte)('0' + value % 10);
      value /= 10;
      digitPos -= 1;
    }
    digitPos += 1;
  }
  public static void collectGarbage() {
    System.gc();
    Thread.yield();
  }
  public static long currentTime() {
    return System.currentTimeMillis();
  }
  // Integer square root: a table-based first guess refined with Newton steps.
  public static int isqrt(long n)
  {
    if (n <= 0L) {
      return 0;
    }
    long x = n;
    byte shift = 0;
    // Finds the top hex digit x of n and its bit shift. The constant holds one 3-bit correction
    // per value of x, and it sets the starting guess n >> ((shift + correction) >> 1).
    while (x > 15L) {
      x >>= 4;
      shift += 4;
    }
    long guess = n >> ((byte)(shift + (4919131752702878224L >> (byte)(x * 4L) & 7L)) >> 1);
    while (true) {
      // Newton step (guess + n / guess) / 2. The loop ends once two successive estimates are
      // within 1 of each other.
      long next = guess + n / guess >> 1;
      if ((guess - next <= 1L) && (next - guess <= 1L)) {
        return (int)next;
      }
      guess = next;
    }
  }
  public static void setLabels(int leftId, int rightId) {
    String s1 = getString(leftId);
    String s2 = getString(rightId);
    // Both strings are kept only when either one changed.
    if ((s1.equals(leftText)) && (s2.equals(rightText))) return;
    leftText = s1;
    rightText = s2;
  }
  public static long readBytesValue(byte[] data, int offset, int size, boolean bigEndian) {
    long l = 0L;
    for (int i = 0; i < size; i++) {
      l <<= 8;
      // Example: bytes {0x01, 0x02} read as 258 big-endian and 513 little-endian.
      l |= data[(offset + (bigEndian ? i : size - i - 1))] & 0xFF;
    }
    return l;
  }
  private static void loadImages() {
    rightKeyImages = new Image[2];
    leftKeyImages = new Image[2];
    imageInfo = new short[66];
    imageMasks = new short[66];
    imageFlags = new byte[66];
    imageTable = new byte[325];
    images = new Image[66];
    String st = "/10";
    DataInputStream dis = new DataInputStream(st.getClass().getResourceAsStream(st));
    try
    {
      // Resource "/10" holds 325 bytes: five per image for 65 images.
      dis.read(imageTable, 0, 325);

      // Five bytes per image: location, load mask and flags.
      for (int i = 0; i < 65; i++) {
        imageInfo[i] = (short)((imageTable[(i * 5)] << 8 & 0xFF00 | imageTable[(i * 5 + 1)] & 0xFF));

        // The high byte is not masked, so a load mask with bit 15 set reads as a negative short.
        // Bitwise tests against it still work.
        imageMasks[i] = (short)((imageTable[(i * 5 + 2)] << 8 | imageTable[(i * 5 + 3)] & 0xFF));

        imageFlags[i] = imageTable[(i * 5 + 4)];
      }

      imageTable = null;
      imageMasks[65] = -1;
      images[65] = Image.createImage(1, 1);
      imageInfo[65] = -1;
      dis.close();
    }
    catch (Exception e)
    {
    }
  }
  public static boolean loadImage(int index) {
    if (images[index] != null) {
      return false;
    }

    // Example: info 0x0A35 gives package 5, frame 3 and part 5.
    int packageId = imageInfo[index] >> 9 & 0x7F;
    int frame = imageInfo[index] >> 4 & 0x1F;
    int part = imageInfo[index] & 0xF;
    // A different block drops the cached block, so the next image reads its block header again.
    if (currentBlock != (packageId << 9) + (frame << 4)) {
      resetBlock();
    }
    try
    {
      InputStream inputStream = null;

      // Frame 31 is a standalone resource; part 15 is a complete image without a shared block.
      if (frame == 31) {
        if ((part != 15) && (currentBlock != packageId)) {
          String st;
          inputStream = (st = new StringBuffer().append("/").append(packageId).toString()).getClass().getResourceAsStream(st);
          frameLength = inputStream.available();
        }
      }
      else
      {
        openPackage(packageId, frame);
        if (part == 15) {
          // Part 15 takes the whole frame as a complete image file.
          imageBuffer = new byte[frameLength];
          packageStream.read(imageBuffer);
        } else if (currentBlock != packageId) {
          inputStream = packageStream;
        }
      }
      if (part != 15) {
        if (blockData == null) {
          // Block layout: three little-endian lengths (header, trailing data, frame size), 2
          // skipped bytes, the header, the trailing data, 2 more skipped bytes, then every frame's
          // pixels back to back. That makes the 10 bytes beyond the two data lengths in
          // headerSize.
          headLength = ((short)((inputStream.read() & 0xFF) + ((inputStream.read() & 0xFF) << 8)));

          pixelLength = ((short)((inputStream.read() & 0xFF) + ((inputStream.read() & 0xFF) << 8)));

          frameSize = ((short)((inputStream.read() & 0xFF) + ((inputStream.read() & 0xFF) << 8)));

          headerSize = (headLength + pixelLength + 2 + 8);
          // The buffer holds the header, then a frameSize gap, then the trailing data. Each image
          // fills the gap with its own frame.
          imageBuffer = new byte[headLength + pixelLength + frameSize];
          inputStream.skip(2L);
          inputStream.read(imageBuffer, 0, headLength);
          inputStream.read(imageBuffer, headLength + frameSize, pixelLength);

          blockData = new byte[frameLength - headerSize];
          inputStream.skip(2L);
          inputStream.read(blockData);
          if (frame == 31)
            inputStream.close();
        }
        // Images in the same block share the header and trailing data and differ only in the bytes
        // copied from part * frameSize.
        System.arraycopy(blockData, part * frameSize, imageBuffer, headLength, frameSize);
      }
      if ((frame == 31) && (part == 15))
        images[index] = Image.createImage(new StringBuffer().append("/").append(packageId).toString());
      else {
        images[index] = Image.createImage(imageBuffer, 0, imageBuffer.length);
      }
      // Recording the block lets the next image of the same block skip reading it.
      currentBlock = (packageId << 9) + (frame << 4);
    }
    catch (Exception e) {
      System.out.println(new StringBuffer().append("load image error : ").append(index).append(" ").append(e.getMessage()).append(" ").append(imageBuffer).append(" ").append(packageStream).toString());

      // On failure the slot stays null and the package is reset. The result is still true, and
      // runLoadStep retries while the slot is null.
      closePackage();
    }

    System.out.println(new StringBuffer().append("load image: ").append(index).append(" freeMemory: ").append(Runtime.getRuntime().freeMemory()).toString());

    return true;
  }

  private static void resetBlock() {
    currentBlock = -1;
    blockData = null;
    imageBuffer = null;
    headLength = 0;
    pixelLength = 0;
    frameSize = 0;
    headerSize = 0;
  }
  private static void unloadImage(int index) {
    images[index] = null;
  }
  // Positions packageStream at the given frame of the package file; frames are read forwards only.
  private static void openPackage(int packageId, int frame) {
    try {
      // Asking for the frame already positioned does nothing.
      if ((loadedPackageId == packageId) && (frame == frameIndex))
        return;
      // Another package, or an earlier frame of this one, means the stream must be closed and read
      // again from its start.
      if ((loadedPackageId != 1000) && ((loadedPackageId != packageId) || (frame < frameIndex))) {
        System.out.println(new StringBuffer().append("Switch package: ").append(loadedPackageId).append(" --> ").append(packageId).toString());

        closePackage();
      }
      String st = new StringBuffer().append("/").append(packageId).toString();
      if (packageStream == null) {
        packageStream = st.getClass().getResourceAsStream(st);

        byte[] bytes = new byte[2];
        packageStream.read(bytes);
        // Package header: a big-endian count, then count big-endian end offsets measured from the
        // end of the header. Example: count 3 with ends {100, 250, 400} gives offsets {8, 108,
        // 258, 408}.
        int count = (int)readBytesValue(bytes, 0, bytes.length, true);
        packageOffsets = new int[count + 1];

        byte[] offsets = new byte[count << 1];
        packageStream.read(offsets);
        packageOffsets[0] = (offsets.length + 2);
        for (int i = 0; i < count; i++) {
          packageOffsets[(i + 1)] = ((int)readBytesValue(offsets, i << 1, 2, true) + packageOffsets[0]);
        }

        frameIndex = -1;
        loadedPackageId = packageId;
      }
      // Skips from the end of the previous frame, or from the end of the header after opening, to
      // the requested frame. It relies on the previous frame having been read to its end. Example:
      // frame 1 of the package above, freshly opened, skips 100 bytes and gets a frameLength of
      // 150.
      packageStream.skip(packageOffsets[frame] - packageOffsets[(frameIndex + 1)]);
      frameLength = (packageOffsets[(frame + 1)] - packageOffsets[frame]);
      frameIndex = frame;
    }
    catch (Exception e)
    {
    }
  }
  public static void closePackage() {
    try {
      frameLength = 0;
      loadedPackageId = 1000;
      frameIndex = 0;
      packageOffsets = null;
      packageStream.close();
      packageStream = null;
      // Any cached image block is dropped together with the stream.
      resetBlock();
      collectGarbage();
    } catch (Exception e2) {
    }
  }

  public static void writeLong(byte[] data, int offset, long l, int size)
  {
    // Big-endian. Example: 0x1234 with size 2 writes {0x12, 0x34}.
    for (int i = 0; i < size; i++)
      data[(offset++)] = (byte)(l >> (size - i - 1) * 8 & 0xFF);
  }
  public static void initPool() {
    // Runs once until freePool. Room is made for 10 pools.
    if (poolReady) {
      return;
    }

    poolCount = new byte[10];
    poolValues = new byte[10][];
    poolIndex = new byte[10][];
    poolCursor = new byte[10];
    poolReady = true;
  }
  public static void freePool() {
    poolCount = null;
    poolValues = null;
    poolIndex = null;
    poolCursor = null;
    poolReady = false;
    poolAllocated = 0;
  }
  /**
   * Pool ids are handed out in order from 0 and reused only after freePool.
   */
  public static int createPool(int poolSize) {
    poolValues[poolAllocated] = new byte[poolSize];
    resetPool(poolAllocated);
    return poolAllocated++;
  }
  public static int poolTake(int poolId) {
    // Hands out the value in slot poolCount, the first one not in use, and records its slot in
    // poolIndex.
    byte slot = poolCount[poolId];

    byte value = poolValues[poolId][slot];
    poolIndex[poolId][value] = (byte)slot;
    if (poolCount[poolId] + 1 < poolValues[poolId].length) {
      poolCount[poolId] = (byte) (poolCount[poolId] + 1);
    }
    return value;
  }
  public static int poolSize(int poolId) {
    return poolCount[poolId];
  }
  public static int poolRemove(int poolId, int value)
  {
    byte slot;
    // Removing the value under the cursor moves the cursor back, so poolNext next visits the slot
    // that the swapped-in value now fills.
    if ((slot = poolIndex[poolId][value]) == poolCursor[poolId])
      poolCursor[poolId] = (byte) (poolCursor[poolId] - 1);
    byte[] values = poolValues[poolId];
    // A value not in use returns -1 and changes no slot.
    if (slot >= poolCount[poolId]) {
      return -1;
    }

    poolCount[poolId] -= 1;
    byte last = poolCount[poolId];
    // The removed value swaps places with the last used one, so values in use stay packed at the
    // front. Example: {2, 0, 1, 3} with count 3, removing 0 gives {2, 1, 0, 3} with count 2.
    values[slot] = values[last];
    poolIndex[poolId][values[slot]] = (byte)slot;
    values[last] = (byte)value;

    return 0;
  }
  public static int poolNext(int poolId) {
    // A cursor of -1 restarts the iteration at slot 0.
    if (poolCursor[poolId] < 0)
      poolFirst(poolId);
    else {
      poolCursor[poolId] = (byte) (poolCursor[poolId] + 1);
    }
    byte slot;
    // At the end the cursor resets to -1 and -1 is returned, so the next call starts over.
    if (((slot = poolCursor[poolId]) >= poolCount[poolId]) || (slot < 0)) {
      poolCursor[poolId] = -1;
      return poolCursor[poolId];
    }
    return poolValues[poolId][slot];
  }
  public static int poolFirst(int poolId)
  {
    if (poolCount[poolId] == 0) {
      poolCursor[poolId] = -1;
      return -1;
    }
    poolCursor[poolId] = 0;
    return poolValues[poolId][0];
  }
  public static void resetPool(int poolId)
  {
    int length = poolValues[poolId].length;
    // Resets the pool to the identity order 0..n-1 with nothing in use and a fresh index map.
    for (int j = 0; j < length; j++) {
      poolValues[poolId][j] = (byte)j;
    }
    poolIndex[poolId] = new byte[length];
    poolCount[poolId] = 0;
  }
  private static void loadTables() {
    try
    {
      String str = "/22";
      DataInputStream dis = new DataInputStream(str.getClass().getResourceAsStream(str));
      // Resource "/22": a count, then count cumulative offsets, which are read to advance the
      // stream, then count level records in a fixed field order.
      int arraySize = dis.readUnsignedShort();
      short[] offsets = new short[arraySize];
      short total = 0;
      for (int i = 0; i < arraySize; i++) {
        offsets[i] = ((short)(dis.readUnsignedShort() - total));
        total = (short)(total + offsets[i]);
      }

      GameState.levelShorts = new short[arraySize][];
      GameState.levelInfo = new byte[arraySize][];
      GameState.levelValues = new short[arraySize];
      GameState.levelItemIds = new byte[arraySize][];
      GameState.levelItemValues = new short[arraySize][];
      for (int i = 0; i < arraySize; i++)
      {
        short[] params = new short[20];
        byte[] info = new byte[7];
        // Each record: four info bytes, twenty shorts stored in a shuffled order into params, a
        // byte, the level value, two bytes, then the item count and that many id and value byte
        // pairs.
        info[2] = dis.readByte();
        info[3] = dis.readByte();
        info[4] = dis.readByte();
        info[5] = dis.readByte();
        params[1] = dis.readShort();
        params[3] = dis.readShort();
        params[4] = dis.readShort();
        params[0] = dis.readShort();
        params[2] = dis.readShort();
        params[5] = dis.readShort();
        params[6] = dis.readShort();
        params[7] = dis.readShort();
        params[8] = dis.readShort();
        params[9] = dis.readShort();
        params[10] = dis.readShort();
        params[11] = dis.readShort();
        params[18] = dis.readShort();
        params[12] = dis.readShort();
        params[15] = dis.readShort();
        params[13] = dis.readShort();
        params[14] = dis.readShort();
        params[16] = dis.readShort();
        params[17] = dis.readShort();
        params[19] = dis.readShort();
        info[0] = dis.readByte();
        GameState.levelValues[i] = dis.readShort();
        info[1] = dis.readByte();
        info[6] = dis.readByte();
        byte[] itemIds = new byte[info[6]];
        short[] itemValues = new short[info[6]];
        for (int j = 0; j < info[6]; j++) {
          itemIds[j] = dis.readByte();
          // Item values are read as single bytes and widened to shorts.
          itemValues[j] = dis.readByte();
        }
        GameState.levelShorts[i] = params;
        GameState.levelInfo[i] = info;
        GameState.levelItemIds[i] = itemIds;
        GameState.levelItemValues[i] = itemValues;
      }

      dis.close();
    }
    catch (Exception e)
    {
    }
  }
  public static void startSpriteSwap() {
    // Restarts the hint: the idle clock is reset from the current frame and any pair still nudged
    // is put back.
    if ((hintsEnabled) && (GameState.gameMode != 1) && (loadedStage != 1)) {
      if (spritePair == null)
      {
        spritePair = new Sprite[2];
      }
      lastMoveTime = lastPaintTime;
      swapCount = 0;
      swapFrame = 0;
      if (spritePair[0] != null)
        clearSpritePair();
    }
  }
  public static void setSpritePair(Sprite first, Sprite second) {
    spritePair[0] = first;
    spritePair[1] = second;
  }
  private static void clearSpritePair() {
    if (spritePair[0] != null) {
      spritePair[0].offsetX = 0;
      spritePair[0].offsetY = 0;
    }
    if (spritePair[1] != null) {
      spritePair[1].offsetX = 0;
      spritePair[1].offsetY = 0;
    }
    spritePair[0] = null;
    spritePair[1] = null;
  }
  // Nudges the two sprites towards each other and back, twice, as a swap hint.
  public static void updateSpriteSwap() {
    if ((hintsEnabled) && (GameState.gameMode != 1) && (loadedStage != 1)) {
      if ((spritePair != null) && (spritePair[0] != null))
      {
        // Runs two cycles, and stops early once the player selects either sprite of the pair.
        if ((swapCount != 2) && (GameState.selectedSprite != spritePair[0]) && (GameState.selectedSprite != spritePair[1]))
        {
          boolean sameRow = spritePair[0].row == spritePair[1].row;
          if (swapFrame < 16) {
            // Frames 0 to 15 give steps 0 up to 7, then 8 down to 1. Frames 16 to 20 rest.
            // Example: step 8 moves 30 * 8 / 32 = 7 px sideways in a row, or -20 * 8 / 24 = -6 px
            // vertically otherwise.
            int step = swapFrame < 8 ? swapFrame : 16 - swapFrame;

            int dx = sameRow ? 30 * step / 32 : 0;
            int dy = sameRow ? 0 : -20 * step / 24;
            spritePair[0].offsetX = dx;
            spritePair[0].offsetY = dy;
            spritePair[1].offsetX = -dx;
            spritePair[1].offsetY = -dy;
            // Each sprite is detached and placed back in its own slot so the new offsets take
            // effect.
            GameState.detachSprite(spritePair[1]);
            GameState.detachSprite(spritePair[0]);
            spritePair[1].getColumn().place(spritePair[1], spritePair[1].getSlot(), false);
            spritePair[0].getColumn().place(spritePair[0], spritePair[0].getSlot(), false);
          }

          if (++swapFrame > 20) {
            swapFrame = 0;
            swapCount += 1;
          }
          return;
        }
        clearSpritePair();
      }
    }
  }
  public static void setTextMode(int text, int newMode) {
    textIndex = text;
    if (text == -1) {
      textY = 0;
    }
    else {
      short start = stringOffsets[text];
      int length = stringOffsets[(text + 1)] - start;
      // Each '^' starts a new line.
      int lines = 1;
      for (int i = 0; i < length; i++) {
        if (stringData[(start + i)] == '^')
          lines++;
      }
      // 9 pixels plus 10 per line. Example: two lines give textY 29 and textHeight 88.
      textY = (6 + lines * 10 + 3);
      textHeight = (57 + textY + 2);
    }
    textMode = newMode;
    if (textMode == 0)
      GameState.fullRedraw = true;
  }
  public static void drawPrompt() {
    if (GameState.showPrompt) {
      if (textMode != 0) {
        clipFillRect(0, 44, 128, 13, 9033873);
        clipFillRect(0, 57, 128, textY, 12252090);
        graphics.setClip(0, 0, 128, 149);
        Renderer.setFlags(512);
        Renderer.lineHeight = 11;
        Renderer.drawString(stringData, 104, 64, 47);
        Renderer.drawWrapped(stringData, textIndex, 64, 63);
        // String 116 shows on 3 of every 10 frames and forces a full redraw, so the frames without
        // it are repainted clean.
        if (frameTick % 10 < 3) {
          Renderer.drawString(stringData, 116, 64, textHeight);
          GameState.fullRedraw = true;
        }
        if (textIndex == 106) {
          Renderer.setFlags(1073750529);
          Renderer.drawString(stringData, 105, 64, 62);
          Renderer.styleFlags = 0;
        }
      }
      Renderer.setFlags(256);
      // The bottom-left label is string 47 while paused and 16 otherwise.
      Renderer.drawString(stringData, GameState.paused ? 47 : 16, 0, 141);
    }
  }
  private static void loadAllSounds() {
    for (int i = 0; i < 8; i++)
      loadSound(i);
  }
  public static void loadSound(int sound)
  {
    // Each sound is built once and kept until its player is released.
    if (players[sound] != null) {
      return;
    }
    ByteArrayInputStream bis = null;
    try
    {
      // Sound n is frame n of package 2, copied whole into memory for the player.
      openPackage(2, sound);
      byte[] soundBuffer = new byte[frameLength];

      packageStream.read(soundBuffer);
      bis = new ByteArrayInputStream(soundBuffer);

      // The format is recognised from the first bytes of the data.
      int format = -1;
      byte[] header = new byte[4];
      bis.reset();
      bis.read(header, 0, 4);
      for (int i = 0; i < formatSig1.length; i++) {
        if (header[0] == formatSig1[0]) {
          if (header[1] == formatSig2[0])
            format = i;
          else if (header[1] == formatSig2[4])
            format = 4;
          break;
        }
        if (header[0] == formatSig1[i]) {
          format = i;
          break;
        }
      }

      // An unrecognised header creates no player.
      if (format != -1) {
        bis.reset();

        players[sound] = Manager.createPlayer(bis, mimeTypes[format]);
      }

      bis.close();

      players[sound].realize();
    } catch (Exception localException2) {
    }
    // Each sound closes the package again, so loadAllSounds reopens package 2 for every sound.
    closePackage();
  }
  public static void playSound(int sound) {
    // Nothing plays at sound level 0 or for a negative id, and sound 0 is not restarted while it
    // is current.
    if ((sound >= 0) && (soundLevel != 0) && ((currentSound != sound) || (sound != 0))) {
      try {
        if (players[sound] != null) {
          // Every sound is stopped first, so only one plays at a time.
          stopAllSounds();
          if (players[sound].getState() == Player.UNREALIZED) {
            players[sound].realize();
          }
          if (players[sound].getState() == Player.REALIZED) {
            players[sound].prefetch();
          }

          players[sound].addPlayerListener(GloftMTOS.instance);

          // Only sound 1 loops.
          if ((1 << sound & 2) != 0)
            players[sound].setLoopCount(10);
          players[sound].start();
        }
      } catch (Exception localException) {
        return;
      }
      finally {
        // currentSound is set even when starting fails.
        currentSound = sound;
      }
    }
  }
  private static void stopSound(int sound)
  {
    if ((sound < 0) || (players == null) || (players[sound] == null)) {
      return;
    }
    try {
      // A stopped player drops to PREFETCHED, so a playing sound is both stopped and deallocated.
      if (players[sound].getState() == Player.STARTED)
        players[sound].stop();
      if (players[sound].getState() == Player.PREFETCHED)
        players[sound].deallocate();
    } catch (Exception localException) {
      return;
    }
    finally {
      // currentSound becomes -1 whichever sound was stopped.
      currentSound = -1;
    }
  }
  public static void stopAllSounds() {
    for (int i = 0; i < 8; i++)
      stopSound(i);
  } 
  public static void stopCurrentSound() { stopSound(currentSound); } 
  private static void saveSoundState() {
    // Keeps the first saved sound until resumeSound uses it, so a second hide does not overwrite
    // it.
    if (savedSound != -1) return;
    savedGameState = ((screenState << 16) + GameState.subState);
    System.out.println(new StringBuffer().append("s_gameStateWhenSoundInterrupted = ").append(savedGameState).toString());

    // Only sounds 0, 1, 2 and 6 are remembered, and menu state 6 always resumes sound 0.
    if ((currentSound == 0) || (currentSound == 6) || (currentSound == 1) || (currentSound == 2))
      savedSound = currentSound;
    if (Stage.menuState == 6)
      savedSound = 0;
    stopCurrentSound();
    System.out.println(new StringBuffer().append("s_soundInterrupted = ").append(savedSound).toString());
  }
  private static void resumeSound() {
    // Replays only in the same screen and sub-state. Example: screen 2, sub-state 4 packs to
    // 131076.
    if ((savedSound != -1) && (savedGameState == (screenState << 16) + GameState.subState))
    {
      System.out.println(new StringBuffer().append("sound resume : ").append(savedSound).toString());
      playSound(savedSound);
      savedSound = -1;
      savedGameState = -1;
    }
  }
  public final void playerUpdate(Player player, String s, Object obj) {
    try {
      // At the end of the media, or on an error, sound 1 is started again and any other current
      // sound is stopped.
      if ((s.equals(END_OF_MEDIA)) || (s.equals(ERROR)))
        if ((2 & 1 << currentSound) != 0)
          player.start();
        else
          stopSound(currentSound);
    }
    catch (Exception localException)
    {
      return;
    }
  }
  private static void openData(boolean flag) {
    try {
      if (flag) {
        // true opens resource "/20", and false closes it.
        dataStream = new DataInputStream(new Object().getClass().getResourceAsStream("/20"));
      }
      else
      {
        dataStream.close();
        dataStream = null;
      }
    } catch (Exception localException) {
    }
  }
  private static byte[] readBytes(int size) {
    try {
      byte[] data = new byte[size];
      // readFully fills the whole array or throws, and any failure returns null.
      dataStream.readFully(data);
      return data;
    } catch (Exception localException) {
    }
    return null;
  }
  public static short[] readShorts(int count) {
    try {
      short[] values = new short[count];
      for (int i = 0; i < count; i++)
        values[i] = dataStream.readShort();
      return values;
    } catch (Exception localException) {
    }
    return null;
  }
  public static int[] readInts(int count) {
    try {
      int[] values = new int[count];
      for (int i = 0; i < count; i++)
        values[i] = dataStream.readInt();
      return values;
    } catch (Exception localException) {
    }
    return null;
  }
  private static void loadData() {
    openData(true);
    // The order must match the resource layout, 5712 bytes in all.
    gameData = readBytes(2796);
    GameState.blockTable = readBytes(1092);
    GameState.speedTable = readShorts(9);
    Hud.effectLengths = readBytes(4);
    Hud.effectFrames = readShorts(32);
    Hud.effectFlags = readBytes(4);
    // These four shorts are read only to move past them.
    readShorts(4);
    Stage.itemTable = readShorts(51);
    Stage.itemOffsets = readShorts(24);
    Stage.itemData = readShorts(60);
    GameState.levelTable = readShorts(728);
    openData(false);
  }
}
