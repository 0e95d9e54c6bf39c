package testsupport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * MicroEmulator without a window: a 320x240 resizable device and in-memory RMS, so tests can
 * use lcdui/rms and run MIDlets headless.
 */
public final class Midp {
	private static boolean ready;

	private Midp() {
	}

	/** Installs the headless device once; later calls do nothing. */
	public static synchronized void setUp() {
		if (ready) {
			return;
		}
		// Set before initParams builds the J2SE device, so AWT classes loaded there start
		// headless.
		System.setProperty("java.awt.headless", "true");
		EmulatorContext context = new EmulatorContext() {
			private DeviceDisplay display;
			private FontManager fonts;
			private InputMethod input;

			// Repaint requests go nowhere: tests read the images the game paints into.
			private final DisplayComponent component = new DisplayComponent() {
				public void addDisplayRepaintListener(DisplayRepaintListener l) {
				}

				public void removeDisplayRepaintListener(DisplayRepaintListener l) {
				}

				public MutableImage getDisplayImage() {
					return null;
				}

				public void repaintRequest(int x, int y, int width, int height) {
				}
			};

			public DisplayComponent getDisplayComponent() {
				return component;
			}

			public synchronized InputMethod getDeviceInputMethod() {
				if (input == null) {
					input = new J2SEInputMethod();
				}
				return input;
			}

			public synchronized DeviceDisplay getDeviceDisplay() {
				if (display == null) {
					display = new J2SEDeviceDisplay(this);
				}
				return display;
			}

			public synchronized FontManager getDeviceFontManager() {
				if (fonts == null) {
					fonts = new J2SEFontManager();
				}
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				// Class.getResourceAsStream resolves names without a leading slash against
				// testsupport, so "a.bin" is read as "/a.bin" from the class path root.
				return Midp.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		List<String> args = new ArrayList<String>(Arrays.asList("--resizableDevice", "320", "240",
				"--rms", "memory"));
		new Common(context).initParams(args, null, J2SEDevice.class);
		// Set only after initParams returns, so a failed setup is retried on the next call.
		ready = true;
	}

	/**
	 * Creates the MIDlet the way MicroEmulator's Common.startMidlet does (a fresh MIDletContext
	 * bound while the constructor runs) and makes it the current MIDlet, so threads the game
	 * starts find it too. startApp is not called.
	 */
	public static <T extends MIDlet> T create(Class<T> type) throws Exception {
		setUp();
		MIDletContext context = new MIDletContext();
		// Bound before the constructor runs, so calls the constructor makes into MicroEmulator
		// find this context.
		MIDletBridge.setThreadMIDletContext(context);
		try {
			// The record store manager gets the emulator before the MIDlet can open stores.
			MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
			T midlet = type.newInstance();
			MIDletBridge.setCurrentMIDlet(midlet);
			return midlet;
		} finally {
			// Unbound even when the constructor throws, so the test thread keeps no context
			// between tests.
			MIDletBridge.setThreadMIDletContext(null);
		}
	}

	/** Calls the MIDlet's (protected) startApp through MicroEmulator's MIDletAccess. */
	public static void start(MIDlet midlet) throws Exception {
		MIDletBridge.getMIDletAccess(midlet).startApp();
	}

	/** Waits (at most 10 s) until the condition holds, as another thread makes it true. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Returns quietly on timeout; callers must test the condition again.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
	}

	/** What the MIDlet set current (MicroEmulator shows it from its event thread): waits for it. */
	public static Displayable current(MIDlet midlet) throws InterruptedException {
		await(() -> Display.getDisplay(midlet).getCurrent() != null);
		// Null if nothing was set current within the wait.
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Deletes every record store (RMS is in memory and lives as long as the JVM). */
	public static void clearRecordStores() {
		// Ensures the manager exists; the cast holds because setUp asks for "--rms memory".
		setUp();
		((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
	}

	/** Calls destroyApp(true) through MicroEmulator's MIDletAccess. */
	public static void destroy(MIDlet midlet) throws Exception {
		MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
	}
}
