import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
	public static int frameCount;
	private static long startTime;
	private static Menu levelData;
	private byte direction;
	private static Graphics screenGraphics;
	private static int phase;
	private int state;
	public static boolean isPaused;
	public static int difficulty;
	public static boolean canContinue;

	private int scrollY = 0;
	private static long[] timers;
	private static byte[] flagData;
	private static int mapWidth;
	private static int mapHeight;

	private static Image iconImage2;
	private static int cameraX2;
	private static int cameraY;
	public static Player2 hero;
	public static int difficulty2;
	public static Actor[] actors2;
	public static Npc[] enemies;
	private static Vector eventQueue;
	public static boolean busy2;
	private static boolean actionLocked;
	private static boolean cancelled;
	private static int attackPower;
	private static int anchorY;
	private static String petLoyaltyCode;
	private static String lastMessage;
	public static int candidateCount;
	public static short[] candidateX;
	private static byte[] buffer;
	private static byte[] frameBufB;
	private static short[] cornerA;
	private static short[] cornerB;
	private static short[] cornerC;
	private static short[] cornerD;
	
	/**
	 * Starts the hero action for a numbered action. Most actions only start when actionLocked is
	 * clear, and they set actionLocked and actionTimer -4 together. Input that arrives while the
	 * lock is held does nothing. Actions 6, 11 and 13 ignore the lock.
	 */
	private void handleAction(int action)
	{
		int direction;
		switch (action)
		{
			case 1:
			{
				if (!actionLocked)
				{
					direction = 0;
					// Facings 0 to 3 pick animations spaced 6 apart. Any other facing leaves
					// animation 0.
					switch (hero.facing)
					{
						case 0:
							direction = 13;
							break;
						case 1:
							direction = 19;
							break;
						case 2:
							direction = 25;
							break;
						case 3:
							direction = 31;
							break;
					}
					hero.setAnimation(Sprite.sprites[0], direction, true);
					actionLocked = true;
					hero.actionTimer = -4;
					hero.startAction(1);
					return;
				}
				break;
			}
			
			case 2:
			{
				if (!actionLocked)
				{
					direction = 0;
					switch (hero.facing)
					{
						case 0:
							direction = 32;
							break;
						case 1:
							direction = 33;
							break;
						case 2:
							direction = 34;
							break;
						case 3:
							direction = 35;
							break;
					}
					hero.setAnimation(Sprite.sprites[0], direction, true);
					actionLocked = true;
					hero.actionTimer = -4;
					// While cancelled is set, checkCollision applies no hits.
					cancelled = true;
					
					// how far the move can go before it meets a wall tile or another sprite
					GameCanvas canvas = this;
					byte[] bounds = new byte[0x04];
					// Copies the hero's current body box as left, top, right, bottom offsets; the
					// other actions don't read it.
					System.arraycopy(hero.getSprite().animation.getBodyBox(hero.getSprite().frame), 0, bounds, 0, bounds.length);
					byte[] frameBuf = frameBufB;
					short[] cornerACopy = cornerA;
					short[] cornerBCopy = cornerB;
					short[] cornerCCopy = cornerC;
					short[] cornerDCopy = cornerD;
					// Keeps the hero sprite's y from before the move starts.
					anchorY = hero.getSprite().y;
					// The move travels at most 64 px (four 16 px tiles) along heading 2 (left), 3
					// (right), 0 (up) or 1 (down). It is cut short by the first wall tile (flag 1)
					// or by the nearest solid sprite in its path. attackPower receives the
					// distance actually covered.
					if (hero.heading == 2)
					{
						int testX = hero.getX() + bounds[0];
						int testY = hero.getY() + bounds[3];
						int outX = hero.getX() + bounds[0] - 64;
						int outY = hero.getY() + bounds[1];
						if (outX < 0)
						{
							outX = 0;
						}
						int tx2 = outX / 16;
						int ty2 = outY / 16;
						int tx1 = testX / 16;
						// A bottom edge lying exactly on a tile boundary belongs to the tile
						// above. For example, testY 32 gives row 1, not row 2.
						int ty1 = (testY % 16 == 0) ? (testY / 16 - 1) : (testY / 16);
						boolean break_outer = false;
						// Columns are scanned from the hero outward, so the first wall found is
						// the nearest one. The move then stops at that tile's right edge.
						for (int x = tx1; x >= tx2; x--)
						{
							for (int y = ty1; y >= ty2; y--)
							{
								if (flagData[x + y * mapWidth] == 1)
								{
									outX = (x + 1) << 4;
									break_outer = true;
									break;
								}
							}
							if (break_outer) break;
						}
						// frameBufB, cornerA to cornerD and candidateX are shared static scratch
						// buffers. Any call that writes them overwrites the values held here.
						candidateCount = 0;
						for (int idx = 0; idx < Sprite.spriteCount; idx++)
						{
							Sprite actorSprite;
							if (!(actorSprite = Sprite.sprites[idx]).removed && actorSprite.solid && !actorSprite.equals(hero.getSprite()))
							{
								System.arraycopy(actorSprite.animation.getBodyBox(actorSprite.frame), 0, frameBuf, 0, frameBuf.length);
								setPoint(cornerACopy, outX, outY);
								setPoint(cornerBCopy, testX, testY);
								setPoint(cornerCCopy, actorSprite.x + frameBuf[0], actorSprite.y + frameBuf[1]);
								setPoint(cornerDCopy, actorSprite.x + frameBuf[2], actorSprite.y + frameBuf[3]);
								if (!cornerCCopy.equals(cornerDCopy))
								{
									if (rectsOverlap(cornerACopy, cornerBCopy, cornerCCopy, cornerDCopy))
									{
										// The sprite's right edge is where a leftward move would
										// stop.
										candidateX[candidateCount] = (short)(actorSprite.x + frameBuf[2]);
										candidateCount++;
									}
								}
							}
						}
						int minDist = 0;
						int minDiff = testX - outX;
						// The nearest blocker wins. For example, testX 100 with no wall gives outX
						// 36, and a sprite whose right edge is 70 then gives outX 70 and
						// attackPower 30.
						for (int k = 0; k < candidateCount; k++)
						{
							short cx;
							int diff;
							if ((diff = Math.abs((cx = candidateX[k]) - testX)) < minDiff)
							{
								minDiff = diff;
								outX = cx;
							}
						}
						attackPower = testX - outX;
					}
					else if (hero.heading == 3)
					{
						int testX = hero.getX() + bounds[2];
						int testY = hero.getY() + bounds[1];
						int outX = hero.getX() + bounds[2] + 64;
						int outY = hero.getY() + bounds[3];
						if (outX > mapWidth << 4)
						{
							outX = mapWidth << 4;
						}
						// Right and bottom edges on a tile boundary are exclusive. For example,
						// outX 64 ends in tile 3, not tile 4.
						int tx2 = (outX % 16 == 0) ? (outX / 16 - 1) : (outX / 16);
						int ty2 = (outY % 16 == 0) ? (outY / 16 - 1) : (outY / 16);
						int tx1 = (testX % 16 == 0) ? (testX / 16 - 1) : (testX / 16);
						int ty1 = testY / 16;
						boolean break_outer = false;
						for (int x = tx1; x <= tx2; x++)
						{
							for (int y = ty1; y <= ty2; y++)
							{
								if (flagData[x + y * mapWidth] == 1)
								{
									// A wall to the right stops the move at that tile's left edge.
									outX = x << 4;
									break_outer = true;
									break;
								}
							}
							if (break_outer) break;
						}
						candidateCount = 0;
						for (int idx = 0; idx < Sprite.spriteCount; idx++)
						{
							Sprite actorSprite;
							if (!(actorSprite = Sprite.sprites[idx]).removed && actorSprite.solid && !actorSprite.equals(hero.getSprite()))
							{
								System.arraycopy(actorSprite.animation.getBodyBox(actorSprite.frame), 0, frameBuf, 0, frameBuf.length);
								setPoint(cornerACopy, testX, testY);
								setPoint(cornerBCopy, outX, outY);
								setPoint(cornerCCopy, actorSprite.x + frameBuf[0], actorSprite.y + frameBuf[1]);
								setPoint(cornerDCopy, actorSprite.x + frameBuf[2], actorSprite.y + frameBuf[3]);
								if (!cornerCCopy.equals(cornerDCopy))
								{
									if (rectsOverlap(cornerACopy, cornerBCopy, cornerCCopy, cornerDCopy))
									{
										candidateX[candidateCount] = (short)(actorSprite.x + frameBuf[0]);
										candidateCount++;
									}
								}
							}
						}
						int minDist = 0;
						int minDiff = outX - testX;
						for (int k = 0; k < candidateCount; k++)
						{
							short cx;
							int diff;
							if ((diff = Math.abs((cx = candidateX[k]) - testX)) < minDiff)
							{
								minDiff = diff;
								outX = cx;
							}
						}
						attackPower = outX - testX;
					}
					else if (hero.heading == 0)
					{
						int testX = hero.getX() + bounds[2];
						int testY = hero.getY() + bounds[1];
						int outX = hero.getX() + bounds[0];
						int outY = hero.getY() + bounds[1] - 64;
						if (outY < 0)
						{
							outY = 0;
						}
						int tx2 = outX / 16;
						int ty2 = outY / 16;
						int tx1 = (testX % 16 == 0) ? (testX / 16 - 1) : (testX / 16);
						int ty1 = testY / 16;
						boolean break_outer = false;
						// For vertical moves, rows are the outer loop, so the nearest blocking row
						// wins. candidateX then holds y values rather than x values.
						for (int y = ty1; y >= ty2; y--)
						{
							for (int x = tx1; x >= tx2; x--)
							{
								if (flagData[x + y * mapWidth] == 1)
								{
									// A wall above stops the move at the bottom edge of that tile.
									outY = (y + 1) << 4;
									break_outer = true;
									break;
								}
							}
							if (break_outer) break;
						}
						candidateCount = 0;
						for (int idx = 0; idx < Sprite.spriteCount; idx++)
						{
							Sprite actorSprite;
							if (!(actorSprite = Sprite.sprites[idx]).removed && actorSprite.solid && !actorSprite.equals(hero.getSprite()))
							{
								System.arraycopy(actorSprite.animation.getBodyBox(actorSprite.frame), 0, frameBuf, 0, frameBuf.length);
								setPoint(cornerACopy, outX, outY);
								setPoint(cornerBCopy, testX, testY);
								setPoint(cornerCCopy, actorSprite.x + frameBuf[0], actorSprite.y + frameBuf[1]);
								setPoint(cornerDCopy, actorSprite.x + frameBuf[2], actorSprite.y + frameBuf[3]);
								if (!cornerCCopy.equals(cornerDCopy))
								{
									if (rectsOverlap(cornerACopy, cornerBCopy, cornerCCopy, cornerDCopy))
									{
										// The bottom edge of the blocking sprite.
										candidateX[candidateCount] = (short)(actorSprite.y + frameBuf[3]);
										candidateCount++;
									}
								}
							}
						}
						int minDist = 0;
						int minDiff = testY - outY;
						for (int k = 0; k < candidateCount; k++)
						{
							short cy;
							int diff;
							if ((diff = Math.abs((cy = candidateX[k]) - testY)) < minDiff)
							{
								minDiff = diff;
								outY = cy;
							}
						}
						attackPower = testY - outY;
					}
					else if (hero.heading == 1)
					{
						int testX = hero.getX() + bounds[0];
						int testY = hero.getY() + bounds[3];
						int outX = hero.getX() + bounds[2];
						int outY = hero.getY() + bounds[3] + 64;
						if (outY > mapHeight << 4)
						{
							outY = mapHeight << 4;
						}
						int tx2 = (outX % 16 == 0) ? (outX / 16 - 1) : (outX / 16);
						int ty2 = (outY % 16 == 0) ? (outY / 16 - 1) : (outY / 16);
						int tx1 = testX / 16;
						int ty1 = (testY % 16 == 0) ? (testY / 16 - 1) : (testY / 16);
						boolean break_outer = false;
						for (int y = ty1; y <= ty2; y++)
						{
							for (int x = tx1; x <= tx2; x++)
							{
								if (flagData[x + y * mapWidth] == 1)
								{
									// A wall below stops the move at the top edge of that tile.
									outY = y << 4;
									break_outer = true;
									break;
								}
							}
							if (break_outer) break;
						}
						candidateCount = 0;
						for (int idx = 0; idx < Sprite.spriteCount; idx++)
						{
							Sprite actorSprite;
							if (!(actorSprite = Sprite.sprites[idx]).removed && actorSprite.solid && !actorSprite.equals(hero.getSprite()))
							{
								System.arraycopy(actorSprite.animation.getBodyBox(actorSprite.frame), 0, frameBuf, 0, frameBuf.length);
								setPoint(cornerACopy, testX, testY);
								setPoint(cornerBCopy, outX, outY);
								setPoint(cornerCCopy, actorSprite.x + frameBuf[0], actorSprite.y + frameBuf[1]);
								setPoint(cornerDCopy, actorSprite.x + frameBuf[2], actorSprite.y + frameBuf[3]);
								if (!cornerCCopy.equals(cornerDCopy))
								{
									if (rectsOverlap(cornerACopy, cornerBCopy, cornerCCopy, cornerDCopy))
									{
										// The top edge of the blocking sprite.
										candidateX[candidateCount] = (short)(actorSprite.y + frameBuf[1]);
										candidateCount++;
									}
								}
							}
						}
						int minDist = 0;
						int minDiff = outY - testY;
						for (int k = 0; k < candidateCount; k++)
						{
							short cy;
							int diff;
							if ((diff = Math.abs((cy = candidateX[k]) - testY)) < minDiff)
							{
								minDiff = diff;
								outY = cy;
							}
						}
						attackPower = outY - testY;
					}
					hero.startAction(2);
					return;
				}
				break;
			}
			
			case 3:
			{
				if (!actionLocked)
				{
					hero.setSkillState(3, 0, false);
					int animIdx = 0;
					direction = Player2.animTable[9][animIdx];
					hero.setAnimation(Sprite.sprites[0], direction, true);
					actionLocked = true;
					busy2 = false;
					hero.actionTimer = -4;
					return;
				}
				break;
			}
			
			case 4:
			{
				if (!actionLocked)
				{
					direction = 0;
					switch (hero.facing)
					{
						case 0:
							direction = 11;
							break;
						case 1:
							direction = 17;
							break;
						case 2:
							direction = 23;
							break;
						case 3:
							direction = 29;
							break;
					}
					hero.setAnimation(Sprite.sprites[0], direction, true);
					actionLocked = true;
					hero.actionTimer = -4;
					hero.startAction(4);
					return;
				}
				break;
			}
			
			case 5:
			{
				if (!actionLocked)
				{
					direction = 0;
					switch (hero.facing)
					{
						case 0:
							direction = 10;
							break;
						case 1:
							direction = 16;
							break;
						case 2:
							direction = 22;
							break;
						case 3:
							direction = 28;
							break;
					}
					hero.setAnimation(Sprite.sprites[0], direction, true);
					actionLocked = true;
					hero.actionTimer = -4;
					hero.setSkillState(5, 7, true);
					hero.startAction(5);
					return;
				}
				break;
			}
			
			case 6:
			{
				hero.setSkillState(6, 3, false);
				hero.setState(0, 12, true);
				return;
			}
			
			case 7:
			{
				if (!actionLocked)
				{
					hero.setSkillState(7, 2, true);
					int animIdx = 0;
					direction = Player2.animTable[9][animIdx];
					hero.setAnimation(Sprite.sprites[0], direction, true);
					actionLocked = true;
					busy2 = false;
					hero.actionTimer = -4;
					if (enemies != null)
					{
						int idx = 0;
						while (idx < enemies.length)
						{
							// The skill reaches only enemies in mode 1 that are not stopped and
							// whose sprite has not been removed.
							if (enemies[idx].mode == 1 && !enemies[idx].stopped)
							{
								if (!enemies[idx].getSprite().removed)
								{
									// action - 1 is 6 here, so this uses the seventh skill value.
									enemies[idx].applySkill(this, hero, 7, 0, hero.skillValues[action - 1]);
								}
							}
							idx++;
						}
						return;
					}
				}
				break;
			}
			
			case 8:
			{
				if (!actionLocked)
				{
					hero.setSkillState(8, 8, true);
					hero.setSkillState(8, 9, false);
					int animIdx = 0;
					direction = Player2.animTable[9][animIdx];
					hero.setAnimation(Sprite.sprites[0], direction, true);
					actionLocked = true;
					busy2 = false;
					hero.actionTimer = -4;
					return;
				}
				break;
			}
			
			case 9:
			{
				if (!actionLocked)
				{
					hero.setSkillState(9, 4, true);
					hero.setSkillState(9, 5, false);
					int animIdx = 0;
					direction = Player2.animTable[9][animIdx];
					hero.setAnimation(Sprite.sprites[0], direction, true);
					actionLocked = true;
					busy2 = false;
					hero.actionTimer = -4;
					return;
				}
				break;
			}
			
			case 11:
			{
				hero.setState(0, 12, true);
				return;
			}
			
			case 12:
			{
				if (!actionLocked)
				{
					direction = 0;
					switch (hero.facing)
					{
						case 0:
							direction = Player2.animTable[7][0];
							break;
						case 1:
							direction = Player2.animTable[7][1];
							break;
						case 2:
							direction = Player2.animTable[7][2];
							break;
						case 3:
							direction = Player2.animTable[7][3];
							break;
					}
					hero.setAnimation(Sprite.sprites[0], direction, true);
					actionLocked = true;
					hero.actionTimer = -4;
					return;
				}
				break;
			}
			
			case 13:
			{
				hero.setState(0, 12, true);
				// Action 13 also resets the actor in slot 1 when that slot is filled.
				if (actors2[1] != null)
				{
					((Npc)actors2[1]).setState(0, 12, true);
					return;
				}
				return;
			}
			
			default:
			{
				return;
			}
		}
		return;
	}

	/**
	 * Draws all enemies first so that the hero is drawn over them. When enemies is null, nothing
	 * is drawn, hero included.
	 */
	private static void renderActors()
	{
		if (enemies == null)
		{
			return;
		}
		int idx = 0;
		while (idx < enemies.length)
		{
			enemies[idx].draw(screenGraphics, cameraX2, cameraY);
			idx++;
		}
		hero.draw(screenGraphics, cameraX2, cameraY);
		return;
	}

	/**
	 * Returns true if the attack sprite of any enemy on the hero's target list landed a hit this
	 * call.
	 */
	private boolean checkHits()
	{
		Npc enemy;
		boolean hit = false;
		int idx = 0;
		while (idx < hero.getTargetCount())
		{
			Sprite sprite = (enemy = enemies[hero.getTargetIndex(idx)]).getAttackSprite();
			if (checkCollision(enemy, sprite))
			{
				hit = true;
			}
			idx++;
		}
		return hit;
	}

	/**
	 * Finished shots are taken off the hero's shot list. The index steps back so the shot that
	 * moves into the freed slot is not skipped. Removing the shot at index 0 ends the scan for
	 * this call.
	 */
	private boolean removeFinished()
	{
		Npc enemy;
		Sprite sprite;
		boolean hit = false;
		for (int idx = 0; idx < hero.getShotCount(); idx++)
		{
			if ((sprite = (enemy = enemies[hero.getShotIndex(idx)]).getAttackSprite()).finished)
			{
				if (!enemy.stopped)
				{
					enemy.finishAttack(enemy.facing);
					enemy.getSprite().expired = true;
				}
				enemy.setFinished(true);
				enemy.setRemoved(true);
				hero.removeShot(idx);
				if (idx <= 0)
				{
					return hit;
				}
				idx--;
			}
			if (checkCollision(enemy, sprite))
			{
				hit = true;
			}
		}
		return hit;
	}

	/**
	 * Tests one attack sprite against every live actor. Slot 0 of actors2 is the hero. The return
	 * value is true if any target was hit.
	 */
	private boolean checkCollision(Npc enemy, Sprite sprite)
	{
		boolean hit = false;
		byte[] frameBuf = frameBufB;
		byte[] buf = buffer;
		short[] cornerACopy = cornerA;
		short[] cornerBCopy = cornerB;
		short[] cornerCCopy = cornerC;
		short[] cornerDCopy = cornerD;
		// hasHit limits an attack sprite to one landed hit, so the same frame cannot hit again on
		// later calls.
		if (sprite.hasHit)
		{
			return false;
		}
		System.arraycopy(sprite.animation.getAttackBox(sprite.frame), 0, frameBuf, 0, frameBuf.length);
		setPoint(cornerACopy, sprite.x + frameBuf[0], sprite.y + frameBuf[1]);
		setPoint(cornerBCopy, sprite.x + frameBuf[2], sprite.y + frameBuf[3]);
		// an empty attack box hits nothing
		if (cornerACopy[0] == cornerBCopy[0] && cornerACopy[1] == cornerBCopy[1])
		{
			return false;
		}
		int idx = 0;
		while (idx < actors2.length)
		{
			if (actors2[idx] != null)
			{
				if (!actors2[idx].getSprite().removed)
				{
					Sprite actorSprite = actors2[idx].getSprite();
					// Attack type 2 tests against the target's body box for its current frame.
					// Other attack types use the sprite's fixed box fields.
					if (enemy.getAttackType() == 2)
					{
						System.arraycopy(actorSprite.animation.getBodyBox(actorSprite.frame), 0, buf, 0, buf.length);
						setPoint(cornerCCopy, actorSprite.x + buf[0], actorSprite.y + buf[1]);
						setPoint(cornerDCopy, actorSprite.x + buf[2], actorSprite.y + buf[3]);
					}
					else
					{
						setPoint(cornerCCopy, actorSprite.x + actorSprite.boxLeft, actorSprite.y + actorSprite.boxTop);
						setPoint(cornerDCopy, actorSprite.x + actorSprite.boxRight, actorSprite.y + actorSprite.boxBottom);
					}
					// An attacker facing 0 can only hit a target whose box bottom is at or above
					// the attack sprite's y.
					if (enemy.facing != 0 || sprite.y >= cornerDCopy[1])
					{
						if (rectsOverlap(cornerACopy, cornerBCopy, cornerCCopy, cornerDCopy))
						{
							if (!cancelled)
							{
								actors2[idx].onHit(this, enemy);
								actors2[idx].showHitEffect(actorSprite.x, actorSprite.y - 30);
								hit = true;
								sprite.hasHit = true;
								int borderHit = actors2[idx].getHurtAnimation();
								if (idx == 0)
								{
									hero.setState(1, 1, true);
									// A guarding hero still takes the hurt call but is neither
									// stunned nor switched to the hurt animation.
									if (hero.isGuarding())
									{
										hero.onHurt();
									}
									else
									{
										hero.onHurt();
										hero.setStunned(true);
										actors2[idx].setAnimation(actorSprite, borderHit, true);
									}
								}
								else
								{
									// Hits from a kind 4 enemy are credited to the hero's pet,
									// which becomes the NPC's attacker.
									if (enemy.kind == 4)
									{
										hero.pet.hitState = 2;
										((Npc)actors2[idx]).setAttacker(hero.pet);
									}
									else
									{
										enemy.hitState = 2;
										((Npc)actors2[idx]).setAttacker(enemy);
									}
									// The NPC stays hurt for as long as its hurt animation lasts.
									int life = actorSprite.animation.getDuration(borderHit);
									((Npc)actors2[idx]).setHurtTime(life);
									((Npc)actors2[idx]).stopMoving();
									((Npc)actors2[idx]).hurt = true;
									((Npc)actors2[idx]).setState(1, 1, true);
									// A dead NPC keeps its current animation instead of playing
									// the hurt one.
									if (((Npc)actors2[idx]).isAlive())
									{
										actors2[idx].setAnimation(actorSprite, borderHit, true);
									}
								}
							}
						}
					}
				}
			}
			idx++;
		}
		return hit;
	}

	private void drawWorld(Graphics g)
	{
		int idx = 0;
		hero.updateProjectiles();
		while (idx < Player2.getProjectiles().size())
		{
			Sprite sprite;
			if ((sprite = (Sprite)Player2.getProjectiles().elementAt(idx)).removed)
			{
				Player2.getProjectiles().removeElementAt(idx);
			}
			else
			{
				// Projectiles are passed with no owning actor.
				handleCollision(sprite, (Actor)null);
			}
			idx++;
		}
		handleCollision(hero.getSprite(), hero);
		if (hero.companion != null)
		{
			handleCollision(hero.companion.getAttackSprite(), hero.companion);
		}
	}

}
