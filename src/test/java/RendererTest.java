/*
 * Tests the text and sprite renderer by calling it reflectively through Phone on a 176x220 screen
 * and reading pixels back. start runs first so Renderer draws onto the screen's Graphics. Each
 * test then clears the screen to black, draws, and checks lit pixels with span or Phone.pixel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class RendererTest
{
  /**
   * Shared by every test, and handed to Renderer once in start.
   */
  static Graphics g;

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
    g = Phone.screen.getGraphics();
    Phone.set("Renderer", "graphics", g);
  }

  static void clear() {
    // The clip is reset before filling so that a clip left by frameFromSheet's setClip cannot
    // leave stale pixels.
    g.setClip(0, 0, 176, 220);
    g.setColor(0);
    g.fillRect(0, 0, 176, 220);
  }

  // Leftmost and rightmost lit columns between rows y0 and y1.
  static int[] span(int y0, int y1) {
    // 999 and -1 mean nothing was lit, so callers test right >= 0 to spot a blank row.
    int left = 999;
    int right = -1;
    for (int y = y0; y < y1; y++)
      for (int x = 0; x < 176; x++)
        if (Phone.pixel(x, y) != 0) {
          left = Math.min(left, x);
          right = Math.max(right, x);
        }
    return new int[] {left, right};
  }

  /**
   * Returns the text's left edge, found as the right edge from drawString's low 16 bits minus
   * textWidth.
   */
  static int draw(int flags, int x) throws Exception {
    clear();
    Phone.call("Renderer", "setFlags", flags);
    byte[] text = (byte[])Phone.call("MeteosCanvas", "toBytes", "SCORE");
    int edge = (Integer)Phone.call("Renderer", "drawString", text, -1, x, 20) & 0xFFFF;
    int width = (Integer)Phone.call("Renderer", "textWidth", text, 0, text.length);
    assertTrue(width > 10);
    return edge - width;
  }

  // Left, centred and right flags put the text right of, around or left of x, and the returned
  // value is the text's right edge.
  @Test
  public void alignment() throws Exception {
    // With the left flag at x=10 the left edge equals 10, and the first lit column lies within two
    // pixels of it.
    assertEquals(10, draw(256, 10));
    int[] s = span(10, 40);
    assertTrue(s[0] >= 10 && s[0] <= 12);
    int left = draw(512, 64);
    s = span(10, 40);
    assertTrue(Math.abs((s[0] + s[1]) / 2 - 64) <= 2);
    assertEquals(left, s[0], 2);
    left = draw(772, 100);
    s = span(10, 40);
    assertTrue(s[1] <= 101 && s[1] >= 96);
    assertTrue(left < 100 - 10);
  }

  // Each '^' starts a new line, lineHeight apart.
  @Test
  public void wrappedLines() throws Exception {
    clear();
    Phone.call("Renderer", "setFlags", 512);
    Phone.set("Renderer", "lineHeight", 20);
    Phone.call("Renderer", "drawWrapped", Phone.get("MeteosCanvas", "stringData"), 107, 64, 10);
    int bands = 0;
    boolean lit = false;
    for (int y = 0; y < 220; y++) {
      // Each blank-to-lit transition starts a band, so bands counts the drawn lines.
      boolean row = span(y, y + 1)[1] >= 0;
      if (row && !lit)
        bands++;
      lit = row;
    }
    assertEquals(4, bands);
  }

  // A frame of a sheet lands at its rectangle, inside the clip; an unloaded image is not drawn.
  @Test
  public void frameFromSheet() throws Exception {
    // The step data and image 6 are loaded first so that sheet 6 has pixels to draw.
    Phone.call("MeteosCanvas", "loadSteps", 4);
    Phone.call("MeteosCanvas", "loadImage", 6);
    Object[] sheets = (Object[])Phone.get("Renderer", "sprites");
    Object icons = sheets[6];
    java.lang.reflect.Method drawFrame = icons.getClass().getMethod("drawFrame", int.class, int.class, int.class);
    clear();
    drawFrame.invoke(icons, 21, 20, 30);
    // Frame 21 at (20,30) fills exactly x 20..29 and y 30..39, so the neighbours checked below
    // stay black.
    assertEquals(0xFFD040, Phone.pixel(20, 30));
    assertEquals(0xFFD040, Phone.pixel(29, 39));
    assertEquals(0, Phone.pixel(30, 30));
    assertEquals(0, Phone.pixel(20, 40));
    assertEquals(0, Phone.pixel(19, 30));
    clear();
    // The clip is 11 wide, ending before column 31, so column 32 must stay black.
    Phone.call("Renderer", "setClip", 20, 30, 11, 10);
    drawFrame.invoke(icons, 20, 20, 30);
    assertEquals(0x606060, Phone.pixel(20, 30));
    assertEquals(0, Phone.pixel(32, 30));
    ((Object[])Phone.get("MeteosCanvas", "images"))[6] = null;
    clear();
    drawFrame.invoke(icons, 21, 20, 30);
    assertEquals(0, Phone.pixel(20, 30));
  }
}
