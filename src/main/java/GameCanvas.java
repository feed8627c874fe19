/*
 * Keeps the whole game world in static arrays indexed [player][field][slot], with 30 unit slots
 * and 30 structure slots per player. updateLoop calls update about every 50 ms and then repaints.
 * update walks units toward their targets, resolves strikes, frees destroyed slots, sets
 * baseCaptured and then runs every trigger. paint scales world coordinates to the screen. A key
 * press after a mission ends reloads the current level.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements CommandListener {
	public static boolean running, soundEnabled, baseCaptured;
	public static Player[] sounds = new Player[6];
	public static Player backgroundSound, effectSound;
	public static int state, elapsedTime, missionTimer, mapSize, regionCount;
	public static byte[] triggerSwitches;
	public static int[] playerSubstrate, unitKills = new int[2], structureKills = new int[2];
	public static int[][] unitCounts, mineCounts;
	public static byte[][] regions = new byte[0][5];
	public static byte[] unitSizeTiles = { 1, 1, 1, 2, 2, 2 };
	/**
	 * Byte row 8 is -1 for a free slot and 0 once addUnit takes it. Row 0 holds the type and row 4
	 * the order or status. State rows 0-1 are the position and rows 2-3 the target.
	 */
	public static byte[][][] unitData = new byte[2][9][30], structureData = new byte[2][9][30];
	public static short[][][] unitState = new short[2][12][30], structureState = new short[2][2][30];
	private static Random random = new Random();

	public GameCanvas(GameMidlet midlet) {
		addCommand(new Command("Exit", Command.EXIT, 1));
		setCommandListener(this);
		try {
			for (int i = 0; i < 6; i++) {
				// Any failure here leaves soundEnabled false, so playEffect and startRenderThread
				// never touch the players.
				sounds[i] = Manager.createPlayer(getClass().getResourceAsStream("/sound" + i + ".wav"), "audio/x-wav");
				sounds[i].realize();
			}
			backgroundSound = sounds[0];
			backgroundSound.setLoopCount(-1);
			soundEnabled = true;
		} catch (Exception e) {
		}
		// The constructor must load a level, because paint reads playerSubstrate, which only
		// initLevel allocates.
		CampaignEngine.loadGame();
	}

	public void commandAction(Command c, Displayable d) {
		GameMidlet.instance.quit();
	}

	public static void startRenderThread() {
		running = true;
		if (soundEnabled)
			try {
				backgroundSound.start();
			} catch (Exception e) {
			}
		new Thread(GameMidlet.instance).start();
	}

	public static void stopRunning() {
		running = false;
	}

	public static void updateLoop() throws Exception {
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			// Passes the real time since the last tick, not a fixed 50, so mission timers follow
			// the wall clock.
			update((int) (now - last));
			last = now;
			GameMidlet.game.repaint();
			Thread.sleep(50);
		}
	}

	public static void update(int ms) {
		// A nonzero state freezes the simulation. paint shows 13 as complete and any other nonzero
		// value as failed.
		if (state != 0)
			return;
		elapsedTime += ms;
		missionTimer = Math.max(missionTimer - ms, 0);
		for (int p = 0; p < 2; p++) {
			boolean destroyed = false;
			int standing = 0;
			for (int i = 0; i < 30; i++) {
				byte[][] d = unitData[p];
				short[][] s = unitState[p];
				// A unit marked 13 in row 5 or row 4 is dead, and its slot is freed on the same
				// tick.
				if (d[5][i] == 13 || d[4][i] == 13)
					d[8][i] = -1;
				if (d[8][i] > -1 && (d[4][i] == 2 || d[4][i] == 3)) {
					// Movement is at most 2 world units per axis per tick, whatever ms is. From x
					// 10 toward a target of 15 the unit goes 10, 12, 14, 15.
					s[0][i] += Math.max(-2, Math.min(2, s[2][i] - s[0][i]));
					s[1][i] += Math.max(-2, Math.min(2, s[3][i] - s[1][i]));
					// Order 2 strikes at every step of the walk, while order 3 only moves.
					// Reaching the target resets the order to 0.
					if (d[4][i] == 2)
						strike(p, s[0][i], s[1][i]);
					if (s[0][i] == s[2][i] && s[1][i] == s[3][i])
						d[4][i] = 0;
				}
				// A structure with status 3 is freed, and standing counts only the survivors of
				// this pass.
				if (structureData[p][8][i] > -1) {
					if (structureData[p][4][i] == 3) {
						structureData[p][8][i] = -1;
						destroyed = true;
					} else
						standing++;
				}
			}
			// Only player 1's base counts. A capture needs a structure destroyed on this very tick
			// and none left. Nothing here clears the flag again; initLevel does.
			if (p == 1 && destroyed && standing == 0)
				baseCaptured = true;
		}
		for (int t = 0; t < CampaignEngine.triggers.length; t++)
			CampaignEngine.triggers[t].update();
	}

	/**
	 * Scans the enemy's units first and then its structures. It kills only the first live target
	 * within 64 units on both axes (a square, not a circle), then returns.
	 */
	private static void strike(int p, int x, int y) {
		int e = 1 - p;
		for (int k = 0; k < 60; k++) {
			// Units die by setting field 5 to 13 and structures by setting field 4 to 3. A unit
			// already marked 13 in field 4 is skipped by the check below.
			int j = k % 30, f = k < 30 ? 5 : 4, dead = k < 30 ? 13 : 3;
			byte[][] d = k < 30 ? unitData[e] : structureData[e];
			short[][] s = k < 30 ? unitState[e] : structureState[e];
			if (d[8][j] > -1 && d[f][j] != dead && d[4][j] != 13 && Math.abs(s[0][j] - x) <= 64 && Math.abs(s[1][j] - y) <= 64) {
				d[f][j] = (byte) dead;
				// Only entries with field 3 equal to 127 reduce the per-type count, indexed by
				// their type in field 0.
				if (d[3][j] == 127)
					unitCounts[e][d[0][j]]--;
				(k < 30 ? unitKills : structureKills)[p]++;
				playEffect(5);
				return;
			}
		}
	}

	/**
	 * Types below 3 go into the unit arrays, others into the structure arrays. Zeroing row 8 marks
	 * the slot used. It returns the slot, or -1 when all 30 are taken.
	 */
	public static int addUnit(int type, int player, int x, int y, boolean complete) {
		byte[][] d = type < 3 ? unitData[player] : structureData[player];
		short[][] s = type < 3 ? unitState[player] : structureState[player];
		for (int i = 0; i < 30; i++)
			if (d[8][i] == -1) {
				for (int f = 0; f < 9; f++)
					d[f][i] = 0;
				// State rows from 2 up are cleared, and rows 0-1 get the new position, so a new
				// unit has target (0,0) until ordered.
				for (int f = 2; f < s.length; f++)
					s[f][i] = 0;
				d[0][i] = (byte) type;
				s[0][i] = (short) x;
				s[1][i] = (short) y;
				return i;
			}
		return -1;
	}

	/**
	 * Only the order and the target coordinates are stored. update then walks the unit there.
	 */
	public static void orderUnit(int order, int unit, int player, int target, int x, int y, int a, int b) {
		unitData[player][4][unit] = (byte) order;
		unitState[player][2][unit] = (short) x;
		unitState[player][3][unit] = (short) y;
	}

	/**
	 * Returns a value in [0, n). Random.nextInt throws for n of 0 or less.
	 */
	public static int randomNonNegative(int n) {
		return random.nextInt(n);
	}

	public static void setState(int s) {
		state = s;
	}

	/**
	 * Stops the previous effect first, so only one effect plays at a time.
	 */
	public static void playEffect(int n) {
		if (soundEnabled) {
			stopSound(effectSound);
			effectSound = sounds[n];
			try {
				effectSound.start();
			} catch (Exception e) {
			}
		}
	}

	public static void stopSound(Player p) {
		if (p != null)
			try {
				p.stop();
			} catch (Exception e) {
			}
	}

	/**
	 * Any key after a mission ends rebuilds CampaignEngine.level from its file and unfreezes the
	 * game.
	 */
	protected void keyPressed(int key) {
		if (state != 0) {
			CampaignEngine.initLevel(CampaignEngine.level);
			state = 0;
		}
	}

	protected void paint(Graphics g) {
		// The world is mapSize tiles of 16 units. With mapSize 14, m is 224, and on a 176-pixel
		// side a unit at x 112 is drawn at 88. The max avoids dividing by zero before a map loads.
		// The bottom 16 pixels are kept for the status line.
		int w = getWidth(), h = getHeight() - 16, side = Math.min(w, h), m = Math.max(mapSize, 1) * 16;
		g.setColor(0);
		g.fillRect(0, 0, w, h + 16);
		g.setColor(0x808080);
		// Region bytes 2 and 1 are the tile x and y, and 3 and 4 are the width and height.
		byte[][] r = regions;
		for (int i = 0; i < r.length; i++)
			g.drawRect(r[i][2] * 16 * side / m, r[i][1] * 16 * side / m, r[i][3] * 16 * side / m, r[i][4] * 16 * side / m);
		for (int p = 0; p < 2; p++) {
			g.setColor(p == 0 ? 0x3399FF : 0xFF3333);
			for (int i = 0; i < 30; i++) {
				if (unitData[p][8][i] > -1)
					g.fillRect(unitState[p][0][i] * side / m - 2, unitState[p][1][i] * side / m - 2, 4, 4);
				if (structureData[p][8][i] > -1)
					g.fillRect(structureState[p][0][i] * side / m - 4, structureState[p][1][i] * side / m - 4, 8, 8);
			}
		}
		g.setColor(0xFFFFFF);
		// Substrate and the timer are shown divided by 1000; the timer counts milliseconds, so it
		// shows seconds.
		g.drawString("Substrate " + playerSubstrate[0] / 1000 + "  Time " + missionTimer / 1000, 0, h, Graphics.TOP | Graphics.LEFT);
		if (state != 0)
			g.drawString(state == 13 ? "Mission complete" : "Mission failed", w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
	}
}
