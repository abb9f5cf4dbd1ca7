/*
 * An entry point of a map (Sprite.entries): where the hero stands when he arrives without a
 * position of his own (GameData.enter, and a map change to (-1, -1)).
 */
public final class Entry
{
	public int startX;
	public int startY;

	public Entry(int startX, int startY)
	{
		this.startX = startX;
		this.startY = startY;
	}
}
