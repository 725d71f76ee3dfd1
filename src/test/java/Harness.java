import java.awt.Canvas;
import java.awt.Event;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Does the host's part for tests, as example/ViewScene does: a bob1000 on the stand-in player,
 * loading a scene written into a temporary folder, driven frame by frame.
 */
class Harness {

	static final int W = 160, H = 120, BACKGROUND = 0xff102030;

	final bob1000 el = new bob1000();
	final Canvas canvas = new Canvas();
	final File dir;
	/** When set, runs once on the next Harness after its scene is written, before rd and i(). */
	static java.util.function.Consumer<Harness> beforeLoad;

	/** triggers and fieldTriggers: records of {type, node, field} for rd. */
	Harness(SceneWriter scene, boolean threaded, int[][] triggers, int[][] fieldTriggers) throws Exception {
		dir = Files.createTempDirectory("wf3d").toFile();
		dir.deleteOnExit();
		File file = new File(dir, "scene.wf3d");
		file.deleteOnExit();
		scene.write(file);
		el.a = new HostApplet(canvas, dir.toURI().toURL());
		el.m = new HostPlayer();
		el.m.rURL = dir.toURI().toURL();
		el.tsr = new Rectangle(0, 0, W, H);
		el.bounds = new Rectangle(el.tsr);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(file.getName());
		out.writeBoolean(threaded);
		out.writeBoolean(false);
		for (int[][] table : new int[][][] { triggers, fieldTriggers }) {
			out.writeInt(table.length);
			for (int[] r : table) {
				out.writeByte(r[0]);
				out.writeChar(r[1]);
				out.writeByte(r[2]);
			}
		}
		if (beforeLoad != null)
			beforeLoad.accept(this);
		beforeLoad = null;
		el.rd(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		el.i();
		if (threaded) {
			for (int i = 0; i < 500 && el.scene.loading; i++)
				Thread.sleep(10);
		}
	}

	Harness(SceneWriter scene) throws Exception {
		this(scene, false, new int[0][], new int[0][]);
	}

	/** One host frame, ms after the last: the per-frame event, renderPrep, then a draw when dirty. */
	boolean frame(long ms) {
		el.m.ft += ms;
		el.handleSysEv(new Event(null, 0, null));
		el.renderPrep();
		if (!el.isDirty())
			return false;
		Arrays.fill(el.targetPixels(), BACKGROUND);
		el.ap();
		return true;
	}

	void frames(int n, long ms) {
		for (int i = 0; i < n; i++)
			frame(ms);
	}

	int pixel(int x, int y) {
		return el.targetPixels()[x + y * el.tsr.width] & 0xffffff;
	}

	/** Pointer enter, then a mouse event of id (501 press, 502 release, 503 move, 506 drag). */
	void mouse(int id, int x, int y, int modifiers) {
		el.mouseEvent(new Event(null, Event.MOUSE_ENTER, null));
		MouseEvent e = new MouseEvent(canvas, id, 0L, modifiers, x, y, 1, false);
		if (id == 501)
			el.mousePressed(e);
		else if (id == 502)
			el.mouseReleased(e);
		else if (id == 506)
			el.mouseDragged(e);
		else
			el.mouseMoved(e);
	}

	/** A key press (401) or release (402) as the host sends it. */
	void key(int id, int code) {
		KeyEvent k = new KeyEvent(canvas, id, 0L, 0, code, KeyEvent.CHAR_UNDEFINED);
		el.handleSysEv(new Event(k, id == 401 ? Event.KEY_PRESS : Event.KEY_RELEASE, null));
	}
}
