/**
 * Holds text, kind and count fields; the constructor ignores its argument.
 */
public final class Extra
{
	public String text;
	public byte kind;
	public int count;

	public Extra(FontRenderer engine)
	{
	}
}
