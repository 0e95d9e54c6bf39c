package module.ekernel.container;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet base: the first startApp builds the root, attaches the engine to a new host, shows the
 * host and starts its frame loop; later calls (resume) only show the host again.
 */
public abstract class Container extends MIDlet {
	protected ContainerHost host;

	protected abstract Container createRoot();

	protected abstract void attachEngine(ContainerHost host);

	protected void startApp() throws MIDletStateChangeException {
		// host is null only before the first start. A resume reuses the host and its thread,
		// because pauseApp stops nothing.
		if (host == null) {
			Container root = createRoot();
			host = new ContainerHost();
			attachEngine(host);
			Display.getDisplay(root).setCurrent(host);
			host.start();
		} else {
			Display.getDisplay(this).setCurrent(host);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		if (host != null) {
			// Stops the frame loop and waits for it to end.
			host.stop();
		}
	}
}
