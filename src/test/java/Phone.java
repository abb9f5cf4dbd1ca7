import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Test helper: runs the MIDlet in MicroEmulator without a window, as the phone would. Each start
 * loads the game's classes afresh (MicroEmulator's own MIDlet class loader), so a second start is
 * a restart of the program; the record stores stay on disk under user.home between starts.
 * The game's static state is read and set by reflection through that loader.
 */
final class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
      RIGHT_SOFT = -7;

  private final Object midlet;
  private final Object canvas;

  private Phone(Object midlet, Object canvas) {
    this.midlet = midlet;
    this.canvas = canvas;
  }

  /** Gives this test JVM an empty phone: no record stores. Call once, before the first start. */
  static void freshHome(String name) {
    File home = new File("target/phone/" + name).getAbsoluteFile();
    delete(home);
    home.mkdirs();
    System.setProperty("user.home", home.getPath());
  }

  private static void delete(File f) {
    File[] children = f.listFiles();
    if (children != null) {
      for (File c : children) {
        delete(c);
      }
    }
    f.delete();
  }

  /**
   * Starts the MIDlet and returns once its canvas is on the screen. The MIDlet's class path is
   * target/classes then target/test-classes (MicroEmulator splits --appclasspath at the path
   * separator), so test data in src/test/resources is found as a resource, as the game's own is.
   */
  static Phone start() throws Exception {
    final String classes = new File("target/classes").getAbsolutePath() + File.pathSeparator
        + new File("target/test-classes").getAbsolutePath();
    Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--quiet", "--rms",
        "file", "--resizableDevice", "128", "160", "--appclasspath", classes, "Midlet"}));
    t.setDaemon(true);
    t.start();
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      Object m = org.microemu.MIDletBridge.getCurrentMIDlet();
      if (m != null && m.getClass().getName().equals("Midlet")) {
        Object shown = javax.microedition.lcdui.Display.getDisplay(
            (javax.microedition.midlet.MIDlet) m).getCurrent();
        if (shown != null && shown.getClass().getName().equals("GameCanvas")) {
          return new Phone(m, shown);
        }
        // Right after a stop, the emulator can clear the new MIDlet's screen as it brings up its
        // launcher for the old one; the canvas that startApp made is shown again.
        Field screen = m.getClass().getDeclaredField("screen");
        screen.setAccessible(true);
        if (shown == null && screen.get(null) != null && end - System.currentTimeMillis() < 15000) {
          javax.microedition.lcdui.Display.getDisplay((javax.microedition.midlet.MIDlet) m)
              .setCurrent((javax.microedition.lcdui.Displayable) screen.get(null));
        }
      }
      Thread.sleep(20);
    }
    throw new AssertionError("the MIDlet did not show its canvas");
  }

  /**
   * Ends the program as the exit entry does, and waits until it is gone and MicroEmulator has
   * brought up its launcher in its place (a start before that races the launcher).
   */
  void stop() throws Exception {
    set("GameCanvas", "running", false);
    long end = System.currentTimeMillis() + 10000;
    Object now;
    while (((now = org.microemu.MIDletBridge.getCurrentMIDlet()) == midlet || now == null)
        && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    Thread.sleep(500);
  }

  Class<?> type(String name) throws Exception {
    return Class.forName(name, true, midlet.getClass().getClassLoader());
  }

  private Field field(Class<?> c, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  /** A static field of one of the game's classes. */
  Object get(String cls, String name) throws Exception {
    return field(type(cls), name).get(null);
  }

  /** A field of a game object. */
  Object get(Object obj, String name) throws Exception {
    for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
      try {
        return field(c, name).get(obj);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  int i(String cls, String name) throws Exception {
    return ((Number) get(cls, name)).intValue();
  }

  int i(Object obj, String name) throws Exception {
    return ((Number) get(obj, name)).intValue();
  }

  void set(String cls, String name, Object value) throws Exception {
    field(type(cls), name).set(null, value);
  }

  void set(Object obj, String name, Object value) throws Exception {
    for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
      try {
        field(c, name).set(obj, value);
        return;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  /** Sprite.sprites[index]: 0 is the hero's body, the map's sprites follow from 3. */
  Object sprite(int index) throws Exception {
    return ((Object[]) get("Sprite", "sprites"))[index];
  }

  /** Calls a method (static when target is a class name) by name and argument count. */
  Object call(Object target, String name, Object... args) throws Exception {
    Class<?> c = target instanceof String ? type((String) target) : target.getClass();
    Object self = target instanceof String ? null : target;
    for (; c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
          m.setAccessible(true);
          // A method handle, not Method.invoke: after some calls Method.invoke makes an accessor
          // class, which MicroEmulator's class loader cannot load (IllegalAccessError).
          java.lang.invoke.MethodHandle h = java.lang.invoke.MethodHandles.lookup().unreflect(m);
          if (self != null) {
            h = h.bindTo(self);
          }
          try {
            return h.invokeWithArguments(args);
          } catch (Exception | Error e) {
            throw e;
          } catch (Throwable e) {
            throw new java.lang.reflect.UndeclaredThrowableException(e);
          }
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  Object canvas() {
    return canvas;
  }

  Object hero() throws Exception {
    return get("GameCanvas", "hero");
  }

  int state() throws Exception {
    return i("GameCanvas", "gameState");
  }

  /** Presses a key for a few frames and lets it go, as a player taps it. */
  void key(int code) throws Exception {
    hold(code, 120);
    Thread.sleep(120);
  }

  /**
   * Holds the key for ms, and at least until two frames have passed. The key events go through
   * MicroEmulator's event queue, which also runs paint(), so (as on a phone) a key never lands in
   * the middle of a frame; and a busy machine's slow frames cannot miss a tap.
   */
  void hold(int code, long ms) throws Exception {
    org.microemu.DisplayAccess d = display();
    d.keyPressed(code);
    long frame = ((Number) get("GameCanvas", "tickCount")).longValue();
    Thread.sleep(ms);
    await("two frames with the key down", 10000,
        () -> ((Number) get("GameCanvas", "tickCount")).longValue() > frame + 1);
    d.keyReleased(code);
  }

  /** The phone's key input: keyPressed and keyReleased, for a key held over several steps. */
  org.microemu.DisplayAccess display() {
    return org.microemu.MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet)
        .getDisplayAccess();
  }

  interface Check {
    boolean ok() throws Exception;
  }

  /** Waits until the check holds; fails after the timeout. */
  void await(String what, long ms, Check check) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (!check.ok()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
      }
      Thread.sleep(20);
    }
  }

  void awaitState(int s) throws Exception {
    await("state " + s, 20000, () -> state() == s);
  }

  /**
   * From a fresh start: reads the notice to its end, passes the title into a new game and taps
   * select through the opening until play (scene 4) has control and the opening's script has
   * ended (it marks its event completed; play shows for a frame before the opening starts).
   */
  void newGame() throws Exception {
    title();
    opening();
  }

  /** From a fresh start: reads the notice to its end and passes on to the title (scene 3). */
  void title() throws Exception {
    awaitState(31);
    while (i(canvas, "scrollY") < i(canvas, "maxScrollY")) {
      key(DOWN);
    }
    key(LEFT_SOFT);
    awaitState(23);
    key(LEFT_SOFT);
    awaitState(3);
  }

  /** Taps select from the title or the story intro until the opening has ended (see newGame). */
  void opening() throws Exception {
    await("play after the opening", 90000, () -> {
      if (state() == 4 && !(Boolean) get("GameCanvas", "controlLocked")
          && i(hero(), "completedCount") > 0
          && !(Boolean) call("Menu", "isBusy", ((int[]) get("GameCanvas", "scriptSlots"))[0])) {
        return true;
      }
      key(SELECT);
      return false;
    });
  }

  /**
   * Taps select until play (scene 4) has control again: no transition covering it, no script
   * running, no dialog or prompt waiting (select answers them, as a player taps through them).
   */
  void settle() throws Exception {
    await("play to have control", 60000, () -> {
      if (state() == 4 && !(Boolean) get("GameCanvas", "transitionActive")
          && !(Boolean) get("GameCanvas", "controlLocked")
          && !(Boolean) call("Menu", "isBusy", ((int[]) get("GameCanvas", "scriptSlots"))[0])) {
        return true;
      }
      key(SELECT);
      return false;
    });
  }

  /**
   * Changes the map as a door does (GameCanvas.requestMapChange: map, the hero's arrival point, the
   * music kept), waits until the new map is loaded with the hero at (x, y), and settles.
   */
  void changeMap(int map, int x, int y) throws Exception {
    Object before = get("Sprite", "sprites");
    call("GameCanvas", "requestMapChange", map, x, y, -1, false, false);
    await("map " + map, 20000, () -> {
      Object[] now = (Object[]) get("Sprite", "sprites");
      return now != null && now != before && state() != 22 && i(now[0], "x") == x
          && i(now[0], "y") == y;
    });
    settle();
  }

  /** Taps the key until the check holds; fails after 10 seconds. */
  void tapUntil(int code, String what, Check check) throws Exception {
    await(what, 10000, () -> {
      if (check.ok()) {
        return true;
      }
      key(code);
      return false;
    });
  }

  /** The text of the bubble (prompt or message) on the screen, lines joined; "" for none. */
  String bubble() throws Exception {
    if (!(Boolean) get("GameCanvas", "bubbleOpen")) {
      return "";
    }
    StringBuilder b = new StringBuilder();
    for (Object line : ((java.util.Vector<?>) get("GameCanvas", "bubbleLines"))) {
      b.append(line);
    }
    return b.toString();
  }
}
