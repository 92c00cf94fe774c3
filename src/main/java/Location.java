/**
 * A place the stand can be set up; the engine argument is accepted but not kept.
 */
public final class Location {

    public byte spriteId;
    public String name;
    public int price;
    public int queueSize;
    public int waitTime;
    public int demandChance;
    public int queueX;
    public int queueY;
    public int queueStepX;
    public int queueStepY;
    public int visitors;

    public Location(FontRenderer engine) {
    }
}
