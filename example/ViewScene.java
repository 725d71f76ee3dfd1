// Shows a WF3D scene in a window, doing the host player's part with the stand-in in stubs/.
import java.awt.Canvas;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import javax.swing.Timer;

public class ViewScene {

	public static void main(String[] args) throws Exception {
		URL url;
		try {
			url = new URL(args[0]);
		} catch (MalformedURLException e) {
			url = new File(args[0]).toURI().toURL();
		}
		String name = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);

		bob1000 e = new bob1000();
		Canvas canvas = new Canvas() {
			public void update(Graphics g) {
				paint(g);
			}

			public void paint(Graphics g) {
				if (e.surface != null) {
					g.drawImage(e.surface, 0, 0, null);
				}
			}
		};
		canvas.setSize(480, 360);
		e.a = new HostApplet(canvas, url);
		e.m = new HostPlayer();
		e.m.rURL = new URL(url, ".");
		e.tsr = new Rectangle(0, 0, 480, 360);
		e.bounds = new Rectangle(e.tsr);

		// Settings: scene file, threaded load, textures not deferred, no triggers, no field triggers
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(name);
		out.writeBoolean(true);
		out.writeBoolean(false);
		out.writeInt(0);
		out.writeInt(0);
		e.rd(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		e.i();

		canvas.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent k) {
				e.handleSysEv(new Event(k, Event.KEY_PRESS, null));
			}

			public void keyReleased(KeyEvent k) {
				e.handleSysEv(new Event(k, Event.KEY_RELEASE, null));
			}
		});
		canvas.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent m) {
				e.mouseEvent(new Event(null, Event.MOUSE_ENTER, null));
			}

			public void mouseExited(MouseEvent m) {
				e.mouseEvent(new Event(null, Event.MOUSE_EXIT, null));
			}
		});
		Frame frame = new Frame(name);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent w) {
				e.handleSysEv(new Event(null, 2, null));
				System.exit(0);
			}
		});
		frame.add(canvas);
		frame.setResizable(false);
		frame.pack();
		frame.setVisible(true);
		canvas.requestFocus();

		// Frames run on the event thread, like the listeners
		long start = System.currentTimeMillis();
		new Timer(30, t -> {
			e.m.ft = System.currentTimeMillis() - start;
			e.handleSysEv(new Event(null, 0, null));
			// Bound bitmaps render first: isDirty reads what their render found changed
			e.renderPrep();
			if (e.isDirty()) {
				// The element draws over the surface, so the host clears what lies under it
				Arrays.fill(e.targetPixels(), 0);
				e.ap();
			}
		}).start();
	}
}
