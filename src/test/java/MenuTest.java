import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

// Each test goes on from the screen where the one before it ended.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
  static final int FIVE = 53;
  static final int UP = -1;
  static final int DOWN = -2;
  static final int BACK = -22;

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  static int menu() throws Exception {
    return Phone.num("Stage", "menuState");
  }

  static void waitForMenu(int id) throws Exception {
    for (int i = 0; (i < 300) && ((menu() != id) || (Phone.num("MeteosCanvas", "screenState") != 1)); i++)
      Phone.frame();
    assertEquals(id, menu());
  }

  static void reload() throws Exception {
    Phone.call("MeteosCanvas", "saveOrLoadState", false);
  }

  // Title, the first start's sound question, the loading screen, the main menu and its music.
  @Test
  public void a_titleToMainMenu() throws Exception {
    Phone.press(FIVE);
    assertEquals(1, menu());
    Phone.press(FIVE);
    waitForMenu(6);
    assertEquals(0, Phone.num("MeteosCanvas", "currentSound"));
    Phone.set("Stage", "settingValue", 0);
    Phone.set("MeteosCanvas", "soundLevel", 0);
    reload();
    assertEquals(1, Phone.num("Stage", "settingValue"));
    assertEquals(1, Phone.num("MeteosCanvas", "soundLevel"));
  }

  // The cursor wraps at both ends and skips locked items.
  @Test
  public void b_listCursor() throws Exception {
    Phone.press(FIVE);
    assertEquals(5, menu());
    assertEquals(0, Phone.num("Stage", "cursor"));
    Phone.press(DOWN);
    assertEquals(3, Phone.num("Stage", "cursor"));
    Phone.press(DOWN);
    assertEquals(0, Phone.num("Stage", "cursor"));
    Phone.set("Stage", "unlockLevel", 1);
    Phone.press(UP);
    assertEquals(3, Phone.num("Stage", "cursor"));
    Phone.press(UP);
    assertEquals(1, Phone.num("Stage", "cursor"));
    Phone.set("Stage", "unlockLevel", 0);
    Phone.press(BACK);
    assertEquals(6, menu());
  }

  // Sound, hints and difficulty are saved when the options are left, and read back.
  @Test
  public void c_optionsSaved() throws Exception {
    Phone.press(DOWN, FIVE);
    assertEquals(7, menu());
    Phone.press(FIVE, DOWN, FIVE, DOWN, FIVE, BACK);
    assertEquals(6, menu());
    Phone.set("MeteosCanvas", "soundLevel", 1);
    Phone.set("MeteosCanvas", "hintsEnabled", true);
    Phone.set("GameState", "difficulty", 0);
    reload();
    assertEquals(0, Phone.num("MeteosCanvas", "soundLevel"));
    assertFalse((Boolean)Phone.get("MeteosCanvas", "hintsEnabled"));
    assertEquals(2, Phone.num("GameState", "difficulty"));
  }

  // The language under the cursor shows at once, and the choice is saved.
  @Test
  public void d_language() throws Exception {
    // Back in the main menu, the cursor is still on Options.
    Phone.press(FIVE, DOWN, DOWN, DOWN, FIVE);
    assertEquals(4, menu());
    Phone.press(DOWN);
    assertEquals("Jouer", Phone.call("MeteosCanvas", "getString", 11));
    Phone.press(FIVE);
    assertEquals(7, menu());
    Phone.press(BACK);
    Phone.set("Stage", "language", 0);
    reload();
    assertEquals(1, Phone.num("Stage", "language"));
    int flags = Phone.num("GameState", "progressFlags") | 0x180;
    Phone.set("GameState", "progressFlags", flags);
    Phone.call("MeteosCanvas", "saveOrLoadState", true);
    reload();
    assertEquals(flags, Phone.num("GameState", "progressFlags"));
    Phone.press(FIVE, DOWN, DOWN, DOWN, FIVE, UP, FIVE, BACK);
    assertEquals("Play", Phone.call("MeteosCanvas", "getString", 11));
  }

  // Reset, once confirmed, clears the progress and the best scores.
  @Test
  public void e_reset() throws Exception {
    Phone.set("GameState", "clearedStages", 5);
    Phone.call("MeteosCanvas", "writeLong", Phone.get("GameState", "mapData"), 0, 1234L, 4);
    Phone.call("MeteosCanvas", "saveOrLoadState", true);
    Phone.press(FIVE, DOWN, DOWN, DOWN, DOWN, FIVE);
    assertEquals(11, menu());
    Phone.press(FIVE);
    assertEquals(7, menu());
    assertEquals(0, Phone.num("GameState", "clearedStages"));
    assertEquals(0, Phone.call("GameState", "readMapValue", 0, 4));
    Phone.press(BACK);
  }

  // A level chosen from the list loads and starts.
  @Test
  public void f_levelChosen() throws Exception {
    Phone.press(UP, FIVE, FIVE);
    assertEquals(8, menu());
    Phone.press(FIVE);
    assertTrue(Phone.until("MeteosCanvas", "screenState", 2, 300));
    assertEquals(0, Phone.num("GameState", "levelId"));
    assertNotNull(((Object[])Phone.get("MeteosCanvas", "images"))[45]);
  }

  // Menu on the results brings back the main menu with its title image; Exit, once confirmed,
  // stops the loop, closes the records and ends the MIDlet.
  @Test
  public void g_exit() throws Exception {
    Phone.call("GameState", "quit");
    waitForMenu(16);
    Phone.press(DOWN, FIVE);
    waitForMenu(6);
    Object logo = ((Object[])Phone.get("MeteosCanvas", "images"))[7];
    assertNotNull(logo);
    assertSame(logo, Phone.get("Stage", "logo"));
    Phone.press(DOWN, DOWN, DOWN, DOWN, FIVE);
    assertEquals(12, menu());
    Object midlet = MIDletBridge.getCurrentMIDlet();
    Phone.press(FIVE);
    assertFalse((Boolean)Phone.get("MeteosCanvas", "running"));
    for (int i = 0; (i < 100) && (Phone.get("MeteosCanvas", "recordStore") != null); i++)
      Thread.sleep(50);
    assertNull(Phone.get("MeteosCanvas", "recordStore"));
    assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
  }
}
