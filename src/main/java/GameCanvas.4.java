import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public static long frameTime;
    private static long startTime;
    private int state;
    private static Image backgroundImage;
    public static final String[] helpLines;
    private static int counter2;
    private static long[] timers;
    public static Player2 player;
    public static Npc[] activeActors;
    private static short[] spawnTable;
    private static short[][][] tileTable;
    private static short[][] comboTable;
    private static short[] activeIds;
    private static int activeCount;
    private static Vector eventQueue;
    private static byte[] buffer;
    private static short[] cornerA;
    private static short[] cornerB;
    private static short[] cornerC;
    private static short[] cornerD;

    private static void spawnSprite(final Npc s, final int team, final int frame, final int x, final int y) {
        // An item whose value is above the actor's level plus 5 is replaced by the first entry of
        // the same list. For example, level 3 caps values at 8.
        final int levelCap = ((Actor)s).level + 5;
        final int roll = randomRange(0, 100);

        short itemId;
        // Type 4 draws from comboTable: row 1 if roll is under 5, otherwise row 0.
        if (s.type == 4) {
            if (roll < 5) {
                itemId = GameCanvas.comboTable[1][randomRange(0, GameCanvas.comboTable[1].length - 1)];
                if (Inventory.itemValue(itemId) > levelCap) itemId = GameCanvas.comboTable[1][0];
            } else {
                itemId = GameCanvas.comboTable[0][randomRange(0, GameCanvas.comboTable[0].length - 1)];
                if (Inventory.itemValue(itemId) > levelCap) itemId = GameCanvas.comboTable[0][0];
            }
        } else {
            if (s.kind == 4) {
                if (roll < 5) {
                    // tileTable is indexed by frame - 1, so frame must be at least 1.
                    itemId = tileTable[frame - 1][2][randomRange(0, tileTable[frame - 1][2].length - 1)];
                    if (Inventory.itemValue(itemId) > levelCap) itemId = tileTable[frame - 1][2][0];
                } else if (roll < 50) {
                    itemId = tileTable[frame - 1][1][randomRange(0, tileTable[frame - 1][1].length - 1)];
                    if (Inventory.itemValue(itemId) > levelCap) itemId = tileTable[frame - 1][1][0];
                } else {
                    itemId = tileTable[frame - 1][0][randomRange(0, tileTable[frame - 1][0].length - 1)];
                    if (Inventory.itemValue(itemId) > levelCap) itemId = tileTable[frame - 1][0][0];
                }
            } else if (roll < 10) {
                itemId = tileTable[frame - 1][1][randomRange(0, tileTable[frame - 1][1].length - 1)];
                if (Inventory.itemValue(itemId) > levelCap) itemId = tileTable[frame - 1][1][0];
            } else if (roll < 50) {
                itemId = tileTable[frame - 1][0][randomRange(0, tileTable[frame - 1][0].length - 1)];
                if (Inventory.itemValue(itemId) > levelCap) itemId = tileTable[frame - 1][0][0];
            } else {
                itemId = spawnTable[randomRange(0, spawnTable.length - 1)];
                if (Inventory.itemValue(itemId) > levelCap) itemId = spawnTable[0];
            }
        }

        int target;
        int moveType;
        byte attr;
        // Team 1 stores frame - 1 and the actor's level. Other teams store the chosen item with a
        // flag of 1.
        if (team == 1) {
            target = frame + 0 - 1;
            moveType = 14;
            attr = (byte)((Actor)s).level;
        } else {
            target = itemId;
            moveType = 13;
            attr = 1;
        }

        s.posX = (short)x;
        s.posY = (short)y;
        s.target = (short)target;
        s.moveType = (byte)moveType;
        s.flag = attr;
        s.delay = 20;
        s.spawnTime = frameTime;
        s.lifeTicks = 17;
        s.cooldown = 17;
        s.getActor().visible = true;

        final short id = s.getActor().id;
        // Once 20 sprites are tracked, this one is still placed and made visible but is never
        // added to the list.
        if (GameCanvas.activeCount < 20) {
            GameCanvas.activeIds[GameCanvas.activeCount] = (short)id;
            ++GameCanvas.activeCount;
        }
    }

    public static void removeSprite(final int n) {
        for (int i = 0; i < GameCanvas.activeCount; ++i) {
            if (n == GameCanvas.activeIds[i]) {
                removeActiveAt(i);
            }
        }
    }

    /**
     * Releases the actor first, then closes the gap by shifting the later ids left. The list holds
     * at most 20 ids, so slot 19 has nothing after it to shift.
     */
    private static void removeActiveAt(final int n) {
        GameCanvas.activeActors[GameCanvas.activeIds[n]].release();
        if (n < 19) {
            System.arraycopy(GameCanvas.activeIds, n + 1, GameCanvas.activeIds, n, 19 - n);
        }
        --GameCanvas.activeCount;
    }

    private void updateSprites2() {
        final byte[] animBuf = GameCanvas.buffer;
        for (int i = 0; i < GameCanvas.activeCount; ++i) {
            final Npc s = GameCanvas.activeActors[GameCanvas.activeIds[i]];
            System.arraycopy(player.getActor().data.frameBytes(player.getActor().frameIndex), 0, animBuf, 0, animBuf.length);
            setPoint(GameCanvas.cornerA, player.getActor().x + animBuf[0], player.getActor().y + animBuf[1]);
            setPoint(GameCanvas.cornerB, player.getActor().x + animBuf[2], player.getActor().y + animBuf[3]);
            // The sprite's box is 16 wide and 16 tall, centred on posX with its bottom edge at
            // posY.
            setPoint(GameCanvas.cornerC, s.posX - 8, s.posY - 16);
            setPoint(GameCanvas.cornerD, s.posX + 8, s.posY);
            if (rectsOverlap(GameCanvas.cornerA, GameCanvas.cornerB, GameCanvas.cornerC, GameCanvas.cornerD)) {
                // target packs two values: 2005 gives 2 and 5. Only the first overlapping sprite
                // is handled each call. If tryMove refuses it, helpLines[11] is shown and the
                // sprite stays.
                if (player.tryMove(s.target / 1000, s.target % 1000, s.flag)) {
                    removeActiveAt(i);
                    enqueueEvent(s.target / 1000 > 0 ? 1 : -1, 0);
                    return;
                }
                showBubble(GameCanvas.helpLines[11], 1);
                return;
            }
        }
    }

    public static void enqueueEvent(final int n, final int n2) {
        GameCanvas.eventQueue.addElement(new int[] { n, n2 });
    }

    // High nibble of the low 16 bits is the direction (1..4), the low 12 bits the distance.
    public static void applyMovement(final Actor actor, final int n) {
        final int dir = (n & 0xF000) >> 12;
        final int speed = n & 0xFFF;
        // Only directions 1 to 4 move the actor; any other value does nothing. For example, 0x2010
        // moves right by 16.
        switch (dir - 1) {
            case 0:
                actor.moveX(-speed);
                break;
            case 1:
                actor.moveX(speed);
                break;
            case 2:
                actor.moveY(-speed);
                break;
            case 3:
                actor.moveY(speed);
                break;
        }
    }
}
