/*
 * Boots the game through Phone and checks, through reflection on its static fields and methods,
 * that the title screen loads its records, data tables, strings and images, and that test-driven
 * frames advance the tick.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class BootTest
{
  // The boot reaches the title with records, data, strings and the boot images loaded.
  @Test
  public void bootReachesTheTitle() throws Exception {
    // Returns once screenState reads 1 and the test has painted eight frames itself.
    Phone.start();
    assertEquals(1, Phone.num("MeteosCanvas", "screenState"));
    assertEquals(0, Phone.num("Stage", "menuState"));
    assertNotNull(Phone.get("MeteosCanvas", "recordStore"));
    assertEquals(2796, ((byte[])Phone.get("MeteosCanvas", "gameData")).length);
    assertEquals(51, ((short[])Phone.get("Stage", "itemTable")).length);
    assertEquals(728, ((short[])Phone.get("GameState", "levelTable")).length);
    assertNotNull(((Object[])Phone.get("MeteosCanvas", "images"))[7]);
    assertEquals("Press 5", Phone.call("MeteosCanvas", "getString", 40));
    String about = (String)Phone.call("MeteosCanvas", "getString", 36);
    // Characters 32 to 36 hold the version.
    assertEquals("1.0.0", about.substring(32, 37));
    int frame = Phone.num("MeteosCanvas", "frameTick");
    // Each Phone frame calls paint once, so frameTick grows by one per frame.
    Phone.frames(3);
    assertEquals(frame + 3, Phone.num("MeteosCanvas", "frameTick"));
  }
}
