import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that also owns the save and load code; each load method must read fields in exactly the
 * order its save method writes them.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static long startTime;
    private int state;
    private static String statusText;
    public static String currentText;
    public static int frameDelay;
    public static boolean isPaused;
    private Image backgroundImage2 = null;
    public static int counter;

    private static Image bgImage;
    private static Image iconImage2;

    public static Layer activeMap;
    public static Layer actorD;

    private static int[] keyCodes;

    public static Actor hero;
    public static int difficulty2;
    public static boolean cameraReset;
    public static boolean busy2;
    private static String lastMessage;
    private static byte paidAmount;
    private static int chosenOption;
    private static byte activeIndex;
    private static byte[] sentCounts;
    public static byte[] ownedFlags;

    private static RecordStore recordStore;

    private static int savedX;
    private static int lives;
    public static int[] pendingSlots;
    private static final byte[] tipOrder;

    private static boolean tipsReady;
    private static int tipChoice;
    private static int cursorIndex;
    private static int tipValue;
    private static int tipCounter;
    private static boolean hintReady;

    private static void loadStages(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream input;
            int count = (input = new DataInputStream(byteStream)).readInt();
            Stage.allocate(count);
            Stage.active = input.readBoolean();

            for (int index = 0; index < count; ++index) {
                boolean present;
                if (present = input.readBoolean()) {
                    // Only a stage stored in slot 0 sets Actor.firstStageRestored; empty slots are
                    // left uncreated.
                    if (index == 0) {
                        Actor.firstStageRestored = true;
                    }

                    Stage.create(index);
                    Stage stage;
                    (stage = Stage.all[index]).stat0 = input.readInt();
                    stage.stat1 = input.readInt();
                    stage.stat2 = input.readInt();
                    stage.stat3 = input.readInt();
                    stage.stat4 = input.readInt();
                    stage.stat5 = input.readInt();
                    stage.stat6 = input.readInt();
                    stage.stat7 = input.readInt();
                    stage.stat8 = input.readInt();
                    stage.stat9 = input.readInt();
                    stage.stat10 = input.readInt();
                    stage.stat11 = input.readInt();
                    stage.stat12 = input.readInt();
                    stage.name = input.readUTF();
                    int pairCount = input.readInt();
                    stage.pairs = new int[pairCount][2];

                    for (int pair = 0; pair < pairCount; ++pair) {
                        stage.pairs[pair][0] = input.readInt();
                        stage.pairs[pair][1] = input.readInt();
                    }
                }
            }

            input.close();
            byteStream.close();
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static byte[] saveStages() {
        ByteArrayOutputStream byteStream = null;

        try {
            byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);
            // Every slot up to Stage.count gets a presence flag, so null slots stay null after
            // loading.
            output.writeInt(Stage.count);
            output.writeBoolean(Stage.active);

            for (int index = 0; index < Stage.count; ++index) {
                if (Stage.all[index] != null) {
                    output.writeBoolean(true);
                    output.writeInt(Stage.all[index].stat0);
                    output.writeInt(Stage.all[index].stat1);
                    output.writeInt(Stage.all[index].stat2);
                    output.writeInt(Stage.all[index].stat3);
                    output.writeInt(Stage.all[index].stat4);
                    output.writeInt(Stage.all[index].stat5);
                    output.writeInt(Stage.all[index].stat6);
                    output.writeInt(Stage.all[index].stat7);
                    output.writeInt(Stage.all[index].stat8);
                    output.writeInt(Stage.all[index].stat9);
                    output.writeInt(Stage.all[index].stat10);
                    output.writeInt(Stage.all[index].stat11);
                    output.writeInt(Stage.all[index].stat12);
                    output.writeUTF(Stage.all[index].name);
                    int[][] pairs = Stage.all[index].pairs;
                    output.writeInt(pairs.length);

                    for (int pair = 0; pair < pairs.length; ++pair) {
                        output.writeInt(pairs[pair][0]);
                        output.writeInt(pairs[pair][1]);
                    }
                } else {
                    output.writeBoolean(false);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return byteStream.toByteArray();
    }

    private static byte[] saveStats() {
        ByteArrayOutputStream byteStream = null;

        try {
            byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);

            // Always writes exactly 12 ints (48 bytes), so keyCodes needs at least 12 entries.
            for (int index = 0; index < 12; ++index) {
                output.writeInt(GameCanvas.keyCodes[index]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return byteStream.toByteArray();
    }

    private static void loadStoryFlags(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(byteStream);

            // Reads pendingSlots.length ints, so the array length must match the one used when the
            // record was saved.
            for (int index = 0; index < pendingSlots.length; ++index) {
                pendingSlots[index] = input.readInt();
            }

            input.close();
            byteStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static byte[] saveStoryFlags() {
        ByteArrayOutputStream byteStream = null;

        try {
            byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);

            for (int index = 0; index < pendingSlots.length; ++index) {
                output.writeInt(GameCanvas.pendingSlots[index]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return byteStream.toByteArray();
    }

    private static void loadSettings(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(byteStream);
            // Each value is read back as a signed byte. Because writeByte keeps only the low 8
            // bits, an option of 200 loads back as -56.
            GameCanvas.chosenOption = input.readByte();
            GameCanvas.activeIndex = input.readByte();
            GameCanvas.paidAmount = input.readByte();

            for (int index = 0; index < GameCanvas.sentCounts.length; ++index) {
                GameCanvas.sentCounts[index] = input.readByte();
            }

            input.close();
            byteStream.close();
        } catch (IOException e) {
        }
    }

    private static byte[] saveSettings() {
        ByteArrayOutputStream byteStream = null;

        try {
            byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);
            output.writeByte(chosenOption);
            output.writeByte(activeIndex);
            output.writeByte(paidAmount);

            for (int index = 0; index < GameCanvas.sentCounts.length; ++index) {
                output.writeByte(GameCanvas.sentCounts[index]);
            }
        } catch (IOException e) {
        }

        return byteStream.toByteArray();
    }

    private static void loadSpriteData(byte[] newData) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(newData);
            DataInputStream loadOwnedData = new DataInputStream(byteStream);

            for (int i1 = 0; i1 < ownedFlags.length; ++i1) {
                ownedFlags[i1] = loadOwnedData.readByte();
            }
            // 第9项已获得时，至少保留8个槽位
            if (ownedFlags[8] == -1 && 8 > Stage.count) {
                Stage.extend(8 - Stage.count);
            }

            loadOwnedData.close();
            byteStream.close();
        } catch (IOException e) {
        }
    }

    private static byte[] saveSpriteData() {
        ByteArrayOutputStream byteStream = null;

        try {
            byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);

            for (int index = 0; index < GameCanvas.ownedFlags.length; ++index) {
                output.writeByte(GameCanvas.ownedFlags[index]);
            }
        } catch (IOException e) {
        }

        return byteStream.toByteArray();
    }

    public static boolean writeRecordStore(String storeName) {
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            boolean isEmpty = false;
            byte[] data;
            int numRecords;
            // Decides between adding and overwriting. The single-record stores below always use
            // record 1.
            if ((numRecords = recordStore.getNumRecords()) < 1) {
                isEmpty = true;
            }

            if (storeName.equals("KeyValue_hytx")) {
                data = saveStats();
                if (isEmpty) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } else if (storeName.equals("Loader_hytx")) {
                data = saveStoryFlags();
                if (isEmpty) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } else if (storeName.equals("SMS_HYTX")) {
                data = saveSettings();
                if (isEmpty) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } else if (storeName.equals("SMS_STONE_HYTX")) {
                data = saveSpriteData();
                if (isEmpty) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } else {
                // 存档槽：第1到7条记录分别保存一个数据块
                for (int recordId = 1; recordId < 8; ++recordId) {
                    data = null;
                    switch (recordId) {
                        case 1:
                            data = buildItemData();
                            break;
                        case 2:
                            data = buildCounters();
                            break;
                        case 3:
                            data = buildBuffer();
                            break;
                        case 4:
                            data = buildEntries();
                            break;
                        case 5:
                            // Both values are assigned before buildState runs. The short cast
                            // keeps only the low 16 bits, so 70000 becomes 4464.
                            savedX = (short) hero.getPosition().x;
                            lives = (short) hero.getPosition().y;
                            data = buildState();
                            break;
                        case 6:
                            data = buildPairs();
                            break;
                        case 7:
                            data = saveStages();
                    }

                    if (data != null) {
                        byte[] record = data;
                        if (recordId <= numRecords) {
                            recordStore.setRecord(recordId, record, 0, record.length);
                        } else {
                            recordStore.addRecord(record, 0, record.length);
                        }
                    }
                }
            }

            // Close before the recursive call below, which reopens and overwrites the shared
            // recordStore field.
            recordStore.closeRecordStore();
            // Save slots 1 and 2 copy the hero's progress into pendingSlots. "Loader_hytx" is then
            // rewritten, and since it takes its own branch the recursion stops after one level.
            if (storeName.equals("SaintStoneII_1_hytx")) {
                pendingSlots[0] = ((Player) hero).progress;
                writeRecordStore("Loader_hytx");
            } else if (storeName.equals("SaintStoneII_2_hytx")) {
                pendingSlots[1] = ((Player) hero).progress;
                writeRecordStore("Loader_hytx");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns true even when an exception was caught above.
        return true;
    }

	/**
	 * Shows either the item cabinet or a tip box, then sets the cursor and tip selection.
	 */
	public static void showTip(boolean itemCabinet) {
		hintReady = true;

		if(itemCabinet){
			MessageBox.reset();
		}else{
			// With difficulty2 of 1 the current text is shown, and with -1 a random tip. Any other
			// value reuses the previous statusText.
			if (difficulty2 == 1) {
				statusText = currentText;
			} else if (difficulty2 == -1) {
				String[] tips = new String[]{"5键攻击魔物，按住可以连续攻击。", "1，3，7，9键可以使用技能和道具。", "0键切换宠物战斗状态。", "*键快速提示当前任务。", "#键切换快捷键组。", "体力增加生命力。", "力量增加攻击力。", "敏捷增加暴击力。", "技能耗费精力，精力会快速回复。", "技能需要一段冷却时间，期间无法使用。", "药水需要一段冷却时间，期间无法使用。", "药水分为快速回复药水和持续恢复药水。", "宠物提升忠诚度后，可以激活附加属性。", "可以在城市的传送水晶间传送。", "冰魔有几率使目标速度减半。", "火魔使目标持续燃烧。", "黄蜂有几率使目标无法战斗。", "石魔有几率使目标无法行动。", "邪蜘蛛有几率击退目标。", "封印蜘蛛有几率使目标无法移动。", "食人花可以穿透目标一定防御力。", "黑蘑古力有几率使目标持续中毒。", "吸血蜂可以吸取目标生命力", "蘑古力自动恢复生命力。", "寄居蟹有几率免疫状态攻击。", "读取进度或死亡后，从城市继续游戏。", "在药水上按0键，再按5键可以叠加药水。"};
				statusText = tips[randomRange(0, tips.length-1)];
			}

			MessageBox.show("<圣石记II>", statusText, 5, 20, 118, 160, 0xFFFFFF, false);
			setScene(22);
		}
        // The cursor starts at 0 for the cabinet and at 1 for the tip box.
        cursorIndex = (itemCabinet ? 0 : 1);

		hintReady = true;
        tipCounter = 0;

		// A new tipChoice is drawn only when tipsReady is set; otherwise the earlier choice is
		// kept.
		if (tipsReady){
			tipChoice = randomRange(0,4);
		}

		// A tipChoice of -1 leaves tipValue unchanged; any other value must be a valid index into
		// tipOrder.
		if (tipChoice != -1){
			tipValue = tipOrder[tipChoice];
		}
	}

}
