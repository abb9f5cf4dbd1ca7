/**
 * The connection object Midlet creates once at class load. Nothing in the game calls it, so it
 * holds no state and does no work.
 */
public class XConnection {
  public XConnection() {
  }
}
