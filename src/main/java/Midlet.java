/*
 * Entry point of the MIDP application: startApp builds the game canvas once, shows it and runs it
 * on its own thread, and destroyApp clears the display and drops the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
  private static XConnection connection = new XConnection();
  private static GameCanvas screen;

  public static Midlet instance;

  public Midlet() {
    Midlet.instance = this;
  }

  public void startApp() {
    // A later startApp call, such as after a pause, finds screen already set and does nothing.
    if (screen == null) {
      screen = new GameCanvas();
      Display.getDisplay(this).setCurrent(screen);
      new Thread(screen).start();
      return;
    }
  }

  public void pauseApp() {
    notifyPaused();
  }

  public void destroyApp(boolean unconditional) {
    Display.getDisplay(this).setCurrent(null);
    notifyDestroyed();
    screen = null;
  }

} // end class Midlet
