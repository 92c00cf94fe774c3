/**
 * Plain record; the constructor ignores its engine argument and sets no fields.
 */
public final class ItemEntry
{
	public String text;
	public byte kind;
	public int count;

	public ItemEntry(FontRenderer engine)
	{
	}
}
