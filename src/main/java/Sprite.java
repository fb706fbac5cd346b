/**
 * A block of the board. It falls into a column, rests there in a slot, lights up in a match and
 * flies off the top when launched. Blocks live in GameState.blocks and are taken from a pool.
 */
public final class Sprite
{
  public static final int FALLING = 0;
  public static final int LANDED = 1;
  public static final int LIT = 2;
  public static final int FLYING = 3;
  // The left x of each column.
  public static short[] columnX;
  // Per column, the milliseconds left of the light that a launch leaves behind.
  public static int[] columnGlow;

  public int row;
  public int offsetX;
  public int offsetY;
  public int x;
  // In sixteenths of a pixel, so that slow falls still move.
  public int y;
  public int color;
  public int state;
  // The block's value in the pool.
  public int index;
  GameState column;
  int slot;

  public static void load(int columns) {
    columnX = new short[columns];
    columnGlow = new int[columns];
    for (int c = 0; c < columns; c++)
      columnX[c] = (short)(GameState.boardX - 5 + 10 * c);
  }

  public final GameState getColumn() {
    return column;
  }

  public final int getSlot() {
    return slot;
  }

  public final void draw() {
    int top = y >> 4;
    Renderer.setClip(0, 37, 128, 112);
    Renderer.sprites[color].drawFrame(0, x, top);
    if (state == LIT) {
      Renderer.graphics.setColor(16777215);
      Renderer.graphics.drawRect(x, top, 9, 9);
      Renderer.graphics.drawRect(x + 1, top + 1, 7, 7);
    }
  }
}
