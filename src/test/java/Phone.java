import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in the emulator inside this JVM and reaches its classes through the MIDlet's
 * class loader. Once the boot has run, the test takes over the frames: the canvas is taken off the
 * display, so that its own thread no longer paints, and frame() calls its paint.
 */
final class Phone
{
  static ClassLoader loader;
  static Canvas canvas;
  static MIDlet midlet;
  static Image screen;

  static void start() throws Exception {
    Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "src/main/jad/GloftMTOS.jad", "GloftMTOS"});
    for (int i = 0; (i < 200) && (MIDletBridge.getCurrentMIDlet() == null); i++)
      Thread.sleep(50);
    midlet = MIDletBridge.getCurrentMIDlet();
    loader = midlet.getClass().getClassLoader();
    for (int i = 0; (i < 200) && (!get("MeteosCanvas", "screenState").equals(1)); i++)
      Thread.sleep(50);
    canvas = (Canvas)get("GloftMTOS", "instance");
    screen = Image.createImage(176, 220);
    Display.getDisplay(midlet).setCurrent(new Form(""));
    Thread.sleep(300);
    // The hide's redraw frames, after which keys are taken.
    frames(8);
  }

  static Field field(String type, String name) throws Exception {
    Field f = loader.loadClass(type).getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  static Object get(String type, String name) throws Exception {
    return field(type, name).get(null);
  }

  static int num(String type, String name) throws Exception {
    return ((Number)get(type, name)).intValue();
  }

  static void set(String type, String name, Object value) throws Exception {
    field(type, name).set(null, value);
  }

  // Calls the static method of that name and argument count.
  static Object call(String type, String name, Object... args) throws Exception {
    for (Method m : loader.loadClass(type).getDeclaredMethods())
      if (m.getName().equals(name) && (m.getParameterTypes().length == args.length)) {
        m.setAccessible(true);
        return m.invoke(null, args);
      }
    throw new NoSuchMethodException(name);
  }

  // One frame of the game, 56 ms of game time after the last.
  static void frame() throws Exception {
    set("MeteosCanvas", "lastPaintTime", ((Long)get("MeteosCanvas", "lastPaintTime")) - 56L);
    Method paint = loader.loadClass("MeteosCanvas").getMethod("paint", Graphics.class);
    paint.invoke(canvas, screen.getGraphics());
  }

  static void frames(int n) throws Exception {
    for (int i = 0; i < n; i++)
      frame();
  }

  // Presses and releases a key, a frame each.
  static void press(int... keys) throws Exception {
    for (int key : keys) {
      canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, key);
      frame();
      canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, key);
      frame();
    }
  }

  // Runs frames until the static int field holds the value, at most n.
  static boolean until(String type, String name, int value, int n) throws Exception {
    for (int i = 0; i < n; i++) {
      if (num(type, name) == value)
        return true;
      frame();
    }
    return num(type, name) == value;
  }

  static int pixel(int x, int y) {
    int[] rgb = new int[1];
    screen.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }
}
