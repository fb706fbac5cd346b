/**
 * Sprites drawn over the board: item 0 is the cursor frame, the others are effects. Effect type t
 * plays effectLengths[t] frames, listed at effectFrames[t * 8]. effectFlags[t] holds the frames
 * each one lasts in its low nibble, and bit 4 to slide right along the bar up to
 * MeteosCanvas.barEndX.
 */
public final class Hud
{
  public static Hud[] items;
  public static boolean[] visible;
  public static int count;
  // The marker of a taken block, drawn over item 0.
  public static Hud cursor;
  // 0 in play; 5 the cleared sequence and 6 the failed one once the end is decided.
  public static int state;
  public static int timer;
  public static byte[] effectLengths;
  public static short[] effectFrames;
  public static byte[] effectFlags;
  public boolean active;

  private final int sheet;
  private final int type;
  private int x;
  private int y;
  private final int startX;
  private int clipX;
  private int clipY;
  private int clipWidth;
  private int clipHeight;
  // With a clip box that follows the sprite, clipX and clipY are offsets from it.
  private final boolean clipFollows;
  private int step;
  private int loops;

  private Hud(int sheet, int type, int x, int y, boolean clipFollows, int loops) {
    this.sheet = sheet;
    this.type = type;
    this.x = x;
    this.y = y;
    this.startX = x;
    this.clipFollows = clipFollows;
    this.loops = loops;
    active = true;
  }

  public static void init() {
    items = new Hud[8];
    visible = new boolean[8];
    items[0] = new Hud(6, 0, 0, 0, true, -1);
    items[0].setClip(0, 0, 128, 149);
    count = 1;
    cursor = new Hud(6, 1, 0, 0, true, -1);
    cursor.setClip(0, 0, 128, 149);
    cursor.active = false;
    state = 0;
    timer = 0;
  }

  public static void clear() {
    items = null;
    visible = null;
    count = 0;
    cursor = null;
    state = 0;
    timer = 0;
  }

  private void setClip(int x, int y, int width, int height) {
    clipX = x;
    clipY = y;
    clipWidth = width;
    clipHeight = height;
  }

  // Takes the first free item after the cursor; with none free the effect is dropped.
  private static Hud add(Hud hud) {
    for (int i = 1; i < items.length; i++)
      if ((i >= count) || (!visible[i])) {
        items[i] = hud;
        visible[i] = true;
        if (i >= count)
          count = i + 1;
        return hud;
      }
    return hud;
  }

  // A lasting effect at x, y, clipped to a box of width by height that moves with it.
  public static void addEffect(int sheet, int type, int x, int y, int width, int height) {
    add(new Hud(sheet, type, x, y, true, -1)).setClip(0, 0, width, height);
  }

  // An effect at x, y that plays its frames loops times inside the given clip, then ends.
  public static void spawnEffect(int sheet, int type, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int loops) {
    add(new Hud(sheet, type, x, y, false, loops)).setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public final int getX() {
    return x;
  }

  public final int getY() {
    return y;
  }

  public final void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  // Draws the current frame, then moves the animation on by one frame.
  public final void draw() {
    int frames = effectLengths[type];
    int hold = effectFlags[type] & 0xF;
    int frame = effectFrames[type * 8 + step / hold % frames];
    if (clipFollows)
      Renderer.setClip(x + clipX, y + clipY, clipWidth, clipHeight);
    else
      Renderer.setClip(clipX, clipY, clipWidth, clipHeight);
    Renderer.sprites[sheet].drawFrame(frame, x, y);
    if ((effectFlags[type] & 0x10) != 0) {
      x += 2;
      if (x > MeteosCanvas.barEndX)
        x = startX;
    }
    if (++step >= frames * hold) {
      step = 0;
      if ((loops > 0) && (--loops == 0)) {
        for (int i = 1; i < count; i++)
          if (items[i] == this)
            visible[i] = false;
      }
    }
  }
}
