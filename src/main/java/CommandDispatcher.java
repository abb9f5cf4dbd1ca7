/**
 * Runs one script command per dispatch call. The opcode field picks a case, and the case pulls its
 * operands from the CommandStream at the given address. Each case then changes quest, dialog,
 * camera, sprite or reward state held in static fields of GameCanvas, GameData, Sprite and Item.
 * Command cases end by telling the stream how many operands to skip through advance, and the ones
 * that block call hold or setWait before that; query cases write an answer back with setResult
 * instead. Reward and requirement lists have variable length, so two helpers decode them and
 * compute their own advance counts.
 */
public final class CommandDispatcher {
  public String label;
  public int timerValue;
  /**
   * Selects the case in dispatch. The constructor sets it to -1, which matches no case, so
   * dispatch does nothing until a caller stores an opcode here.
   */
  public int opcode;
  public boolean enabled;
  /**
   * Source of operands and receiver of results and advance counts; it is set once in the
   * constructor.
   */
  private CommandStream reader;
  public static final String[] callNames = new String[] {
      "h01", "h02", "h03", "h04", "h05", "h06", "h07", "h08",
      "h09", "h10", "h11", "h12", "h13", "h14", "h15", "h16",
      "h17", "h18", "h19", "h20", "h21", "h22", "h23", "h24",
      "h25", "h26", "h27", "h28", "h29", "h30", "h31", "h32" };

  public CommandDispatcher(GameCanvas canvas, CommandStream reader) {
    this.opcode = -1;

    this.reader = reader;
  }

  /**
   * addr is passed unchanged to every stream call. An opcode outside 0 to 31 falls through the
   * switch with no effect, so neither advance nor setResult is called for it.
   */
  public final void dispatch(int addr) {
    switch (this.opcode) {
      case 0: {
        int idx = GameCanvas.hero.selectQuest(GameData.eventId);
        // A quest that is not running reports step 0 rather than a negative index.
        if (idx < 0) {
          idx = 0;
        }

        // Query opcodes 0, 1, 4, 16 and 31 answer through setResult and make no advance call here.
        this.reader.setResult(addr, 0, idx);
        break;
      }
      case 1: {
        // Answers 1 while no dialog is open and 0 while one is.
        int result = (GameCanvas.dialogOpen) ? 0 : 1;

        this.reader.setResult(addr, 0, result);
        break;
      }
      case 2: {
        GameCanvas.dialogSource = -102;

        // The key string is operand 0 and the event number is operand 1. The value 1000 shows the
        // dialog with no name and id -1. Any other value is first stored as eventIndex, and then
        // the name and id are fetched.
        int i = readInt(addr, 1, 0);
        String key = readString(addr, 1, 1);
        GameCanvas.dialogOpen = true;
        GameCanvas.controlLocked = true;

        if (i == 1000) {
          GameMenu.showDialog(null, key, -1);
        }
        else {
          GameData.eventIndex = i;
          GameMenu.showDialog(GameData.getEventName(), key, GameData.getEventId());
        }

        this.reader.advance(addr, 2);
        break;
      }
      case 3:
        // Any nonzero operand locks control, and 0 unlocks it.
        GameCanvas.controlLocked = readInt(addr, 0, 0) != 0;

        this.reader.advance(addr, 1);
        break;
      case 4:
        this.reader.setResult(addr, 0, GameData.eventIndex);
        break;
      case 5: {
        int step = readInt(addr, 0, 0);
        GameCanvas.hero.setQuestProgress(GameData.eventId, step);

        this.reader.advance(addr, 1);
        break;
      }
      case 6: {
        String title = readString(addr, 2, 0);
        String description = readString(addr, 2, 1);
        int isDone = readInt(addr, 2, 2);
        GameCanvas.hero.startQuest(GameData.eventId, title, description, isDone != 0);

        // Announces the new quest with a bubble built from a fixed prefix and the title, at
        // priority 3.
        GameCanvas.showBubbleAtPriority("\u4efb\u52a1|" + title, 3);
        this.reader.advance(addr, 3);
        break;
      }
      case 7: {
        // The title is trimmed, so a blank one such as three spaces becomes empty and is passed to
        // updateQuest as null; the description is passed as read.
        String title = readString(addr, 2, 0).trim();
        String description = readString(addr, 2, 1);
        int isDone = readInt(addr, 2, 2);

        if (title.equals("")) {
          title = null;
        }

        GameCanvas.hero.updateQuest(GameData.eventId, title, description,
          isDone != 0);
        this.reader.advance(addr, 3);
        break;
      }
      case 8:
        GameCanvas.hero.completeQuest();
        GameCanvas.updateQuestMarks();

        // Takes no operands, so advance is called with 0.
        this.reader.advance(addr, 0);
        break;
      case 9: {
        int npcId = readInt(addr, 0, 0);
        GameCanvas.hero.setQuestHandInNpc(npcId);
        GameCanvas.updateQuestMarks();

        this.reader.advance(addr, 1);
        break;
      }
      case 10: {
        // The sprite index comes from operand 0 and the animation id from operand 1.
        int animId = readInt(addr, 1, 0);
        int spriteIndex = readInt(addr, 1, 1);

        // spriteIndex 1000 means the player's own slot, below 1000 it indexes Sprite.sprites and
        // makes that sprite the player's target, above 1000 it reuses the current target.
        if (spriteIndex == 1000) {
          GameCanvas.hero.getSprite().frame = (short) animId;

          GameCanvas.actorD.setAction(animId, true);
        }
        else if (spriteIndex < 1000) {
          Sprite sprite = Sprite.sprites[spriteIndex];
          sprite.frame = (short) animId;

          GameCanvas.actorD.setAction(animId, true);
          GameCanvas.hero.target = sprite;
        }
        else {
          GameCanvas.hero.target.frame = (short) animId;

          GameCanvas.actorD.setAction(animId, true);
        }

        GameCanvas.waitDone = false;
        GameCanvas.waitState = 0;
        this.reader.advance(addr, 2);
        break;
      }
      case 11: {
        int spriteIndex = readInt(addr, 1, 0);
        int moveId = readInt(addr, 1, 1);

        // Operand 1 picks the sprite and operand 0 the facing passed to setStandFacing.
        GameCanvas.setStandFacing(Sprite.sprites[spriteIndex], moveId);
        this.reader.advance(addr, 2);
        break;
      }
      case 12: {
        // As in case 21, setWait comes before the scene switch and advance; here the wait is a
        // fixed 100 and no operands are skipped.
        this.reader.setWait(addr, 100);

        GameCanvas.setScene(9);
        this.reader.advance(addr, 0);
        break;
      }
      case 13: {
        // Operand value 1 adds the current event's key to the completed set and refreshes quest
        // marks; any other value skips that. In both cases edge scrolling is turned on again with
        // a scroll step based on the hero's energy.
        int markCompleted = readInt(addr, 0, 0);
        if (markCompleted == 1) {
          GameCanvas.hero.addCompleted(GameData.eventKey(GameData.eventId));

          GameCanvas.updateQuestMarks();
        }

        GameCanvas.edgeScrollMode = true;
        GameCanvas.setScrollStepBase(GameCanvas.hero.energy);
        GameCanvas.resetScrollStep();
        GameCanvas.setScene(4);
        this.reader.advance(addr, 1);
        break;
      }
      case 14: {
        GameCanvas.hero.objectiveHint = readString(addr, 0, 0);
        this.reader.advance(addr, 1);
        break;
      }
      case 15:
        setQuestRequirements(addr);
        break;
      case 16: {
        int idx = GameCanvas.hero.indexOfQuest(GameData.eventId);
        boolean result = GameCanvas.hero.isQuestDone(idx);

        this.reader.setResult(addr, 0, result ? 1 : 0);
        break;
      }
      case 17:
        applyRewards(addr);
        break;
      case 18: {
        int mode = readInt(addr, 1, 0);
        int data = readInt(addr, 1, 1);

        if (mode == 0) {
          // Only mode 0 has an effect; other modes still consume both operands.
          Item.dropChance = data;
        }

        this.reader.advance(addr, 2);
        break;
      }
      case 19: {
        int spriteIndex = readInt(addr, 1, 0);
        int hide = readInt(addr, 1, 1);

        // Any nonzero hide value hides the sprite, and 0 shows it.
        Sprite.sprites[spriteIndex].hidden = (hide != 0);
        this.reader.advance(addr, 2);
        break;
      }
      case 20: {
        // The nine operands are read back to front: mode is operand 8 and goalIndex is operand 0,
        // so advance skips 9.
        int mode = readInt(addr, 8, 0);
        int spriteIndex = readInt(addr, 8, 1);
        int cameraOnSprite = readInt(addr, 8, 2);
        int targetX = readInt(addr, 8, 3);
        int targetY = readInt(addr, 8, 4);
        int speed = readInt(addr, 8, 5);
        int wait = readInt(addr, 8, 6);
        int fallbackDirection = readInt(addr, 8, 7);
        int goalIndex = readInt(addr, 8, 8);

        Sprite sprite;

        // Mode 1 moves only the camera and sets waitState 1. Any other mode walks the sprite and
        // sets waitState 2.
        if (mode == 1) {
          if (cameraOnSprite == 0) {
            GameCanvas.edgeScrollMode = false;
            // The camera slide is offset by 64 and 80 (half the 128x160 screen) from the given point
            // or from the actor's position.
            GameCanvas.setCameraScroll(targetX - 64, targetY - 80, speed, false);
          }
          else {
            GameCanvas.edgeScrollMode = false;
            sprite = Sprite.sprites[spriteIndex];
            GameCanvas.setCameraScroll(sprite.x - 64, sprite.y - 80, speed,
              false);
          }

          GameCanvas.waitState = 1;
        }
        else {
          sprite = Sprite.sprites[spriteIndex];
          int fromX = sprite.x;
          int fromY = sprite.y;
          if (cameraOnSprite == 1) {
            GameCanvas.setScrollStepBase(speed);
            // Sprite 0 also turns on edgeScrolling and passes true as the first flag to
            // setCameraTarget.
            if (spriteIndex == 0) {
              GameCanvas.edgeScrolling = true;
              GameCanvas.setCameraTarget(sprite, true, true);
            }
            else {
              GameCanvas.setCameraTarget(sprite, false, true);
            }
          }

          // A fresh four-entry array holds destination x, destination y, then the speed and
          // wait operands.
          sprite.moveArgs = null;
          sprite.moveArgs = new int[4];
          // A destination of (0, 0) means "move to sprite goalIndex". Its position is copied back
          // into targetX and targetY so the direction is computed against it.
          if ((targetX != 0) || (targetY != 0)) {
            sprite.moveArgs[0] = targetX;
            sprite.moveArgs[1] = targetY;
          }
          else {
            // For example, a target of (0, 0) with goalIndex 3 sends the sprite to sprite 3's
            // current x and y.
            sprite.moveArgs[0] = Sprite.sprites[goalIndex].x;
            targetX = sprite.moveArgs[0];
            sprite.moveArgs[1] = Sprite.sprites[goalIndex].y;
            targetY = sprite.moveArgs[1];
          }

          int dir = GameCanvas.directionOf(targetX - fromX, targetY - fromY);
          // A negative direction, for example zero distance, falls back to fallbackDirection.
          if (dir < 0) {
            dir = fallbackDirection;
          }

          sprite.moveArgs[2] = speed;
          sprite.moveArgs[3] = wait;
          GameCanvas.setWalkFacing(sprite, dir);
          GameCanvas.addWalker(sprite);
          sprite.moving = true;
          sprite.hidden = false;
          GameCanvas.waitState = 2;
        }

        // Only a wait flag of 1 clears waitDone and holds the stream; hold is called before
        // advance.
        if (wait == 1) {
          GameCanvas.waitDone = false;
          this.reader.hold(addr);
        }

        this.reader.advance(addr, 9);
        break;
      }
      case 21: {
        int delay = readInt(addr, 0, 0);
        // The delay operand is scaled by 1000 before setWait, so 3 becomes 3000.
        this.reader.setWait(addr, delay * 1000);

        this.reader.advance(addr, 1);
        break;
      }
      case 22: {
        // The five operands are read back to front: spriteIndex is operand 4 and wait is operand
        // 0. Depending on mode, targetY doubles as a sprite index and targetX as an action id.
        int spriteIndex = readInt(addr, 4, 0);
        int mode = readInt(addr, 4, 1);
        int targetX = readInt(addr, 4, 2);
        int targetY = readInt(addr, 4, 3);
        int wait = readInt(addr, 4, 4);

        Sprite sprite = Sprite.sprites[spriteIndex];
        GameCanvas.watchedSpriteIndex = spriteIndex;
        if (mode == 4) {
          // When the sprite has an owner, position changes go through it rather than being written
          // directly.
          if (sprite.owner != null) {
            // Mode 4 reads targetY as the index of the sprite whose position is copied; targetX is
            // ignored.
            sprite.owner.setPosition(Sprite.sprites[targetY].x,
              Sprite.sprites[targetY].y);
          }
          else {
            sprite.x = Sprite.sprites[targetY].x;
            sprite.y = Sprite.sprites[targetY].y;
          }

          sprite.needsRedraw = true;
        }
        else if (mode == 3) {
          sprite.hidden = false;
          sprite.needsRedraw = true;
        }
        else if (mode == 2) {
          if (sprite.owner != null) {
            sprite.owner.setPosition(targetX, targetY);
          }
          else {
            sprite.x = targetX;
            sprite.y = targetY;
          }

          sprite.needsRedraw = true;
        }
        else {
          // Modes other than 2, 3 and 4 use targetX as the action id for setAction.
          sprite.setAction(targetX, true);
        }

        // Every mode stops the sprite's walk, switches scene and sets waitState 4 before the
        // optional hold.
        sprite.moving = false;
        GameCanvas.setScene(9);
        GameCanvas.waitState = 4;
        if (wait == 1) {
          GameCanvas.waitDone = false;
          this.reader.hold(addr);
        }

        this.reader.advance(addr, 5);
        break;
      }
      case 23: {
        int open = readInt(addr, 0, 0);
        // Value 1 starts the transition with true, snaps the camera and holds the stream. Any
        // other value starts it with false, clears edgeScrolling and sets a 2000 wait instead of
        // holding.
        if (open == 1) {
          GameCanvas.waitDone = false;
          GameCanvas.startTransition(true);
          GameCanvas.snapCameraToHero();
          this.reader.hold(addr);
        }
        else {
          GameCanvas.startTransition(false);
          GameCanvas.edgeScrolling = false;
          this.reader.setWait(addr, 2000);
        }

        this.reader.advance(addr, 1);
        break;
      }
      case 24: {
        int wait = readInt(addr, 0, 0);

        GameCanvas.startWhiteFade();
        // Only a wait flag of 1 sets waitState 6 and holds; otherwise the stream only advances.
        if (wait == 1) {
          GameCanvas.waitState = 6;
          GameCanvas.waitDone = false;
          this.reader.hold(addr);
        }
        this.reader.advance(addr, 1);
        break;
      }
      case 25: {
        int duration = readInt(addr, 1, 0);
        int wait = readInt(addr, 1, 1);

        GameCanvas.startShake(duration);

        if (wait == 1) {
          GameCanvas.waitState = 5;
          GameCanvas.waitDone = false;
          this.reader.hold(addr);
        }
        this.reader.advance(addr, 2);
        break;
      }
      case 26: {
        // The seven operands are read back to front: mapId is operand 6 and musicTrack is operand
        // 0.
        int mapId = readInt(addr, 6, 0);
        int entryX = readInt(addr, 6, 1);
        int entryY = readInt(addr, 6, 2);
        int mounted = readInt(addr, 6, 3);
        int storyStage = readInt(addr, 6, 4);
        int autoPlay = readInt(addr, 6, 5);
        int musicTrack = readInt(addr, 6, 6);

        // 1000 encodes "no music track" and is passed on as -1.
        if (musicTrack == 1000) {
          musicTrack = -1;
        }

        GameCanvas.hero.setStage(storyStage);

        // This case only ever sets GameCanvas.autoPlay to true, never back to false; the flag is
        // also passed to requestMapChange.
        if (autoPlay == 1) {
          GameCanvas.autoPlay = true;
        }

        GameCanvas.requestMapChange(mapId, entryX, entryY, musicTrack,
          mounted != 0, autoPlay != 0);
        // The stream is held after every map change request, with no wait flag involved.
        this.reader.hold(addr);
        this.reader.advance(addr, 7);
        break;
      }
      case 27: {
        GameCanvas.endingDelay = readInt(addr, 0, 0);
        GameCanvas.endingPending = true;

        this.reader.advance(addr, 1);
        break;
      }
      case 28: {
        // Unlike case 13, the completed key comes from the event id in the operand rather than
        // from the current event.
        int i = readInt(addr, 0, 0);

        GameCanvas.hero.addCompleted(GameData.eventKey(i));
        GameCanvas.updateQuestMarks();

        this.reader.advance(addr, 1);
        break;
      }
      case 29: {
        int msgIndex = readInt(addr, 1, 0);
        GameCanvas.storyText = readString(addr, 1, 1);
        GameCanvas.storyMode = -1;

        this.reader.advance(addr, 2);

        break;
      }
      case 30: {
        int which = readInt(addr, 1, 0);
        int value = readInt(addr, 1, 1);
        GameCanvas.hero.setParam(which, value);
        this.reader.advance(addr, 2);
        break;
      }

      case 31: {
        int condType = readInt(addr, 1, 0);
        int condParam = readInt(addr, 1, 1);
        int result = 0;

        if (condType == 0) {
          // Condition 0 splits the parameter by 1000, so 2015 asks hasItem for type 2, value 15.
          // Condition 1 holds when no attribute points remain. Any other type gives 0.
          if (GameCanvas.hero.hasItem(condParam / 1000, condParam % 1000)) {
            result = 1;
          }

        }
        else if ((condType == 1) && (GameCanvas.hero.attributePoints == 0)) {
          result = 1;
        }

        // The answer goes to result slot 2, while the other queries use slot 0.
        this.reader.setResult(addr, 2, result != 0 ? 1 : 0);

        break;
      }
    }
  }

  /**
   * Layout: mode, count, then count triplets of (id, kind, required). With count 2 the stream
   * advances 2 + 6 = 8.
   */
  private void setQuestRequirements(int index) {
    // Operands are read front to back directly from the stream, not through the reversed wrappers.
    // A count of 0 gives empty arrays and an advance of 2; a negative count throws
    // NegativeArraySizeException when the first array is created.
    int mode = this.reader.readInt(index, 0);
    int count = this.reader.readInt(index, 1);
    int[] targetIds = new int[count];
    int[] required = new int[count];
    int[] targetKinds = new int[count];
    int[] collected = new int[count];

    // Collected counts are not in the stream and always start at 0.
    for (int i = 0; i < count; i++) {
      targetIds[i] = this.reader.readInt(index, 2 + i * 3);
      targetKinds[i] = this.reader.readInt(index, 3 + i * 3);
      required[i] = this.reader.readInt(index, 4 + i * 3);
      collected[i] = 0;
    }

    // Mode 0 sets the quest being built; any other mode the quest of the current event.
    if (mode == 0)
      GameCanvas.hero.updateQuestReqs(targetIds, targetKinds, required, collected);
    else {
      GameCanvas.hero.setQuestRequirements(GameData.eventId, targetIds, targetKinds, required, collected);
    }

    this.reader.advance(index, 2 + count * 3);
  }

  /**
   * Decodes count rewards, each a type and value pair. Type 2 carries a third amount operand, so
   * next tracks the running operand index and ends up as the advance count. For example, count 2
   * with gold and then an item reads operands 2 to 3 and 4 to 6, leaving next at 7. Type 3 and
   * types above 5 consume their two operands without effect.
   */
  private void applyRewards(int index) {
    int mode = this.reader.readInt(index, 0);
    int count = this.reader.readInt(index, 1);
    int next = 2;
    String summary = "";

    for (int i = 0; i < count; i++) {
      int type = this.reader.readInt(index, next++);
      int value = this.reader.readInt(index, next++);
      switch (type) {
        case 0: {
          // Mode 0 adds the reward silently to the quest being built (completeQuest pays it out).
          // Other modes pay it now and add a line to the summary.
          if (mode == 0)
            GameCanvas.hero.setQuestGold(value);
          else {
            GameCanvas.hero.addGold(value);
            summary = summary + "\u91d1\u94b1  +" + value + "|";
          }
          break;
        }

        case 1: {
          if (mode == 0) {
            GameCanvas.hero.setQuestExp(value);
          }
          else {
            // The amount shown is the one gainExp returns, not the raw operand.
            value = GameCanvas.hero.gainExp(value);
            summary = summary + "\u7ecf\u9a8c  +" + value + "|";
          }
          break;
        }
        case 2: {
          // The value packs item type and item value by 1000, so 3007 means type 3, value 7.
          int itemType = value / 1000;
          int itemValue = value % 1000;

          int amount = this.reader.readInt(index, next++);

          if (mode == 0) {
            GameCanvas.hero.addQuestItem(itemType, itemValue, amount);
          }
          else {
            String itemName = Inventory.nameOf(itemType, itemValue);
            // Items are only listed and queued in pendingItems while compactSlots is positive.
            if (GameCanvas.hero.compactSlots() > 0) {
              // A single item is listed by name alone; more than one is listed with an x count.
              if (amount == 1)
                summary = summary + itemName + "|";
              else
                summary = summary + itemName + " x" + amount + "|";
              GameData.pendingItems.addElement(new int[] { itemType, itemValue,
                amount });
            }
          }
          break;
        }
        case 4:
          GameCanvas.hero.attributePoints += value;
          summary = summary + "\u5c5e\u6027\u70b9  +" + value + "|";

          break;
        case 5:
          GameCanvas.hero.skillPoints += value;
          summary = summary + "\u6280\u80fd\u70b9  +" + value + "|";
      }
    }

    // In mode 0, gold, experience and items add nothing to the summary, so a list of only those
    // shows no bubble. Types 4 and 5 add lines in any mode.
    if (!summary.equals("")) {
      GameCanvas.showBubbleAtPriority("\u83b7\u5f97|" + summary, 2);
    }
    // next already includes the two header operands, mode and count.
    this.reader.advance(index, next);
  }

  /**
   * lastOffset is the highest operand index of the command and fromLast counts back from it.
   */
  private int readInt(int ctx, int lastOffset, int fromLast) {
    // For example, readInt(ctx, 8, 1) reads operand 7.
    return this.reader.readInt(ctx, lastOffset - fromLast);
  }

  /**
   * Uses the same reversed indexing as readInt, so readString(ctx, 1, 1) reads operand 0.
   */
  private String readString(int ctx, int lastOffset, int fromLast) {
    return this.reader.readString(ctx, lastOffset - fromLast);
  }
}
