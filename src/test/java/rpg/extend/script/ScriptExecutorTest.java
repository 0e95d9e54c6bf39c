package rpg.extend.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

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
		public void onOption(int id, int dir, int mirror) { log.append("face " + id + ";"); }
		public void onAction(int id, int v) { log.append("show " + id + ";"); }
		public void onRun(int id, int x, int y) { log.append("path " + id + ";"); }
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

	@Test
	public void textWaitsUntilTheListenerIsReady() {
		start(text(ScriptCommand.TEXT, "a"), text(ScriptCommand.MSG, "b"));
		l.ready = false;
		ScriptManager.getInstance().update();
		ScriptManager.getInstance().update();
		assertEquals("text a;", l.log.toString());
		l.ready = true;
		ScriptManager.getInstance().update();
		assertTrue(l.log.toString().startsWith("text a;msg b;"));
	}

	@Test
	public void actorAndPartyWaitsHoldTheRun() {
		start(c(ScriptCommand.PATH, 4, 1, 1), c(ScriptCommand.SHOW, 1, 1), c(ScriptCommand.WAITSTOP, 4),
				c(ScriptCommand.SHOW, 2, 1), c(ScriptCommand.WAITPARTY), c(ScriptCommand.SHOW, 3, 1));
		l.pathDone = l.stopped = l.partyDone = false;
		ScriptManager.getInstance().update();
		assertEquals("path 4;", l.log.toString());
		l.pathDone = true;
		ScriptManager.getInstance().update();
		assertEquals("path 4;show 1;", l.log.toString());
		l.stopped = true;
		ScriptManager.getInstance().update();
		assertEquals("path 4;show 1;show 2;", l.log.toString());
		l.partyDone = true;
		ScriptManager.getInstance().update();
		assertEquals("path 4;show 1;show 2;show 3;end;clear;", l.log.toString());
	}

	@Test
	public void waitHoldsForItsFrameCount() {
		start(c(ScriptCommand.WAIT, 2), c(ScriptCommand.SHOW, 1, 1));
		ScriptManager.getInstance().update();
		ScriptManager.getInstance().update();
		assertEquals("", l.log.toString());
		ScriptManager.getInstance().update();
		assertTrue(l.log.toString().startsWith("show 1;"));
	}

	@Test
	public void dispatchEndGoesOnAfterItsLabelOrEndsTheRun() {
		start(c(ScriptCommand.RUNCMD, 1, 10, 5), c(ScriptCommand.SHOW, 1, 1), c(ScriptCommand.LABEL, 5),
				c(ScriptCommand.SHOW, 2, 1), c(ScriptCommand.RUNCMD, 1, 10, 6), c(ScriptCommand.SHOW, 3, 1));
		ScriptManager.getInstance().update();
		assertEquals("cmd 1;show 2;cmd 1;end;clear;", l.log.toString());
		assertFalse(ScriptManager.getInstance().isRunning());
	}

	@Test
	public void dispatchHandsTheRunToANewListener() {
		start(c(ScriptCommand.WAIT, 1), c(ScriptCommand.SHOW, 1, 1));
		ScriptManager.getInstance().update();
		Listener other = new Listener();
		ScriptManager.getInstance().dispatch(other);
		ScriptManager.getInstance().dispatch(null);
		ScriptManager.getInstance().update();
		assertEquals("", l.log.toString());
		assertEquals("show 1;end;clear;", other.log.toString());
	}

	@Test
	public void readTakesArgsAndTextOnlyForTextOps() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { ScriptCommand.TEXT, 2, 0, 21, -1, -2 });
		out.writeUTF("x：y");
		out.write(new byte[] { ScriptCommand.SHOW, 1, 0, 7, ScriptCommand.END, 0 });
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		ScriptCommand t = ScriptCommand.read(in);
		assertEquals(21, t.arg(0));
		assertEquals(-2, t.arg(1));
		assertEquals("x：y", t.text);
		assertEquals(7, ScriptCommand.read(in).arg(0));
		assertEquals(ScriptCommand.END, ScriptCommand.read(in).op);
		assertEquals(-1, in.read());
	}
}
