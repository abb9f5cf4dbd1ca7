import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static boolean running = true;
    private static long startTime;
    private int state;
    private byte undoMode = 0;
    private int substate = 0;
    private static int animFrame;
    private static int dialogStep;
    private static int dt;
    private static Player music;
    private static byte[] buf;
    private static int mapWidth;
    private static int mapHeight;
    private static Image iconImage2;
    private static int savedCameraX;
    private static int defaultMode;
    private static Random random;
    public static Sprite map;
    public static Image iconImage;
    public static Image smallIconSheet;
    public static Image cachedImage;
    public static Image[] animImages;
    private static long flagBits;
    public static Player2 hero;
    private Actor currentDialog;
    public static Npc[] enemies;
    private static short[] hitUnitIndices;
    private static int hitCapacity;
    private static int counterA;
    private static short[][] comboTable;
    public static boolean cameraReset;
    private static boolean actionLocked;
    private static boolean cancelled;
    private int cutsceneStep;
    private byte[] offset = new byte[4];
    private static boolean reloadPending;
    private static short savedStageId;
    private static short savedX2;
    private static short savedY;
    public static short selectedCell;
    private static boolean fadeIn;
    private static boolean cheatFlag;
    public static final byte[][] stageTable;
    private Vector actors3 = new Vector();
    private static int attackPower;
    private static int anchorY;
    private static byte[] buffer;
    private static byte[] frameBufB;
    private static byte[] frameData;
    private static short[] cornerA;
    private static short[] cornerB;
    private static short[] cornerC;
    private static short[] cornerD;
    private static short[] attackBoxA;
    private static short[] attackBoxB;

    private void handleCollision(Sprite sprite, Actor actor) {
        if (enemies == null) return;
        if (sprite == null) return;

        // These scratch arrays are shared statics. overlapsSprite also writes buffer, cornerC and
        // cornerD, so it must not run between the setPoint calls below and their use.
        byte[] boxA = frameData;
        byte[] boxB = buffer;
        boolean shouldHurt = false;
        short[] pointA = attackBoxA;
        short[] pointB = attackBoxB;
        short[] pointC = cornerC;
        short[] pointD = cornerD;
        System.arraycopy(sprite.animation.getAttackBox(sprite.frame), 0, boxA, 0, boxA.length);
        // A self-destructing sprite owned by an Npc ends that Npc without any hit test. A dead Npc
        // is still locked and stunned.
        if (!(actor == null || !(actor instanceof Npc) || !sprite.selfDestruct)) {
            Npc npc;
            if (!(npc = (Npc) actor).dead) {
                npc.startDeath(npc.direction);
                npc.getSprite().finished = true;
            }
            npc.setLocked(true);
            npc.setStunned(true);
            return;
        }

        // An attack box whose two corners coincide means this frame has no attack.
        if (!((boxA[0] == boxA[2]) && (boxA[1] == boxA[3]))) {
            if (cancelled && actor != null && hero.equals(actor)) {
                byte[] shift = offset;
                // The reach scales with attackPower. At the resetGame value of 64 it is 64*64/100
                // = 40 pixels. attackPower must stay at or below 199 for the result to fit the
                // byte cast.
                int val = (attackPower << 6) / 100;
                // Each attackDir stretches one edge of the attack box: 0 the bottom, 1 the top
                // upward, 2 the right, 3 the left. For any other value, shift keeps whatever an
                // earlier call stored.
                switch (hero.attackDir) {
                    case 0:
                        shift[0] = 0;
                        shift[1] = 0;
                        shift[2] = 0;
                        shift[3] = (byte) val;
                        break;
                    case 1:
                        shift[0] = 0;
                        shift[1] = (byte) -val;
                        shift[2] = 0;
                        shift[3] = 0;
                        break;
                    case 2:
                        shift[0] = 0;
                        shift[1] = 0;
                        shift[2] = (byte) val;
                        shift[3] = 0;
                        break;
                    case 3:
                        shift[0] = (byte) -val;
                        shift[1] = 0;
                        shift[2] = 0;
                        shift[3] = 0;
                        break;
                }
                setPoint(pointA, sprite.x + boxA[0] + shift[0], sprite.y + boxA[1] + shift[1]);
                setPoint(pointB, sprite.x + boxA[2] + shift[2], sprite.y + boxA[3] + shift[3]);
            } else {
                setPoint(pointA, sprite.x + boxA[0], sprite.y + boxA[1]);
                setPoint(pointB, sprite.x + boxA[2], sprite.y + boxA[3]);
            }

            for (int i = 0; i < enemies.length; i++) {
                Npc npc = enemies[i];
                Sprite sprite1 = npc.getSprite();
                if (npc.team != 0 && !sprite.hasHit && !npc.dead && !sprite1.hidden && sprite1.active) {
                    // Type 2 attackers are tested against the target's per-frame body box.
                    // Everyone else is tested against the sprite's fixed box.
                    if (actor != null && actor.getType() == 2) {
                        System.arraycopy(sprite1.animation.getBodyBox(sprite1.frame), 0, boxB, 0, boxB.length);
                        setPoint(pointC, sprite1.x + boxB[0], sprite1.y + boxB[1]);
                        setPoint(pointD, sprite1.x + boxB[2], sprite1.y + boxB[3]);
                    } else {
                        setPoint(pointC, sprite1.x + sprite1.boxLeft, sprite1.y + sprite1.boxTop);
                        setPoint(pointD, sprite1.x + sprite1.boxRight, sprite1.y + sprite1.boxBottom);
                    }

                    // A hero swing with attackDir 0 only connects when its origin y (anchorY while
                    // cancelled) is at or below the target's bottom edge. Every other attacker
                    // only needs the boxes to overlap.
                    if ((!hero.getSprite().equals(sprite) || hero.attackDir != 0 || (cancelled ? anchorY >= pointD[1] : sprite.y >= pointD[1])) && rectsOverlap(pointA, pointB, pointC, pointD)) {
                        // 4 is the stun length when the target cannot play a hurt animation.
                        // Otherwise the stun lasts as long as the hurt action.
                        int out = 4;
                        if (npc.state != 4 && npc.state != 9 && npc.canFlinch()) {
                            int hurtAction = npc.getHurtAction();
                            sprite1.setAction(hurtAction, true);
                            out = sprite1.animation.getActionLength(hurtAction);
                        }

                        npc.setStunTime(out);
                        npc.stop();
                        npc.wasHit = true;
                        if (actor != null && actor instanceof Npc) {
                            npc.knockBack(1, 1, true);
                        } else {
                            npc.knockBack(1, 0, true);
                        }

                        if (actor != null) {
                            actor.attackState = 2;
                            npc.setAttacker(actor);
                            currentDialog = npc;
                        }

                        // Skill 41 counts as a hit for every overlap but deals damage only once
                        // comboCount reaches the combo limit. The break then stops testing the
                        // remaining enemies in this call.
                        if (hero.currentSkill == 41 && actor != null && hero.equals(actor)) {
                            shouldHurt = true;
                            if (((Actor) npc).comboCount == npc.getComboLimit() && npc.state != 4) {
                                hero.currentSkill = -1;
                                npc.receiveAttack(this, hero, 10, 0, hero.skillDamage);
                                break;
                            }
                        } else {
                            // With no attacker, damage is credited to the hero. Cutscene step 5
                            // uses damage level 4, otherwise level 2.
                            if (actor == null) {
                                if (cutsceneStep == 5) {
                                    npc.receiveAttack(this, hero, 114, 0, hero.getAttackDamage(4));
                                } else {
                                    npc.receiveAttack(this, hero, 3, 0, hero.getAttackDamage(2));
                                    npc.spawnEffect(sprite1.x, sprite1.y - npc.getHeight());
                                }
                            } else {
                                npc.receiveHit(this, actor);
                                npc.spawnEffect(sprite1.x, sprite1.y - npc.getHeight());
                            }
                            shouldHurt = true;
                        }
                    }
                }
            }

            // hasHit is set only after the loop, so one swing can damage every enemy it overlaps
            // in this call. On later calls the !sprite.hasHit test skips all of them.
            if (shouldHurt) {
                sprite.hasHit = true;
            }
        }
    }

    public final void placeActor(Actor actor, Actor actor1) {
        actor1.startAction(16);
        int movement = moveSprite(actor1.getSprite(), actor.getFacing());
        actor1.update();
        applyMovement(actor1, movement);
    }

    /**
     * Direction 3 maps to action 7, 2 to 5, 0 to 1 and 1 to 3. Any other direction, a busy hero or
     * action -4 leaves the animation unchanged.
     */
    public static void animateHero() {
        if (hero.isBusy()) return;
        if (hero.currentAction == -4) return;
        if (hero.direction == 3) {
            hero.playAnimation(Sprite.sprites[0], 7, false);
        } else if (hero.direction == 2) {
            hero.playAnimation(Sprite.sprites[0], 5, false);
        } else if (hero.direction == 0) {
            hero.playAnimation(Sprite.sprites[0], 1, false);
        } else if (hero.direction == 1) {
            hero.playAnimation(Sprite.sprites[0], 3, false);
        }
    }

    /**
     * This only records the request and raises reloadPending; nothing is loaded here. Values
     * outside the short range are truncated.
     */
    public static void setViewport(int stageId, int x2, int y, int selected, boolean fadeIn, boolean cheat) {
        showTip(false);
        reloadPending = true;
        savedStageId = (short) stageId;
        savedX2 = (short) x2;
        savedY = (short) y;
        selectedCell = (short) selected;
        GameCanvas.fadeIn = fadeIn;
        cheatFlag = cheat;
    }

    /**
     * The mask always includes flags 7 and 19 plus the stage's resource ids. Flag 15 and the
     * companion's resource are added only with a companion. A negative stage falls back to 0.
     */
    private static void loadStage() {
        flagBits = 0L;
        setFlag(7);
        setFlag(19);
        if (Sprite.stage < 0) Sprite.stage = 0;
        int length = stageTable[Sprite.stage].length;
        for (int i = 1; i < length; i += 2) {
            setFlag(stageTable[Sprite.stage][i]);
        }
        if (hero.withCompanion) {
            setFlag(15);
            if (EntityManager.getCompanion() != null) {
                setFlag(EntityManager.getCompanion().resourceId);
            }
        }
        Overlay.loadMask(Sprite.baseFlags | flagBits);
        Sprite.reloadResources();
    }

    public static void switchStage(int stage) {
        if (stage == Sprite.stage) return;
        if (stage > stageTable.length - 1) {
            stage = 0;
        }
        // The old stage's resources are released before Sprite.stage changes, because this loop
        // reads the old row.
        int length = stageTable[Sprite.stage].length;
        for (int i = 1; i < length; i += 2) {
            Overlay.release(stageTable[Sprite.stage][i]);
        }

        Sprite.stage = stage;
        // Stage rows hold pairs, and each odd index is a resource id. A row of length 6 gives ids
        // at 1, 3 and 5, so 6/2 = 3 slots. An odd length like 5 gives 2 slots, which still fits.
        int[] resources = new int[(length = stageTable[Sprite.stage].length) / 2];
        int j = 0;
        for (int i = 1; i < length; i += 2) {
            resources[j] = stageTable[Sprite.stage][i];
            j++;
        }

        // The images are dropped and collected before the new stage loads, so old and new data are
        // never held together. They are reloaded after Overlay.load.
        cachedImage = null;
        iconImage = null;
        smallIconSheet = null;
        animImages[4] = null;
        System.gc();
        Overlay.load(resources);
        Sprite.reloadResources();
        iconImage = loadImage2("/p/pi.p");
        smallIconSheet = loadImage2("/p/si.p");
        cachedImage = loadImage("/Font.png");
        animImages[4] = loadImage("/num_level.png");
    }

    /**
     * counterA is not reset here, so collected indices keep accumulating across calls. The array
     * grows five slots at a time when full.
     */
    private static void refreshUnits() {
        for (int i = 0; i < Sprite.spriteCount; i++) {
            if (hero.withCompanion && Sprite.sprites[i].inUse && Sprite.sprites[i].active && Sprite.sprites[i].kind != 0) {
                int index = i;
                if (counterA >= hitCapacity) {
                    // 扩容数组
                    short[] temp = new short[counterA + 5];
                    System.arraycopy(hitUnitIndices, 0, temp, 0, counterA);
                    hitUnitIndices = new short[counterA + 5];
                    hitUnitIndices = temp;
                    hitCapacity = counterA + 5;
                }

                hitUnitIndices[counterA] = (short) index;
                counterA++;
            }

            // For types 16, 15 and 11, a hidden sprite reappears while the hero lacks the linked
            // item, and -1 means no item. Type 11 also becomes type 1. Type 17 reappears only once
            // the hero owns the skill's item.
            if (Sprite.sprites[i].inUse && Sprite.sprites[i].hidden && Sprite.sprites[i].data != null) {
                if (Sprite.sprites[i].data[0] == 16) {
                    if (hero.findItem(Sprite.sprites[i].data[6]) < 0 && Sprite.sprites[i].data[6] != -1) {
                        Sprite.sprites[i].hidden = false;
                    }
                } else if (Sprite.sprites[i].data[0] == 15) {
                    if (hero.findItem(Sprite.sprites[i].data[3]) < 0 && Sprite.sprites[i].data[3] != -1) {
                        Sprite.sprites[i].hidden = false;
                    }
                } else if (Sprite.sprites[i].data[0] == 11) {
                    if (hero.findItem(Sprite.sprites[i].data[2]) < 0 && Sprite.sprites[i].data[2] != -1) {
                        Sprite.sprites[i].data[0] = 1;
                        Sprite.sprites[i].hidden = false;
                    }
                } else if (Sprite.sprites[i].data[0] == 17 && hero.findItem(Player2.skillItemId(Sprite.sprites[i].data[5])) > -1) {
                    Sprite.sprites[i].hidden = false;
                }
            }

            if (Sprite.sprites[i].animation != null) {
                Sprite.sprites[i].setAction(Sprite.sprites[i].defaultAction, true);
            }
        }
    }

    private static void resetGame() {
        hero.setStunned(false);
        hero.setLocked(false);
        hero.stop();
        hero.resetState();
        actionLocked = false;
        cancelled = false;
        attackPower = 64;
        cameraReset = true;
        savedCameraX = defaultMode;
    }

    /**
     * The first pair is top-left and bottom-right of one box, the second pair of the other. Edges
     * are inclusive, so boxes that only touch still count.
     */
    private static boolean rectsOverlap(short[] rectA, short[] rectB, short[] rectC, short[] rectD) {
        return rectD[1] >= rectA[1] && rectC[1] <= rectB[1] && rectD[0] >= rectA[0] && rectC[0] <= rectB[0];
    }

    public static void applyAttack(Sprite sprite, int val) {
        if (hero.getSprite().equals(sprite)) {
            hero.setWalkDirection(val);
            animateHero();
        } else {
            // Non-hero sprites keep their walk actions four slots after their stand actions.
            sprite.setAction(val + 4, true);
        }
    }

    public static void applyBuff(Sprite sprite, int val) {
        if (hero.getSprite().equals(sprite)) {
            hero.setStandDirection(val);
        } else {
            sprite.setAction(val + 0, true);
        }
    }

    /**
     * (5,-2) gives 3, (-5,2) gives 2, (2,-5) gives 0 and (0,0) gives -1. When |dx| equals |dy| the
     * vertical axis wins, so (3,3) gives 1.
     */
    public static int directionOf(int f8, int f9) {
        if (!(f8 == 0 && f9 == 0)) {
            if (Math.abs(f8) > Math.abs(f9)) {
                if (f8 > 0) {
                    return 3;
                }
                return 2;
            }

            if (f9 > 0) {
                return 1;
            }

            return 0;
        }

        return -1;
    }

    private void addActor(Actor actor) {
        actors3.addElement(actor);
    }

    private void removeActorAt(int index) {
        actors3.removeElementAt(index);
    }

    private void updateActors() {
        for (int i = 0; i < actors3.size(); i++) {
            Actor actor = (Actor) actors3.elementAt(i);
            for (int d = 0; d < actor.contacts.size(); d++) {
                Sprite sprite = (Sprite) actor.contacts.elementAt(d);
                actor.removeContactAt(d);
                if (sprite.equals(hero.getSprite())) {
                    hero.removeContact(actor.getSprite());
                } else if (sprite.enemyIndex >= 0) {
                    enemies[sprite.enemyIndex].removeContact(actor.getSprite());
                }
            }
            removeActorAt(i);

        }
    }

    private boolean containsActor(Actor actor) {
        for (int i = 0; i < actors3.size(); i++) {
            Actor actor1 = (Actor) actors3.elementAt(i);
            if (actor1.equals(actor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Contacts that no longer overlap are removed on both sides. An actor leaves the list only
     * when it has no contacts left.
     */
    private void removeDeadActors() {
        for (int i = 0; i < actors3.size(); i++) {
            Actor actor = (Actor) actors3.elementAt(i);
            for (int d = 0; d < actor.contacts.size(); d++) {
                Sprite sprite = (Sprite) actor.contacts.elementAt(d);
                if (!overlapsSprite(actor.getSprite(), sprite)) {
                    actor.removeContactAt(d);
                    if (sprite.equals(hero.getSprite())) {
                        hero.removeContact(actor.getSprite());
                    } else if (sprite.enemyIndex >= 0) {
                        enemies[sprite.enemyIndex].removeContact(actor.getSprite());
                    }
                }
            }
            if (actor.contacts.size() == 0) {
                removeActorAt(i);
            }
        }
    }

    private boolean overlapsSprite(Sprite sprite, Sprite sprite1) {
        if (sprite.hidden || sprite1.hidden) return false;

        byte[] boxA = buffer;
        byte[] boxB = frameBufB;
        System.arraycopy(sprite.animation.getBodyBox(sprite.frame), 0, boxA, 0, boxA.length);
        System.arraycopy(sprite1.animation.getBodyBox(sprite1.frame), 0, boxB, 0, boxB.length);

        setPoint(cornerA, sprite.x + boxA[0], sprite.y + boxA[1]);
        setPoint(cornerB, sprite.x + boxA[2], sprite.y + boxA[3]);
        setPoint(cornerC, sprite1.x + boxB[0], sprite1.y + boxB[1]);
        setPoint(cornerD, sprite1.x + boxB[2], sprite1.y + boxB[3]);
        return rectsOverlap(cornerA, cornerB, cornerC, cornerD);
    }

    private void resolveOverlaps(Actor actor) {
        int found = 0;
        // Team 1 actors only register contact with the hero. Others register it with every visible
        // active sprite but their own. Contacts are always recorded on both sides, and each actor
        // enters actors3 once.
        if (actor.team != 1) {
            for (int j = 0; j < Sprite.activeCount; j++) {
                Sprite sprite;
                if ((sprite = Sprite.activeSprites[j]).inUse && sprite.active && !sprite.hidden && !sprite.equals(actor.getSprite())) {
                    if (overlapsSprite(actor.getSprite(), sprite)) {
                        actor.addContact(sprite);
                        if (sprite.equals(hero.getSprite())) {
                            hero.addContact(actor.getSprite());
                            if (!containsActor(hero)) {
                                addActor(hero);
                            }
                        } else {
                            if (sprite.enemyIndex >= 0) {
                                enemies[sprite.enemyIndex].addContact(actor.getSprite());
                                if (!containsActor(enemies[sprite.enemyIndex]))
                                    addActor(enemies[sprite.enemyIndex]);

                            }

                        }
                        found = 1;
                    }
                }

            }

        } else if (overlapsSprite(actor.getSprite(), hero.getSprite())) {
            actor.addContact(hero.getSprite());
            hero.addContact(actor.getSprite());
            if (!containsActor(hero)) {
                addActor(hero);
            }
            found = 1;
        }
        if (found != 0) {
            for (int j = 0; j < actors3.size(); j++) {
                Actor actor1 = (Actor) actors3.elementAt(j);
                if (actor1.equals(actor)) {
                    return;
                }
            }
            addActor(actor);
        }
    }

    private static int getHitCount(Sprite sprite) {
        return sprite.marks == null ? 0 : sprite.marks.length;
    }

    /**
     * Each mark row is {quest index, mark type}. An existing row for the same index only has its
     * type replaced, otherwise the array grows by one. A null sprite is ignored, which happens
     * when no sprite matches a quest's npcId.
     */
    private static void addHit(Sprite sprite, int i, int hitType) {
        if (sprite == null) return;

        if (sprite.marks == null) {
            sprite.marks = new byte[1][2];
            sprite.marks[0][0] = (byte) i;
            sprite.marks[0][1] = (byte) hitType;
        } else {
            int val = -1;
            byte[][] arr = sprite.marks;
            int k = i;
            int idx = 0;
            for (byte[][] tmp = arr; idx < tmp.length; idx++) {
                if (tmp[idx][0] == k) {
                    val = idx;
                    break;
                }
            }

            if (val > -1) {
                sprite.marks[val][1] = (byte) hitType;
            } else {
                byte[][] temp = new byte[sprite.marks.length + 1][2];
                System.arraycopy(sprite.marks, 0, temp, 0, sprite.marks.length);
                temp[sprite.marks.length][0] = (byte) i;
                temp[sprite.marks.length][1] = (byte) hitType;
                sprite.marks = null;
                sprite.marks = temp;
            }

        }
    }

    /**
     * Type 11 sprites count alongside type 1, since refreshUnits turns type 11 into type 1 when it
     * reveals them.
     */
    private static boolean isAttackable(Sprite sprite) {
        return (sprite.data[0] == 1 || sprite.data[0] == 11);
    }

    /**
     * Adds a type-0 mark to each attackable markable sprite for every quest row whose column 3
     * equals the sprite's data[1]. It does nothing without a quest table.
     */
    private static void assignHits() {
        if (Player2.questTable == null) return;

        for (int l = 0; l < Sprite.markableCount; l++) {
            Sprite sprite = Sprite.sprites[Sprite.markableIndices[l]];
            if (isAttackable(sprite)) {
                for (int k = 0; k < Player2.questTable.length; k++) {
                    if (Player2.questTable[k][3] == sprite.data[1]) {
                        addHit(sprite, k, 0);
                    }
                }
            }
        }
    }

    public static void updateHits() {
        for (int i = 0; i < Sprite.markableCount; i++) {
            Sprite sprite = Sprite.sprites[Sprite.markableIndices[i]];
            if (isAttackable(sprite) && sprite.marks != null) {
                for (int k = 0; k < getHitCount(sprite); k++) {
                    byte val = sprite.marks[k][0];
                    short item = Player2.questTable[val][0];
                    short superItem = Player2.questTable[val][1];
                    sprite.marks[k][1] = 0;
                    // A mark is removed once the hero owns the quest item. It becomes 3 when a
                    // required item (column 1) is missing. It becomes 1 when the item has no
                    // record yet, and otherwise stays 0.
                    if ((superItem != -1 && hero.findItem(superItem) <= -1) || hero.findItem(item) >= 0) {
                        if (hero.findItem(item) > -1) {
                            // drop the entry at k
                            int index = k;
                            Sprite owner = sprite;
                            int count;
                            if ((count = getHitCount(sprite)) == 1 && index == 0) {
                                owner.marks = null;
                            } else {
                                byte[][] trimmed = new byte[count - 1][2];
                                System.arraycopy(owner.marks, index + 1, owner.marks, index, count - index - 1);
                                System.arraycopy(owner.marks, 0, trimmed, 0, trimmed.length);
                                owner.marks = null;
                                owner.marks = trimmed;
                            }
                        } else {
                            sprite.marks[k][1] = 3;
                        }
                    } else if (hero.findRecord(item) < 0) {
                        sprite.marks[k][1] = 1;
                    }

                }
            }
        }

        // Active quests then mark the sprite whose data[1] equals their npcId with type 2.
        for (int i = 0; i < hero.questCount; i++) {
            if (hero.quests[i].active) {
                int npcId = hero.quests[i].npcId;
                int j = 0;
                Sprite sprite = null;
                while (j < Sprite.markableCount) {
                    if (isAttackable(Sprite.sprites[Sprite.markableIndices[j]]) && npcId == Sprite.sprites[Sprite.markableIndices[j]].data[1]) {
                        sprite = Sprite.sprites[Sprite.markableIndices[j]];
                        break;
                    }
                    j++;
                }
                addHit(sprite, hero.quests[i].index, 2);
            }
        }
    }

    public static void drawHits(Graphics graphics, Sprite sprite, int x, int y) {
        if (sprite.marks == null) return;

        // The highest mark type wins, and type 3 never shows. Types {1,3,2} draw the active mark,
        // and only type 0 draws nothing.
        byte val = 0;
        for (int i = 0; i < sprite.marks.length; i++) {
            if (val < sprite.marks[i][1] && sprite.marks[i][1] != 3) {
                val = sprite.marks[i][1];
            }
        }

        if (val == 2) {
            GameMenu.drawActiveMark(graphics, x, y);
        } else if (val == 1) {
            GameMenu.drawMark(graphics, x, y, 1);
        }

    }

}
