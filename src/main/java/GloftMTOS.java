import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the one canvas, which runs the game and hands itself to every sound
 * player as their listener.
 */
public final class GloftMTOS extends MIDlet
{
  public static MeteosCanvas instance;

  protected final void startApp() {
    if (instance == null)
      instance = new MeteosCanvas(this);
  }

  protected final void pauseApp() {
  }

  // The canvas's run loop calls this once running is false and the records are closed.
  public final void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }
}
