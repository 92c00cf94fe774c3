import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Holds the options record, the language-specific text tables and the random pick of variant used
 * when a new game state is built.
 */
public final class SaveManager {

    public String[] textLines = new String[86];
    public String[] dialogLines = new String[77];
    public boolean newGame;
    public boolean soundEnabled;
    public long totalTime;
    public int langIndex;
    public Random random = new Random();
    public int variant;
    public int readPos = 0;

    public SaveManager() {
    }

    /**
     * Returns true only when no options record could be read, after writing defaults so the next
     * start finds one. Text tables load afterwards because their file names depend on langIndex.
     */
    public final boolean initialize() {
        boolean flag = false;
        if (!loadOptions()) {
            langIndex = 0;
            newGame = true;
            soundEnabled = true;
            totalTime = 0L;
            flag = true;
            saveOptions();
        }
        loadTextLines();
        loadDialogLines();
        return flag;
    }

    /**
     * Reads "/s<langIndex>.txt" byte by byte up to a '^' terminator, then splits it into 86 lines.
     * Each byte becomes one char, so only single-byte text survives intact. A missing file or
     * missing '^' ends in the catch with whatever was read, and the remaining slots become empty
     * strings.
     */
    public final String[] loadTextLines() {
        String data = "";
        // readLine continues from readPos, so it must restart at 0 for every file.
        readPos = 0;
        for (int i = 0; i < 86; i++) {
            textLines[i] = null;
        }
        System.gc();
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("/s" + langIndex + ".txt"));
            char c = (char) dis.readUnsignedByte();
            while (c != '^') {
                data = data + c;
                c = (char) dis.readUnsignedByte();
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { if (dis != null) dis.close(); } catch (IOException e) {}
        }
        for (int i = 0; i < 86; i++) {
            textLines[i] = readLine(data);
        }
        System.gc();
        return textLines;
    }

    /**
     * Same format as loadTextLines but for "/d<langIndex>.txt" and 77 lines; it shares readPos
     * with loadTextLines, so the two must not run interleaved.
     */
    public final String[] loadDialogLines() {
        String data = "";
        readPos = 0;
        for (int i = 0; i < 77; i++) {
            dialogLines[i] = null;
        }
        System.gc();
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("/d" + langIndex + ".txt"));
            char c = (char) dis.readUnsignedByte();
            while (c != '^') {
                data = data + c;
                c = (char) dis.readUnsignedByte();
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { if (dis != null) dis.close(); } catch (IOException e) {}
        }
        for (int i = 0; i < 77; i++) {
            dialogLines[i] = readLine(data);
        }
        System.gc();
        return dialogLines;
    }

    // Reads the next line from readPos, dropping its last character before the '\n'
    private String readLine(String src) {
        String line = "";
        try {
            // The dropped last character is expected to be a '\r' of CRLF line endings; with plain
            // LF endings real text would lose its final character.
            for (int i = readPos;; i++) {
                char cc = src.charAt(i);
                if (cc == '\n') {
                    readPos = i + 1;
                    return line.substring(0, line.length() - 1);
                }
                line += cc;
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Keeps a single record by replacing the one with the highest possible id.
     * Layout: int newGame, int sound, int langIndex, long totalTime, 20 bytes in all. Every
     * failure is swallowed, so a save can silently not happen.
     */
    public final void saveOptions() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("optICE1", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                if (newGame) dos.writeInt(1); else dos.writeInt(0);
                if (soundEnabled) dos.writeInt(1); else dos.writeInt(0);
                dos.writeInt(langIndex);
                dos.writeLong(totalTime);
                dos.flush();
            } catch (IOException e) {}
            byte[] rec = baos.toByteArray();
            // getNextRecordID()-1 is the newest record only if no other record was added after it;
            // the load reads the same id. It is replaced in place, so a failed write keeps it.
            if (rs.getNumRecords() > 0) rs.setRecord(rs.getNextRecordID() - 1, rec, 0, rec.length);
            else rs.addRecord(rec, 0, rec.length);
            dos.close(); baos.close();
        } catch (RecordStoreException e) {}
        catch (Exception e) {}
        finally { close(rs); }
    }

    /**
     * Returns true whenever the store exists and the record could be fetched, even if a short
     * record left some fields unread and unchanged. Only a thrown RecordStore or other exception
     * gives false, which makes initialize write defaults.
     */
    private boolean loadOptions() {
        boolean success = false;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("optICE1", false);
            int id = rs.getNextRecordID() - 1;
            ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(id));
            DataInputStream dis = new DataInputStream(bais);
            try {
                newGame = dis.readInt() == 1;
                soundEnabled = dis.readInt() == 1;
                langIndex = dis.readInt();
                totalTime = dis.readLong();
            } catch (IOException e) {}
            success = true;
            dis.close(); bais.close();
        } catch (RecordStoreNotFoundException e) { success = false; }
        catch (RecordStoreException e) {}
        catch (Exception e) {}
        finally { close(rs); }
        return success;
    }

    /**
     * Builds fresh defaults first so that fields and arrays keep those values if the stored record
     * is missing or short.
     */
    public final boolean reloadState() {
        GameState state = new GameState();
        resetState(state);
        return loadGameState(state);
    }

    public final void resetAndSave(GameState state) {
        resetState(state);
        saveGameState(state);
    }

    /**
     * Also draws a new variant in 0..4 and stores it both here and in the state. The three map
     * arrays start at -1, every other array entry at 0 except locationRatings 0..2 (70, 50, 40).
     */
    public final void resetState(GameState s) {
        // The remainder of nextInt() % 5 lies in -4..4, so abs gives 0..4; the remainder is never
        // Integer.MIN_VALUE, so negation cannot overflow.
        variant = abs(random.nextInt() % 5);
        s.phase = 0;
        s.gold = 5000;
        s.score = 0;
        s.level = 0;
        s.lives = 0;
        s.stage = 0;
        s.musicVol = 1;
        s.sfxVol = 1;
        s.difficulty = 1;
        s.scoreCost = 0L;
        s.levelCost = 0L;
        s.livesCost = 0L;
        s.stageCost = 0L;
        s.deaths = 0L;
        s.coins = 0L;
        s.distance = 0L;
        s.bestDistance = 0L;
        s.energy = 100;
        s.bonus = 0;
        s.spawnRate = 10;
        s.shotPower = 4;
        s.jumpHeight = 3;
        s.dashCount = 3;
        s.unlocked = new boolean[9];
        for (int i = 0; i < 9; i++) s.unlocked[i] = false;
        s.levelBatches = new int[7];
        for (int i = 0; i < 7; i++) s.levelBatches[i] = 0;
        s.scoreBatches = new int[4];
        for (int i = 0; i < 4; i++) s.scoreBatches[i] = 0;
        s.muted = false;
        s.paused = false;
        s.locationRatings = new int[7];
        for (int i = 0; i < 7; i++) s.locationRatings[i] = 0;
        s.locationRatings[0] = 70;
        s.locationRatings[1] = 50;
        s.locationRatings[2] = 40;
        s.variant = (byte) variant;
        s.mode = 2;
        s.timer = 30;
        s.dayRevenue = 0L;
        s.monthRevenue = 0L;
        s.dayIngredientCost = 0L;
        s.monthIngredientCost = 0L;
        s.dayWasteCost = 0L;
        s.monthWasteCost = 0L;
        s.lastMonthRevenue = 0L;
        s.bestMonthRevenue = 0L;
        s.lastMonthIngredientCost = 0L;
        s.bestMonthIngredientCost = 0L;
        s.lastMonthWasteCost = 0L;
        s.bestMonthWasteCost = 0L;
        s.dayRent = 0;
        s.monthRent = 0;
        s.dayBonus = 0;
        s.monthBonus = 0;
        s.dayExtras = 0;
        s.monthExtras = 0;
        s.lastMonthRent = 0;
        s.bestMonthRent = 0;
        s.lastMonthBonus = 0;
        s.bestMonthBonus = 0;
        s.lastMonthExtras = 0;
        s.bestMonthExtras = 0;
        s.seed = 0L;
        s.bestMonth = 1;
        s.bestYear = 1;
        s.dayCustomers = 0;
        s.mapTiles = new int[112];
        for (int i = 0; i < 112; i++) s.mapTiles[i] = -1;
        s.mapItems = new int[112];
        for (int i = 0; i < 112; i++) s.mapItems[i] = -1;
        s.mapEnemies = new int[112];
        for (int i = 0; i < 112; i++) s.mapEnemies[i] = -1;
        s.lastLevel = 0;
        s.lastStage = 0;
        s.lastMode = 0;
    }

    /**
     * Writes the fixed field order that loadGameState reads back; any added, removed or retyped
     * field must change both methods in the same position. Arrays are expected to have their reset
     * lengths (7, 4, 9, 7, 112), or the write aborts partway and the previous record stays.
     */
    public static void saveGameState(GameState s) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("svdICE1", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                dos.writeInt(s.phase);
                dos.writeInt(s.gold);
                dos.writeInt(s.score);
                dos.writeInt(s.level);
                dos.writeInt(s.lives);
                dos.writeInt(s.stage);
                dos.writeLong(s.scoreCost);
                dos.writeLong(s.levelCost);
                dos.writeLong(s.livesCost);
                dos.writeLong(s.stageCost);
                dos.writeLong(s.deaths);
                dos.writeLong(s.coins);
                dos.writeLong(s.distance);
                dos.writeLong(s.bestDistance);
                for (int i = 0; i < 7; i++) dos.writeInt(s.levelBatches[i]);
                for (int i = 0; i < 4; i++) dos.writeInt(s.scoreBatches[i]);
                // Byte fields are cut to their low 8 bits, so values outside -128..127 do not
                // round-trip.
                dos.writeByte(s.musicVol);
                dos.writeByte(s.sfxVol);
                dos.writeByte(s.difficulty);
                dos.writeByte(s.variant);
                dos.writeInt(s.energy);
                dos.writeInt(s.bonus);
                dos.writeByte(s.spawnRate);
                dos.writeByte(s.shotPower);
                dos.writeByte(s.jumpHeight);
                dos.writeByte(s.dashCount);
                for (int i = 0; i < 9; i++) {
                    if (s.unlocked[i]) dos.writeByte(1); else dos.writeByte(0);
                }
                if (s.muted) dos.writeByte(1); else dos.writeByte(0);
                if (s.paused) dos.writeByte(1); else dos.writeByte(0);
                for (int i = 0; i < 7; i++) dos.writeInt(s.locationRatings[i]);
                dos.writeByte(s.mode);
                dos.writeByte(s.timer);
                dos.writeLong(s.dayRevenue);
                dos.writeLong(s.monthRevenue);
                dos.writeLong(s.dayIngredientCost);
                dos.writeLong(s.monthIngredientCost);
                dos.writeLong(s.dayWasteCost);
                dos.writeLong(s.monthWasteCost);
                dos.writeLong(s.lastMonthRevenue);
                dos.writeLong(s.bestMonthRevenue);
                dos.writeLong(s.lastMonthIngredientCost);
                dos.writeLong(s.bestMonthIngredientCost);
                dos.writeLong(s.lastMonthWasteCost);
                dos.writeLong(s.bestMonthWasteCost);
                dos.writeInt(s.dayRent);
                dos.writeInt(s.monthRent);
                dos.writeInt(s.dayBonus);
                dos.writeInt(s.monthBonus);
                dos.writeInt(s.dayExtras);
                dos.writeInt(s.monthExtras);
                dos.writeInt(s.lastMonthRent);
                dos.writeInt(s.bestMonthRent);
                dos.writeInt(s.lastMonthBonus);
                dos.writeInt(s.bestMonthBonus);
                dos.writeInt(s.lastMonthExtras);
                dos.writeInt(s.bestMonthExtras);
                dos.writeLong(s.seed);
                dos.writeByte(s.bestMonth);
                dos.writeByte(s.bestYear);
                dos.writeInt(s.dayCustomers);
                dos.flush();
                for (int i = 0; i < 112; i++) dos.writeInt(s.mapTiles[i]);
                for (int i = 0; i < 112; i++) dos.writeInt(s.mapItems[i]);
                for (int i = 0; i < 112; i++) dos.writeInt(s.mapEnemies[i]);
                dos.writeByte(s.lastLevel);
                dos.writeByte(s.lastStage);
                dos.writeByte(s.lastMode);
            } catch (IOException e) {}
            byte[] rec = baos.toByteArray();
            // getNextRecordID()-1 is the newest record only if no other record was added after it;
            // the load reads the same id. It is replaced in place, so a failed write keeps it.
            if (rs.getNumRecords() > 0) rs.setRecord(rs.getNextRecordID() - 1, rec, 0, rec.length);
            else rs.addRecord(rec, 0, rec.length);
            dos.close(); baos.close();
        } catch (RecordStoreException e) {}
        catch (Exception e) {}
        finally { close(rs); }
    }

    /**
     * Reads fields in exactly the order saveGameState wrote them. The arrays in s must already
     * exist with the saved lengths, which resetState provides. A short record stops at the first
     * missing field, leaves the rest as they were and still reports success.
     */
    public static boolean loadGameState(GameState s) {
        boolean success = false;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("svdICE1", false);
            int id = rs.getNextRecordID() - 1;
            ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(id));
            DataInputStream dis = new DataInputStream(bais);
            try {
                s.phase = dis.readInt();
                s.gold = dis.readInt();
                s.score = dis.readInt();
                s.level = dis.readInt();
                s.lives = dis.readInt();
                s.stage = dis.readInt();
                s.scoreCost = dis.readLong();
                s.levelCost = dis.readLong();
                s.livesCost = dis.readLong();
                s.stageCost = dis.readLong();
                s.deaths = dis.readLong();
                s.coins = dis.readLong();
                s.distance = dis.readLong();
                s.bestDistance = dis.readLong();
                for (int i = 0; i < 7; i++) s.levelBatches[i] = dis.readInt();
                for (int i = 0; i < 4; i++) s.scoreBatches[i] = dis.readInt();
                s.musicVol = dis.readByte();
                s.sfxVol = dis.readByte();
                s.difficulty = dis.readByte();
                s.variant = dis.readByte();
                s.energy = dis.readInt();
                s.bonus = dis.readInt();
                s.spawnRate = dis.readByte();
                s.shotPower = dis.readByte();
                s.jumpHeight = dis.readByte();
                s.dashCount = dis.readByte();
                for (int i = 0; i < 9; i++) {
                    byte b = dis.readByte();
                    s.unlocked[i] = b == 1;
                }
                s.muted = dis.readByte() == 1;
                s.paused = dis.readByte() == 1;
                for (int i = 0; i < 7; i++) s.locationRatings[i] = dis.readInt();
                s.mode = dis.readByte();
                s.timer = dis.readByte();
                s.dayRevenue = dis.readLong();
                s.monthRevenue = dis.readLong();
                s.dayIngredientCost = dis.readLong();
                s.monthIngredientCost = dis.readLong();
                s.dayWasteCost = dis.readLong();
                s.monthWasteCost = dis.readLong();
                s.lastMonthRevenue = dis.readLong();
                s.bestMonthRevenue = dis.readLong();
                s.lastMonthIngredientCost = dis.readLong();
                s.bestMonthIngredientCost = dis.readLong();
                s.lastMonthWasteCost = dis.readLong();
                s.bestMonthWasteCost = dis.readLong();
                s.dayRent = dis.readInt();
                s.monthRent = dis.readInt();
                s.dayBonus = dis.readInt();
                s.monthBonus = dis.readInt();
                s.dayExtras = dis.readInt();
                s.monthExtras = dis.readInt();
                s.lastMonthRent = dis.readInt();
                s.bestMonthRent = dis.readInt();
                s.lastMonthBonus = dis.readInt();
                s.bestMonthBonus = dis.readInt();
                s.lastMonthExtras = dis.readInt();
                s.bestMonthExtras = dis.readInt();
                s.seed = dis.readLong();
                s.bestMonth = dis.readByte();
                s.bestYear = dis.readByte();
                s.dayCustomers = dis.readInt();
                for (int i = 0; i < 112; i++) s.mapTiles[i] = dis.readInt();
                for (int i = 0; i < 112; i++) s.mapItems[i] = dis.readInt();
                for (int i = 0; i < 112; i++) s.mapEnemies[i] = dis.readInt();
                s.lastLevel = dis.readByte();
                s.lastStage = dis.readByte();
                s.lastMode = dis.readByte();
            } catch (IOException e) {}
            success = true;
            dis.close(); bais.close();
        } catch (RecordStoreNotFoundException e) { success = false; }
        catch (RecordStoreException e) { success = false; }
        catch (Exception e) {}
        finally { close(rs); }
        return success;
    }

    // Closes a store opened above, also when its work failed partway.
    private static void close(RecordStore rs) {
        try { if (rs != null) rs.closeRecordStore(); } catch (RecordStoreException e) {}
    }

    /**
     * Used only for the remainder above, where the input is never Integer.MIN_VALUE.
     */
    private static int abs(int a) {
        return (a < 0 ? -a : a);
    }
}
