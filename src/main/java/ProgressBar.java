import javax.microedition.lcdui.Graphics;

/**
 * The vertical scroll bar at the right edge of GameMenu's lists and info boxes. configure sets
 * its size and the number of positions; paint draws the groove with the thumb at a position and
 * leaves the thumb's middle in arrowX and arrowY, where GameMenu draws its pointer.
 */
public final class ProgressBar {
    private static final int GROOVE_COLOR = 15312736;
    private static final int THUMB_COLOR = 7287808;
    /**
     * The thumb is never shorter than this, however many positions there are.
     */
    private static final int MIN_THUMB = 3;

    private int thickness = 2;
    private int length = 1;
    private int visibleCount = 1;
    private int positionCount = 1;
    private int arrowX;
    private int arrowY;

    public ProgressBar() {
    }

    /**
     * thickness is the bar's width in pixels (GameMenu always passes 2), length its height,
     * positionCount the number of positions and visibleCount how many of them are in view at
     * once, which sets the thumb's share of the length: (2, 80, 1, 5) gives a 16 px thumb for
     * five bag rows, (2, 60, 3, 10) an 18 px thumb for ten quests seen three at a time.
     * positionCount below 1 counts as 1, and visibleCount is held to 1 .. positionCount.
     */
    public void configure(int thickness, int length, int visibleCount, int positionCount) {
        this.thickness = thickness < 1 ? 1 : thickness;
        this.length = length < 1 ? 1 : length;
        this.positionCount = positionCount < 1 ? 1 : positionCount;
        if (visibleCount < 1)
            visibleCount = 1;
        if (visibleCount > this.positionCount)
            visibleCount = this.positionCount;
        this.visibleCount = visibleCount;
    }

    /**
     * Length of the thumb in pixels.
     */
    private int thumbLength() {
        int thumb = length * visibleCount / positionCount;
        if (thumb < MIN_THUMB)
            thumb = MIN_THUMB;
        if (thumb > length)
            thumb = length;
        return thumb;
    }

    /**
     * Pixels from the top of the bar to the thumb for a position, which is held to
     * 0 .. positionCount - 1: the first position puts the thumb at the top, the last at the
     * bottom, the rest in even steps between.
     */
    public int thumbOffset(int position) {
        if (position < 0)
            position = 0;
        if (position > positionCount - 1)
            position = positionCount - 1;
        if (positionCount < 2)
            return 0;
        return (length - thumbLength()) * position / (positionCount - 1);
    }

    /**
     * Draws the bar with its top left at (x, y) and the thumb at position (see thumbOffset), then
     * sets arrowX and arrowY to the middle of the thumb. The clip is reset to the whole screen
     * first (the page boxes drawn before leave it on the box beside the bar), so the pointer
     * drawn next is not cut off either.
     */
    public void paint(Graphics g, int x, int y, int position) {
        int thumb = thumbLength();
        int top = thumbOffset(position);
        Overlay.resetClip(g);
        g.setColor(GROOVE_COLOR);
        g.fillRect(x, y, thickness, length);
        g.setColor(THUMB_COLOR);
        g.fillRect(x, y + top, thickness, thumb);
        arrowX = x + (thickness >> 1);
        arrowY = y + top + (thumb >> 1);
    }

    /**
     * x of the middle of the thumb as last painted.
     */
    public int arrowX() {
        return arrowX;
    }

    /**
     * y of the middle of the thumb as last painted.
     */
    public int arrowY() {
        return arrowY;
    }
}
