public final class Item {

    public String text;
    public byte kind;
    public int amount;

    /**
     * The engine argument is accepted but not kept.
     */
    public Item(FontRenderer engine) {
    }
}
