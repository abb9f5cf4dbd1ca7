import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Movement is resolved in two stages: first against the 16-pixel tile map, then against other
 * sprites' bounding boxes at the target position.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    public static int frameCount;
    private static long startTime;
    private static Menu levelData;
    public static boolean paused2 = false;
    private byte direction;
    private static Graphics screenGraphics;
    private static int phase;
    private int state;
    private static Image backgroundImage;
    public static boolean isPaused;
    public static boolean busy;
    private static long[] timers;
    private static long[] assetChecksums;
    public static boolean soundEnabled;
    private static int turnCount;
    private static Image iconImage3;
    public static Player2 hero;
    public static int difficulty2;
    public static Npc[] enemies;
    private static short[][] comboTable;

    public static boolean busy2;
    private static String lastMessage;

    public static int candidateCount;
    public static short[] candidateX;
    private int splitLine = 10;
    /**
     * Set by moveSprite and read by tryMoveUp, tryMoveDown and the move resolvers, so they only
     * describe the sprite most recently passed to moveSprite.
     */
    private static int leftTile, leftOffset, colStart, minX;
    private static int bottomTile, bottomOffset, rightTile, offsetX2;
    /**
     * Scratch copies of frame bounds, read as left, top, right, bottom offsets; every bounds copy
     * overwrites them.
     */
    private static byte[] buffer;
    private static byte[] frameBufB;
    private static short[] cornerA;
    private static short[] cornerB;
    private static short[] cornerC;
    private static short[] cornerD;
    private static short[] pointBuffer;
    private static short[] minBox;
    private static short[] maxBox;
    private int originX, originY, otherOriginX, otherOriginY;
    private int halfDeltaX, halfDeltaY, otherHalfDeltaX, otherHalfDeltaY;
    private int centerX1, centerY1, centerX2, centerY2;
    private int overlapWidth, overlapHeight, sumDeltaX, sumDeltaY;


    // Tiles 0 and 1 block movement.
    private int tryMoveUp(Sprite sprite, int lastMove)
    {
        // The low nibble of lastMove marks that the corner pass is done, and bit 0x10 marks that a
        // side step was already taken.
        int axis = lastMove & 15;

        // minX is the top edge's pixel offset inside its tile row; if a whole step of
        // sprite.height fits before the row boundary, no tile needs checking.
        if (minX >= sprite.height) {
            return this.resolveMove(sprite, sprite.height, 4096, lastMove | 1);
        }

        if (axis == 0)
        {
            // With both edges on tile borders, or with the edges on either side of splitLine, no
            // corner nudge applies; the retry with bit 1 set checks the tiles straight on.
            if (leftOffset == 0 && offsetX2 == 16 || leftOffset <= splitLine && offsetX2 >= splitLine)
            {
                return this.tryMoveUp(sprite, lastMove | 1);
            }
            int pivot = colStart - 1;
            // Both edge offsets below splitLine: if the row above is blocked at rightTile but open
            // across the other columns, slide left around the corner instead of stopping.
            if (leftOffset < splitLine && offsetX2 < splitLine)
            {
                int start = getTile(rightTile, pivot);
                if (start == 1 || start == 0)
                {
                    boolean trySmall = true;
                    int diff = rightTile - leftTile;
                    for (int k = 0; k < diff; k++)
                    {
                        int tile = getTile(leftTile + k, pivot);
                        if (tile == 1 || tile == 0)
                        {
                            trySmall = false;
                            break;
                        }
                    }
                    if (trySmall && diff != 0)
                    {
                        return this.chooseMoveLeft(sprite, lastMove | 1);
                    }
                }
                return this.tryMoveUp(sprite, lastMove | 1);
            }
            // Mirror case: blocked at leftTile and open elsewhere slides right.
            if (leftOffset > splitLine && offsetX2 > splitLine)
            {
                int start = getTile(leftTile, pivot);
                int diff = rightTile - leftTile;
                if (start == 1 || start == 0)
                {
                    boolean trySmall = true;
                    for (int i = diff; i > 0; i--)
                    {
                        int tile = getTile(rightTile - 1 + i, pivot);
                        if (tile == 1 || tile == 0)
                        {
                            trySmall = false;
                            break;
                        }
                    }
                    if (trySmall && diff != 0)
                    {
                        return this.chooseMoveRight(sprite, lastMove | 1);
                    }
                }
                return this.tryMoveUp(sprite, lastMove | 1);
            }
            int start = getTile(leftTile, pivot);
            if (start == 1 || start == 0)
            {
                boolean trySmall = true;
                int diff = rightTile - leftTile;
                for (int i = diff; i > 0; i--)
                {
                    int tile = getTile(rightTile - 1 + i, pivot);
                    if (tile == 1 || tile == 0)
                    {
                        trySmall = false;
                        break;
                    }
                }
                if (trySmall && diff != 0)
                {
                    return this.chooseMoveRight(sprite, lastMove | 1);
                }
            }
            else
            {
                int end = getTile(rightTile, pivot);
                if (end == 1 || end == 0)
                {
                    boolean trySmall = true;
                    int diff = rightTile - leftTile;
                    for (int k = 0; k < diff; k++)
                    {
                        int tile = getTile(leftTile - 1 + k, pivot);
                        if (tile == 1 || tile == 0)
                        {
                            trySmall = false;
                            break;
                        }
                    }
                    if (trySmall && diff != 0)
                    {
                        return this.chooseMoveLeft(sprite, lastMove | 1);
                    }
                }
            }
            return this.tryMoveUp(sprite, lastMove | 1);
        }
        else
        {
            // Any blocking tile in the row above, from leftTile to rightTile inclusive, limits the
            // step to minX. Example: top edge at y=37 gives colStart 2 and minX 5, so the sprite
            // moves 5 and stops at the row border.
            for (int p = 0; p < rightTile - leftTile + 1; p++)
            {
                int start = getTile(leftTile + p, colStart - 1);
                if (start == 1 || start == 0)
                {
                    return this.resolveMove(sprite, minX, 4096, lastMove);
                }
            }
            return this.resolveMove(sprite, sprite.height, 4096, lastMove);
        }
    }

    private int tryMoveDown(Sprite sprite, int last)
    {
        int axis = last & 15;

        // 16 - bottomOffset is the gap below the bottom edge. Example: bottom edge at 45 gives
        // xBot 13, so the gap is 3.
        if (16 - bottomOffset >= sprite.height) {
            return this.resolveMove(sprite, sprite.height, 8192, last | 1);
        }

        if (axis == 0)
        {
            if (leftOffset == 0 && offsetX2 == 16 || leftOffset <= splitLine && offsetX2 >= splitLine)
            {
                return this.tryMoveDown(sprite, last | 1);
            }
            int pivot = bottomTile + 1;
            if (leftOffset < splitLine && offsetX2 < splitLine)
            {
                int start = getTile(rightTile, pivot);
                if (start == 1 || start == 0)
                {
                    boolean trySmall = true;
                    int diff = rightTile - leftTile;
                    for (int k = 0; k < diff; k++)
                    {
                        int tile = getTile(leftTile - 1 + k, pivot);
                        if (tile == 1 || tile == 0)
                        {
                            trySmall = false;
                            break;
                        }
                    }
                    if (trySmall && diff != 0)
                    {
                        return this.chooseMoveLeft(sprite, last | 1);
                    }
                }
                return this.tryMoveDown(sprite, last | 1);
            }
            if (leftOffset > splitLine && offsetX2 > splitLine)
            {
                int start = getTile(leftTile, pivot);
                int diff = rightTile - leftTile;
                if (start == 1 || start == 0)
                {
                    boolean trySmall = true;
                    for (int i = diff; i > 0; i--)
                    {
                        int tile = getTile(rightTile - 1 + i, pivot);
                        if (tile == 1 || tile == 0)
                        {
                            trySmall = false;
                            break;
                        }
                    }
                    if (trySmall && diff != 0)
                    {
                        return this.chooseMoveRight(sprite, last | 1);
                    }
                }
                return this.tryMoveDown(sprite, last | 1);
            }
            int start = getTile(leftTile, pivot);
            if (start == 1 || start == 0)
            {
                boolean trySmall = true;
                int diff = rightTile - leftTile;
                for (int i = diff; i > 0; i--)
                {
                    int tile = getTile(rightTile - 1 + i, pivot);
                    if (tile == 1 || tile == 0)
                    {
                        trySmall = false;
                        break;
                    }
                }
                if (trySmall && diff != 0)
                {
                    return this.chooseMoveRight(sprite, last | 1);
                }
            }
            else
            {
                int end = getTile(rightTile, pivot);
                if (end == 1 || end == 0)
                {
                    boolean trySmall = true;
                    int diff = rightTile - leftTile;
                    for (int k = 0; k < diff; k++)
                    {
                        int tile = getTile(leftTile - 1 + k, pivot);
                        if (tile == 1 || tile == 0)
                        {
                            trySmall = false;
                            break;
                        }
                    }
                    if (trySmall && diff != 0)
                    {
                        return this.chooseMoveLeft(sprite, last | 1);
                    }
                }
            }
            return this.tryMoveDown(sprite, last | 1);
        }
        else
        {
            for (int i = 0; i < rightTile - leftTile + 1; i++)
            {
                int k = getTile(leftTile + i, bottomTile + 1);
                if (k == 1 || k == 0)
                {
                    return this.resolveMove(sprite, 16 - bottomOffset, 8192, last);
                }
            }
            return this.resolveMove(sprite, sprite.height, 8192, last);
        }
    }

    /**
     * Returns baseDir OR-ed with the distance to move; baseDir alone means a zero-length move, and
     * 0 means no move at all.
     */
    private int resolveMove(Sprite sprite, int dist, int baseDir, int lastMove) {
		if (dist == 0) return (dist | baseDir);

		int unk0 = 0, unk1 = 0;
		// The direction `baseDir` is 0x1000 (up), 0x2000 (down), 0x3000 (left), or 0x4000 (right)
		switch (baseDir)
		{
		case 0x1000:
			unk1 = -dist;
			break;
		case 0x2000:
			unk1 = dist;
			break;
		case 0x3000:
			unk0 = -dist;
			break;
		case 0x4000:
			unk0 = dist;
			break;
		default:
			break;
		}

		int targetX = sprite.x + unk0;
		int targetY = sprite.y + unk1;

		candidateCount = 0;

		// Collect the sprites whose boxes overlap the sprite's box at the target position
		for (int i = 0; i < Sprite.count; i++)
		{
			Sprite other = Sprite.sprites[i];
			// Sprites that belong to the moving hero or to the moving sprite's own enemy never
			// block it.
			if (!other.disabled && !other.equals(sprite)
					&& (sprite.equals(hero.getSprite()) ? !hero.contains(other)
							: sprite.enemyIndex < 0 || !enemies[sprite.enemyIndex].contains(other)))
			{
				System.arraycopy(sprite.animation.getBounds(sprite.frame), 0, buffer, 0, buffer.length);
				System.arraycopy(other.animation.getBounds(other.frame), 0, frameBufB, 0, frameBufB.length);

				setPoint(cornerA, targetX + buffer[0], targetY + buffer[1]);
				setPoint(cornerB, targetX + buffer[2], targetY + buffer[3]);
				setPoint(cornerC, other.x + frameBufB[0], other.y + frameBufB[1]);
				setPoint(cornerD, other.x + frameBufB[2], other.y + frameBufB[3]);
				if (!cornerC.equals(cornerD) && rectsOverlap(cornerA, cornerB, cornerC, cornerD))
				{
					candidateX[candidateCount] = (short)i;
					candidateCount++;
				}
			}
		}

		setPoint(pointBuffer, targetX, targetY);

		for (int k = 0; k < candidateCount; k++)
		{
			Sprite other = Sprite.sprites[candidateX[k]];
			// Blocking sprites always stop movement; non-blocking ones only do so under the team
			// rule below.
			if (!other.blocking)
			{
				if (!other.active) {
					continue;
				}
				// Active sprites only block members of another team
				if (!(sprite.team >= 1 && other.team >= 1 && sprite.team != other.team)) {
					continue;
				}
			}

			System.arraycopy(sprite.animation.getBounds(sprite.frame), 0, buffer, 0, buffer.length);
			System.arraycopy(other.animation.getBounds(other.frame), 0, frameBufB, 0, frameBufB.length);

			this.originX = pointBuffer[0];
			this.originY = pointBuffer[1];
			otherOriginX = other.x;
			otherOriginY = other.y;
			setPoint(cornerA, this.originX + buffer[0], this.originY + buffer[1]);
			setPoint(cornerB, this.originX + buffer[2], this.originY + buffer[3]);
			setPoint(cornerC, otherOriginX + frameBufB[0], otherOriginY + frameBufB[1]);
			setPoint(cornerD, otherOriginX + frameBufB[2], otherOriginY + frameBufB[3]);

			// The arithmetic shift halves each extent, rounding down.
			halfDeltaX = cornerB[0] - cornerA[0] >> 1;
			halfDeltaY = cornerB[1] - cornerA[1] >> 1;
			otherHalfDeltaX = cornerD[0] - cornerC[0] >> 1;
			otherHalfDeltaY = cornerD[1] - cornerC[1] >> 1;

			centerX1 = cornerA[0] + halfDeltaX;
			centerY1 = cornerA[1] + halfDeltaY;
			centerX2 = cornerC[0] + otherHalfDeltaX;
			centerY2 = cornerC[1] + otherHalfDeltaY;
			// These hold distances between centers, not overlaps; sumDeltaX - overlapWidth is the
			// overlap depth on X. Example: half-widths 8 and 6 with centers 10 apart give an
			// overlap of 4.
			overlapWidth = Math.abs(centerX2 - centerX1);
			overlapHeight = Math.abs(centerY2 - centerY1);
			sumDeltaX = halfDeltaX + otherHalfDeltaX;
			sumDeltaY = halfDeltaY + otherHalfDeltaY;
			setPoint(minBox, centerX1, centerY1);
			setPoint(maxBox, centerX2, centerY2);
			int unkX32 = maxBox[0] - minBox[0];
			int unkY30r2 = maxBox[1] - minBox[1];

			// Quadrant of the other sprite's center relative to this sprite's center
			int dir;
			// Other sprite up-right maps to 0x3000, up-left to 0x4000, down-left to 0x1000 and
			// down-right to 0x2000; a center on the same row or column gives 0.
			if (unkX32 > 0 && unkY30r2 < 0)
			{
				dir = 12288;
			}
			else if (unkX32 < 0 && unkY30r2 < 0)
			{
				dir = 16384;
			}
			else if (unkX32 < 0 && unkY30r2 > 0)
			{
				dir = 4096;
			}
			else if (unkX32 > 0 && unkY30r2 > 0)
			{
				dir = 8192;
			}
			else
			{
				dir = 0;
			}

			int direction1;
			int overlap;
			switch (baseDir)
			{
			case 0x1000:
				// Moving up
				overlap = cornerD[1] - cornerA[1] + 1;
				// Partial overlap shortens the step so the sprite stops short of the other box.
				// Example: height 4 and overlap 3 allow a move of 1. Deeper contact with a shallow
				// side overlap (below splitLine) turns into a side step away from the other
				// sprite.
				if (overlap < sprite.height)
				{
					direction1 = sprite.height - overlap;
				}
				else if (dir == 12288 && (sumDeltaX - overlapWidth) < splitLine)
				{
					direction1 = 12288;
				}
				else if (dir == 16384 && (sumDeltaX - overlapWidth) < splitLine)
				{
					direction1 = 16384;
				}
				else
				{
					direction1 = 0;
				}
				break;
			case 0x2000:
				// Moving down
				overlap = cornerB[1] - cornerC[1] + 1;
				if (overlap < sprite.height)
				{
					direction1 = sprite.height - overlap;
				}
				else if (dir == 4096 && (sumDeltaX - overlapWidth) < splitLine)
				{
					direction1 = 16384;
				}
				else if (dir == 8192 && (sumDeltaX - overlapWidth) < splitLine)
				{
					direction1 = 12288;
				}
				else
				{
					direction1 = 0;
				}
				break;
			case 0x3000:
				// Moving left
				overlap = cornerD[0] - cornerA[0] + 1;
				if (overlap < sprite.height)
				{
					direction1 = sprite.height - overlap;
				}
				else if (dir == 16384 && (sumDeltaY - overlapHeight) < splitLine)
				{
					direction1 = 8192;
				}
				else if (dir == 4096 && (sumDeltaY - overlapHeight) < splitLine)
				{
					direction1 = 4096;
				}
				else
				{
					direction1 = 0;
				}
				break;
			case 0x4000:
				// Moving right
				overlap = cornerB[0] - cornerC[0] + 1;
				if (overlap < sprite.height)
				{
					direction1 = sprite.height - overlap;
				}
				else if (dir == 12288 && (sumDeltaY - overlapHeight) < splitLine)
				{
					direction1 = 8192;
				}
				else if (dir == 8192 && (sumDeltaY - overlapHeight) < splitLine)
				{
					direction1 = 4096;
				}
				else
				{
					direction1 = 0;
				}
				break;
			default:
				direction1 = 0;
				break;
			}

			int dy1 = direction1;
			if (direction1 != -1)
			{
				// A side step is only tried once
				if ((lastMove & 0xf0) == 16)
				{
					// Bit 0x10 means a side step was already taken, so no further side step is
					// chosen here.
					if (dy1 == 0) return baseDir;
					return dy1 | baseDir;
				}
				// A nonzero low nibble means dy1 is a shortened distance, not a direction code.
				if ((dy1 & 15) != 0)
				{
					return dy1 | baseDir;
				}
				int nextMove = lastMove | 0x10;
				// Otherwise dy1 names a side-step direction; the call carries bit 0x10 so the side
				// step cannot chain.
				if (dy1 == 16384)
				{
					return chooseMoveRight(sprite, nextMove);
				}
				if (dy1 == 12288)
				{
					return chooseMoveLeft(sprite, nextMove);
				}
				if (dy1 == 4096)
				{
					return tryMoveUp(sprite, nextMove);
				}
				if (dy1 == 8192)
				{
					return tryMoveDown(sprite, nextMove);
				}
				// Contact with no side step available leaves the sprite where it is.
				return 0;
			}
		}
		// Only reached when every candidate was skipped, so the full distance stands.
		return dist | baseDir;
	}

    public final int moveSprite(Sprite sprite, int dir)
    {
        System.arraycopy(sprite.animation.getBounds(sprite.frame), 0, buffer, 0, buffer.length);
        // Tiles are 16 pixels, so >> 4 gives the tile index and & 0xf the offset within it.
        leftTile = (sprite.x + buffer[0]) >> 4;
        leftOffset = (sprite.x + buffer[0]) & 0xf;
        int xRight = (sprite.x + buffer[2]) & 0xf;
        // An edge that lies exactly on a tile border belongs to the tile before it. Example: a
        // right edge at 48 gives rightTile 2 and offsetX2 16, not tile 3 with offset 0.
        rightTile = ((sprite.x + buffer[2]) >> 4) + (xRight == 0 ? -1 : 0);
        offsetX2 = xRight == 0 ? 16 : xRight;
        colStart = (sprite.y + buffer[1]) >> 4;
        minX = (sprite.y + buffer[1]) & 0xf;
        int xBot = (sprite.y + buffer[3]) & 0xf;
        bottomTile = ((sprite.y + buffer[3]) >> 4) + (xBot == 0 ? -1 : 0);
        bottomOffset = xBot == 0 ? 16 : xBot;

        // Direction codes are 0 up, 1 down, 2 left and 3 right; any other value returns 0.
        if (dir == 3) { // Move right
            return this.chooseMoveRight(sprite, 0);
        }
        if (dir == 2) { // Move left
            return this.chooseMoveLeft(sprite, 0);
        }
        if (dir == 0) { // Move up
            return this.tryMoveUp(sprite, 0);
        }
        if (dir == 1) { // Move down
            return this.tryMoveDown(sprite, 0);
        }
        return 0;
    }

	private static void setPoint(short[] pt, int x, int y) {
		// The short cast keeps only the low 16 bits of each coordinate.
		pt[0] = (short)x; pt[1] = (short)y;
	}
}
