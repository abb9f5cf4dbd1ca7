/**
 * What CommandDispatcher reads a script call through. ctx is the script context the dispatcher
 * was handed (Menu passes the slot handle). A fixed-arity call with operands 0..n is read from
 * offset n down to offset 0; the variable-length calls (opcodes 15 and 17) read mode at 0, count
 * at 1 and their payload upward from 2. Every call ends with exactly one setResult or advance.
 */
public interface CommandStream {
  /** The int operand at offset off of the current call. */
  int readInt(int ctx, int off);

  /** The string operand at offset off of the current call; "" is a valid value. */
  String readString(int ctx, int off);

  /** Stores value as the call's result (at offset argc, just past its operands) and ends it. */
  void setResult(int ctx, int argc, int value);

  /** Ends a call that has no result; argc is the number of operands it read. */
  void advance(int ctx, int argc);

  /** Suspends ctx until it is released from outside; the advance that follows keeps the hold. */
  void hold(int ctx);

  /** Suspends ctx for ms milliseconds of real time; the advance that follows keeps the wait. */
  void setWait(int ctx, int ms);
}
