/*
 * Tests the campaign and simulation through their static state. Each test starts from level 0 with
 * its triggers removed, builds triggers in memory from int rows, and advances the game with
 * GameCanvas.update in 50 ms ticks. One test starts the MIDlet headless in a child JVM and reads a
 * thread dump. Another swaps in an in-memory record store to check save and resume. Since all
 * state is static, every test resets the fields it depends on.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

public class GameTest {
	/**
	 * initLevel(0) resets the counters and slots. Dropping its triggers means only the test's own
	 * triggers run, and state 0 keeps update from freezing.
	 */
	@Before
	public void level0WithoutItsTriggers() {
		CampaignEngine.initLevel(0);
		CampaignEngine.triggers = new Trigger[0];
		GameCanvas.state = 0;
	}

	/**
	 * The first conditionCount rows become conditions and the rest become actions, each copied
	 * into a 6-byte row with the tail left 0. For example, trigger(true, 1, {65}, {104, 0, 1}) has
	 * one condition and one action.
	 */
	static Trigger trigger(boolean loop, int conditionCount, int[]... rows) {
		Trigger t = new Trigger();
		t.loop = loop;
		t.conditionCount = (byte) conditionCount;
		t.actionCount = (byte) (rows.length - conditionCount);
		for (int i = 0; i < rows.length; i++)
			for (int j = 0; j < rows[i].length; j++)
				(i < conditionCount ? t.conditions[i] : t.actions[i - conditionCount])[j] = (byte) rows[i][j];
		return t;
	}

	/**
	 * Builds a trigger with one condition and no actions. Being finished after a single update is
	 * taken to mean that the condition held.
	 */
	static boolean fires(int[] condition) {
		Trigger t = trigger(false, 1, condition);
		t.update();
		return t.finished;
	}

	/**
	 * At most 2000 ticks of 50 ms, which is 100 seconds of game time, before asserting that the
	 * state was reached.
	 */
	static void updateUntil(int state) {
		for (int i = 0; i < 2000 && GameCanvas.state != state; i++)
			GameCanvas.update(50);
		assertEquals(state, GameCanvas.state);
	}

	@Test
	public void startKeepsTheGameLoopRunningInMicroEmulator() throws Exception {
		String classPath = path(Headless.class) + File.pathSeparator + path(GameMidlet.class);
		File log = new File("target/headless.log");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath, Headless.class.getName(), "GameMidlet")
				.redirectErrorStream(true).redirectOutput(log).start();
		// The child JVM must still be alive after 5 seconds. kill -3 (SIGQUIT) makes it print a
		// thread dump into the log, which should show a thread inside updateLoop.
		Thread.sleep(5000);
		assertTrue(p.isAlive());
		new ProcessBuilder("kill", "-3", "" + p.pid()).start().waitFor();
		Thread.sleep(1000);
		p.destroy();
		String output = new String(Files.readAllBytes(log.toPath()));
		assertTrue(output.contains("GameCanvas.updateLoop"));
		assertFalse(output.contains("Exception"));
	}

	/**
	 * Returns the jar or directory that the class was loaded from, to build the child's class
	 * path.
	 */
	static String path(Class c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	@Test
	public void quitSavesTheLevelAndTheStartResumesIt() {
		final MemoryRecordStoreManager store = new MemoryRecordStoreManager();
		// The proxy answers every MicroEmulator call with the memory store. The first load sees an
		// empty store and falls back to level 0.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MicroEmulator.class }, (proxy, method, args) -> store));
		CampaignEngine.initLevel(1);
		CampaignEngine.loadGame();
		assertEquals(0, CampaignEngine.level);
		CampaignEngine.initLevel(1);
		CampaignEngine.saveGame();
		CampaignEngine.initLevel(0);
		CampaignEngine.loadGame();
		assertEquals(1, CampaignEngine.level);
		// 14 is the map size read from the level 1 resource, which shows the saved level was
		// actually reloaded.
		assertEquals(14, GameCanvas.mapSize);
	}

	/**
	 * Level 0's own triggers must complete the mission (13) and advance the level. Level 1 must
	 * then end in failure (12) as its timer runs out.
	 */
	@Test
	public void level0IsCompletedThenLevel1RunsOutOfTime() {
		CampaignEngine.initLevel(0);
		updateUntil(13);
		assertEquals(1, CampaignEngine.level);
		GameCanvas.state = 0;
		CampaignEngine.initLevel(1);
		updateUntil(12);
	}

	@Test
	public void attackersWalkToTheBaseAndDestroyIt() {
		// The kill counters are not reset by initLevel, so the test compares against the values
		// before it starts.
		int unitKills = GameCanvas.unitKills[0], structureKills = GameCanvas.structureKills[0];
		CampaignEngine.triggers = new Trigger[] { trigger(false, 1, new int[] { 65 }, new int[] { 98, 0, 0, 2, 1 },
				new int[] { 98, 1, 3, 1, 2 }, new int[] { 98, 1, 0, 1, 2 }, new int[] { 101, 0, 0, -1, -1, 2 }) };
		for (int i = 0; i < 2000 && !GameCanvas.baseCaptured; i++)
			GameCanvas.update(50);
		// Afterwards player 1's slot-0 structure and unit are freed and its type-3 and type-0
		// counts are zero. Player 0 still has two type-0 units, and each kill counter rose by
		// exactly one.
		assertTrue(GameCanvas.baseCaptured);
		assertEquals(-1, GameCanvas.structureData[1][8][0]);
		assertEquals(-1, GameCanvas.unitData[1][8][0]);
		assertEquals(0, GameCanvas.unitCounts[1][3] + GameCanvas.unitCounts[1][0]);
		assertEquals(2, GameCanvas.unitCounts[0][0]);
		assertEquals(unitKills + 1, GameCanvas.unitKills[0]);
		assertEquals(structureKills + 1, GameCanvas.structureKills[0]);
	}

	@Test
	public void conditionKindsAndCompareOperators() {
		// Each hold row and its matching fail row differ in one value across a threshold these
		// fields set. For example, {71, 5} holds and {71, 6} fails with elapsedTime at 5000.
		GameCanvas.elapsedTime = 5000;
		GameCanvas.missionTimer = 9000;
		GameCanvas.triggerSwitches[2] = 1;
		GameCanvas.playerSubstrate[0] = 5000;
		GameCanvas.unitCounts[1][3] = 2;
		GameCanvas.mineCounts[0][1] = 1;
		int[][] hold = { { 71, 5 }, { 72, 1 }, { 66, 2, 1 }, { 65 }, { 67, 0, 0, 5 }, { 68, 1, 3, 1, 3 }, { 68, 1, 3, 0, 2 },
				{ 68, 1, 3, -1, 1 }, { 68, 1, 3, 2, 2 }, { 68, 1, 3, 3, 2 }, { 70, 0, 1, 0, 1 } };
		int[][] fail = { { 71, 6 }, { 72, 0 }, { 66, 2, 0 }, { 64 }, { 67, 0, 1, 5 }, { 68, 1, 3, 1, 2 }, { 68, 1, 3, 0, 1 },
				{ 68, 1, 3, -1, 2 }, { 68, 1, 3, 2, 1 }, { 68, 1, 3, 3, 3 }, { 68, 1, 3, 4, 2 }, { 70, 0, 1, 0, 0 } };
		// The row index in each message identifies which case broke.
		for (int i = 0; i < hold.length; i++)
			assertTrue(i + " holds", fires(hold[i]));
		for (int i = 0; i < fail.length; i++)
			assertFalse(i + " fails", fires(fail[i]));
	}

	@Test
	public void actionsSpawnMoveKillAndEndTheMission() {
		StringBuilder calls = new StringBuilder();
		// The proxy records each method called on sounds[2]. The single "start" shows that action
		// {97, 2} played that effect once.
		GameCanvas.sounds[2] = (javax.microedition.media.Player) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { javax.microedition.media.Player.class }, (proxy, method, args) -> calls.append(method.getName()));
		GameCanvas.soundEnabled = true;
		trigger(false, 1, new int[] { 65 }, new int[] { 97, 2 }).update();
		// Sound is switched off again so later actions do not reach real players.
		GameCanvas.soundEnabled = false;
		assertEquals("start", calls.toString());
		trigger(false, 1, new int[] { 65 }, new int[] { 98, 0, 0, 2, 1 }, new int[] { 98, 1, 3, 1, 2 },
				new int[] { 100, 0, 0, -1, -1, 2 }, new int[] { 103, 3 }, new int[] { 105, 4, 7 }).update();
		assertEquals(2, GameCanvas.unitCounts[0][0]);
		assertEquals(30000, GameCanvas.missionTimer);
		assertEquals(7, GameCanvas.triggerSwitches[4]);
		// 200 ticks is 10 seconds of game time, for the units to walk to their targets.
		for (int i = 0; i < 200; i++)
			GameCanvas.update(50);
		assertTrue(fires(new int[] { 69, 0, 0, 0, 2, 2 }));
		trigger(false, 1, new int[] { 65 }, new int[] { 99, 0, 0, 1, 2 }, new int[] { 99, 1, 3, -1, -1 }, new int[] { 107 }).update();
		assertEquals(1, GameCanvas.unitCounts[0][0]);
		assertEquals(12, GameCanvas.state);
		// Clearing state lets update run again and free the destroyed structure, which sets
		// baseCaptured.
		GameCanvas.state = 0;
		GameCanvas.update(50);
		assertTrue(GameCanvas.baseCaptured);
		assertTrue(fires(new int[] { 69, 0, 0, 0, 1, 2 }));
	}

	@Test
	public void loopingTriggerFiresEachTimeOneShotOnceAndOnlyWhenAllConditionsHold() {
		Trigger loop = trigger(true, 1, new int[] { 65 }, new int[] { 104, 0, 1 });
		Trigger once = trigger(false, 1, new int[] { 65 }, new int[] { 104, 1, 1 });
		Trigger blocked = trigger(true, 2, new int[] { 65 }, new int[] { 64 }, new int[] { 104, 1, 5 });
		for (int i = 0; i < 3; i++) {
			loop.update();
			once.update();
			blocked.update();
		}
		// @Before zeroed substrate. The looping trigger adds 1000 to player 0 on each of its 3
		// updates, giving 3000. The one-shot adds 1000 once to player 1. The blocked trigger never
		// fires because condition 64 fails.
		assertEquals(3000, GameCanvas.playerSubstrate[0]);
		assertEquals(1000, GameCanvas.playerSubstrate[1]);
	}
}
