/*
 * Tests ScriptManager's command loop with a ScriptRunner subclass that logs each callback into a
 * string and answers the wait checks from four flags. Commands are built directly with c() and
 * text(). Each test starts a run, calls update() and compares the log. tearDown resets the
 * singleton, so one test's run does not carry into the next.
 */
package rpg.extend.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class ScriptExecutorTest {
	/** Logs every callback; the waits answer from its fields. */
	static class Listener extends ScriptRunner {
		StringBuffer log = new StringBuffer();
		boolean ready = true, stopped = true, pathDone = true, partyDone = true;

		Listener() { super(null); }
		public void showText(int tone, String text, int side, int p3) { log.append("text " + text + ";"); }
		public void onMessage(String text) { log.append("msg " + text + ";"); }
		public void setFacing(int id, int dir, int mirror) { log.append("face " + id + ";"); }
		public void showActor(int id, int v) { log.append("show " + id + ";"); }
		public void onRun(int id, int x, int y) { log.append("path " + id + ";"); }
		/**
		 * Id 1 reports the script end with t as its label; a RUNCMD of 1, 10, 5 passes label 5.
		 */
		public void runCommand(int id, int p, int t, int e, int r) { log.append("cmd " + id + ";"); if (id == 1) notifyScriptEnd(t); }
		public void onEnd() { log.append("end;"); }
		public void clearInput() { log.append("clear;"); }
		public boolean isWaiting() { return true; }
		public boolean isReady() { return ready; }
		public boolean check(int id) { return stopped; }
		public boolean canSkip(int id) { return pathDone; }
		public boolean isDone() { return partyDone; }
		public int getStatus() { return 0; }
		public void onNotice(String a, String b, String c) {}
	}

	/**
	 * JUnit builds a new test instance per test, so each test gets an empty log and all four flags
	 * true.
	 */
	private final Listener l = new Listener();

	private static ScriptCommand c(int op, int... args) {
		return new ScriptCommand(op, args, null);
	}

	private static ScriptCommand text(int op, String text) {
		return new ScriptCommand(op, new int[0], text);
	}

	private void start(ScriptCommand... cmds) {
		assertTrue(ScriptManager.getInstance().start(cmds, l));
	}

	@After
	public void tearDown() {
		ScriptManager.getInstance().reset();
	}

	@Test
	public void runsInOrderAndTheEndClearsTheRun() {
		start(c(ScriptCommand.FACE, 1, 2, 0), c(ScriptCommand.SHOW, 2, 1), c(ScriptCommand.END),
				c(ScriptCommand.FACE, 3, 0, 0));
		ScriptManager.getInstance().update();
		assertEquals("face 1;show 2;end;clear;", l.log.toString());
		assertFalse(ScriptManager.getInstance().isRunning());
	}

	/** Each wait holds the run until its listener check (or its frame count) lets it go. */
	@Test
	public void eachWaitHoldsTheRun() {
		start(text(ScriptCommand.TEXT, "a"), c(ScriptCommand.PATH, 4, 1, 1), c(ScriptCommand.SHOW, 1, 1),
				c(ScriptCommand.WAITSTOP, 4), c(ScriptCommand.SHOW, 2, 1), c(ScriptCommand.WAITPARTY),
				c(ScriptCommand.WAIT, 2), c(ScriptCommand.SHOW, 3, 1));
		// With every gate closed, two updates get only the text out.
		l.ready = l.pathDone = l.stopped = l.partyDone = false;
		ScriptManager.getInstance().update();
		ScriptManager.getInstance().update();
		assertEquals("text a;", l.log.toString());
		l.ready = true;
		ScriptManager.getInstance().update();
		assertEquals("text a;path 4;", l.log.toString());
		l.pathDone = true;
		ScriptManager.getInstance().update();
		assertEquals("text a;path 4;show 1;", l.log.toString());
		l.stopped = true;
		ScriptManager.getInstance().update();
		assertEquals("text a;path 4;show 1;show 2;", l.log.toString());
		l.partyDone = true;
		// The first update after partyDone releases WAITPARTY; WAIT 2 then holds for two updates
		// before SHOW 3 and the end.
		ScriptManager.getInstance().update();
		ScriptManager.getInstance().update();
		assertEquals("text a;path 4;show 1;show 2;", l.log.toString());
		ScriptManager.getInstance().update();
		assertEquals("text a;path 4;show 1;show 2;show 3;end;clear;", l.log.toString());
	}

	@Test
	public void dispatchEndGoesOnAfterItsLabelOrEndsTheRun() {
		// The first RUNCMD goes on after LABEL 5, skipping SHOW 1; the second names label 6, which
		// the script lacks, so the run ends before SHOW 3.
		start(c(ScriptCommand.RUNCMD, 1, 10, 5), c(ScriptCommand.SHOW, 1, 1), c(ScriptCommand.LABEL, 5),
				c(ScriptCommand.SHOW, 2, 1), c(ScriptCommand.RUNCMD, 1, 10, 6), c(ScriptCommand.SHOW, 3, 1));
		ScriptManager.getInstance().update();
		assertEquals("cmd 1;show 2;cmd 1;end;clear;", l.log.toString());
		assertFalse(ScriptManager.getInstance().isRunning());
	}

	@Test
	public void dispatchHandsTheRunToANewListener() {
		// WAIT 1 holds the first update, so nothing reaches l before the run is dispatched to the
		// other listener.
		start(c(ScriptCommand.WAIT, 1), c(ScriptCommand.SHOW, 1, 1));
		ScriptManager.getInstance().update();
		Listener other = new Listener();
		ScriptManager.getInstance().dispatch(other);
		// After dispatch(null) the run still reports to other, which logs the rest of the script.
		ScriptManager.getInstance().dispatch(null);
		ScriptManager.getInstance().update();
		assertEquals("", l.log.toString());
		assertEquals("show 1;end;clear;", other.log.toString());
	}
}
