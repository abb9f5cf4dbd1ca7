import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {

	private static boolean firstRun = true;
	public static long frameTime;
	private static int loadStep;
	public static int currentSkillRow;
	private static long lastTime;
	public static boolean started = false;
	private static int[] pointerPos = new int[2];
	private byte direction;
	private static int phase;
	private static Graphics screenGraphics;
	public static int gameState = 18;
	private static int pageIndex;
	private static int menuIndex = 0;
	private static int menuTop = 0;
	private int state;
	private int cursorIndex2;
	private boolean closing = false;
	private static int speedLevel = 4;
	private static Image backgroundImage;
	public static final int cellSize;
	private static final String[] menuLabels;
	public static final String[] helpLines;
	private static String[] statusLines;
	private static String[] infoTexts;
	private static String currentText;
	public static String messageText;
	private static int posX;
	private static int posY;
	public static boolean canContinue;
	private static Sprite[] actors;
	private static int actorCount;
	public static int frameIndex;
	public static boolean vibrationOn;
	public static boolean musicOn;
	private byte actionCode = 0;
	private int scrollY = 0;
	private int frameCounter = 0;
	private static long[] timers;
	private static long[] assetChecksums;
	private static int cursorRow;
	private static int cursorCol;
	public static boolean loaded;
	private static byte[][] resourceData;
	private static Player player;
	public static int volume;
	private static boolean playing;
	private static byte[] saveData;
	private static byte[] configData;
	private static int textWidth;
	private static int textHeight;
	private static Image bgImage;
	private static int loadProgress;
	private static Image iconImage;
	private static int viewWidth;
	private static int viewHeight;
	private static int cameraX;
	private static int cameraY;
	private static boolean confirmed;
	private static Sprite cameraTarget;
	private static boolean followTarget;
	private static int targetCameraX;
	private static int targetCameraY;
	private static int holdTime;
	private static int holdTimeDefault;
	private static Random random;
	public static Sprite activeMap;
	private static Image bannerImage;
	public static Image[] emoteSheets;
	private static Image cursorImage;
	private static int[] keyCodes;
	public static boolean inMenu;
	private static boolean redraw;
	public static Player2 hero;
	public static int selectedIndex;
	public static boolean demoMode;
	public static boolean autoBattle;
	private static boolean autoPlay;
	private Actor currentDialog;
	public static Actor[] actors2;
	public static Npc[] enemies;
	private static short[][] shortTable;
	public static boolean cameraReset;
	public static boolean busy2;
	private static boolean actionLocked;
	private static boolean cancelled;
	private int cutsceneStep;
	public static short targetItemId;
	private static int attackPower;
	private static String titleText;
	private static String subtitleText;
	private static String promptText;
	private static String confirmText;
	private static String cancelText;
	public static short[] alertCodes;
	public static boolean scrollMode;
	public static boolean canMove;
	public static int alertTimer;
	public static boolean gameOver;

	/**
	 * This runs one frame in a fixed order: NPC AI (skipped while scrollMode is set), camera, hero
	 * input, drawing, the locked move, then the hero lock flag.
	 */
	private void updateFrame() {
		if (!scrollMode) {
			if (enemies != null) {
				for (int i = 0; i < enemies.length; i++) {
					enemies[i].tick(frameTime);
					Npc npc = enemies[i];
					byte action = npc.actionCode;
					npc.getActor().dirty = true;
					// The action codes gate when a waiting NPC starts acting. Codes 2 and 8 wait
					// for the target's NPC to be ready. Codes 3 and 4 wait until that NPC is ready
					// and has arrived, and differ only in the setState flag. Code 5 waits for a
					// free hero slot for partnerId, code 6 waits until the hero lacks that
					// partner, and code 7 waits until the hero has petId.
					switch (action) {
					case 2: {
						short target;
						// Only target indexes of 1 or more are followed.
						if (npc.getActor().waiting && (target = npc.targetIndex) >= 1) {
							short enemyIndex = Sprite.sprites[target].enemyIndex;
							if (enemies[enemyIndex].ready) {
								npc.ready = true;
								npc.aiState = 1;
							}
						}
						break;
					}
					case 3:
						if (!npc.dying && npc.getActor().waiting) {
							short target = npc.targetIndex;
							short enemyIndex = Sprite.sprites[target].enemyIndex;
							if (enemies[enemyIndex].ready && enemies[enemyIndex].getActor().arrived) {
								npc.getActor().waiting = false;
								npc.resetPath();
								npc.dying = false;
								npc.moving = true;
								npc.setState(npc.getActor(), 17, false);
								npc.aiState = 1;
							}
						}
						break;
					case 4:
						if (npc.getActor().waiting) {
							short target = npc.targetIndex;
							short enemyIndex = Sprite.sprites[target].enemyIndex;
							if (enemies[enemyIndex].ready && enemies[enemyIndex].getActor().arrived) {
								npc.getActor().waiting = false;
								npc.resetPath();
								npc.dying = false;
								npc.moving = true;
								npc.setState(npc.getActor(), 17, true);
								npc.aiState = 1;
							}
						}
						break;
					case 5: {
						int slot;
						if (!npc.dying && (slot = hero.findSlot(npc.partnerId)) >= 0 && !hero.isSlotUsed(slot)) {
							npc.actionCode = 1;
							npc.getActor().dirty = true;
							npc.getActor().waiting = false;
							npc.resetPath();
							npc.dying = false;
							npc.moving = true;
							npc.setState(npc.getActor(), 17, false);
							npc.aiState = 2;
						}
						break;
					}
					case 6:
						if (!npc.dying && !npc.getActor().waiting) {
							if (hero.indexOf(Player2.idOf(npc.partnerId)) < 0) {
								npc.actionCode = 1;
								npc.getActor().dirty = true;
								npc.getActor().waiting = false;
								npc.resetPath();
								npc.dying = false;
								npc.aiState = 2;
								break;
							}
							npc.getActor().waiting = true;
						}
						break;
					case 7:
						if (hero.indexOf(npc.petId) >= 0) {
							npc.actionCode = 1;
							npc.getActor().dirty = true;
							npc.getActor().waiting = false;
							npc.resetPath();
							npc.dying = false;
							npc.moving = true;
							npc.setState(npc.getActor(), 17, false);
							npc.aiState = 2;
						}
						break;
					case 8: {
						short target;
						if (npc.getActor().waiting && (target = npc.targetIndex) >= 1) {
							short enemyIndex = Sprite.sprites[target].enemyIndex;
							if (enemies[enemyIndex].ready) {
								npc.ready = true;
								npc.aiState = 1;
							}
						}
						break;
					}
					default:
						break;
					}

					// This block sets skip on every path. A value of 1 stops the AI step for this
					// NPC in this frame.
					Npc current = enemies[i];
					current.tickDelay();
					// 0: run the AI step below this frame, 1: skip it
					int skip;
					handled: {
						if (((Actor) current).hp <= 0 || current.dying) {
							if (((Actor) current).hp <= 0) {
								// An enraged elite in aiState 4 keeps running its AI even at zero
								// hp, and is not marked dying.
								if (current.aiState == 4 && current instanceof EliteMonster
										&& ((EliteMonster) current).isEnraged()) {
									skip = 0;
								} else {
									// A team 0 death makes the entity list be sorted again.
									if (current.teamType == 0) {
										EntityManager.needsSort = true;
									}
									((Actor) current).hp = (short) current.maxHp();
									current.dying = true;
									current.ready = false;
									current.clearTargets();
									current.clearPath();
									if (current.aiState == 4) {
										current.onDeath();
										current.getActor().dirty = false;
									} else {
										current.getActor().dirty = false;
										current.setState(current.getActor(), 16, false);
									}
									// The dialog reference is dropped so it no longer points at an
									// NPC that is being removed.
									if (current.equals(currentDialog)) {
										currentDialog = null;
									}
									skip = 1;
								}
							} else {
								if (current.getActor().arrived) {
									current.getActor().waiting = true;
									// Clearing arrived makes the reward and scene-switch steps
									// below run only once for each death.
									current.getActor().arrived = false;
									// Team 0 NPCs give no rewards and run no arrival actions.
									if (current.teamType == 0) {
										skip = 1;
										break handled;
									}
									// An aiState 4 NPC gives rewards only when it is the hero's
									// locked target and its own target is already dying.
									if (current.aiState == 4) {
										if (!current.equals(hero.lockedTarget)) {
											EliteMonster.resetBoss();
										}
										short enemyIndex = -1;
										if (current.targetIndex > -1) {
											enemyIndex = Sprite.sprites[current.targetIndex].enemyIndex;
										}
										if (!current.equals(hero.lockedTarget) || enemyIndex <= -1
												|| !enemies[enemyIndex].dying) {
											skip = 1;
											break handled;
										}
									}
									if (current.teamType == 1) {
										short item = current.getActor().slots[3];
										hero.grantItem(item, 1);
										if (current.expReward > 0) {
											hero.addExp(current.expReward);
										}
										int gold;
										// The gold is at least 1 even when randomRange returns
										// less, such as for a level 0 actor.
										if ((gold = randomRange(1, ((Actor) current).level)) < 1) {
											gold = 1;
										}
										enqueueEvent(4, gold);
										hero.addGold(gold);
										if (current.partnerId <= -1 || hero.indexOf(current.partnerId) >= 0) {
											short dropKind = current.getActor().slots[1];
											int dropId = EntityManager.calcDamage(current.getActor().mapId, dropKind);
											// A chance of -100 gives a guaranteed kind-1 hit in
											// addition to the roll below.
											if (current.chance == -100) {
												current.setTarget(-1);
												applyHit(current, 1, dropId, current.getActor().x, current.getActor().y);
												if (autoBattle) {
													hero.grantItem(0, 1);
													autoPlay = true;
												}
											}
											// The drop roll passes when a value from
											// randomRange(0, 100) falls below chance + 10 per hero
											// level. For example, chance 20 at hero level 3 needs
											// a roll below 50, and chance -100 needs hero level 11
											// or more to drop anything here.
											if (randomRange(0, 100) < current.chance + hero.level * 10) {
												applyHit(current, 0, dropId, current.getActor().x, current.getActor().y);
											}
										}
									}
									short arrivalAction = current.getActor().slots[0];
									if (current.getActor().slots[0] == 6) {
										short partnerId = current.partnerId;
										hero.facing = hero.getFacing();
										resetLevel();
										cancelled = false;
										switchTo(0, partnerId);
									} else if (current.getActor().slots[0] == 17) {
										short partnerId = current.partnerId;
										int index = hero.indexOf(Player2.idOf(partnerId));
										if (partnerId > -1 && index < 0) {
											setScene(9);
											hero.facing = hero.getFacing();
											resetLevel();
											current.dropItem();
											cancelled = false;
											hero.actionMode = 0;
											hero.setMoving(false);
											hero.clearDirection();
											resetLevel();
											switchTo(0, partnerId);
										}
									}
									// These arrival actions end this NPC's frame without act() or
									// the respawn check.
									if (arrivalAction == 3 || arrivalAction == 4 || arrivalAction == 5
											|| arrivalAction == 6 || arrivalAction == 200) {
										skip = 1;
										break handled;
									}
									// In auto battle, arrival action 8 acts only until autoPlay is
									// set. Every other action restarts the NPC in state 17.
									if (autoBattle) {
										if (arrivalAction == 8) {
											if (!autoPlay) {
												current.setDirection(3);
												current.act(frameTime);
											}
											skip = 1;
											break handled;
										}
										current.stopMoving();
										current.resetPath();
										current.dying = false;
										current.moving = true;
										current.setState(current.getActor(), 17, false);
										skip = 1;
										break handled;
									}
									current.act(frameTime);
								}
								// Respawn happens only after canRespawn and timeUp, and never in
								// aiState 4 or 9. respawnType 4 is set to -1 before sending, so
								// that send happens once.
								if (current.canRespawn() && current.timeUp(frameTime) && current.aiState != 4
										&& current.aiState != 9) {
									current.stopMoving();
									current.getActor().waiting = false;
									current.resetPath();
									current.dying = false;
									current.moving = true;
									current.setState(current.getActor(), 17, false);
									if (current.respawnType == 4) {
										current.respawnType = -1;
										EntityManager.send(current, Npc.nextId(), current.spawnPos);
									}
									skip = 0;
								} else {
									skip = 1;
								}
							}
						} else {
							skip = 0;
						}
					}

					// The AI step runs only when skip is 0, and a waiting NPC runs it only in
					// aiState 9.
					if (skip == 0 && (!enemies[i].getActor().waiting || enemies[i].aiState == 9)) {
						if (enemies[i].moving) {
							if (!enemies[i].getActor().arrived) {
								// A moving NPC that has not arrived skips its AI for this frame.
								// On arrival it gets its current action state back and is pushed
								// out of overlaps.
								continue;
							}
							enemies[i].moving = false;
							enemies[i].getActor().dirty = true;
							enemies[i].setState(enemies[i].getActor(), enemies[i].currentAction(), false);
							resolveOverlaps(enemies[i]);
						}
						if (!enemies[i].dead && enemies[i].active) {
							if (((Npc) enemies[i]).stunTime > 0) {
								enemies[i].reduceStun();
							} else if (!enemies[i].isStunned()) {
								switch (enemies[i].aiState) {
								case 1: {
									Actor target;
									if ((target = enemies[i].findTarget()) != null
											&& enemies[i].tryAttack(this, target, 2, true) && gameState != 7) {
										enemies[i].approach(this, target, false);
										break;
									}
									if (enemies[i].teamType == 1) {
										// The path budget is the Manhattan distance between the
										// actor position and getX/getY. For example, (10, 20)
										// against (40, 5) gives 30 + 15 = 45.
										enemies[i].pathLen = Math.abs(enemies[i].getActor().x - enemies[i].getX())
												+ Math.abs(enemies[i].getActor().y - enemies[i].getY());
										enemies[i].setSpeed(2);
										enemies[i].aiState = 3;
									} else {
										enemies[i].pathLen = 0;
										enemies[i].setSpeed(1);
										enemies[i].aiState = 2;
									}
									enemies[i].ready = false;
									break;
								}
								case 2:
									// Team 0 NPCs are checked against enemies, and all others
									// against actors2.
									if (enemies[i].moveTowards(this, enemies[i].teamType == 0 ? enemies : actors2, 2, false)) {
										enemies[i].aiState = 1;
										enemies[i].setSpeed(3);
										break;
									}
									if (enemies[i].teamType == 0) {
										enemies[i].approach(this, enemies[i].home, true);
										break;
									}
									enemies[i].wander(this);
									break;
								case 3:
									if (enemies[i].pathLen <= 0) {
										enemies[i].aiState = 2;
										enemies[i].pathDirty = true;
										enemies[i].clearPathState();
										enemies[i].resetHome();
										resolveOverlaps(enemies[i]);
										break;
									}
									enemies[i].think(this);
									// The budget shrinks by stepCost each step. At 0 or below, the
									// NPC falls back to aiState 2 with a fresh home and path.
									enemies[i].pathLen -= enemies[i].stepCost();
									if (enemies[i].ready) {
										enemies[i].aiState = 1;
									}
									break;
								case 4:
									enemies[i].resetSkill();
									break;
								default:
									break;
								}
								enemies[i].markMoved();
							}
						} else if (enemies[i].getActor().arrived) {
							enemies[i].cooldownTo(enemies[i].cooldown);
						}
					}
				}
			}
		}

		updateCamera();

		// Hero input, drawing and the locked move run only in game state 4. NPCs and the camera
		// update in every state.
		if (gameState != 4) {
			return;
		}

		hero.update(frameTime);

		input: {
			// Shortcut keys work only under the same conditions that leave hero.locked false at
			// the end of the frame, and only when readyFlag is set.
			if (!cancelled && !canMove && hero.actionMode != -4 && hero.facing != -5 && hero.readyFlag) {
				// shortcut keys: the selected skill or item action, or -1
				int selected;
				shortcut: {
					int slot;
					if (isKeyJustPressed(keyCodes[5])) {
						slot = 0;
					} else if (isKeyJustPressed(keyCodes[6])) {
						slot = 1;
					} else if (isKeyJustPressed(keyCodes[7])) {
						slot = 2;
					} else {
						if (!isKeyJustPressed(keyCodes[8])) {
							selected = -1;
							break shortcut;
						}
						slot = 3;
					}
					// Each combo row holds four slots, and skillRow only flips between 0 and 1, so
					// rows 0 to 7 are used. For example, skillRow 1 and slot 2 read row 6. Column
					// 0 holds the type (1 skill, 2 item) and column 1 holds the skill index or
					// item data.
					int type = Player2.comboTable[(hero.skillRow << 2) + slot][0];
					int data = Player2.comboTable[(hero.skillRow << 2) + slot][1];
					if (type > 0) {
						if (type == 1) {
							if (!hero.canUseSkill) {
								showPrompt("无法使用技能！");
								selected = -1;
							} else if (hero.skills[data].ready) {
								int cost = hero.skillCost(data);
								if (hero.skillPoints >= cost) {
									// Points are taken and the skill is marked not ready before
									// handleAction runs it.
									hero.skillPoints -= cost;
									hero.skills[data].ready = false;
									// A skill index maps to data + 1, so skill 0 still gives a
									// value above -1. Items use 11, 12 or 13 below.
									selected = data + 1;
								} else {
									showPrompt("精力不足! <" + cost);
									selected = -1;
								}
							} else {
								// A skill that is not ready falls back to the same lock sequence
								// as the confirm key.
								if (!actionLocked) {
									if (Player2.needsRedraw) {
										Player2.needsRedraw = false;
										hero.setFrame(6, 6, true);
									}
									int spriteSlot = hero.nextSlot();
									hero.placeSprite(Sprite.sprites[0], spriteSlot, true);
									actionLocked = true;
									busy2 = false;
									hero.actionMode = -4;
									if (hero.isSwitching()) {
										hero.playSfx(113);
									}
								}
								selected = -1;
							}
						} else if (type == 2) {
							if (!hero.canUseItems) {
								showPrompt("无法使用道具！");
								selected = -1;
							} else if (Inventory.pending && hero.canUseItem(data)) {
								Inventory.pending = false;
								selected = hero.lastItem == 41 ? 12 : hero.lastItem == 39 ? 13 : 11;
							} else {
								selected = -1;
							}
						} else {
							selected = -1;
						}
					} else {
						selected = -1;
					}
				}
				cutsceneStep = selected;
				if (selected > -1) {
					hero.setMoving(false);
					handleAction(cutsceneStep);
					hero.resetMove();
					break input;
				}
			}

			if (hero.inDialog && (isKeyActive(keyCodes[4]) || isKeyActive(65536)) && !hero.locked && hero.readyFlag) {
				if (!actionLocked) {
					if (Player2.needsRedraw) {
						Player2.needsRedraw = false;
						hero.setFrame(6, 6, true);
					}
					int spriteSlot = hero.nextSlot();
					hero.placeSprite(Sprite.sprites[0], spriteSlot, true);
					actionLocked = true;
					busy2 = false;
					hero.actionMode = -4;
					if (hero.isSwitching()) {
						hero.playSfx(113);
					}
					updateTeleport();
				}
			} else if ((isKeyDown(keyCodes[3]) || isKeyDown(8192)) && !hero.locked) {
				// A press in a new direction only turns the hero and places the matching sprite
				// frame. Walking needs the facing and moveType pair to already match: 3 and 6, 2
				// and 4, 0 and 0, 1 and 2.
				if (hero.facing == 3 && hero.getActor().moveType == 6) {
					if (hero.canMoveNow) {
						// Within 64 px of the view edge in the walking direction, busy2 is set and
						// moveDir recorded.
						if (cameraX + viewWidth - hero.getActor().x <= 64) {
							busy2 = true;
							hero.moveDir = 3;
						} else {
							busy2 = false;
						}
						int moveCode = moveDirection(hero.getActor(), 3);
						moveHero(hero, moveCode);
					} else {
						showPrompt("无法移动！");
					}
				} else {
					hero.setFacing(3);
					actionLocked = false;
					busy2 = false;
					hero.placeSprite(Sprite.sprites[0], 6, true);
				}
			} else if ((isKeyDown(keyCodes[2]) || isKeyDown(4096)) && !hero.locked) {
				if (hero.facing == 2 && hero.getActor().moveType == 4) {
					if (hero.canMoveNow) {
						if (hero.getActor().x - cameraX <= 64) {
							busy2 = true;
							hero.moveDir = 2;
						} else {
							busy2 = false;
						}
						int moveCode = moveDirection(hero.getActor(), 2);
						moveHero(hero, moveCode);
					} else {
						showPrompt("无法移动！");
					}
				} else {
					hero.setFacing(2);
					actionLocked = false;
					busy2 = false;
					hero.placeSprite(Sprite.sprites[0], 4, true);
				}
			} else if ((isKeyDown(keyCodes[0]) || isKeyDown(16384)) && !hero.locked) {
				if (hero.facing == 0 && hero.getActor().moveType == 0) {
					if (hero.canMoveNow) {
						// Here y is taken 32 px higher before it is measured against the top edge.
						if (hero.getActor().y - 32 - cameraY <= 64) {
							busy2 = true;
							hero.moveDir = 0;
						} else {
							busy2 = false;
						}
						int moveCode = moveDirection(hero.getActor(), 0);
						moveHero(hero, moveCode);
					} else {
						showPrompt("无法移动！");
					}
				} else {
					hero.setFacing(0);
					actionLocked = false;
					busy2 = false;
					hero.placeSprite(Sprite.sprites[0], 0, true);
				}
			} else if ((isKeyDown(keyCodes[1]) || isKeyDown(32768)) && !hero.locked) {
				if (hero.facing == 1 && hero.getActor().moveType == 2) {
					if (hero.canMoveNow) {
						if (cameraY + viewHeight - hero.getActor().y <= 64) {
							busy2 = true;
							hero.moveDir = 1;
						} else {
							busy2 = false;
						}
						int moveCode = moveDirection(hero.getActor(), 1);
						moveHero(hero, moveCode);
					} else {
						showPrompt("无法移动！");
					}
				} else {
					hero.setFacing(1);
					actionLocked = false;
					busy2 = false;
					hero.placeSprite(Sprite.sprites[0], 2, true);
				}
			} else if (isKeyDown(keyCodes[9]) && !hero.locked) {
				if (hero.notice != null) {
					String message = "提示：" + hero.notice;
					alertTimer = -300;
					GameMenu.open(null, message, -1);
					scrollMode = true;
					canMove = true;
					if (Player2.debug) {
						hero.facing = 1;
						actionLocked = false;
						resetLevel();
					}
				}
			} else if (isKeyJustPressed(1024) && !hero.locked) {
				// The skill row flips between 0 and 1.
				hero.skillRow = 1 - hero.skillRow;
			} else if (isKeyJustPressed(keyCodes[10])) {
				EntityManager.clear();
			} else {
				hero.getActor().dirty = true;
				resetLevel();
				busy2 = false;
			}
		}

		drawWorld(screenGraphics);
		hero.animate();
		hero.tickAnimation(System.currentTimeMillis());
		drawMap(cameraX, cameraY);
		Sprite.drawAll(screenGraphics, cameraX, cameraY);

		if (!scrollMode) {
			if (hero.needsUpdate()) {
				byte targetMoveType = Player2.rateTable[4][hero.getFacing()];
				if (!spritesReady()) {
					rebuildSprites();
				}
				if (hero.getActor().moveType == targetMoveType && hero.getActor().arrived) {
					hero.setMoving(false);
				}
				if (hero.getStatus() == 0) {
					hero.reset();
				}
			}
		}

		renderActors();
		removeDeadActors();

		hero.clear();

		if (actionLocked) {
			if (cancelled) {
				int duration;
				// The duration is kept at 1 or more because it divides the move progress.
				if ((duration = hero.getActor().stats.lookup(hero.getActor().moveType, hero.getActor().level)) < 1) {
					duration = 1;
				}
				// high bits: direction + 1, low bits: progress of the move
				switch (hero.getActor().level) {
				case 1:
					moveHero(hero, hero.lastAction + 1 << 12 | (attackPower << 6) / (duration * 100));
					break;
				case 2:
				case 3:
					moveHero(hero, hero.lastAction + 1 << 12 | (attackPower << 4) / (duration * 100));
					break;
				case 4:
					moveHero(hero, hero.lastAction + 1 << 12 | (attackPower << 2) / (duration * 100));
					break;
				default:
					break;
				}

				int stepSize = attackPower / hero.getActor().stats.getTime(hero.getActor().moveType);

				switch (hero.lastAction) {
				case 0:
					// The camera steps toward its target by no more than stepSize per frame, then
					// is clamped.
					cameraY = clamp(targetCameraY, cameraY - stepSize, cameraY + stepSize);
					clampCamera();
					if (hero.getActor().y - 32 - cameraY <= 64) {
					}
					break;
				case 1:
					cameraY = clamp(targetCameraY, cameraY - stepSize, cameraY + stepSize);
					clampCamera();
					break;
				case 2:
					cameraX = clamp(targetCameraX, cameraX - stepSize, cameraX + stepSize);
					clampCamera();
					if (hero.getActor().x - cameraX <= 64) {
					}
					break;
				case 3:
					cameraX = clamp(targetCameraX, cameraX - stepSize, cameraX + stepSize);
					clampCamera();
					if (cameraX + 128 - hero.getActor().x <= 64) {
					}
					break;
				default:
					break;
				}
			}

			// When the move ends, the lock is released, attackPower goes back to 64, and the
			// camera follows the hero again.
			if (hero.getActor().arrived) {
				hero.stopAll();
				cutsceneStep = -1;
				hero.lastItem = -1;

				if (hero.actionMode == -4) {
					hero.restoreMode();
				}

				hero.setFacing(hero.lastAction);
				actionLocked = false;
				resetLevel();
				hero.getActor().dirty = true;

				if (cancelled) {
					resolveOverlaps(hero);
				}
				cancelled = false;
				attackPower = 64;
				cameraReset = true;
				holdTime = holdTimeDefault;
				setCameraTarget(hero.getActor(), true, false);
			}
		}

		updateActors();

		// The lock is worked out again every frame, so a busy or cancelled hero blocks input for
		// the next frame.
		if (!cancelled && !hero.isBusy() && !canMove && hero.actionMode != -4 && hero.facing != -5) {
			hero.locked = false;
		} else {
			hero.locked = true;
		}
		hero.lateUpdate(frameTime);
	}
}
