/*
 * Runs the menus and the loading screen. loadRange makes each screen's backdrop, title and body
 * from itemTable, and build adds the item lists. show turns a screen's items into menuItems
 * triplets, and on screen 8 puts the unlocked levels first. keys moves the cursor past locked
 * items through moveTo and hands the chosen item to act, which enters screens, changes settings or
 * starts levels; enter and back keep a return stack of up to four screens. update runs one load
 * step a frame on screen 2 and reads keys otherwise, then draw paints the elements and the soft
 * key labels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The title, loading screen and menus (screenState 1 and 3, and the pause menu over the board).
 * Each screen is an array of elements: 0 the backdrop, 1 the title, 2 the item list, 3 the body
 * text. Screen s has the record itemOffsets[s] (-1: none) of itemTable: title string, body string,
 * and the first item of itemData in the high byte with the item count in the low byte. An item is
 * its action in the high byte and its string in the low byte; actions from 32 enter screen
 * action - 32.
 */
public final class Stage
{
  /**
   * Item actions, dispatched by act; locked only concerns GAME_TYPE and NEXT.
   */
  static final int START = 1;
  static final int BACK = 2;
  static final int SOUND = 3;
  static final int HINTS = 4;
  static final int DIFFICULTY = 5;
  static final int LANGUAGE = 6;
  static final int CONFIRM = 7;
  static final int GAME_TYPE = 8;
  static final int LEVEL = 9;
  static final int RESUME = 10;
  static final int QUIT = 11;
  static final int NEXT = 12;
  static final int RETRY = 13;
  static final int MENU = 14;
  static final int SOUND_SET = 15;
  static final int OPEN = 32;

  /**
   * One element array per screen id; null until loadRange, and again after unloadRange.
   */
  public static Stage[][] screens = new Stage[24][];
  // Triplets of the shown screen's items: string, action, value.
  public static int[] menuItems;
  /**
   * Index of the selected triplet in menuItems.
   */
  public static int cursor;
  /**
   * The screen shown, or -1 before the first.
   */
  public static int menuState = -1;
  public static int language;
  /**
   * Stays 0 until sound set has been chosen, so the first START goes to screen 1.
   */
  public static int settingValue;
  /**
   * A non-zero value opens game type 1; finish sets it.
   */
  public static int unlockLevel;
  public static boolean bonusUnlocked;
  /**
   * While set, update re-reads the logo image.
   */
  public static boolean needsReload = true;
  /**
   * Keys are read only once frameTick is more than 3 past this value.
   */
  public static int pauseFrame;
  public static short[] itemTable;
  public static short[] itemOffsets;
  public static short[] itemData;

  // Screens to return to, each with its cursor in the low byte.
  private static final int[] returnStack = new int[4];
  /**
   * Number of entries in returnStack.
   */
  private static int depth;
  private static boolean redraw;
  private static int loadStep;
  private static Image logo;

  /**
   * Element kind 0 to 3, as drawn by draw.
   */
  private final int kind;
  /**
   * A string for the title or body (-1 for none), or the item record for the list.
   */
  private final int text;

  private Stage(int kind, int text) {
    this.kind = kind;
    this.text = text;
  }

  public static void loadRange(int a, int b) {
    for (int s = a; s < b; s++) {
      int r = itemOffsets[s];
      // A screen with no record stays null; its list element is left for build.
      if (r >= 0)
        screens[s] = new Stage[] {
          new Stage(0, -1), new Stage(1, itemTable[3 * r]), null, new Stage(3, itemTable[3 * r + 1])
        };
    }
  }

  public static void unloadRange(int a, int b) {
    for (int s = a; s < b; s++)
      screens[s] = null;
  }

  // Makes the item lists of the loaded screens that have none yet.
  public static void build() {
    for (int s = 0; s < 24; s++)
      if ((screens[s] != null) && (screens[s][2] == null))
        screens[s][2] = new Stage(2, itemTable[3 * itemOffsets[s] + 2]);
  }

  // Drops the menu state when a level loads.
  public static void clear() {
    menuItems = null;
    cursor = 0;
    depth = 0;
  }

  public static void invalidate() {
    redraw = true;
  }

  public static Stage current() {
    return screens[menuState][2];
  }

  public static void open(int id) {
    depth = 0;
    show(id);
  }

  public static void enter(int id) {
    if (depth < returnStack.length)
      returnStack[depth++] = (menuState << 8) + cursor;
    show(id);
  }

  private static void back() {
    // With nothing saved, back does nothing. The cursor is restored through select, without the
    // locked check.
    if (depth > 0) {
      int saved = returnStack[--depth];
      show(saved >> 8);
      current().select(saved & 0xFF);
    }
  }

  private static void show(int id) {
    if (screens[id][2] == null)
      build();
    menuState = id;
    int items = current().text;
    // Decodes the list's record; for example, 0x0A03 gives items 10 to 12.
    int first = items >> 8 & 0xFF;
    int count = items & 0xFF;
    int levels = 0;
    int firstLevel = 0;
    // Screen 8 lists the levels of the chosen type, from its first to the last unlocked. With
    // clearedStages 5 that is levels 0 to 5, and the bonus lists only level 44.
    if (id == 8) {
      firstLevel = lastType() == 0 ? 0 : lastType() == 1 ? 24 : 44;
      int last = lastType() == 0 ? GameState.clearedStages : lastType() == 1 ? GameState.unlockedPlanets : 44;
      levels = last - firstLevel + 1;
    }
    menuItems = new int[3 * (levels + count)];
    for (int i = 0; i < levels; i++) {
      menuItems[3 * i] = 194;
      menuItems[3 * i + 1] = LEVEL;
      menuItems[3 * i + 2] = firstLevel + i;
    }
    for (int i = 0; i < count; i++) {
      int item = itemData[first + i];
      int n = 3 * (levels + i);
      menuItems[n] = item & 0xFF;
      menuItems[n + 1] = item >> 8 & 0xFF;
      // An item's value is its place among the screen's own items.
      menuItems[n + 2] = i;
    }
    int start = 0;
    // The language screens start on the current language, screen 5 on the last game type and
    // screen 8 on the last level chosen.
    if ((id == 4) || (id == 17))
      start = language;
    else if (id == 5)
      start = GameState.lastMode;
    else if (id == 8)
      start = GameState.lastPlanet;
    cursor = 0;
    // A start out of range, such as a lastPlanet from a longer list, falls back to 0.
    if ((start < 0) || (start >= levels + count))
      start = 0;
    moveTo(start, 1);
    // The loading screen restarts its steps and hides the labels.
    if (id == 2) {
      loadStep = 0;
      MeteosCanvas.setLabels(-1, -1);
    } else {
      MeteosCanvas.setLabels(39, -1);
    }
    if (id == 6)
      MeteosCanvas.playSound(0);
    invalidate();
  }

  // The game type chosen in screen 5.
  private static int lastType() {
    return GameState.lastMode < 0 ? 0 : GameState.lastMode % 3;
  }

  // Moves the cursor to item n, or on from it in direction d past locked items.
  private static void moveTo(int n, int d) {
    int count = menuItems.length / 3;
    if (count == 0)
      return;
    for (int i = 0; i < count; i++) {
      // Wraps both ways: with 5 items, n -1 and d -1 look at item 4 first. If every item is
      // locked, the cursor stays as it was.
      int item = ((n + d * i) % count + count) % count;
      if (!locked(item)) {
        current().select(item);
        return;
      }
    }
  }

  static boolean locked(int i) {
    int action = menuItems[3 * i + 1];
    int value = menuItems[3 * i + 2];
    if (action == GAME_TYPE)
      return value == 1 ? unlockLevel == 0 : (value == 2) && (!bonusUnlocked);
    if (action == NEXT)
      return (Hud.state != 5) || (GameState.levelId == 23) || (GameState.levelId >= 43);
    return false;
  }

  // Moves the list's cursor to item n and applies the item's live effect.
  public final void select(int n) {
    cursor = n;
    // Passing over a language loads its strings at once.
    if (menuItems[3 * n + 1] == LANGUAGE) {
      language = menuItems[3 * n + 2];
      MeteosCanvas.loadStrings();
    }
  }

  public static void update() {
    // The loading screen takes image 7 as its mask loads it.
    if (needsReload || (menuState == 2)) {
      needsReload = false;
      // Re-read on each frame of the loading screen, since the image may load meanwhile.
      logo = MeteosCanvas.images[7];
    }
    if (menuState == 2) {
      // Each frame runs one step of the loading mask, and the next frame resumes after the step
      // returned.
      loadStep = MeteosCanvas.runLoadStep(MeteosCanvas.loadingMask, loadStep) + 1;
      // A level's mask switches to play by itself at step 75.
      if (MeteosCanvas.screenState != 3)
        return;
      // After step 75 of a menu load, screen nextScreen opens at nextCursor.
      if (loadStep > 75) {
        open(MeteosCanvas.nextScreen);
        moveTo(MeteosCanvas.nextCursor, 1);
        MeteosCanvas.setScreenState(1);
      }
    } else if (MeteosCanvas.frameTick - pauseFrame > 3) {
      keys();
    }
    draw();
  }

  private static void keys() {
    if (MeteosCanvas.isKeyTriggered(0x82))
      moveTo(cursor - 1, -1);
    else if (MeteosCanvas.isKeyTriggered(0x2004))
      moveTo(cursor + 1, 1);
    else if (MeteosCanvas.isKeyTriggered(0x40419))
      act(cursor);
    else if (MeteosCanvas.isKeyTriggered(0x20000)) {
      // Back acts on every BACK or RESUME item in the list.
      for (int i = 0; i < menuItems.length / 3; i++)
        if ((menuItems[3 * i + 1] == BACK) || (menuItems[3 * i + 1] == RESUME))
          act(i);
    }
  }

  static void act(int i) {
    // An empty list or a locked item does nothing.
    if ((menuItems.length == 0) || (locked(i)))
      return;
    int action = menuItems[3 * i + 1];
    int value = menuItems[3 * i + 2];
    if (action >= OPEN) {
      enter(action - OPEN);
      return;
    }
    switch (action) {
    case START:
      if (settingValue == 0)
        enter(1);
      else
        startGame();
      break;
    case SOUND_SET:
      // Value 0 turns sound on and value 1 off. Sound set then counts as chosen and is saved
      // before the game starts.
      MeteosCanvas.soundLevel = 1 - value;
      settingValue = 1;
      MeteosCanvas.saveOrLoadState(true);
      startGame();
      break;
    case BACK:
    case LANGUAGE:
      // Leaving the options saves the settings.
      if ((menuState == 7) || (menuState == 23))
        MeteosCanvas.saveOrLoadState(true);
      back();
      break;
    case SOUND:
      // Toggles sound and restarts music: track 1 in play, 0 elsewhere.
      MeteosCanvas.soundLevel = 1 - MeteosCanvas.soundLevel;
      MeteosCanvas.stopAllSounds();
      MeteosCanvas.playSound(MeteosCanvas.screenState == 2 ? 1 : 0);
      break;
    case HINTS:
      // A swap hint under way is ended first, while hints still let it act.
      MeteosCanvas.startSpriteSwap();
      MeteosCanvas.hintsEnabled = !MeteosCanvas.hintsEnabled;
      break;
    case DIFFICULTY:
      GameState.difficulty = (GameState.difficulty + 1) % 3;
      break;
    case CONFIRM:
      // On screen 11, confirming resets the records; elsewhere it ends the canvas's run loop.
      if (menuState == 11) {
        MeteosCanvas.resetRecords();
        back();
      } else {
        MeteosCanvas.running = false;
      }
      break;
    case GAME_TYPE:
      GameState.lastMode = value;
      // The level list opens at its first level.
      GameState.lastPlanet = 0;
      enter(8);
      break;
    case LEVEL:
      // i is the item's place in the list, which show(8) uses to reopen on it.
      GameState.lastPlanet = i;
      play(value);
      break;
    case RESUME:
      GameState.setSubState(4);
      break;
    case QUIT:
      GameState.quit();
      break;
    case NEXT:
      // locked keeps NEXT off unless a following level exists.
      play(GameState.levelId + 1);
      break;
    case RETRY:
      play(GameState.levelId);
      break;
    case MENU:
      MeteosCanvas.setProgress(16, 6, 0);
      break;
    default:
      break;
    }
  }

  private static void startGame() {
    MeteosCanvas.loadSteps(4);
    MeteosCanvas.setProgress(8, 6, 0);
  }

  // Loads level id: its world's mask, then play.
  private static void play(int id) {
    GameState.levelId = id;
    GameState.currentLevel = GameState.levelInfo[id][2];
    // One bit per world, counting from bit 8: world 2 gives 1024.
    MeteosCanvas.setProgress(256 << GameState.currentLevel, 0, 0);
  }

  private static String levelName(int id) {
    if (GameState.levelInfo[id][0] == 2)
      return MeteosCanvas.getString(32);
    if (GameState.levelInfo[id][0] == 1)
      return MeteosCanvas.getString(194) + " " + ((id - 24) / 5 + 1) + "-" + ((id - 24) % 5 + 1);
    return MeteosCanvas.getString(194) + " " + (GameState.levelInfo[id][2] + 1) + "-" + (GameState.levelInfo[id][3] + 1);
  }

  // The text of item i: a setting shows its value, a level its best score.
  private static String itemText(int i) {
    int action = menuItems[3 * i + 1];
    String s = MeteosCanvas.getString(menuItems[3 * i]);
    if (action == SOUND)
      return s + ": " + MeteosCanvas.getString(MeteosCanvas.soundLevel != 0 ? 23 : 24);
    if (action == HINTS)
      return s + ": " + MeteosCanvas.getString(MeteosCanvas.hintsEnabled ? 23 : 24);
    if (action == DIFFICULTY)
      return s + ": " + MeteosCanvas.getString(25 + GameState.difficulty);
    if (action == LEVEL) {
      int id = menuItems[3 * i + 2];
      // A level item shows its best score from mapData.
      return levelName(id) + "  " + GameState.readMapValue(id, 4);
    }
    return s;
  }

  private static void draw() {
    Graphics g = MeteosCanvas.graphics;
    // The full clear runs once after each invalidate.
    if (redraw) {
      redraw = false;
      g.setClip(0, 0, GloftMTOS.instance.getWidth(), GloftMTOS.instance.getHeight());
      g.setColor(0);
      g.fillRect(0, 0, GloftMTOS.instance.getWidth(), GloftMTOS.instance.getHeight());
    }
    Stage[] elements = screens[menuState];
    for (int i = 0; i < elements.length; i++)
      if (elements[i] != null)
        elements[i].draw(g);
    MeteosCanvas.clipFillRect(0, 149, 128, 11, 0);
    // 260 is left-aligned in colour 4; 772 is the same right-aligned, at x 126.
    Renderer.setFlags(260);
    Renderer.drawString(MeteosCanvas.toBytes(MeteosCanvas.leftText), -1, 2, 151);
    Renderer.setFlags(772);
    Renderer.drawString(MeteosCanvas.toBytes(MeteosCanvas.rightText), -1, 126, 151);
  }

  private void draw(Graphics g) {
    switch (kind) {
    case 0:
      // In play and on screen 16 a framed panel is drawn; screen 16 also shows the board's
      // background behind it.
      if ((MeteosCanvas.screenState == 2) || (menuState == 16)) {
        if ((menuState == 16) && (GameState.backgroundImage != null)) {
          MeteosCanvas.clip(0, 0, 128, 149);
          g.drawImage(GameState.backgroundImage, 0, 37, Graphics.TOP | Graphics.LEFT);
        }
        MeteosCanvas.fillRectColor(8, 38, 112, 104, 1059947);
        g.setColor(8442111);
        MeteosCanvas.drawFrame(8, 38, 112, 104);
      } else {
        MeteosCanvas.fillRectColor(0, 0, 128, 149, 0);
        if (logo != null)
          g.drawImage(logo, 64, 6, Graphics.TOP | Graphics.HCENTER);
      }
      break;
    case 1:
      // Screen 16 titles the result: 45 for a clear, 46 otherwise. Flags 4611 centre it in the
      // medium font, colour 3.
      int title = menuState == 16 ? (Hud.state == 5 ? 45 : 46) : text;
      if (title >= 0) {
        Renderer.setFlags(4611);
        Renderer.drawString(MeteosCanvas.stringData, title, 64, 44);
      }
      if (menuState == 2) {
        // While images are missing, loading shows image progress; otherwise it shows steps out of
        // 76. The fill is percent px wide inside a 102 px frame.
        int percent = MeteosCanvas.missingImages > 0 ? 100 * MeteosCanvas.loadedImages / MeteosCanvas.missingImages : 100 * loadStep / 76;
        MeteosCanvas.fillRectColor(14, 80, percent, 8, 8442111);
        g.setColor(16777215);
        MeteosCanvas.drawFrame(13, 79, 102, 10);
      }
      break;
    case 2:
      // A level's load drops the items.
      int count = menuItems == null ? 0 : menuItems.length / 3;
      // Seven items fit. With 10 items and the cursor on 8, the window starts at min(5, 3) = 3.
      int top = count > 7 ? Math.max(0, Math.min(cursor - 3, count - 7)) : 0;
      // Below a body text, the list starts after its last line.
      int y = menuState == 16 ? 96 : 62;
      int body = screens[menuState][3].text;
      if (body >= 0) {
        // A one-line body puts the list at 64 + 11 = 75; each '^' adds a line, so one break gives
        // 86.
        y = 64;
        for (int i = MeteosCanvas.stringOffsets[body]; i < MeteosCanvas.stringOffsets[body + 1]; i++)
          if (MeteosCanvas.stringData[i] == '^')
            y += 11;
        y += 11;
      }
      for (int i = top; (i < count) && (i < top + 7); i++) {
        // 513 centres a locked item in colour 1, which gets no shadow; the cursor's item takes
        // colour 3 and the others colour 0.
        Renderer.setFlags(locked(i) ? 513 : i == cursor ? 515 : 512);
        Renderer.drawString(MeteosCanvas.toBytes(itemText(i)), -1, 64, y + 12 * (i - top));
      }
      break;
    default:
      Renderer.setFlags(512);
      Renderer.lineHeight = 11;
      if (menuState == 16) {
        // Shows the score and the level's best, read after finish has stored any new record.
        int best = GameState.readMapValue(GameState.levelId, 4);
        Renderer.drawString(MeteosCanvas.toBytes(MeteosCanvas.getString(49) + " " + GameState.score), -1, 64, 60);
        Renderer.drawString(MeteosCanvas.toBytes(MeteosCanvas.getString(50) + " " + best), -1, 64, 72);
      } else if (text >= 0) {
        Renderer.drawWrapped(MeteosCanvas.stringData, text, 64, 60);
      }
      break;
    }
  }
}
