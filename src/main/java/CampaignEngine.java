/*
 * Resets the shared mission state in GameCanvas and then loads a level from the resource named by
 * its number. The resource is a whitespace-separated list of integers giving the map size, the
 * region rows and the trigger definitions. The current level number is saved as one byte in the
 * "campaign" record store, and loadGame reads it back to restart at that level.
 */
import java.io.InputStream;
import javax.microedition.rms.RecordStore;

public final class CampaignEngine {
	public static int level;
	public static Trigger[] triggers = new Trigger[0];
	private static InputStream in;

	public static void initLevel(int n) {
		level = n;
		GameCanvas.elapsedTime = GameCanvas.missionTimer = 0;
		GameCanvas.baseCaptured = false;
		GameCanvas.triggerSwitches = new byte[32];
		GameCanvas.playerSubstrate = new int[2];
		GameCanvas.unitCounts = new int[2][6];
		GameCanvas.mineCounts = new int[2][6];
		// Index i runs over both players' 30 slots, so i = 45 is player 1, slot 15. Row 8 set to
		// -1 marks a slot free, which is what addUnit searches for.
		for (int i = 0; i < 60; i++)
			GameCanvas.unitData[i / 30][8][i % 30] = GameCanvas.structureData[i / 30][8][i % 30] = -1;
		// A missing resource or a short file is swallowed here. Because triggers is assigned last,
		// the previous trigger list stays after a failed parse.
		try {
			in = CampaignEngine.class.getResourceAsStream("/level" + n + ".txt");
			GameCanvas.mapSize = next();
			byte[][] regions = new byte[next()][5];
			for (int i = 0; i < regions.length * 5; i++)
				regions[i / 5][i % 5] = (byte) next();
			GameCanvas.regions = regions;
			GameCanvas.regionCount = regions.length;
			Trigger[] t = new Trigger[next()];
			for (int i = 0; i < t.length; i++) {
				t[i] = new Trigger();
				t[i].loop = next() == 1;
				// Each condition and action is stored as a fixed 6-byte row. A count larger than
				// the row array throws, and the catch in initLevel swallows it.
				t[i].conditionCount = read(t[i].conditions);
				t[i].actionCount = read(t[i].actions);
			}
			in.close();
			triggers = t;
		} catch (Exception e) {
		}
	}

	private static byte read(byte[][] rows) throws Exception {
		int count = next();
		for (int i = 0; i < count * 6; i++)
			rows[i / 6][i % 6] = (byte) next();
		return (byte) count;
	}

	/**
	 * Skips any bytes up to and including space, takes an optional minus, then accumulates bytes
	 * until the next byte at or below space or end of stream. For example, " -12 " gives 12 and
	 * returns -12. At end of stream it returns 0.
	 */
	private static int next() throws Exception {
		int c, value = 0;
		while ((c = in.read()) >= 0 && c <= ' ');
		boolean negative = c == '-';
		if (negative)
			c = in.read();
		for (; c > ' '; c = in.read())
			value = value * 10 + c - '0';
		return negative ? -value : value;
	}

	public static void loadGame() {
		int n = 0;
		try {
			RecordStore store = RecordStore.openRecordStore("campaign", true);
			// Uses the first byte of record 1. An empty or failing store leaves n at 0, so
			// initLevel still runs, for level 0.
			if (store.getNumRecords() > 0)
				n = store.getRecord(1)[0];
			store.closeRecordStore();
		} catch (Exception e) {
		}
		initLevel(n);
	}

	public static void saveGame() {
		try {
			RecordStore store = RecordStore.openRecordStore("campaign", true);
			byte[] b = { (byte) level };
			// Overwrites record 1 if it exists, otherwise creates it, so loadGame's getRecord(1)
			// finds the level.
			if (store.getNumRecords() > 0)
				store.setRecord(1, b, 0, 1);
			else
				store.addRecord(b, 0, 1);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
