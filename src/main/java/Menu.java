import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The script VM. load parses a text script (the format is in the README: numbered entries, game
 * calls h01..h32 with int and string operands, "if <query call> == n goto label", goto, end) into
 * a slot and returns the slot's handle. execute starts an entry; update runs the current slot
 * (the one activate chose) until its entry ends, holds or waits. Each game call goes to the one
 * CommandDispatcher by opcode (h01 is opcode 0), with the slot handle as the context it reads
 * operands through. A hold lasts until activate is called on the slot (GameCanvas.resumeScript
 * does that when the awaited action is done); a wait lasts its milliseconds of real time
 * (System.currentTimeMillis). GameCanvas.run drives update, so the VM has no thread of its own.
 */
public final class Menu implements CommandStream {
  /** Instruction codes below 0; a code of 0 or more is the opcode of a game call. */
  private static final int GOTO = -1;
  private static final int END = -2;
  /** How a call's result is tested: PLAIN is a call without a test. */
  private static final int PLAIN = 0;
  private static final int EQ = 1;
  private static final int NE = 2;

  /**
   * Operand types of each opcode in the order a script writes them ('i' int, 's' string), which
   * is the order CommandDispatcher reads them. null marks the variable-length calls (15, 17),
   * whose operands are all ints: mode, count, then the payload.
   */
  private static final String[] SIGNATURES = {
      "", "", "is", "i", "", "i", "ssi", "ssi",
      "", "i", "ii", "ii", "", "i", "s", null,
      "", null, "ii", "ii", "iiiiiiiii", "i", "iiiii", "i",
      "i", "ii", "iiiiiii", "i", "i", "is", "ii", "ii" };

  /** The one VM; isBusy is static and answers for it. */
  private static Menu vm;

  private final CommandDispatcher dispatcher;
  private Slot[] slots;
  private int current = -1;

  public Menu(GameCanvas canvas) {
    dispatcher = new CommandDispatcher(canvas, this);
    vm = this;
  }

  /** Empties the slot table. */
  public void init() {
    slots = new Slot[4];
    current = -1;
  }

  /** Nothing to start: GameCanvas.run calls update. */
  public void start() {
  }

  /**
   * Reads and parses the script resource at path into a free slot and returns its handle. The new
   * slot runs nothing until an entry is executed. flags is not used. A missing resource or a
   * syntax error throws IOException naming the line.
   */
  public int load(String path, int flags) throws IOException {
    InputStream in = getClass().getResourceAsStream(path);
    if (in == null) {
      throw new IOException("no script " + path);
    }
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try {
      byte[] chunk = new byte[512];
      int n;
      while ((n = in.read(chunk)) != -1) {
        buf.write(chunk, 0, n);
      }
    } finally {
      in.close();
    }
    Slot s = parse(path, decode(buf.toByteArray()));

    int handle = 0;
    while (handle < slots.length && slots[handle] != null) {
      handle++;
    }
    if (handle == slots.length) {
      Slot[] grown = new Slot[slots.length + 4];
      System.arraycopy(slots, 0, grown, 0, slots.length);
      slots = grown;
    }
    slots[handle] = s;
    return handle;
  }

  /** Pauses the slot where it is; activate resumes it. */
  public void stop(int slot) {
    Slot s = slot(slot);
    if (s != null) {
      s.stopped = true;
    }
  }

  /** Frees the slot; its handle may be given out again by load. */
  public void unload(int slot) {
    if (slot(slot) != null) {
      slots[slot] = null;
    }
  }

  /** Makes the slot the one update runs, resumes it if stopped and releases a hold on it. */
  public void activate(int slot) {
    current = slot;
    Slot s = slot(slot);
    if (s != null) {
      s.stopped = false;
      s.held = false;
    }
  }

  /**
   * Starts the entry numbered entry in the slot, dropping whatever the slot was running, holding
   * or waiting for. An entry the script does not have leaves the slot idle.
   */
  public void execute(int slot, int entry) {
    Slot s = slot(slot);
    if (s == null) {
      return;
    }
    Integer pc = (Integer) s.entries.get(new Integer(entry));
    s.pc = (pc == null) ? -1 : pc.intValue();
    s.held = false;
    s.waiting = false;
  }

  /**
   * Runs the current slot for a time slice of ms milliseconds (GameCanvas.run gives 10 each
   * frame). A slot that waits does nothing until its wait has passed in real time. Then calls run
   * until the entry ends, holds, waits, jumps back (a backward jump ends this update, so a loop
   * that polls a query runs once per update) or the slice is used up.
   */
  public void update(int ms) {
    Slot s = slot(current);
    if (s == null || s.stopped || s.held || s.pc < 0) {
      return;
    }
    long now = System.currentTimeMillis();
    if (s.waiting) {
      if (now < s.wakeAt) {
        return;
      }
      s.waiting = false;
    }
    long sliceEnd = now + ms;
    int handle = current;
    while (s.pc >= 0 && !s.held && !s.waiting && !s.stopped && slot(handle) == s) {
      int pc = s.pc;
      if (pc >= s.code.length) {
        s.pc = -1;
        return;
      }
      int[] insn = s.code[pc];
      int next = pc + 1;
      if (insn[0] == END) {
        s.pc = -1;
        return;
      }
      if (insn[0] == GOTO) {
        next = insn[3];
      } else {
        s.ended = false;
        s.result = 0;
        dispatcher.opcode = insn[0];
        dispatcher.dispatch(handle);
        if (!s.ended) {
          // The call neither advanced nor set a result: it is tried again on the next update.
          return;
        }
        if (insn[1] != PLAIN && ((s.result == insn[2]) == (insn[1] == EQ))) {
          next = insn[3];
        }
      }
      if (slot(handle) != s || s.pc != pc) {
        // The call unloaded the slot or executed another entry.
        return;
      }
      s.pc = next;
      if (next <= pc || System.currentTimeMillis() >= sliceEnd) {
        return;
      }
    }
  }

  /** True while the slot has an entry running, held or waiting. */
  public static boolean isBusy(int slot) {
    Menu m = vm;
    if (m == null) {
      return false;
    }
    Slot s = m.slot(slot);
    return s != null && s.pc >= 0;
  }

  /** Drops every slot; the VM is not used again. */
  public void release() {
    slots = new Slot[4];
    current = -1;
    if (vm == this) {
      vm = null;
    }
  }

  public int readInt(int ctx, int off) {
    Slot s = slots[ctx];
    return s.ints[s.pc][off];
  }

  public String readString(int ctx, int off) {
    Slot s = slots[ctx];
    return s.strings[s.pc][off];
  }

  public void setResult(int ctx, int argc, int value) {
    Slot s = slots[ctx];
    s.result = value;
    s.ended = true;
  }

  public void advance(int ctx, int argc) {
    slots[ctx].ended = true;
  }

  public void hold(int ctx) {
    slots[ctx].held = true;
  }

  /** The wait ends ms milliseconds of real time from now, whatever the frame rate. */
  public void setWait(int ctx, int ms) {
    Slot s = slots[ctx];
    s.waiting = true;
    s.wakeAt = System.currentTimeMillis() + ms;
  }

  private Slot slot(int handle) {
    if (slots == null || handle < 0 || handle >= slots.length) {
      return null;
    }
    return slots[handle];
  }

  /**
   * One loaded script and its run state. code[pc] is {opcode or GOTO/END, test, value, target
   * pc, line}; ints[pc] and strings[pc] hold a call's operands at the offsets
   * CommandDispatcher reads (a fixed-arity call's operands reversed, so offset n is the first one
   * written).
   */
  private static final class Slot {
    Hashtable entries = new Hashtable();
    int[][] code;
    int[][] ints;
    String[][] strings;
    int pc = -1;
    boolean stopped;
    boolean held;
    boolean waiting;
    boolean ended;
    /** System.currentTimeMillis at which a wait ends. */
    long wakeAt;
    int result;
  }

  /** UTF-8 to String by hand (1 to 3 byte sequences, which covers the BMP). */
  private static String decode(byte[] b) {
    StringBuffer out = new StringBuffer(b.length);
    int i = 0;
    while (i < b.length) {
      int c = b[i++] & 0xFF;
      if (c >= 0xE0 && i + 1 < b.length) {
        c = ((c & 0x0F) << 12) | ((b[i] & 0x3F) << 6) | (b[i + 1] & 0x3F);
        i += 2;
      } else if (c >= 0xC0 && i < b.length) {
        c = ((c & 0x1F) << 6) | (b[i++] & 0x3F);
      }
      out.append((char) c);
    }
    return out.toString();
  }

  private static Slot parse(String path, String text) throws IOException {
    Slot s = new Slot();
    Vector code = new Vector();
    Vector ints = new Vector();
    Vector strings = new Vector();
    Hashtable labels = new Hashtable();
    Vector jumps = new Vector();
    int line = 0;
    int pos = 0;
    while (pos < text.length()) {
      int eol = text.indexOf('\n', pos);
      if (eol < 0) {
        eol = text.length();
      }
      String src = text.substring(pos, eol);
      pos = eol + 1;
      line++;
      Vector t = tokens(src, path, line);
      int n = t.size();
      if (n == 0) {
        continue;
      }
      String w = (String) t.elementAt(0);
      int[] insn = null;
      if (n == 1 && w.length() > 1 && w.charAt(0) != '"' && w.endsWith(":")) {
        String name = w.substring(0, w.length() - 1);
        if (labels.put(name, new Integer(code.size())) != null) {
          throw error(path, line, "label " + name + " defined twice");
        }
      } else if (w.equals("entry")) {
        if (n != 2) {
          throw error(path, line, "entry takes one number");
        }
        if (s.entries.put(new Integer(number((String) t.elementAt(1), path, line)),
            new Integer(code.size())) != null) {
          throw error(path, line, "entry defined twice");
        }
      } else if (w.equals("end")) {
        if (n != 1) {
          throw error(path, line, "end takes nothing");
        }
        insn = new int[] { END, PLAIN, 0, 0, line };
      } else if (w.equals("goto")) {
        if (n != 2) {
          throw error(path, line, "goto takes one label");
        }
        insn = new int[] { GOTO, PLAIN, 0, 0, line };
        jumps.addElement(new Object[] { insn, t.elementAt(1) });
      } else if (w.equals("if")) {
        // if <call> <operands> (== | !=) <number> goto <label>
        if (n < 6 || !((String) t.elementAt(n - 2)).equals("goto")) {
          throw error(path, line, "if needs: if call == number goto label");
        }
        String test = (String) t.elementAt(n - 4);
        if (!test.equals("==") && !test.equals("!=")) {
          throw error(path, line, "if tests with == or !=");
        }
        insn = call(t, 1, n - 4, ints, strings, path, line);
        int op = insn[0];
        if (op != 0 && op != 1 && op != 4 && op != 16 && op != 31) {
          throw error(path, line, t.elementAt(1) + ": only h01, h02, h05, h17 and h32 return a result");
        }
        insn[1] = test.equals("==") ? EQ : NE;
        insn[2] = number((String) t.elementAt(n - 3), path, line);
        jumps.addElement(new Object[] { insn, t.elementAt(n - 1) });
      } else {
        insn = call(t, 0, n, ints, strings, path, line);
      }
      if (insn != null) {
        code.addElement(insn);
        if (insn[0] < 0) {
          ints.addElement(null);
          strings.addElement(null);
        }
      }
    }
    for (int i = 0; i < jumps.size(); i++) {
      Object[] j = (Object[]) jumps.elementAt(i);
      int[] insn = (int[]) j[0];
      Integer target = (Integer) labels.get(j[1]);
      if (target == null) {
        throw error(path, insn[4], "no label " + j[1]);
      }
      insn[3] = target.intValue();
    }
    s.code = new int[code.size()][];
    code.copyInto(s.code);
    s.ints = new int[ints.size()][];
    ints.copyInto(s.ints);
    s.strings = new String[strings.size()][];
    strings.copyInto(s.strings);
    return s;
  }

  /**
   * Parses the call t[from] with operands t[from+1 .. to-1], appends its operand arrays and
   * returns its instruction.
   */
  private static int[] call(Vector t, int from, int to, Vector ints, Vector strings, String path,
      int line) throws IOException {
    String name = (String) t.elementAt(from);
    int op = -1;
    for (int i = 0; i < CommandDispatcher.callNames.length; i++) {
      if (CommandDispatcher.callNames[i].equals(name)) {
        op = i;
      }
    }
    if (op < 0) {
      throw error(path, line, "unknown call " + name);
    }
    String sig = SIGNATURES[op];
    int argc = to - from - 1;
    if (sig != null && argc != sig.length()) {
      throw error(path, line, name + " takes " + sig.length() + " operands");
    }
    int[] iv = new int[argc];
    String[] sv = new String[argc];
    for (int k = 0; k < argc; k++) {
      String tok = (String) t.elementAt(from + 1 + k);
      boolean isString = tok.length() > 0 && tok.charAt(0) == '"';
      boolean wantString = sig != null && sig.charAt(k) == 's';
      if (isString != wantString) {
        throw error(path, line, name + " operand " + (k + 1) + " must be "
            + (wantString ? "a string" : "a number"));
      }
      int at = (sig == null) ? k : argc - 1 - k;
      if (isString) {
        sv[at] = tok.substring(1);
      } else {
        iv[at] = number(tok, path, line);
      }
    }
    if (sig == null) {
      // mode, count, then count payload entries: (id, kind, amount) for 15; (type, value) for 17,
      // with an amount after the value when the type is 2.
      int length = 2;
      int entries = 0;
      if (argc >= 2) {
        while (entries < iv[1] && length < argc) {
          length += (op == 15) ? 3 : (iv[length] == 2 ? 3 : 2);
          entries++;
        }
      }
      if (argc < 2 || entries != iv[1] || length != argc) {
        throw error(path, line, name + ": the count does not match the operands");
      }
    }
    ints.addElement(iv);
    strings.addElement(sv);
    return new int[] { op, PLAIN, 0, 0, line };
  }

  /**
   * Splits a line into words and strings; a string token keeps its opening quote as a marker
   * and has its escapes (\" \\ \n) resolved. # outside a string starts a comment.
   */
  private static Vector tokens(String src, String path, int line) throws IOException {
    Vector out = new Vector();
    int i = 0;
    int n = src.length();
    while (i < n) {
      char c = src.charAt(i);
      if (c == ' ' || c == '\t' || c == '\r' || c == '\uFEFF') {
        i++;
      } else if (c == '#') {
        break;
      } else if (c == '"') {
        StringBuffer b = new StringBuffer("\"");
        i++;
        while (true) {
          if (i >= n) {
            throw error(path, line, "unterminated string");
          }
          c = src.charAt(i++);
          if (c == '"') {
            break;
          }
          if (c == '\\' && i < n) {
            c = src.charAt(i++);
            if (c == 'n') {
              c = '\n';
            }
          }
          b.append(c);
        }
        out.addElement(b.toString());
      } else {
        int start = i;
        while (i < n && " \t\r\"#".indexOf(src.charAt(i)) < 0) {
          i++;
        }
        out.addElement(src.substring(start, i));
      }
    }
    return out;
  }

  private static int number(String tok, String path, int line) throws IOException {
    try {
      return Integer.parseInt(tok);
    } catch (NumberFormatException e) {
      throw error(path, line, "not a number: " + tok);
    }
  }

  private static IOException error(String path, int line, String message) {
    return new IOException(path + ":" + line + ": " + message);
  }
}
