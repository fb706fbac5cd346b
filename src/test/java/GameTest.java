import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
  static final int FIVE = 53;

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
    Phone.set("Stage", "settingValue", 1);
    Phone.set("MeteosCanvas", "soundLevel", 1);
    Phone.press(FIVE);
    for (int i = 0; (i < 300) && (Phone.num("Stage", "menuState") != 6); i++)
      Phone.frame();
  }

  @Before
  public void quiet() throws Exception {
    Phone.set("GameState", "introPending", false);
    Phone.set("GameState", "hintShown", true);
  }

  // Loads a level as the level list does, runs its first frame, and stops new blocks.
  static void play(int id) throws Exception {
    Phone.call("Stage", "play", id);
    assertTrue(Phone.until("MeteosCanvas", "screenState", 2, 300));
    Phone.frame();
    timers()[1] = -1000000;
  }

  static int[] timers() throws Exception {
    return (int[])Phone.get("GameState", "timers");
  }

  static Object column(int c) throws Exception {
    return Array.get(Phone.get("GameState", "columns"), c);
  }

  static int height(int c) throws Exception {
    Field f = column(c).getClass().getDeclaredField("height");
    f.setAccessible(true);
    return f.getInt(column(c));
  }

  static Object block(int c, int r) throws Exception {
    return Phone.call("GameState", "at", c, r);
  }

  static void color(int c, int r, int color) throws Exception {
    block(c, r).getClass().getField("color").setInt(block(c, r), color);
  }

  // Drops a block into column c and lets it come to rest on top.
  static void put(int c, int color) throws Exception {
    Object s = Phone.call("GameState", "newBlock", c, color);
    int h = height(c);
    for (int i = 0; (i < 200) && (height(c) == h); i++)
      Phone.frame();
    assertTrue(height(c) > h);
  }

  static boolean match(int c, int r) throws Exception {
    return (Boolean)Phone.call("GameState", "matchAt", c, r);
  }

  // Makes the bottom row 3 3 3 at columns 0-2 and lets the match launch.
  static void launchRow() throws Exception {
    color(0, 0, 3);
    color(1, 0, 3);
    color(2, 0, 3);
    Phone.call("GameState", "findMatches");
    Phone.frames(10);
  }

  // Loading a level: its setup, sprites, images, music, and the preset blocks at rest.
  @Test
  public void levelLoads() throws Exception {
    play(4);
    assertEquals(131072, Phone.num("MeteosCanvas", "phase"));
    assertEquals(4, Phone.num("GameState", "levelId"));
    assertEquals(1, Phone.num("GameState", "currentLevel"));
    assertEquals("Stage 2-2", Phone.get("MeteosCanvas", "levelTitle"));
    Object[] images = (Object[])Phone.get("MeteosCanvas", "images");
    assertNotNull(images[46]);
    assertEquals(images[46], Phone.get("GameState", "backgroundImage"));
    assertEquals(images[57], ((Object[])Phone.get("MeteosCanvas", "leftKeyImages"))[0]);
    assertEquals(8, ((short[])Phone.get("Sprite", "columnX")).length);
    assertEquals(1, Phone.num("MeteosCanvas", "currentSound"));
    for (int c = 0; c < 8; c++)
      assertEquals(1, height(c));
  }

  // Blocks fall into the columns; the cursor moves; a taken block swaps with its neighbour, and
  // three of a colour launch with the blocks resting on them.
  @Test
  public void playing() throws Exception {
    play(0);
    timers()[1] = 100000;
    Phone.frame();
    timers()[1] = -1000000;
    int total = 8;
    for (int i = 0; (i < 300) && (total == 8); i++) {
      Phone.frame();
      total = 0;
      for (int c = 0; c < 8; c++)
        total += height(c);
    }
    assertEquals(9, total);
    Phone.set("GameState", "cursorColumn", 1);
    Phone.press(52);
    assertEquals(0, Phone.num("GameState", "cursorColumn"));
    // Four columns away from the one the falling block landed in.
    int base = height(0) + height(1) + height(2) + height(3) > 4 ? 4 : 0;
    color(base, 0, 3);
    color(base + 1, 0, 3);
    color(base + 2, 0, 4);
    color(base + 3, 0, 3);
    put(base + 1, 0);
    Phone.set("GameState", "cursorColumn", base + 3);
    Phone.set("GameState", "cursorRow", 0);
    Phone.press(FIVE, 52);
    assertEquals(base + 2, Phone.num("GameState", "cursorColumn"));
    Phone.frames(10);
    assertEquals(0, height(base + 1));
    assertEquals(4, Phone.num("GameState", "launched"));
    assertEquals(40, Phone.num("GameState", "score"));
    assertEquals(4, Phone.num("MeteosCanvas", "targetProgress"));
    assertEquals(2, Phone.num("MeteosCanvas", "currentSound"));
    assertEquals(139, Phone.num("MeteosCanvas", "popupText"));
  }

  // Three or more of a colour in a row or a column match; two do not.
  @Test
  public void matches() throws Exception {
    play(0);
    color(0, 0, 3);
    color(1, 0, 3);
    color(2, 0, 3);
    assertTrue(match(0, 0));
    assertTrue(match(2, 0));
    color(2, 0, 4);
    assertFalse(match(0, 0));
    put(5, 4);
    put(5, 4);
    assertFalse(match(5, 1));
    color(5, 0, 4);
    assertTrue(match(5, 1));
  }

  // A column filled to the top loses the level.
  @Test
  public void fullColumnLoses() throws Exception {
    play(0);
    for (int i = 1; i < 11; i++)
      put(0, 3 + i % 2);
    assertEquals(8, Phone.num("MeteosCanvas", "phase"));
    assertEquals(6, Phone.num("Hud", "state"));
  }

  // Timed modes lose at the time limit and show the large seconds in the last 30 s.
  @Test
  public void timeLimit() throws Exception {
    play(3);
    assertEquals(3, Phone.num("GameState", "gameMode"));
    Phone.call("MeteosCanvas", "setMessage", 0);
    timers()[0] = 100000 - 20000;
    Phone.frame();
    assertTrue((Boolean)Phone.get("MeteosCanvas", "largeTimer"));
    timers()[0] = 100000 - 10;
    Phone.frames(2);
    assertEquals(6, Phone.num("Hud", "state"));
  }

  // The mission counts launches down to a win; the bar of mode 2 empties.
  @Test
  public void missionAndEmptyingBar() throws Exception {
    play(2);
    assertEquals(1, Phone.num("GameState", "gameMode"));
    assertEquals(3, timers()[3]);
    launchRow();
    assertEquals(2, timers()[3]);
    assertEquals(2, Phone.num("MeteosCanvas", "lastLaunchesLeft"));
    assertEquals(131072, Phone.num("MeteosCanvas", "phase"));
    timers()[3] = 1;
    put(0, 3);
    put(1, 3);
    put(2, 3);
    Phone.frames(10);
    assertEquals(5, Phone.num("Hud", "state"));
    play(1);
    assertEquals(2, Phone.num("GameState", "gameMode"));
    int goal = Phone.num("GameState", "goal");
    assertEquals(goal, Phone.num("MeteosCanvas", "shownProgress"));
    launchRow();
    assertEquals(goal - 3, Phone.num("MeteosCanvas", "targetProgress"));
  }

  // The level table holds every mode and game type; the bonus has no goal and its timer counts up.
  @Test
  public void modesAndBonus() throws Exception {
    short[][] levels = (short[][])Phone.get("GameState", "levelShorts");
    byte[][] info = (byte[][])Phone.get("GameState", "levelInfo");
    int modes = 0;
    int types = 0;
    for (int i = 0; i < levels.length; i++) {
      modes |= 1 << levels[i][0];
      types |= 1 << info[i][0];
    }
    assertEquals(63, modes);
    assertEquals(7, types);
    play(44);
    assertEquals(19, Phone.num("MeteosCanvas", "hudFlags"));
    Phone.set("GameState", "launched", 500);
    launchRow();
    assertEquals(131072, Phone.num("MeteosCanvas", "phase"));
  }

  // A win keeps the best score only when higher, unlocks the next stage, shows the results, and
  // Next loads the next level.
  @Test
  public void winToResultsAndNext() throws Exception {
    Phone.call("MeteosCanvas", "writeLong", Phone.get("GameState", "mapData"), 0, 5000L, 4);
    Phone.set("GameState", "clearedStages", 0);
    play(0);
    Phone.set("GameState", "launched", 14);
    launchRow();
    assertEquals(5, Phone.num("Hud", "state"));
    assertTrue((Boolean)Phone.get("MeteosCanvas", "pendingRestart"));
    assertTrue(Phone.until("Stage", "menuState", 16, 100));
    assertEquals(5000, Phone.call("GameState", "readMapValue", 0, 4));
    assertEquals(1, Phone.num("GameState", "clearedStages"));
    Phone.call("MeteosCanvas", "writeLong", Phone.get("GameState", "mapData"), 0, 0L, 4);
    Phone.set("GameState", "score", 90);
    Phone.call("GameState", "finish");
    assertEquals(90 + 100, Phone.call("GameState", "readMapValue", 0, 4));
    assertTrue(Phone.until("Stage", "menuState", 16, 100));
    Phone.press(FIVE);
    assertTrue(Phone.until("MeteosCanvas", "screenState", 2, 300));
    assertEquals(1, Phone.num("GameState", "levelId"));
  }

  // #946 in the end phase turns it into the cleared sequence; #473 unlocks every level.
  @Test
  public void z_cheats() throws Exception {
    play(0);
    Phone.call("GameState", "end", 6);
    Phone.press(35, 57, 52, 54);
    assertEquals(5, Phone.num("Hud", "state"));
    Phone.press(35, 52, 55, 51);
    assertEquals(23, Phone.num("GameState", "clearedStages"));
    Phone.call("MeteosCanvas", "setProgress", 16, 6, 0);
    assertTrue(Phone.until("Stage", "menuState", 6, 300));
    Phone.press(FIVE, FIVE);
    assertEquals(8, Phone.num("Stage", "menuState"));
    assertEquals(3 * 25, ((int[])Phone.get("Stage", "menuItems")).length);
  }

  // First play: the help box waits for 5 and is saved; the launch hint runs until it is shown;
  // an idle player gets the swap hint.
  @Test
  public void firstPlayAndHints() throws Exception {
    Phone.set("GameState", "introPending", true);
    Phone.set("GameState", "hintShown", false);
    Phone.set("GameState", "progressFlags", 0);
    play(0);
    assertEquals(107, Phone.num("MeteosCanvas", "textIndex"));
    assertTrue((Boolean)Phone.get("GameState", "paused"));
    Phone.press(FIVE);
    assertEquals(0, Phone.num("MeteosCanvas", "textMode"));
    Phone.set("GameState", "introPending", true);
    Phone.call("MeteosCanvas", "saveOrLoadState", false);
    assertFalse((Boolean)Phone.get("GameState", "introPending"));
    launchRow();
    assertEquals(0x60, Phone.num("MeteosCanvas", "messageType") >>> 24);
    timers()[0] = 13000;
    Phone.frame();
    assertTrue((Boolean)Phone.get("GameState", "hintShown"));
    color(3, 0, 5);
    color(4, 0, 5);
    color(5, 0, 4);
    color(6, 0, 5);
    Phone.set("MeteosCanvas", "lastMoveTime", (Long)Phone.get("MeteosCanvas", "lastPaintTime") - 5000L);
    Phone.frames(4);
    Object hinted = ((Object[])Phone.get("MeteosCanvas", "spritePair"))[0];
    assertEquals(block(5, 0), hinted);
    assertTrue(hinted.getClass().getField("offsetX").getInt(hinted) != 0);
    // Hints turned off in the pause menu's options end the hint and start no other.
    Phone.press(-6, -2, FIVE, -2, FIVE, -22, -1, FIVE);
    assertEquals(4, Phone.num("GameState", "subState"));
    assertFalse((Boolean)Phone.get("MeteosCanvas", "hintsEnabled"));
    assertEquals(0, hinted.getClass().getField("offsetX").getInt(hinted));
    Phone.set("MeteosCanvas", "lastMoveTime", (Long)Phone.get("MeteosCanvas", "lastPaintTime") - 5000L);
    Phone.frames(4);
    assertNull(((Object[])Phone.get("MeteosCanvas", "spritePair"))[0]);
    Phone.set("MeteosCanvas", "hintsEnabled", true);
  }

  // The left soft key opens the pause menu; a hide stops play until 5.
  @Test
  public void pauseAndHide() throws Exception {
    play(0);
    Phone.press(-6);
    assertEquals(16, Phone.num("GameState", "subState"));
    assertEquals(20, Phone.num("Stage", "menuState"));
    Phone.press(FIVE);
    assertEquals(4, Phone.num("GameState", "subState"));
    Phone.call("MeteosCanvas", "pauseGame");
    assertEquals(20, Phone.num("GameState", "subState"));
    assertEquals(106, Phone.num("MeteosCanvas", "textIndex"));
    int time = timers()[0];
    Phone.frames(8);
    assertEquals(time, timers()[0]);
    Phone.press(FIVE);
    assertEquals(4, Phone.num("GameState", "subState"));
    Phone.frames(2);
    assertTrue(timers()[0] > time);
  }
}
