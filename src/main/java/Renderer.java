import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Text in the platform's fonts, and sprite sheets. The static part draws text; each instance is a
 * sheet: an image slot and frame rectangles read from MeteosCanvas.gameData.
 */
public final class Renderer
{
  public static Graphics graphics;
  public static Renderer[] sprites;
  public static int lineHeight = 11;
  // Bits 8-9 alignment (1 left, 2 centre, 3 right), bits 12-13 font size, the low byte a colour of
  // the table below, bit 29 the colour of setColor, bit 30 bold.
  public static int styleFlags;
  private static int color;
  private static final int[] colors = {
    16777215, 2105376, 16769088, 16763904, 8442111
  };
  // The canvas gives the top of a text cell; the platform's fonts are drawn on a baseline this far
  // below it, per font size.
  private static final int[] baselines = {7, 9, 10};
  private static final int[] fontSizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};

  private final int image;
  private final byte[] frames;

  private Renderer(int image, byte[] frames) {
    this.image = image;
    this.frames = frames;
  }

  /**
   * Reads the 27 sheets from gameData: per sheet an image slot, a frame count, then x, y, width
   * and height bytes per frame.
   */
  public static void init() {
    byte[] data = MeteosCanvas.gameData;
    int pos = 0;
    for (int i = 0; i < sprites.length; i++) {
      int image = data[pos++] & 0xFF;
      byte[] frames = new byte[(data[pos++] & 0xFF) * 4];
      System.arraycopy(data, pos, frames, 0, frames.length);
      pos += frames.length;
      sprites[i] = new Renderer(image, frames);
    }
  }

  // Bit 30 stays set until styleFlags is reset.
  public static void setFlags(int flags) {
    styleFlags = flags | (styleFlags & 0x40000000);
  }

  public static void setColor(int rgb) {
    color = rgb;
  }

  public static void setClip(int x, int y, int width, int height) {
    graphics.setClip(x, y, width, height);
  }

  private static Font font() {
    int style = (styleFlags & 0x40000000) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
    return Font.getFont(Font.FACE_PROPORTIONAL, style, fontSizes[styleFlags >> 12 & 3]);
  }

  private static String text(byte[] data, int start, int end) {
    StringBuffer sb = new StringBuffer();
    for (int i = start; i < end; i++)
      sb.append((char)(data[i] & 0xFF));
    return sb.toString();
  }

  public static int textWidth(byte[] data, int start, int end) {
    return font().stringWidth(text(data, start, end));
  }

  /**
   * Draws string id of data, or with id -1 the whole array (digitBuffer from digitPos). Returns
   * the right edge of the text in the low 16 bits.
   */
  public static int drawString(byte[] data, int id, int x, int y) {
    int start = 0;
    int end = data.length;
    if (id >= 0) {
      start = MeteosCanvas.stringOffsets[id];
      end = MeteosCanvas.stringOffsets[id + 1];
    } else if (data == MeteosCanvas.digitBuffer) {
      // Score digits are set two pixels closer than the font's, to fit the HUD's cells.
      int right = x;
      for (int i = MeteosCanvas.digitPos; i < end; i++)
        right = drawLine(text(data, i, i + 1), right, y) - 2;
      return right + 2 & 0xFFFF;
    }
    return drawLine(text(data, start, end), x, y);
  }

  // Draws string id line by line, breaking at '^', lineHeight apart.
  public static void drawWrapped(byte[] data, int id, int x, int y) {
    int start = MeteosCanvas.stringOffsets[id];
    int end = MeteosCanvas.stringOffsets[id + 1];
    for (int i = start; i <= end; i++) {
      if ((i == end) || (data[i] == '^')) {
        drawLine(text(data, start, i), x, y);
        y += lineHeight;
        start = i + 1;
      }
    }
  }

  /**
   * Platform glyphs are taller than the cells the callers clear, so text is drawn with the clip
   * of the whole game area, and with a dark shadow so that it reads on any background.
   */
  private static int drawLine(String s, int x, int y) {
    Font f = font();
    int width = f.stringWidth(s);
    int align = styleFlags >> 8 & 3;
    int left = align == 3 ? x - width : align == 2 ? x - width / 2 : x;
    int rgb = (styleFlags & 0x20000000) != 0 ? color : colors[styleFlags & 0xFF];
    int baseline = y + baselines[styleFlags >> 12 & 3];
    graphics.setClip(0, 0, 128, 160);
    graphics.setFont(f);
    if (rgb != colors[1]) {
      graphics.setColor(0);
      graphics.drawString(s, left + 1, baseline + 1, Graphics.BASELINE | Graphics.LEFT);
    }
    graphics.setColor(rgb);
    graphics.drawString(s, left, baseline, Graphics.BASELINE | Graphics.LEFT);
    return left + width & 0xFFFF;
  }

  // Draws frame f with its top left at x, y, inside the current clip. An unloaded image is skipped.
  public final void drawFrame(int f, int x, int y) {
    Image img = MeteosCanvas.images[image];
    if ((img == null) || (4 * f + 3 >= frames.length))
      return;
    int w = frames[4 * f + 2] & 0xFF;
    int h = frames[4 * f + 3] & 0xFF;
    if ((w == 0) || (h == 0))
      return;
    graphics.drawRegion(img, frames[4 * f] & 0xFF, frames[4 * f + 1] & 0xFF, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
  }

  // Draws frame f with the clip of the whole game area.
  public final void paintFrame(int f, int x, int y) {
    graphics.setClip(0, 0, 128, 149);
    drawFrame(f, x, y);
  }
}
