import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A box of wrapped, marked-up text that GameMenu shows as its popup panel: the info texts of the
 * bag, shop, skill and quest pages and the full-screen message (kind 0), and the dialogue box
 * (kind 1).
 *
 * Markup in setText: `sH starts a heading (centred on its line, with a one-pixel shadow in the
 * second colour), `sR puts what follows at the right end of the line (the "+5" after a stat
 * name), `cRRGGBB switches the colour, `d goes back to the plain style and the text colour, and
 * \n starts a new line. Lines also wrap at the panel width, character by character.
 *
 * Positions are in pixels: lineHeight() is the height of one line, scrollOffset() the current
 * scroll and contentHeight() the largest scroll, both multiples of lineHeight(). So GameMenu's
 * "scrollOffset / lineHeight + 1 of contentHeight / lineHeight + 1" counts scroll steps, and the
 * getters never give a zero divisor.
 */
public final class MenuPanel {
    /**
     * Dialogue box: text is revealed revealSpeed characters per frame, page by page.
     */
    private static final int KIND_DIALOG = 1;
    /**
     * Confirm: the select key, 5 or the left soft key (the mask GameMenu enters its pages with).
     */
    private static final int CONFIRM_KEYS = 196640;
    private static final int UP_KEYS = 16388;
    private static final int DOWN_KEYS = 33024;

    private static final int LEFT = 0;
    private static final int CENTRE = 1;
    private static final int RIGHT = 2;

    public int width;
    /**
     * Panel height. The sliding banner of GameMenu moves up until it is this far above the screen.
     */
    public int height;
    private int textColor;
    private int shadowColor;
    /**
     * 0xAARRGGBB fill behind the text; alpha 0 leaves the background as it is.
     */
    private int background;
    /**
     * Pixels between two lines, added to the font height.
     */
    private int lineGap;
    private int revealSpeed;
    /**
     * 0: up and down scroll one line. 1: confirm turns the page, and update reports true on the
     * last page.
     */
    private int mode = 0;
    private boolean scrollable = false;

    // Laid-out text: segment i is segText[i], drawn at segX[i] from the panel's left edge in
    // segColor[i]. Line n holds segments lineStart[n] .. lineStart[n + 1] - 1, and charStart[n]
    // counts the characters before line n, for the reveal.
    private String[] segText = new String[0];
    private int[] segX = new int[0];
    private int[] segColor = new int[0];
    private boolean[] segHeading = new boolean[0];
    private int[] lineStart = {0};
    private int[] charStart = {0};
    private int lineCount = 0;

    private int offset = 0;
    /**
     * Characters of the current page shown so far (kind 1); other kinds show everything at once.
     */
    private int revealed = 0;

    /**
     * kind 0 is a text panel, kind 1 a dialogue box. textColor is the colour of plain text,
     * shadowColor the shadow under headings, background fills the panel (its alpha is honoured;
     * 0 fills nothing), and lineGap is the space between lines.
     */
    public MenuPanel(int kind, int width, int height, int textColor, int shadowColor, int background, int lineGap) {
        this(kind, width, height, textColor, shadowColor, background, lineGap, 0);
    }

    /**
     * As above, with the number of characters a dialogue box reveals each frame. 0 shows each
     * page at once.
     */
    public MenuPanel(int kind, int width, int height, int textColor, int shadowColor, int background, int lineGap, int revealSpeed) {
        this.width = width;
        this.height = height;
        this.textColor = textColor;
        this.shadowColor = shadowColor;
        this.background = background;
        this.lineGap = lineGap;
        this.revealSpeed = kind == KIND_DIALOG ? revealSpeed : 0;
    }

    /**
     * Lays out the text (markup as in the class comment) and goes back to the top.
     */
    public void setText(String text) {
        Vector texts = new Vector();
        Vector xs = new Vector();
        Vector colors = new Vector();
        Vector headings = new Vector();
        Vector aligns = new Vector();
        Vector lineStarts = new Vector();
        Vector charStarts = new Vector();
        lineStarts.addElement(new Integer(0));
        charStarts.addElement(new Integer(0));

        int color = textColor;
        int align = LEFT;
        boolean heading = false;
        StringBuffer run = new StringBuffer();
        int runWidth = 0;
        int lineWidth = 0;
        int lineChars = 0;
        int chars = 0;
        int lineFirst = 0;
        int length = text == null ? 0 : text.length();
        int i = 0;
        while (i <= length) {
            boolean endLine = false;
            boolean endRun = false;
            char c = 0;
            int skip = 1;
            if (i == length) {
                endLine = true;
            } else {
                c = text.charAt(i);
                if (c == '`' && i + 1 < length) {
                    char code = text.charAt(i + 1);
                    if (code == 's' && i + 2 < length) {
                        endRun = true;
                        skip = 3;
                    } else if (code == 'd') {
                        endRun = true;
                        skip = 2;
                    } else if (code == 'c' && i + 8 <= length) {
                        endRun = true;
                        skip = 8;
                    }
                } else if (c == '\n') {
                    endLine = true;
                } else if (c == '\r') {
                    i++;
                    continue;
                }
            }
            int cw = 0;
            if (!endLine && !endRun) {
                cw = ColorMath.charWidth(c);
                // Wrap before a character that would pass the right edge, unless the line is empty.
                if (lineWidth + runWidth + cw > width && lineWidth + runWidth > 0) {
                    endLine = true;
                    skip = 0;
                }
            }
            if (endLine || endRun) {
                if (run.length() > 0) {
                    texts.addElement(run.toString());
                    xs.addElement(new Integer(runWidth));
                    colors.addElement(new Integer(color));
                    headings.addElement(heading ? Boolean.TRUE : Boolean.FALSE);
                    aligns.addElement(new Integer(align));
                    lineWidth += runWidth;
                    lineChars += run.length();
                    run.setLength(0);
                    runWidth = 0;
                }
            }
            if (endRun) {
                char code = text.charAt(i + 1);
                if (code == 's') {
                    char style = text.charAt(i + 2);
                    align = style == 'H' ? CENTRE : style == 'R' ? RIGHT : LEFT;
                    heading = style == 'H';
                } else if (code == 'd') {
                    color = textColor;
                    align = LEFT;
                    heading = false;
                } else {
                    color = parseColor(text.substring(i + 2, i + 8), color);
                }
            }
            if (endLine) {
                placeLine(xs, aligns, lineFirst, texts.size());
                lineFirst = texts.size();
                chars += lineChars;
                lineChars = 0;
                lineWidth = 0;
                lineStarts.addElement(new Integer(lineFirst));
                charStarts.addElement(new Integer(chars));
            }
            if (!endLine && !endRun) {
                run.append(c);
                runWidth += cw;
            }
            i += skip;
        }

        int count = texts.size();
        segText = new String[count];
        segX = new int[count];
        segColor = new int[count];
        segHeading = new boolean[count];
        for (int n = 0; n < count; n++) {
            segText[n] = (String) texts.elementAt(n);
            segX[n] = ((Integer) xs.elementAt(n)).intValue();
            segColor[n] = ((Integer) colors.elementAt(n)).intValue();
            segHeading[n] = ((Boolean) headings.elementAt(n)).booleanValue();
        }
        lineCount = lineStarts.size() - 1;
        lineStart = new int[lineCount + 1];
        charStart = new int[lineCount + 1];
        for (int n = 0; n <= lineCount; n++) {
            lineStart[n] = ((Integer) lineStarts.elementAt(n)).intValue();
            charStart[n] = ((Integer) charStarts.elementAt(n)).intValue();
        }
        offset = 0;
        revealed = 0;
    }

    /**
     * Turns the widths in xs[first .. end) into x positions: left runs from the left edge, centred
     * runs around the middle and right runs up to the right edge, each group in text order.
     */
    private void placeLine(Vector xs, Vector aligns, int first, int end) {
        int[] groupWidth = new int[3];
        for (int n = first; n < end; n++)
            groupWidth[((Integer) aligns.elementAt(n)).intValue()] += ((Integer) xs.elementAt(n)).intValue();
        int[] groupX = {0, (width - groupWidth[CENTRE]) >> 1, width - groupWidth[RIGHT]};
        for (int n = first; n < end; n++) {
            int align = ((Integer) aligns.elementAt(n)).intValue();
            int w = ((Integer) xs.elementAt(n)).intValue();
            xs.setElementAt(new Integer(groupX[align]), n);
            groupX[align] += w;
        }
    }

    /**
     * Six hex digits RRGGBB; anything else keeps the current colour.
     */
    private static int parseColor(String hex, int current) {
        try {
            return Integer.parseInt(hex, 16);
        } catch (NumberFormatException e) {
            return current;
        }
    }

    /**
     * With true the panel draws small arrows at its right edge while there is text above or below
     * the shown lines. GameMenu draws its own scroll bar and always passes false.
     */
    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    /**
     * 0 scrolls by lines with up and down; 1 turns pages with the confirm key (the dialogue box).
     */
    public void setMode(int mode) {
        this.mode = mode;
        offset = 0;
        revealed = 0;
    }

    /**
     * Height of one line: the font height plus the line gap.
     */
    public int lineHeight() {
        return ColorMath.fontHeight + lineGap;
    }

    /**
     * The largest scroll offset: in mode 0 the lines that do not fit, in mode 1 the start of the
     * last page. 0 when everything fits.
     */
    public int contentHeight() {
        int rows = rowsShown();
        if (lineCount <= rows)
            return 0;
        if (mode == 1)
            return (lineCount - 1) / rows * rows * lineHeight();
        return (lineCount - rows) * lineHeight();
    }

    public int scrollOffset() {
        return offset;
    }

    /**
     * Lines that fit in the panel, at least 1.
     */
    private int rowsShown() {
        int rows = height / lineHeight();
        return rows < 1 ? 1 : rows;
    }

    /**
     * Characters on the page that starts at the current offset.
     */
    private int pageChars() {
        int first = offset / lineHeight();
        int last = first + rowsShown();
        if (last > lineCount)
            last = lineCount;
        if (first >= last)
            return 0;
        return charStart[last] - charStart[first];
    }

    /**
     * One frame of input. Mode 0: up and down scroll one line within 0 .. contentHeight(); the
     * result is false. Mode 1: while a dialogue page is still being revealed, confirm shows the
     * rest of it; on a shown page, confirm turns to the next page, and on the last page it
     * returns true: the dialogue is finished.
     */
    public boolean update() {
        if (mode == 1) {
            int pageLength = pageChars();
            if (revealSpeed > 0 && revealed < pageLength) {
                if (GameCanvas.isKeyJustPressed(CONFIRM_KEYS))
                    revealed = pageLength;
                else
                    revealed += revealSpeed;
                return false;
            }
            if (GameCanvas.isKeyJustPressed(CONFIRM_KEYS)) {
                if (offset < contentHeight()) {
                    offset += rowsShown() * lineHeight();
                    revealed = 0;
                    return false;
                }
                return true;
            }
            return false;
        }
        if (GameCanvas.isKeyJustPressed(UP_KEYS)) {
            offset -= lineHeight();
            if (offset < 0)
                offset = 0;
        } else if (GameCanvas.isKeyJustPressed(DOWN_KEYS)) {
            offset += lineHeight();
            if (offset > contentHeight())
                offset = contentHeight();
        }
        return false;
    }

    /**
     * Draws the background and the lines of the current page or scroll position with the panel's
     * top left at (x, y), clipped to the panel; the caller's clip is restored afterwards, and the
     * "more" triangle is drawn outside the panel under that clip.
     */
    public void paint(Graphics g, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(x, y, width, height);
        ColorMath.fillHighlight(g, x, y, width, height, background);

        int lh = lineHeight();
        int rows = rowsShown();
        int first = offset / lh;
        int budget = revealSpeed > 0 ? revealed : Integer.MAX_VALUE;
        for (int line = first; line < first + rows && line < lineCount; line++) {
            int lineY = y + (line - first) * lh + (lineGap >> 1);
            for (int n = lineStart[line]; n < lineStart[line + 1] && budget > 0; n++) {
                String s = segText[n];
                if (s.length() > budget)
                    s = s.substring(0, budget);
                budget -= s.length();
                ColorMath.drawOutlined(g, s, segColor[n], shadowColor, x + segX[n], lineY, segHeading[n] ? 256 : 0,
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setClip(clipX, clipY, clipW, clipH);

        // A small triangle just below the bottom right corner, in the margin of the box around
        // the panel, shows that more text follows: in mode 1 once the page is shown, in mode 0
        // when scrollable is set. Scrollable also marks text above with one above the top.
        boolean more = offset < contentHeight();
        boolean pageShown = revealSpeed <= 0 || revealed >= pageChars();
        int ax = x + width - 6;
        g.setColor(textColor & 0xffffff);
        if (more && (mode == 1 ? pageShown : scrollable))
            g.fillTriangle(ax, y + height + 1, ax + 5, y + height + 1, ax + 2, y + height + 4);
        if (scrollable && mode == 0 && offset > 0)
            g.fillTriangle(ax, y - 2, ax + 5, y - 2, ax + 2, y - 5);
    }
}
