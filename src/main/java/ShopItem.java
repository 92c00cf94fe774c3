/**
 * Holds a label, a kind byte and an int value; the constructor ignores its argument.
 */
public final class ShopItem {

    public String label;
    public byte kind;
    public int value;

    public ShopItem(FontRenderer engine) {
    }
}
