// Stand-in for the host player: its applet side, the AWT component, popup menu and browser calls.
import java.awt.Component;
import java.net.URL;

public class HostApplet {

	/** The last status text. */
	public String status;
	private final Component cmp;
	private final URL documentBase;
	private HostPopup popup;

	public HostApplet(Component cmp, URL documentBase) {
		this.cmp = cmp;
		this.documentBase = documentBase;
	}

	/** The component elements draw on and listen to. */
	public Component getCmp() {
		return cmp;
	}

	public HostPopup getPopup() {
		if (popup == null) {
			popup = new HostPopup();
		}
		return popup;
	}

	public void showDocument(URL url, String target) {
		System.out.println("open " + url + " in " + target);
	}

	public URL getDocumentBase() {
		return documentBase;
	}

	public void showStatus(String text) {
		status = text;
	}
}
