import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static int frameCount;
    private static long startTime;
    public static boolean paused2 = false;
    private static int[] pairBuffer = new int[2];
    private byte[] actionQueue;
    /**
     * Used as the fill count of actionQueue.
     */
    private byte direction;
    private int queueIndex;
    private static int currentSkill;
    public static int gold = 0;
    private int scriptIndex;
    public static final Font font;
    public static final int fontHeight;
    private static String[] menuLabels2;
    public static String currentText;
    public static boolean canContinue;
    public static boolean busy;
    private byte actionCode = 0;
    public static int counter;
    private static byte[] saveData;
    private static int saveSlot;
    private static Image iconImage2;
    private static int cameraX2;
    private static int cameraY;
    private static int defaultMode;
    public static Sprite activeMap;
    private static Image iconImage3;
    private static int[] keyCodes;
    private static boolean isMultiStep;
    public static Player2 hero;
    private Actor currentDialog;
    public static Actor[] actors2;
    public static boolean cameraReset;
    public static boolean busy2;
    private static boolean cancelled;
    private boolean canRepeat = true;
    private static boolean isIntro;
    private static boolean isTalking;
    private static boolean isEnding;
    private static String[] dialogButtons;
    private static String lastMessage;
    private static int chosenOption;
    private static byte activeIndex;
    private static boolean hintReady;
    private static boolean bubbleOpen;
    public static boolean canMove;
    private static boolean bubbleSkip;
    private static byte[] buffer; // Hit box of the second sprite
    private static byte[] frameBufB; // Hit box of the first sprite
    private static short[] cornerA; // First corner of the first sprite
    private static short[] cornerB; // Second corner of the first sprite
    private static short[] cornerC; // First corner of the second sprite
    private static short[] cornerD; // Second corner of the second sprite

    private void updateSprites() {
        Sprite tempSprite;
        byte[][] moves;

        // If not waiting for input and menu not open
        if (!hintReady && !GameMenu.open) {
            // Iterate through all sprites
            for (int i = 0; i < Sprite.spriteCount; i++) {
                // Check if sprite is active
                if (!(tempSprite = Sprite.sprites[Sprite.spriteOrder[i]]).active)
                    continue;

                // Handle different sprite types based on args[0]
                if (tempSprite.args[0] == 0) {
                    // Type 0: triggered by touching the sprite
                    if (collides(hero.getSprite(), tempSprite, 0)
                            && (tempSprite.args[3] == -1 || hero.indexOf(tempSprite.args[3]) >= 0)) {
                        // Sets the type to -1 before the target check. The trigger is used up even
                        // when the hero already holds the target, and -1 matches no branch, so the
                        // sprite is skipped from then on.
                        tempSprite.args[0] = -1;
                        if (hero.indexOf(Player2.getTarget(tempSprite.args[1])) < 0) {
                            Player2.targetId = tempSprite.args[1];
                            hero.pendingAction = hero.currentAction();
                            clearState();
                            GameCanvas.busy2 = false;
                            GameCanvas.cancelled = false;
                            switchTo(0, Player2.targetId);
                            // Stops scanning the remaining sprites after a switch, so at most one
                            // hand-over happens per frame. canRepeat is still reset after the
                            // loop.
                            break;
                        }
                    }
                    continue;
                }

                // Unlike type 0, this trigger is not disarmed, so it can fire again on a later key
                // press.
                if (tempSprite.args[0] == 2) {
                    // Type 2: triggered by a key press while touching the sprite
                    if ((isKeyJustPressed(keyCodes[4]) || isKeyJustPressed(65536))
                            && collides(hero.getSprite(), tempSprite, 0)
                            && hero.indexOf(Player2.getTarget(tempSprite.args[1])) < 0) {
                        Player2.targetId = tempSprite.args[1];
                        hero.pendingAction = hero.currentAction();
                        clearState();
                        GameCanvas.busy2 = false;
                        GameCanvas.cancelled = false;
                        switchTo(0, Player2.targetId);
                        break;
                    }
                    continue;
                }

                if (tempSprite.args[0] == 1) {
                    // Type 1: prompt on touch, action queue on key press
                    if (collides(hero.getSprite(), tempSprite, 1)) {
                        // The action queue is set up only when movement is not already under way
                        // and the current skill is ready.
                        if ((isKeyJustPressed(keyCodes[4]) || isKeyJustPressed(65536))
                                && !canMove && isReady(currentSkill)) {
                            Player2.targetMap = tempSprite.args[1];
                            if (tempSprite.moves != null) {
                                moves = tempSprite.moves;
                                // Sized for every move. direction counts only the kept entries, so
                                // actionQueue may hold unused trailing slots.
                                actionQueue = new byte[moves.length];
                                direction = 0;
                                // Filter out special moves
                                for (int j = 0; j < moves.length; j++) {
                                    if (moves[j][1] != 3)
                                        actionQueue[direction++] = moves[j][0];
                                }
                                // Set up movement queue
                                if (direction > 1) {
                                    queueIndex = 0;
                                    isMultiStep = true;
                                } else if (direction == 1)
                                    enterChapter(0);
                                else
                                    hero.stop();
                                hero.pendingSprite = tempSprite;
                                hero.pendingAction = hero.currentAction();
                            } else
                                hero.stop();
                        } else if (!canMove) {
                            // Show bubble prompt
                            bubbleSkip = true;
                            // bubbleSkip is raised on every touching frame, but the prompt opens
                            // only if no bubble is already showing, so it is not reopened each
                            // frame.
                            if (!bubbleOpen) {
                                Player2.targetMap = tempSprite.args[1];
                                showPrompt(Player2.getRequestText());
                            }
                        }
                    }
                    continue;
                }

                if (tempSprite.args[0] == 3) {
                    // Type 3: animates while touched, then moves the camera
                    if (!collides(hero.getSprite(), tempSprite, 1)) {
                        // Not touching: the open animation states are handed back to their resting
                        // ones.
                        if (tempSprite.animId == 8 && tempSprite.animStep == 2) {
                            tempSprite.setAnim(8, true);
                            continue;
                        }
                        if (tempSprite.animId == 17 && tempSprite.animStep == 3)
                            tempSprite.setAnim(2, true);
                        continue;
                    }
                    // Animation changes while touching apply only when the hero has no pending
                    // action.
                    if (hero.pendingAction == 0) {
                        if (tempSprite.animId == 8 && tempSprite.animStep == 8) {
                            tempSprite.setAnim(2, true);
                            tempSprite.moving = false;
                        } else if (tempSprite.animId == 17 && tempSprite.animStep == 2) {
                            tempSprite.setAnim(3, true);
                            tempSprite.moving = false;
                        }
                    }
                    // Checks the collision again because the setAnim calls above can change the
                    // frame, and type 1 collisions use the frame's own box.
                    if (!collides(hero.getSprite(), tempSprite, 1))
                        continue;
                } else {
                    if (tempSprite.args[0] == 7) {
                        // Type 7: animates while touched, opens the menu on key press
                        if (tempSprite.done) continue;
                        // While touched, the animation switches once from step 1. Leaving switches
                        // it back from step 2.
                        if (collides(hero.getSprite(), tempSprite, 1)) {
                            if (tempSprite.animId == 18 && tempSprite.animStep == 1) {
                                tempSprite.setAnim(2, false);
                                tempSprite.moving = true;
                            }
                            if (!hero.locked && (isKeyJustPressed(keyCodes[4]) || isKeyJustPressed(65536))
                                    && !GameMenu.pending) {
                                GameMenu.collectSelected();
                            }
                            continue;
                        }
                        if (tempSprite.animId == 18 && tempSprite.animStep == 2) {
                            tempSprite.setAnim(1, false);
                            tempSprite.moving = true;
                        }
                        continue;
                    }

                    if (tempSprite.args[0] == 4 || tempSprite.args[0] == 40) {
                        // Type 4/40: Interactive object
                        if (!isKeyJustPressed(keyCodes[4]) && !isKeyJustPressed(65536))
                            continue;
                        if (!collides(hero.getSprite(), tempSprite, 0))
                            continue;
                        // Type 4 is consumed only when tryAction returns 1. Type 40 is consumed on
                        // any key press while touching.
                        if (tempSprite.args[0] == 4) {
                            if (hero.tryAction(tempSprite.args[1], 1) == 1) {
                                tempSprite.args[0] = -1;
                                tempSprite.setAnim(1, true);
                                tempSprite.moving = false;
                            }
                        } else if (tempSprite.args[0] == 40) {
                            tempSprite.args[0] = -1;
                            tempSprite.setAnim(1, true);
                            tempSprite.moving = false;
                        }
                        continue;
                    }

                    if (tempSprite.args[0] != 6 || tempSprite.done)
                        continue;
                    if (!collides(hero.getSprite(), tempSprite, 0))
                        continue;
                    // Shows the text once, then clears canRepeat and returns before the end of the
                    // pass, so canRepeat is not set back to true. On later frames the chosenOption
                    // check below returns early instead, and no type 6 sprite hands over to its
                    // target while chosenOption is not -1.
                    if (chosenOption != -1 && canRepeat) {
                        isTalking = false;
                        isIntro = true;
                        isEnding = false;
                        // Any activeIndex other than 0, 1 or 2, including negative values, takes
                        // the default pair.
                        switch (activeIndex) {
                            case 0:
                                dialogButtons = new String[] {
                                        "\u4e3a\u4e86\u8bf1\u4eba\u7684\u8d4f\u91d1\uff0c|\u51e1\u514b\u548c\u63d0\u5a1c\u4e00\u5bf9\u6b22|\u559c\u51a4\u5bb6\u5373\u5c06\u8e0f\u4e0a\u5192|\u9669\u4e4b\u8def\u3002\u4f60\u505a\u597d\u51c6|\u5907\u4e86\u5417\uff1f",
                                        "\u51e1\u514b\u53ef\u662f\u4e2a\u5f88\u6f47\u6d12|\u7684\u5c11\u5e74\uff0c\u5e26\u7740\u7f8e\u5973|\u53bb\u5192\u9669\u4e0d\u6b63\u662f\u6bcf\u4e2a|\u4eba\u7684\u68a6\u60f3\u5417\uff1f\u51c6\u5907|\u597d\u4e86\u5c31\u51fa\u57ce\u5427\uff01"
                                };
                                break;
                            case 1:
                                dialogButtons = new String[] {
                                        "\u6027\u683c\u76f8\u5f02\u7684\u96ea\u513f\u548c|\u63d0\u5a1c\u5c06\u4e0e\u51e1\u514b\u64e6\u51fa|\u600e\u6837\u7684\u706b\u82b1\uff1f\u4f60\u662f|\u5426\u8981\u9009\u62e9\u4e00\u4f4d\u7f8e\u5973|\u966a\u4f34\u5728\u4f60\u7684\u8eab\u65c1\uff1f",
                                        "\u6216\u8bb8\u524d\u65b9\u7684\u7834\u788e\u9aa8|\u5854\u771f\u7684\u8ba9\u4f60\u5413\u7834\u4e86|\u80c6\uff0c\u4f46\u4e24\u4f4d\u7f8e\u5973\u4f9d|\u504e\u5728\u4f60\u8eab\u540e\uff0c\u9f13\u8d77|\u52c7\u6c14\u53d6\u5f97\u9b54\u77f3\u5427\uff01"
                                };
                                break;
                            case 2:
                                dialogButtons = new String[] {
                                        "\u539f\u6765\u63d0\u5a1c\u7684\u6545\u4e61\u5c31|\u662f\u6d77\u4e4b\u6751\uff0c\u53ef\u6d77\u4e4b|\u6751\u4e5f\u51fa\u4e86\u4e8b\u60c5\uff0c\u4f60|\u662f\u5426\u5e0c\u671b\u6765\u4e00\u573a\u82f1|\u96c4\u6551\u7f8e\u5973\u7684\u6545\u4e8b\uff1f",
                                        "\u51e1\u514b\u4e0e\u63d0\u5a1c\u7ec8\u4e8e\u8981|\u5355\u72ec\u5728\u4e00\u8d77\u4e86\uff0c\u4f60|\u5c45\u7136\u8fd9\u4e48\u8f7b\u6613\u7684\u653e|\u5f03\uff01\u592a\u9057\u61be\u4e86\uff01"
                                };
                                break;
                            default:
                                dialogButtons = new String[] {
                                        "\u600e\u4e48\u4f1a\u5728\u8fd9\u513f?",
                                        "\u8fd9\u4e0d\u53ef\u80fd!"
                                };
                                break;
                        }
                        setScene(30);
                        // Only the first string of the pair is shown here.
                        showBubble(dialogButtons[0], 1);
                        canRepeat = false;
                        return;
                    }
                    if (chosenOption != -1)
                        return;
                }
                // Types 3 and 6: move the camera and hand over to the sprite's target
                GameCanvas.busy2 = false;
                setCameraScroll(cameraX2, cameraY, defaultMode, false);
                hero.setFacing(tempSprite.args[4]);
                setViewport(tempSprite.args[1], tempSprite.args[2], tempSprite.args[3], tempSprite.args[5],
                        tempSprite.stopOnEnd, false);
            }
            // Runs only after a full pass or a break. The type 6 returns above skip it.
            canRepeat = true;
        }
    }

    /**
     * Type 0 tests spriteB's fixed hit fields. Any other type tests the box of spriteB's current
     * frame. Boxes hold {x1, y1, x2, y2} offsets from the sprite position. For example, a sprite
     * at (10, 20) with box {-4, -8, 4, 0} spans (6, 12) to (14, 20). The shared static buffers
     * make this method non-reentrant.
     */
    private boolean collides(Sprite spriteA, Sprite spriteB, int type) {
        byte[] boxA = frameBufB;
        short[] cornerA1 = cornerA;
        short[] cornerA2 = cornerB;
        short[] cornerB1 = cornerC;
        short[] cornerB2 = cornerD;
        // Copies boxA.length bytes, so the frame's box array must be at least that long or
        // arraycopy throws.
        System.arraycopy(spriteA.frames.getBoxA(spriteA.frame), 0, boxA, 0, boxA.length);
        setPoint(cornerA1, spriteA.x + boxA[0], spriteA.y + boxA[1]);
        setPoint(cornerA2, spriteA.x + boxA[2], spriteA.y + boxA[3]);
        if (cornerA1.equals(cornerA2))
            return false;
        if (type == 0) {
            setPoint(cornerB1, spriteB.x + spriteB.hitX1, spriteB.y + spriteB.hitY1);
            setPoint(cornerB2, spriteB.x + spriteB.hitX2, spriteB.y + spriteB.hitY2);
        } else {
            byte[] boxB = buffer;
            System.arraycopy(spriteB.frames.getBoxB(spriteB.frame), 0, boxB, 0, boxB.length);
            setPoint(cornerB1, spriteB.x + boxB[0], spriteB.y + boxB[1]);
            setPoint(cornerB2, spriteB.x + boxB[2], spriteB.y + boxB[3]);
        }
        if (rectsOverlap(cornerA1, cornerA2, cornerB1, cornerB2))
            return true;
        else
            return false;
    }

    /**
     * Each chapter is gated by the progress in activeIndex: chapter 0 while it is at most 0,
     * chapter 1004 while at most 1, and chapter 5 while at most 2. A match sets chosenOption to 1,
     * which arms the type 6 dialog in updateSprites. Any other chapter changes nothing.
     */
    public static void checkUnlock(int chapter) {
        if (chapter == 0 && activeIndex <= 0) {
            chosenOption = 1;
            requestSms("SMS_HYTX");
            return;
        }
        if (chapter == 1004 && activeIndex <= 1) {
            chosenOption = 1;
            requestSms("SMS_HYTX");
            return;
        }
        if (chapter == 5 && activeIndex <= 2) {
            chosenOption = 1;
            requestSms("SMS_HYTX");
        }
    }
}
