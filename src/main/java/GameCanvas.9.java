import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that switches between the map view and a set of paid-unlock screens. Text is
 * laid out around x = 64 on a 128-pixel-wide area, with soft-key labels on the bottom row at y =
 * 159.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    private static int[] tempPair = new int[2];
    private byte[] actionQueue;
    private int actionQueueWriteIndex;
    private static Image backgroundImage;
    public static final Font font;
    private static int lineHeight;
    public static final int cellSize;
    public static int cameraX1;
    private static int cameraX2;
    private static int cameraY;
    private static int payState;
    private static boolean isEnding;
    private static String[] messageLines;
    private static String[] menuItems;
    private static int purchaseModeCursor;
    private static String currentPayCode;
    private static String currentChannel;
    private static String baseChannelCode;
    private static String enteredCode;
    private static String firstPurchaseCode;
    private static String doubleExpCode;
    private static String hintText;
    private static String petLoyaltyCode;
    private static String petWarehouseCode;
    private static String cancelText;
    private static byte nextAction;
    private static String[] menuLabels3;
    private static byte[] menuItemTypes;
    private static byte maxSends;
    private static byte sentTotal;
    private static boolean detailOpen;
    private static int endTimer;
    private static int detailCursor;
    private static String[] detailLines;
    private static int detailLineCount;
    private static int exitPromptState;
    private static byte activeIndex;
    private static byte[] sentCounts;
    private static byte[] targetCounts;
    public static byte[] ownedFlags;

    /**
     * Each frame first handles keys, then draws. The draw pass can change payState as well: state
     * 0 becomes 100 while it is drawn. When isEnding is true, payState picks the purchase screen.
     * Otherwise exitPromptState handles the map-side prompt.
     */
    private void updateAndDraw(Graphics g) {
        if (isEnding) {
            switch (payState) {
                case -1:
                    // A nonzero first or last entry of sentCounts means a split purchase is
                    // already under way. The mode choice is skipped and that mode's page opens
                    // directly: the first entry leads to 20, the last entry to 10.
                    if (sentCounts[0] != 0 || sentCounts[sentCounts.length - 1] != 0) {
                        if (sentCounts[0] != 0) {
                            payState = 20;
                            // The cursor is kept in step with the mode. Cursor 0 goes with the
                            // 10/11 screens and cursor 1 with the 20/21 screens, and state 2
                            // relies on this pairing to return to the right page.
                            purchaseModeCursor = 1;
                            break;
                        } else if (sentCounts[sentCounts.length - 1] != 0) {
                            payState = 10;
                            purchaseModeCursor = 0;
                            break;
                        } else {
                            break;
                        }
                    } else {
                        if (isKeyPressed(49412)) {
                            // With two options, 1 - cursor flips between 0 and 1.
                            purchaseModeCursor = 1 - purchaseModeCursor;
                        } else if (isKeyPressed(0x40000)) {
                            isEnding = false;
                            exitPromptState = -2;
                            showBubble(menuItems[1], 1);
                        } else if (isKeyPressed(196640)) {
                            if (purchaseModeCursor == 0) {
                                payState = 10;
                            } else {
                                payState = 20;
                            }
                        }
                    }
                    break;
                case 1:
                    if (!anyKeyPressed()) {
                        break;
                    }
                    menuItems = null;
                    setScene(4);
                    break;
                // State 2 either goes back to the page chosen by the cursor, or retries by
                // re-entering state 0 with the base code and cancelText as the channel.
                case 2:
                    if (isKeyPressed(0x40000)) {
                        if (purchaseModeCursor == 0) {
                            payState = 10;
                            break;
                        } else {
                            payState = 20;
                            break;
                        }
                    } else if (isKeyPressed(196640)) {
                        payState = 0;
                        currentPayCode = baseChannelCode;
                        currentChannel = cancelText;
                        break;
                    } else {
                        break;
                    }
                // States 10 and 20 are information pages. Confirm moves them to 11 or 21. Once the
                // send cap is reached (sentTotal >= maxSends with maxSends > 0), confirm goes
                // straight to state 0 and skips the count page.
                case 10:
                case 20:
                    if (isKeyPressed(0x40000)) {
                        isEnding = false;
                        exitPromptState = -2;
                        showBubble(menuItems[1], 1);
                    } else if (isKeyPressed(196640)) {
                        if (sentTotal >= maxSends && maxSends > 0) {
                            payState = 0;
                        } else {
                            payState += 1;
                        }
                    }
                    break;
                case 11:
                case 21:
                    if (isKeyPressed(0x40000)) {
                        // From 11 or 21, back returns to the matching page, 10 or 20.
                        payState -= 1;
                    } else if (isKeyPressed(196640)) {
                        // Confirm here starts the send by entering state 0 with baseChannelCode as
                        // the pay code.
                        payState = 0;
                        currentPayCode = baseChannelCode;
                        currentChannel = cancelText;
                    }
                    break;
            }
        } else {
            // Case 1 falls into default, which only breaks. Both cases reopen the purchase flow at
            // payState -1 with cursor 0.
            switch (exitPromptState) {
                case -2:
                    if (isKeyPressed(0x40000)) {
                        menuItems = null;
                        setScene(4);
                        exitPromptState = 1;
                    } else if (isKeyPressed(196640)) {
                        isEnding = true;
                        payState = -1;
                        purchaseModeCursor = 0;
                        currentPayCode = baseChannelCode;
                    }
                    break;
                case 1:
                    if (isKeyPressed(0x40000)) {
                        exitPromptState = -2;
                        showBubble(menuItems[1], 1);
                    } else if (isKeyPressed(196640)) {
                        isEnding = true;
                        payState = -1;
                        purchaseModeCursor = 0;
                        currentPayCode = baseChannelCode;
                    }

                default:
                    break;
            }

        }

        if (isEnding) {
            fillScreen(g, 0);
            g.setColor(0xffffff);
            g.setFont(font);
            switch (payState) {
                case -1:
                    // Text uses anchor 17 (TOP | HCENTER), so every x of 64 is a centre line.
                    drawConfirmKeys(g);
                    if (sentCounts[0] != 0 || sentCounts[sentCounts.length - 1] != 0) {
                        break;
                    } else {
                        g.setColor(2236962);
                        // The highlight bar is 40 pixels tall and covers an option's title and its
                        // price line. Cursor 0 gives y = 48 and cursor 1 gives y = 88.
                        g.fillRect(2, 50 + (40 * purchaseModeCursor) - 2, 124, 40);
                        g.setColor(16711680);
                        g.drawString("\u9009\u62e9\u8d2d\u4e70\u65b9\u5f0f", 64, 30, 17);
                        g.setColor(16777215);
                        g.drawString("\u4e00\u6b21\u6027\u8d2d\u4e70", 64, 50, 17);
                        g.drawString("\u5206\u6b21\u8d2d\u4e70", 64, 90, 17);
                        // When maxSends is 0 or less there is no cap, and the fixed amounts of 6
                        // and 8 are shown. With a cap, the shown amount is the remaining allowance
                        // clamped to those limits. For example, maxSends 10 and sentTotal 7 give k
                        // = 3, so both lines show 3.
                        if (sentTotal >= maxSends && maxSends > 0) {
                            g.drawString("\u514d\u8d39", 64, 70, 17);
                            g.drawString("\u514d\u8d39", 64, 110, 17);
                            return;
                        } else if (maxSends > 0) {
                            int k = (maxSends - sentTotal);
                            g.drawString("\u5171\u9700" + ((k < 6) ? k : 6) + "\u5143", 64, 70, 17);
                            g.drawString("\u5171\u9700" + ((k < 8) ? k : 8) + "\u5143", 64, 110, 17);
                            return;
                        } else {
                            g.drawString("\u5171\u97006\u5143", 64, 70, 17);
                            g.drawString("\u5171\u97008\u5143", 64, 110, 17);
                            return;
                        }
                    }
                case 1:
                    g.drawString("\u5267\u60c5\u5f00\u542f\u6210\u529f", 64, 50, 17);
                    g.drawString("\u795d\u60a8\u6e38\u620f\u6109\u5feb", 64, 90, 17);
                    drawConfirmKeys(g);
                    break;
                // Drawing state 0 rewrites it to 100. State 0 therefore lasts at most one frame,
                // and a check for 0 made after this draw no longer sees it.
                case 0:
                case 100:
                    if (sentTotal >= maxSends && maxSends > 0) {
                        g.drawString("\u8bf7\u7a0d\u5019", 64, 70, 17);
                    } else {
                        g.drawString("\u53d1\u9001\u4e2d,\u8bf7\u7a0d\u5019", 64, 70, 17);
                    }
                    payState = 100;
                    break;
                case 2:
                    if (sentTotal >= maxSends && maxSends > 0) {
                        g.drawString("\u5f00\u542f\u5931\u8d25", 64, 50, 17);
                        g.drawString("\u518d\u6b21\u5f00\u542f?", 64, 90, 17);
                    } else {
                        g.drawString("\u53d1\u9001\u5931\u8d25", 64, 50, 17);
                        g.drawString("\u518d\u6b21\u53d1\u9001?", 64, 90, 17);
                    }
                    drawConfirmKeys(g);
                    break;
                case 10:
                    drawPageKeys(g);
                    g.drawString("\u8d44\u8d39\u8bf4\u660e:\u4E00\u6B21\u6027", 64, 30, 17);
                    g.drawString("\u8d2d\u4E70\u5B8C\u6574\u6E38\u620F\u5267\u60C5", 64, 50, 17);
                    if (sentTotal >= maxSends && maxSends > 0) {
                        g.drawString("\u60a8\u5df2\u8fbe\u6d88\u8d39\u4e0a\u7ebf", 64, 70, 17);
                        g.setColor(16711680);
                        g.drawString("\u4e3a\u60a8\u514d\u8d39\u5f00\u542f", 64, 90, 17);
                    } else {
                        // Each message counts as 2 when enteredCode equals currentPayCode, and as
                        // 1 otherwise. The message count is the amount divided by this price using
                        // integer division. For example, an amount of 6 at price 2 gives 3
                        // messages.
                        int pricePerSms = 1;
                        if (enteredCode.equals(currentPayCode)) {
                            pricePerSms = 2;
                        }

                        if (maxSends > 0) {
                            int k = (maxSends - sentTotal);
                            g.drawString("\u9700\u652f\u4ed8\u4fe1\u606f\u8d39" + ((k < 6) ? k : 6) + "\u5143", 64, 70, 17);
                            g.setColor(16711680);
                            g.drawString("\u9700\u53d1\u9001" + ((k < 6) ? k : 6) / pricePerSms + "\u6761\u77ed\u4fe1", 64, 90, 17);
                            g.drawString(pricePerSms + "\u5143/\u6761(\u4e0d\u542b\u4fe1\u606f\u8d39)", 64, 110, 17);
                        } else {
                            g.drawString("\u9700\u652f\u4ed8\u4fe1\u606f\u8d396\u5143", 64, 70, 17);
                            g.setColor(16711680);
                            g.drawString("\u9700\u53d1\u9001" + 6 / pricePerSms + "\u6761\u77ed\u4fe1", 64, 90, 17);
                            g.drawString(pricePerSms + "\u5143/\u6761(\u4e0d\u542b\u4fe1\u606f\u8d39)", 64, 110, 17);
                        }
                    }
                    break;
                case 11:
                    drawConfirmKeys(g);
                    int smsPrice = 1;
                    if (enteredCode.equals(currentPayCode)) {
                        smsPrice = 2;
                    }

                    if (maxSends > 0) {
                        g.drawString("\u5df2\u6210\u529f\u53d1\u9001" + (sentCounts[(sentCounts.length - 1)] / smsPrice) + "\u6761", 64, 30, 17);
                        g.drawString("\u7acb\u5373\u53d1\u9001?", 64, 110, 17);
                        g.setColor(16711680);
                        // The remaining amount is the smaller of the cap allowance and what is
                        // still missing for the last sentCounts slot. For example, maxSends 10 and
                        // sentTotal 6 give 4; target 6 with 4 sent gives 2; the minimum is 2,
                        // which at price 2 is 1 message.
                        int k = maxSends - sentTotal;
                        int i = targetCounts[sentCounts.length - 1] - sentCounts[sentCounts.length - 1];
                        g.drawString("\u8fd8\u9700" + ((k < i) ? k : i) / smsPrice + "\u6761,\u5373\u53ef\u83b7", 64, 50, 17);
                        g.drawString("\u5f97\u5b8c\u6574\u6e38\u620f\u5267\u60c5", 64, 70, 17);
                        g.drawString(smsPrice + "\u5143/\u6761(\u4e0d\u542b\u4fe1\u606f\u8d39)", 64, 90, 17);
                    } else {
                        g.drawString("\u5df2\u6210\u529f\u53d1\u9001" + (sentCounts[(sentCounts.length - 1)] / smsPrice) + "\u6761", 64, 30, 17);
                        g.drawString("\u7acb\u5373\u53d1\u9001?", 64, 110, 17);
                        g.setColor(16711680);
                        g.drawString("\u8fd8\u9700" + (targetCounts[sentCounts.length - 1] - sentCounts[sentCounts.length - 1]) / smsPrice + "\u6761,\u5373\u53ef\u83b7", 64, 50, 17);
                        g.drawString("\u5f97\u5b8c\u6574\u6e38\u620f\u5267\u60c5", 64, 70, 17);
                        g.drawString(smsPrice + "\u5143/\u6761(\u4e0d\u542b\u4fe1\u606f\u8d39)", 64, 90, 17);
                    }
                    break;

                case 20:
                    drawPageKeys(g);
                    g.setColor(16777215);
                    if (sentTotal >= maxSends && maxSends > 0) {
                        g.drawString("\u8d44\u8d39\u8bf4\u660e:\u5206\u6b21", 64, 30, 17);
                        g.drawString("\u8d2d\u4e70\u6e38\u620f\u5267\u60c5", 64, 50, 17);
                        g.drawString("\u60a8\u5df2\u8fbe\u6d88\u8d39\u4e0a\u7ebf", 64, 70, 17);
                        g.setColor(16711680);
                        g.drawString("\u4e3a\u60a8\u514d\u8d39\u5f00\u542f", 64, 90, 17);
                    } else {
                        int pricePerSms = 1;
                        if (enteredCode.equals(currentPayCode)) {
                            pricePerSms = 2;
                        }

                        if (maxSends > 0) {
                            int k = (maxSends - sentTotal);
                            // In split mode, one step costs at most targetCounts[activeIndex]. The
                            // remaining cap allowance can lower that amount further.
                            k = (k < targetCounts[activeIndex]) ? k : (int) targetCounts[activeIndex];
                            g.drawString("\u8d44\u8d39\u8bf4\u660e:\u5206\u6b21\u8d2d", 64, 30, 17);
                            g.drawString("\u4E70\u5267\u60c5,\u672c\u6B21\u9700\u652F", 64, 50, 17);
                            g.drawString("\u4ED8\u4FE1\u606F\u8D39" + k + "\u5143", 64, 70, 17);
                            g.setColor(16711680);
                            g.drawString("\u9700\u53d1\u9001" + (k / pricePerSms) + "\u6761\u77ed\u4fe1", 64, 90, 17);
                            g.drawString(pricePerSms + "\u5143/\u6761(\u4e0d\u542b\u4fe1\u606f\u8d39)", 64, 110, 17);
                        } else {
                            g.drawString("\u8d44\u8d39\u8bf4\u660e:\u5206\u6b21\u8d2d", 64, 30, 17);
                            g.drawString("\u4E70\u5267\u60c5,\u672c\u6B21\u9700\u652F", 64, 50, 17);
                            g.drawString("\u4ED8\u4FE1\u606F\u8D39" + targetCounts[activeIndex] + "\u5143", 64, 70, 17);
                            g.setColor(16711680);
                            g.drawString("\u9700\u53d1\u9001" + targetCounts[activeIndex] / pricePerSms + "\u6761\u77ed\u4fe1", 64, 90, 17);
                            g.drawString(pricePerSms + "\u5143/\u6761(\u4e0d\u542b\u4fe1\u606f\u8d39)", 64, 110, 17);
                        }
                    }
                    break;

                case 21:
                    drawConfirmKeys(g);

                    int unitPrice = 1;
                    if (enteredCode.equals(currentPayCode)) {
                        unitPrice = 2;
                    }

                    if (maxSends > 0) {
                        g.drawString("\u5df2\u6210\u529f\u53d1\u9001" + (sentCounts[activeIndex] / unitPrice) + "\u6761", 64, 30, 17);
                        g.drawString("\u7acb\u5373\u53d1\u9001?", 64, 110, 17);
                        g.setColor(16711680);
                        // This is the same calculation as state 11, but for the slot at
                        // activeIndex instead of the last slot.
                        int k = maxSends - sentTotal;
                        int i = targetCounts[activeIndex] - sentCounts[activeIndex];
                        g.drawString("\u8fd8\u9700" + ((k < i) ? k : i) / unitPrice + "\u6761,\u5373\u53ef\u83b7", 64, 50, 17);
                        g.drawString("\u5f97\u540e\u7eed\u6e38\u620f\u5267\u60c5", 64, 70, 17);
                        g.drawString(unitPrice + "\u5143/\u6761(\u4e0d\u542b\u4fe1\u606f\u8d39)", 64, 90, 17);
                    } else {
                        g.drawString("\u5df2\u6210\u529f\u53d1\u9001" + (sentCounts[activeIndex] / unitPrice) + "\u6761", 64, 30, 17);
                        g.drawString("\u7acb\u5373\u53d1\u9001?", 64, 110, 17);
                        g.setColor(16711680);
                        g.drawString("\u8fd8\u9700" + (targetCounts[activeIndex] - sentCounts[activeIndex]) / unitPrice + "\u6761,\u5373\u53ef\u83b7", 64, 50, 17);
                        g.drawString("\u5f97\u540e\u7eed\u6e38\u620f\u5267\u60c5", 64, 70, 17);
                        g.drawString(unitPrice + "\u5143/\u6761(\u4e0d\u542b\u4fe1\u606f\u8d39)", 64, 90, 17);
                    }
                    break;
            }
        } else {
            drawMap(cameraX2, cameraY);
            Sprite.drawAll(g, cameraX2, cameraY);
        }
    }

    private static void drawConfirmKeys(Graphics g) {
        // Anchor 36 is BOTTOM | LEFT and anchor 40 is BOTTOM | RIGHT, which pins the two labels to
        // the lower corners.
        g.drawString("\u786E\u5B9A", 1, 159, 36);
        g.drawString("\u8FD4\u56DE", 127, 159, 40);
    }


    private static void drawPageKeys(Graphics g) {
        g.drawString("\u7FFB\u9875", 1, 159, 36);
        g.drawString("\u8FD4\u56DE", 127, 159, 40);
    }

    /**
     * Item shop drawn over the map. endTimer is the highlighted row. When detailOpen is true, the
     * chosen item's detail box is shown instead of the list.
     */
    private static void drawItemMenu(Graphics g) {
        drawMap(cameraX2, cameraY);
        Sprite.drawAll(g, cameraX2, cameraY);
        int itemCount;
        int k;
        if (detailOpen) {
            int offset = 0;
            // detailLines[0] is the title, drawn in its own 20-pixel frame. The remaining lines go
            // in a second frame that is 20 pixels per line.
            int lineCount = detailLineCount - 1;
            // Frames are 8 cells plus 6 pixels wide. They start 4 cells plus 3 pixels left of x =
            // 64, so they are centred on it.
            GameMenu.drawFrame(g, 64 - (cellSize << 2) - 3, 50, (cellSize << 3) + 6, 20);
            g.setFont(font);
            g.setColor(7287808);
            g.drawString(detailLines[0], 64, 52, 17);
            // draw frame
            GameMenu.drawFrame(g, 64 - (cellSize << 2) - 3, 70, (cellSize << 3) + 6, lineCount * 20);
            // draw description lines
            g.setColor(0);
            for (int i = 0; i < lineCount; ++i) {
                g.drawString(detailLines[1 + i], 64, 82 + i * 20 - 10, 17);
            }
        } else {
            itemCount = menuItemTypes.length;
            // Together these two lines give itemCount * 10, which is half the list height, so the
            // list is centred on y = 80. For example, 5 items give 20 * 2 + 10 = 50, a frame top
            // of 80 - 50 - 3 = 27, and a frame height of 5 * 20 + 6 = 106.
            k = 20 * (itemCount >> 1);
            k += (itemCount % 2) * 10;

            GameMenu.drawFrame(g, 64 - (cellSize << 2) - 3, 80 - k - 3, (cellSize << 3) + 6, itemCount * 20 + 6);
            g.setFont(font);
            for (int i = 0; i < itemCount; ++i) {
                if (endTimer == i) {
                    g.setColor(10447671);
                    g.fillRect(64 - (cellSize << 2) + 2, 80 - k + i * 20 + 1, (cellSize << 3) - 4, lineHeight + 2);
                    g.setColor(16777121);
                } else {
                    g.setColor(7287808);
                }

                g.drawString(menuLabels3[i], 64, 80 - k + 2 + i * 20, 17);
            }
        }


        if (detailOpen) {
            if (isKeyPressed(0x40000)) {
                detailOpen = false;
            } else if (isKeyPressed(196640)) {
                isEnding = true;
                payState = -1;
                // Confirm in the detail box starts the purchase flow at payState -1. The item type
                // then chooses nextAction and the channel string.
                switch (menuItemTypes[endTimer]) {
                    case 0:
                        nextAction = 0;
                        currentPayCode = baseChannelCode;
                        currentChannel = firstPurchaseCode;
                        break;
                    case 1:
                        // An ownedFlags value of -1 marks the item as already held. In that case
                        // the flow is entered with payState -2 and messageLines set, and no
                        // channel is chosen.
                        if (ownedFlags[1] == -1) {
                            messageLines = new String[]{"\u60A8\u5DF2\u62E5\u6709\u53CC\u500D\u7ECF\u9A8C", "\u65E0\u9700\u8D2D\u4E70"};
                            payState = -2;
                        } else {
                            nextAction = 1;
                            currentPayCode = baseChannelCode;
                            currentChannel = doubleExpCode;
                        }
                        break;
                    case 2:
                        nextAction = 4;
                        currentPayCode = baseChannelCode;
                        currentChannel = hintText;
                        break;
                    case 3:
                        break;
                    case 4:
                        if (EntityManager.getCurrentPet() == null) {
                            messageLines = new String[]{"\u60A8\u5F53\u524D\u6CA1\u6709\u5E26\u4EFB\u4F55", "\u5BA0\u7269,\u65E0\u9700\u8D2D\u4E70"};
                            payState = -2;
                        } else if (EntityManager.getCurrentPet().loyalty >= 7) {
                            messageLines = new String[]{"\u60A8\u5F53\u524D\u5BA0\u7269\u5DF2\u8FBE\u5230", "\u6700\u9AD8\u5FE0\u8BDA,\u65E0\u9700\u8D2D\u4E70"};
                            payState = -2;
                        } else {
                            nextAction = 6;
                            currentPayCode = baseChannelCode;
                            currentChannel = petLoyaltyCode;
                        }
                        break;
                    case 5:
                        if (ownedFlags[8] == -1) {
                            messageLines = new String[]{"\u60A8\u5DF2\u5F00\u542F\u5168\u90E8\u5BA0\u7269", "\u4ED3\u5E93,\u65E0\u9700\u8D2D\u4E70"};
                            payState = -2;
                            break;
                        } else {
                            nextAction = 8;
                            currentPayCode = baseChannelCode;
                            currentChannel = petWarehouseCode;
                            break;
                        }

                    default:
                        break;
                }
            } else if (isKeyPressed(49412) && detailCursor != -1) {
                detailCursor = 1 - detailCursor;
            }
        } else {
            if (isKeyPressed(0x40000)) {
                detailLines = null;
                setScene(4);
            } else if (isKeyPressed(196640)) {
                detailOpen = true;
                // detailLines is cleared before the switch. This means an item type with no text
                // (such as 3) leaves it null rather than keeping the previous item's lines.
                detailCursor = -1;
                detailLines = null;
                switch (menuItemTypes[endTimer]) {
                    case 0:
                        detailLines = new String[]{"\u8d2d\u4e70\u91d1\u5e01", "\u6362\u53d610000\u91d1\u5e01"};
                        break;
                    case 1:
                        detailLines = new String[]{"\u7ecf\u9a8c\u52a0\u500d", "\u83b7\u5f97\u53cc\u500d\u7ecf\u9a8c"};
                        break;
                    case 2:
                        detailLines = new String[]{"\u6d17\u70b9", "\u9000\u8fd8\u5168\u90e8\u5df2\u52a0", "\u5c5e\u6027\u548c\u6280\u80fd\u70b9"};
                        break;
                    case 3:
                        break;
                    case 4:
                        detailLines = new String[]{"\u63d0\u9ad8\u5ba0\u7269\u5fe0\u8bda\u5ea6", "\u63d0\u5347\u5f53\u524d\u5ba0\u7269\u5fe0", "\u8bda\u5ea6\u5230\u6700\u5927\u503c"};
                        break;
                    case 5:
                        detailLines = new String[]{"\u6269\u5c55\u5ba0\u7269\u4ed3\u5e93", "\u5f00\u542f\u5168\u90e8\u5ba0\u7269\u4ed3\u5e93"};
                        break;
                    default:
                        break;
                }
                // detailLineCount is updated only when lines were set. Otherwise it keeps its
                // previous value.
                if (detailLines != null) {
                    detailLineCount = detailLines.length;
                }
            } else if (isKeyPressed(16388)) {
                // Moving up from the first row wraps to the last row, and moving down from the
                // last row wraps to the first.
                --endTimer;
                if (endTimer < 0) {
                    endTimer = menuItemTypes.length - 1;
                }
            } else if (isKeyPressed(33024)) {
                ++endTimer;
                if (endTimer > menuItemTypes.length - 1) {
                    endTimer = 0;
                }
            }
        }
    }

}
