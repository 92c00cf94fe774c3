/*
 * Persists options and a single game save as one record each in two record stores, and loads
 * per-language text tables from resources. initialize runs first: it loads options or writes
 * defaults, then reads both tables for the resulting langIndex. Each table loader reads a resource
 * byte by byte up to a '^' and splits it into a fixed number of lines through readLine, which
 * advances the shared readPos cursor. Game state is filled by resetState and then written or read
 * by saveGameState and loadGameState, which use one fixed field order.
 */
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
 * Holds the options record, the language-specific text tables and the random pick of the day event used
 * when a new game state is built.
 */
public final class SaveManager {

    /**
     * Filled with 86 lines of s<langIndex>.txt; slots beyond the lines present become empty
     * strings.
     */
    public String[] textLines = new String[86];
    /**
     * Filled the same way with 77 lines of d<langIndex>.txt.
     */
    public String[] dialogLines = new String[77];
    public boolean soundOn;
    public boolean vibrationOn;
    /**
     * Kept in the options record; set to 0 only when no record loads.
     */
    public long highScore;
    /**
     * Chooses which s and d resources load; kept in the options record and not range-checked here.
     */
    public int langIndex;
    /**
     * Source of the day event drawn by resetState.
     */
    public Random random = new Random();
    /**
     * Last value drawn by resetState, 0..4.
     */
    public int eventId;
    /**
     * Character cursor shared by readLine; each table loader resets it to 0 before splitting.
     */
    public int readPos = 0;

    public SaveManager() {
    }

    public final boolean initialize() {
        // Returns true only when loadOptions fails and the defaults are written, which MainCanvas
        // passes to its engine as the new-game flag.
        boolean flag = false;
        if (!loadOptions()) {
            // Defaults are saved at once so the next start finds a record.
            langIndex = 0;
            soundOn = true;
            vibrationOn = true;
            highScore = 0L;
            flag = true;
            saveOptions();
        }
        // Runs after the options step so the tables follow the loaded or default langIndex.
        loadTextLines();
        loadDialogLines();
        return flag;
    }

    public final String[] loadTextLines() {
        // Grows one char at a time; the whole text is held before any line is split.
        String data = "";
        readPos = 0;
        for (int i = 0; i < 86; i++) {
            // Old strings are dropped before reading so they can be collected during the load.
            textLines[i] = null;
        }
        System.gc();
        DataInputStream dis = null;
        try {
            // A missing resource leaves data empty: the first read throws, the catch logs it, and
            // all 86 lines come out empty.
            dis = new DataInputStream(getClass().getResourceAsStream("/s" + langIndex + ".txt"));
            // Each byte becomes one char 0..255 with no multi-byte decoding. Reading stops at '^',
            // or at end of stream, where the caught EOFException keeps what was read so far.
            char c = (char) dis.readUnsignedByte();
            while (c != '^') {
                data = data + c;
                c = (char) dis.readUnsignedByte();
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally also covers the end-of-stream path.
            try { if (dis != null) dis.close(); } catch (IOException e) {}
        }
        for (int i = 0; i < 86; i++) {
            // Each call consumes one line from readPos onward.
            textLines[i] = readLine(data);
        }
        System.gc();
        return textLines;
    }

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
        // Dialog lines are split the same way, starting again at readPos 0.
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
            // E.g. for the characters a, b, CR, LF it collects a, b and CR, sets readPos just past
            // the LF and returns ab. With no '\n' left, charAt throws and the result is empty.
            for (int i = readPos;; i++) {
                char cc = src.charAt(i);
                if (cc == '\n') {
                    readPos = i + 1;
                    // A bare '\n' with nothing before it makes substring throw, so the result is
                    // empty and readPos stays put, which makes every later call return empty too.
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
     * Layout: int soundOn, int vibrationOn, int langIndex, long highScore, 20 bytes in all. Every
     * failure is swallowed, so a save can silently not happen.
     */
    public final void saveOptions() {
        RecordStore rs = null;
        try {
            // Created on first save; the load opens it without create.
            rs = RecordStore.openRecordStore("optICE1", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                // Booleans go out as int 1 or 0; the load treats only 1 as true.
                if (soundOn) dos.writeInt(1); else dos.writeInt(0);
                if (vibrationOn) dos.writeInt(1); else dos.writeInt(0);
                dos.writeInt(langIndex);
                dos.writeLong(highScore);
                dos.flush();
            } catch (IOException e) {}
            // The record is built in memory first, so the store is touched only once per save.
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

    private boolean loadOptions() {
        boolean success = false;
        RecordStore rs = null;
        try {
            // Opened without create, so a missing store raises RecordStoreNotFoundException and
            // the method returns false, sending initialize to its defaults.
            rs = RecordStore.openRecordStore("optICE1", false);
            int id = rs.getNextRecordID() - 1;
            // An empty store makes getRecord throw a RecordStoreException, which also returns
            // false.
            ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(id));
            DataInputStream dis = new DataInputStream(bais);
            try {
                soundOn = dis.readInt() == 1;
                vibrationOn = dis.readInt() == 1;
                langIndex = dis.readInt();
                highScore = dis.readLong();
            } catch (IOException e) {}
            // Set even if the record runs short, because IOException is caught inside; fields
            // after the end keep their previous values.
            success = true;
            dis.close(); bais.close();
        } catch (RecordStoreNotFoundException e) { success = false; }
        catch (RecordStoreException e) {}
        catch (Exception e) {}
        finally { close(rs); }
        return success;
    }

    public final boolean reloadState() {
        // Builds a local state only to test the load; just the success flag leaves the method, and
        // resetState also redraws eventId here.
        GameState state = new GameState();
        // resetState allocates the arrays that loadGameState fills in place.
        resetState(state);
        return loadGameState(state);
    }

    public final void resetAndSave(GameState state) {
        // Overwrites the save with fresh defaults, including a newly drawn event.
        resetState(state);
        saveGameState(state);
    }

    /**
     * Also draws a new day event in 0..4 and stores it both here and in the state. The three history
     * arrays start at -1, every other array entry at 0 except locationReputation 0..2 (70, 50, 40).
     */
    public final void resetState(GameState s) {
        // nextInt() % 5 lies in -4..4 and abs maps it to 0..4; e.g. -7 % 5 is -2, giving 2.
        eventId = abs(random.nextInt() % 5);
        s.phase = 0;
        s.cash = 5000;
        s.fruitStock = 0;
        s.milkStock = 0;
        s.sugarStock = 0;
        s.coneStock = 0;
        s.year = 1;
        s.month = 1;
        s.day = 1;
        s.fruitValue = 0L;
        s.milkValue = 0L;
        s.sugarValue = 0L;
        s.coneValue = 0L;
        s.fruitUnitCost = 0L;
        s.milkUnitCost = 0L;
        s.sugarUnitCost = 0L;
        s.coneUnitCost = 0L;
        s.price = 100;
        s.advertising = 0;
        s.portionsPerBatch = 10;
        s.fruitRatio = 4;
        s.milkRatio = 3;
        s.sugarRatio = 3;
        // Arrays are allocated anew here; these lengths are what the save and load loops index.
        s.ownedSuppliers = new boolean[9];
        for (int i = 0; i < 9; i++) s.ownedSuppliers[i] = false;
        s.milkBatches = new int[7];
        for (int i = 0; i < 7; i++) s.milkBatches[i] = 0;
        s.fruitBatches = new int[4];
        for (int i = 0; i < 4; i++) s.fruitBatches[i] = 0;
        s.ownsFirstAddOn = false;
        s.ownsSecondAddOn = false;
        s.locationReputation = new int[7];
        for (int i = 0; i < 7; i++) s.locationReputation[i] = 0;
        s.locationReputation[0] = 70;
        s.locationReputation[1] = 50;
        s.locationReputation[2] = 40;
        s.eventId = (byte) eventId;
        s.weather = 2;
        s.temperature = 30;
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
        s.dayAdvertising = 0;
        s.monthAdvertising = 0;
        s.dayExtras = 0;
        s.monthExtras = 0;
        s.lastMonthRent = 0;
        s.bestMonthRent = 0;
        s.lastMonthAdvertising = 0;
        s.bestMonthAdvertising = 0;
        s.lastMonthExtras = 0;
        s.bestMonthExtras = 0;
        s.totalProfit = 0L;
        s.bestMonth = 1;
        s.bestYear = 1;
        s.daySold = 0;
        s.salesHistory = new int[112];
        for (int i = 0; i < 112; i++) s.salesHistory[i] = -1;
        s.recipeHistory = new int[112];
        for (int i = 0; i < 112; i++) s.recipeHistory[i] = -1;
        s.costHistory = new int[112];
        for (int i = 0; i < 112; i++) s.costHistory[i] = -1;
        s.salesHistoryCount = 0;
        s.recipeHistoryCount = 0;
        s.costHistoryCount = 0;
    }

    /**
     * Writes the fixed field order that loadGameState reads back; any added, removed or retyped
     * field must change both methods in the same position. Arrays are expected to have their reset
     * lengths (7, 4, 9, 7, 112), or the write aborts partway and the previous record stays.
     */
    public static void saveGameState(GameState s) {
        RecordStore rs = null;
        try {
            // Created on first save; loadGameState opens it without create, so a missing store
            // means no save yet.
            rs = RecordStore.openRecordStore("svdICE1", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                dos.writeInt(s.phase);
                dos.writeInt(s.cash);
                dos.writeInt(s.fruitStock);
                dos.writeInt(s.milkStock);
                dos.writeInt(s.sugarStock);
                dos.writeInt(s.coneStock);
                dos.writeLong(s.fruitValue);
                dos.writeLong(s.milkValue);
                dos.writeLong(s.sugarValue);
                dos.writeLong(s.coneValue);
                dos.writeLong(s.fruitUnitCost);
                dos.writeLong(s.milkUnitCost);
                dos.writeLong(s.sugarUnitCost);
                dos.writeLong(s.coneUnitCost);
                // milkBatches precede fruitBatches; loadGameState must read them in this order.
                for (int i = 0; i < 7; i++) dos.writeInt(s.milkBatches[i]);
                for (int i = 0; i < 4; i++) dos.writeInt(s.fruitBatches[i]);
                // writeByte keeps only the low 8 bits and readByte sign-extends, so year, month,
                // day, eventId and the other byte fields come back unchanged only within
                // -128..127; e.g. 200 returns as -56.
                dos.writeByte(s.year);
                dos.writeByte(s.month);
                dos.writeByte(s.day);
                dos.writeByte(s.eventId);
                dos.writeInt(s.price);
                dos.writeInt(s.advertising);
                dos.writeByte(s.portionsPerBatch);
                dos.writeByte(s.fruitRatio);
                dos.writeByte(s.milkRatio);
                dos.writeByte(s.sugarRatio);
                for (int i = 0; i < 9; i++) {
                    // Each flag takes one byte, 1 or 0: nine supplier bytes, then two add-on
                    // bytes.
                    if (s.ownedSuppliers[i]) dos.writeByte(1); else dos.writeByte(0);
                }
                if (s.ownsFirstAddOn) dos.writeByte(1); else dos.writeByte(0);
                if (s.ownsSecondAddOn) dos.writeByte(1); else dos.writeByte(0);
                for (int i = 0; i < 7; i++) dos.writeInt(s.locationReputation[i]);
                dos.writeByte(s.weather);
                dos.writeByte(s.temperature);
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
                dos.writeInt(s.dayAdvertising);
                dos.writeInt(s.monthAdvertising);
                dos.writeInt(s.dayExtras);
                dos.writeInt(s.monthExtras);
                dos.writeInt(s.lastMonthRent);
                dos.writeInt(s.bestMonthRent);
                dos.writeInt(s.lastMonthAdvertising);
                dos.writeInt(s.bestMonthAdvertising);
                dos.writeInt(s.lastMonthExtras);
                dos.writeInt(s.bestMonthExtras);
                dos.writeLong(s.totalProfit);
                dos.writeByte(s.bestMonth);
                dos.writeByte(s.bestYear);
                dos.writeInt(s.daySold);
                dos.flush();
                // The three history arrays take 3 times 112 times 4, or 1344 bytes of the record.
                for (int i = 0; i < 112; i++) dos.writeInt(s.salesHistory[i]);
                for (int i = 0; i < 112; i++) dos.writeInt(s.recipeHistory[i]);
                for (int i = 0; i < 112; i++) dos.writeInt(s.costHistory[i]);
                // Counts are single bytes, under the same -128..127 limit as the other byte
                // fields.
                dos.writeByte(s.salesHistoryCount);
                dos.writeByte(s.recipeHistoryCount);
                dos.writeByte(s.costHistoryCount);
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
     * Reads into the arrays s already holds, so s must have been reset, or hold arrays of the
     * saved lengths, first; with a null array the NullPointerException reaches the outer catch and
     * false is returned.
     */
    public static boolean loadGameState(GameState s) {
        boolean success = false;
        RecordStore rs = null;
        try {
            // A missing store throws RecordStoreNotFoundException and gives false.
            rs = RecordStore.openRecordStore("svdICE1", false);
            int id = rs.getNextRecordID() - 1;
            // As in loadOptions, an empty store makes getRecord throw a RecordStoreException,
            // returning false.
            ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(id));
            DataInputStream dis = new DataInputStream(bais);
            try {
                // Each read consumes the same width as its write: readInt 4 bytes, readLong 8,
                // readByte 1.
                s.phase = dis.readInt();
                s.cash = dis.readInt();
                s.fruitStock = dis.readInt();
                s.milkStock = dis.readInt();
                s.sugarStock = dis.readInt();
                s.coneStock = dis.readInt();
                s.fruitValue = dis.readLong();
                s.milkValue = dis.readLong();
                s.sugarValue = dis.readLong();
                s.coneValue = dis.readLong();
                s.fruitUnitCost = dis.readLong();
                s.milkUnitCost = dis.readLong();
                s.sugarUnitCost = dis.readLong();
                s.coneUnitCost = dis.readLong();
                for (int i = 0; i < 7; i++) s.milkBatches[i] = dis.readInt();
                for (int i = 0; i < 4; i++) s.fruitBatches[i] = dis.readInt();
                s.year = dis.readByte();
                s.month = dis.readByte();
                s.day = dis.readByte();
                s.eventId = dis.readByte();
                s.price = dis.readInt();
                s.advertising = dis.readInt();
                s.portionsPerBatch = dis.readByte();
                s.fruitRatio = dis.readByte();
                s.milkRatio = dis.readByte();
                s.sugarRatio = dis.readByte();
                for (int i = 0; i < 9; i++) {
                    byte b = dis.readByte();
                    s.ownedSuppliers[i] = b == 1;
                }
                s.ownsFirstAddOn = dis.readByte() == 1;
                s.ownsSecondAddOn = dis.readByte() == 1;
                for (int i = 0; i < 7; i++) s.locationReputation[i] = dis.readInt();
                s.weather = dis.readByte();
                s.temperature = dis.readByte();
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
                s.dayAdvertising = dis.readInt();
                s.monthAdvertising = dis.readInt();
                s.dayExtras = dis.readInt();
                s.monthExtras = dis.readInt();
                s.lastMonthRent = dis.readInt();
                s.bestMonthRent = dis.readInt();
                s.lastMonthAdvertising = dis.readInt();
                s.bestMonthAdvertising = dis.readInt();
                s.lastMonthExtras = dis.readInt();
                s.bestMonthExtras = dis.readInt();
                s.totalProfit = dis.readLong();
                s.bestMonth = dis.readByte();
                s.bestYear = dis.readByte();
                s.daySold = dis.readInt();
                for (int i = 0; i < 112; i++) s.salesHistory[i] = dis.readInt();
                for (int i = 0; i < 112; i++) s.recipeHistory[i] = dis.readInt();
                for (int i = 0; i < 112; i++) s.costHistory[i] = dis.readInt();
                s.salesHistoryCount = dis.readByte();
                s.recipeHistoryCount = dis.readByte();
                s.costHistoryCount = dis.readByte();
            } catch (IOException e) {}
            // Reached even when the record ends early, since IOException is caught inside; the
            // remaining fields keep what s held, which after resetState are the defaults.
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
     * Only called with -4..4 here, so negation cannot overflow.
     */
    private static int abs(int a) {
        return (a < 0 ? -a : a);
    }
}
