/*
 * One quest record of the hero (GameData.quests). It is plain data: GameData's quest builder
 * (startQuest, updateQuestReqs, setQuestExp, setQuestGold, addQuestItem, setQuestHandInNpc,
 * driven by the script calls h07 to h18) fills it, GameData.progressQuest counts its goals up,
 * the quest tab of GameMenu shows it, and GameCanvas saves it field by field in record 4 of a
 * save slot.
 */
public class Quest
{
	/**
	 * Quest id: the event id (GameData.eventId) of the script that started it.
	 */
	public int id;
	/**
	 * Progress step the script keeps for itself (h06 sets it, h01 reads it).
	 */
	public int step;
	/**
	 * Title shown in the quest list.
	 */
	public String title;
	/**
	 * Description or objective text shown for the selected quest.
	 */
	public String description;
	/**
	 * Set by GameData.setQuestHandInNpc (script h10). The quest marks read it as the NPC id (sprite
	 * data[1]) that takes the quest back.
	 */
	public int handInNpcId;
	/**
	 * True once every goal is reached (or while the record has no goals yet); the quest can then
	 * be handed in.
	 */
	public boolean done;
	/**
	 * Number of goals; the four goal arrays below have this length and stay null while it is 0.
	 */
	public int requirementCount;
	/**
	 * Per goal: kind of target. Kind 1 (an item to collect) shows a pickup message as it counts up.
	 */
	public int[] targetKinds;
	/**
	 * Per goal: target id, an index into GameData.questTargetNames.
	 */
	public int[] targetIds;
	/**
	 * Per goal: amount needed.
	 */
	public int[] required;
	/**
	 * Per goal: amount reached so far, never above required.
	 */
	public int[] collected;
	/**
	 * Experience paid on completion.
	 */
	public int exp;
	/**
	 * Gold paid on completion.
	 */
	public int gold;
	/**
	 * Number of reward rows; rewards stays null while it is 0.
	 */
	public int rewardCount;
	/**
	 * Reward items, one row {type, id, amount} each, added to the bag on completion.
	 */
	public int[][] rewards;

	public Quest()
	{
	}
}
