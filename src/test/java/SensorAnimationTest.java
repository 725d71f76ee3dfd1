import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import javax.imageio.ImageIO;
import org.junit.Test;

/** Sensors, anchors, animation and logic nodes, driven as the host drives bob1000. */
public class SensorAnimationTest extends SceneWriter {

	/** The focal length in pixels for the default 0.785 field of view on the 160 x 120 surface. */
	static final float FOCAL = (float) (160 / Math.tan(0.785 / 2) / 2);

	/** Picking happens in render, so the processor sees it after a second move; _c one frame later. */
	static void hover(Harness h, int x, int y) {
		h.mouse(503, x, y, 0);
		h.frame(40);
		h.mouse(503, x + 1, y, 0);
		h.frames(2, 40);
	}

	static void click(Harness h, int id, int x, int y) {
		h.mouse(id, x, y, 16);
		h.frame(40);
	}

	static WF3DNode n(Harness h, String name) {
		return h.el.scene.getNode(name);
	}

	@Test
	public void touchSensorReportsHoverPressDragAndRelease() throws Exception {
		File png = File.createTempFile("tex", ".png");
		png.deleteOnExit();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		N square = shape("Square", new float[] { -1, -1, 1, 1, -1, 1, 1, 1, 1, -1, 1, 1 }, new int[] { 0, 1, 2, 0, 2, 3 }, 0xFFFFFF);
		square.n(0).n(1).set(3, png.toURI().toString());
		square.n(1).set(13, square.n(1).v[4]).n(6).set(0, new float[] { 0, 0, 1, 0, 1, 1, 0, 1 });
		Harness h = new Harness(scene("EXAMINE").add(transform("", square, node("TS", 49).set(7, 5))));
		WF3DNode ts = n(h, "TS");
		hover(h, 80, 60);
		assertEquals("Square", h.el.scene.pickedNode.name);
		// the face at z = 1 lies 9 in front of the eye at z = 10
		assertEquals(-9, h.el.scene.cornerBuffer[2], 0.01);
		assertTrue(ts.getBoolean(5));
		assertEquals(5, h.el._c);
		click(h, 501, 81, 60);
		assertTrue(ts.getBoolean(4));
		h.mouse(506, 89, 51, 16);
		h.frames(2, 40);
		// 9 pixels right of and above the centre, on the face 9 in front of the eye
		float[] hit = ts.getFloatArray(2);
		assertEquals(9 * 9 / FOCAL, hit[0], 0.02);
		assertEquals(9 * 9 / FOCAL, hit[1], 0.02);
		assertEquals(-9, hit[2], 0.05);
		assertArrayEquals(new float[] { 0, 0, 1 }, ts.getFloatArray(1), 0.01f);
		// u across, v down the image rows, as bob1000 hands them to a bound bitmap
		float t = 9 * 9 / FOCAL / 2;
		assertArrayEquals(new float[] { 0.5f + t, 0.5f - t }, ts.getFloatArray(3), 0.05f);
		click(h, 502, 89, 51);
		assertFalse(ts.getBoolean(4));
		assertEquals(h.el.m.ft / 1000.0, ts.getDouble(6), 1e-9);
	}

	@Test
	public void touchSensorsClaimHitsInTheirOwnGroup() throws Exception {
		SceneWriter w = scene("NONE").add(transform("", box("BoxA", 2, 0x3366CC), node("SA", 49)).set(5, new float[] { -3, 0, 0 }),
				transform("", node("SO", 49), transform("", box("BoxI", 2, 0x3366CC), node("SI", 49).set(0, false))).set(5, new float[] { 3, 0, 0 }));
		Harness h = new Harness(w);
		// a disabled inner sensor lets the hit through to the outer group's sensor
		hover(h, 144, 60);
		assertEquals("BoxI", h.el.scene.pickedNode.name);
		assertTrue(n(h, "SO").getBoolean(5));
		assertFalse(n(h, "SI").getBoolean(5) || n(h, "SA").getBoolean(5));
		// enabled, the nearest sensor claims it and the outer one is no longer over
		n(h, "SI").getField(0).set(true);
		hover(h, 144, 60);
		assertTrue(n(h, "SI").getBoolean(5));
		assertFalse(n(h, "SO").getBoolean(5));
		// the grabbed sensor alone follows the pointer; released off its shape it gives no touch time
		click(h, 501, 145, 60);
		h.mouse(506, 80, 5, 16);
		h.frames(3, 40);
		assertNull(h.el.scene.pickedNode);
		assertTrue(n(h, "SI").getBoolean(4));
		assertEquals(12, h.el._c);
		h.mouse(506, 16, 60, 16);
		h.frames(2, 40);
		assertEquals("BoxA", h.el.scene.pickedNode.name);
		assertFalse(n(h, "SA").getBoolean(5));
		click(h, 502, 16, 60);
		assertFalse(n(h, "SI").getBoolean(4) || n(h, "SI").getBoolean(5));
		assertEquals(0, n(h, "SI").getDouble(6) + n(h, "SA").getDouble(6), 0);
	}

	static class LinkApplet extends HostApplet {
		String url, target;

		LinkApplet(Harness h) throws Exception {
			super(h.canvas, h.dir.toURI().toURL());
		}

		public void showDocument(URL url, String target) {
			this.url = url.toString();
			this.target = target;
		}
	}

	@Test
	public void anchorShowsDescriptionAndOpensLink() throws Exception {
		N anchor = node("Link", 0).set(1, "Door").set(2, new String[] { "x=1", "target=side" }).set(3, new String[] { "room.html" });
		// S, with cursor 7, comes before the anchor in the tree
		Harness h = new Harness(scene("EXAMINE").add(transform("", box("SBox", 2, 0x3366CC), node("S", 49).set(7, 7)).set(5, new float[] { -3, 0, 0 }),
				transform("", anchor.add(box("Box", 2, 0x3366CC)), node("TS", 49))));
		LinkApplet a = new LinkApplet(h);
		h.el.a = a;
		hover(h, 80, 60);
		assertEquals("Door", a.status);
		assertEquals(12, h.el._c);
		// the anchor keeps the hit from the sensor beside it
		assertFalse(n(h, "TS").getBoolean(5));
		assertNull(a.url);
		click(h, 501, 81, 60);
		assertEquals(h.dir.toURI().toURL() + "room.html", a.url);
		assertEquals("side", a.target);
		// once the pointer has left the anchor, a sensor seen before it keeps its cursor
		click(h, 502, 81, 60);
		hover(h, 16, 60);
		assertTrue(n(h, "S").getBoolean(5));
		assertEquals(7, h.el._c);
	}

	@Test
	public void openLinkTakesTheFirstTarget() throws Exception {
		Harness h = new Harness(scene("EXAMINE"));
		LinkApplet a = new LinkApplet(h);
		h.el.a = a;
		h.el.openLink(new String[] { "a.html" }, new String[0]);
		assertEquals("_self", a.target);
		h.el.openLink(new String[] { "a.html" }, new String[] { "target=one", "target=two" });
		assertEquals("one", a.target);
		a.target = null;
		h.el.openLink(new String[] { "Hello" }, new String[] { "target=__WF", "target=two" });
		assertNull(a.target);
		assertEquals("Hello", h.el.m.txt);
	}

	@Test
	public void timeSensorMovesAndRecoloursTheBoxInTheSameFrame() throws Exception {
		N box = box("Box", 2, 0xFFFFFF);
		box.n(0).n(0).name = "M";
		SceneWriter w = scene("EXAMINE").add(transform("T", box), node("Clock", 48).set(0, 2.0),
				node("Pos", 35).set(1, new float[] { 0, 1 }).set(2, new float[] { 0, 0, 0, 4, 0, 0 }),
				node("Col", 8).set(1, new float[] { 0, 1 }).set(2, new int[] { 0xFF0000, 0x0000FF }));
		w.route("Clock", 6, "Pos", 0).route("Pos", 3, "T", 5).route("Clock", 6, "Col", 0).route("Col", 3, "M", 1);
		Harness h = new Harness(w);
		h.frame(0);
		assertEquals(0xFF0000, h.pixel(80, 60));
		h.frame(500);
		assertEquals(0.25f, n(h, "Clock").getFloat(6), 1e-6f);
		assertEquals(1, n(h, "T").getFloatArray(5)[0], 1e-4f);
		// one unit right is 21 pixels; 63 / 255 of the way from red to blue
		assertEquals(Harness.BACKGROUND & 0xFFFFFF, h.pixel(70, 60));
		assertEquals(0xC0003F, h.pixel(101, 60));
		h.frame(2000);
		assertFalse(n(h, "Clock").getBoolean(7));
		assertEquals(4, n(h, "T").getFloatArray(5)[0], 1e-4f);
		assertEquals(0x0000FF, n(h, "M").getInt(1));
	}

	@Test
	public void timeSensorsStartLoopAndStop() throws Exception {
		SceneWriter w = scene("EXAMINE").add(node("Late", 48).set(3, 1.0), node("Loop", 48).set(2, true), node("Long", 48).set(2, true),
				node("Off", 48).set(0, 1.5), node("Idle", 48).set(1, false));
		// Off ending turns Loop's looping off; Loop's cycle time, past by then, stops Long at once
		w.route("Off", 7, "Loop", 2).route("Loop", 5, "Long", 4);
		Harness h = new Harness(w);
		h.frame(500);
		assertFalse(n(h, "Late").getBoolean(7) || n(h, "Idle").getBoolean(7));
		assertTrue(n(h, "Loop").getBoolean(7) && n(h, "Long").getBoolean(7));
		h.frame(750);
		WF3DNode late = n(h, "Late"), loop = n(h, "Loop"), along = n(h, "Long");
		assertTrue(late.getBoolean(7));
		assertEquals(0.25f, late.getFloat(6), 1e-6f);
		assertEquals(1.25, late.getDouble(8), 1e-9);
		assertEquals(1.0, loop.getDouble(5), 1e-9);
		assertEquals(2, loop.getInt(9));
		assertFalse(along.getBoolean(7));
		assertEquals(1.25, along.getDouble(8), 1e-9);
		assertEquals(1f, along.getFloat(6), 0);
		h.frame(500);
		assertFalse(loop.getBoolean(2));
		assertEquals(2.0, loop.getDouble(4), 1e-9);
		assertTrue(loop.getBoolean(7));
		h.frame(500);
		for (WF3DNode s : new WF3DNode[] { late, loop }) {
			assertFalse(s.getBoolean(7));
			assertEquals(2.0, s.getDouble(8), 1e-9);
			assertEquals(1f, s.getFloat(6), 0);
		}
	}

	@Test
	public void interpolatorsFollowTheirKeys() throws Exception {
		N box = box("Box", 2, 0xFFFFFF);
		box.n(1).n(1).name = "C";
		float[] p = (float[]) box.n(1).n(1).v[0], points = new float[48];
		for (int i = 0; i < 24; i++)
			points[i + 24] = 2 * (points[i] = p[i]);
		SceneWriter w = scene("EXAMINE").add(box, node("Clock", 48),
				node("Col", 8).set(1, new float[] { 0.5f, 1 }).set(2, new int[] { 0xFF0000, 0x0000FF }),
				node("Sc", 37).set(1, new float[] { 0, 0.5f }).set(2, new float[] { 10, 30 }),
				node("Nor", 29).set(1, new float[] { 0, 1 }).set(2, new float[] { 1, 0, 0, 0, 1, 0 }),
				node("Crd", 11).set(1, new float[] { 0, 1 }).set(2, points),
				node("Rot", 30).set(1, new float[] { 0, 1 }).set(2, new float[] { 1, 0, 0, 0.4f, 1, 0, 0, 2.4f }),
				node("Short", 30).set(1, new float[] { 0, 1 }).set(2, new float[] { 0, 1, 0, 0, 0, 1, 0, 5 }));
		for (String s : new String[] { "Col", "Sc", "Nor", "Crd", "Rot", "Short" })
			w.route("Clock", 6, s, 0);
		w.route("Crd", 3, "C", 0);
		Harness h = new Harness(w);
		h.frame(250);
		assertEquals(0xFF0000, n(h, "Col").getInt(3));
		assertEquals(20, n(h, "Sc").getFloat(3), 1e-5f);
		assertEquals(-1.25f, n(h, "C").getFloatArray(0)[0], 1e-3f);
		assertEquals(1.25f, n(h, "C").getFloatArray(0)[23], 1e-3f);
		// slerp turns at an even rate about the shared axis
		assertArrayEquals(new float[] { 1, 0, 0, 0.9f }, n(h, "Rot").getFloatArray(3), 1e-4f);
		h.frame(250);
		// 0 to 5 rad goes the short way, back through -1.28 rad
		assertArrayEquals(new float[] { 0, -1, 0, (float) (Math.PI - 2.5) }, n(h, "Short").getFloatArray(3), 1e-4f);
		// the normal halfway between x and y
		float[] v = n(h, "Nor").getFloatArray(3);
		assertTrue(v[0] > 0 && v[0] == v[1] && v[2] == 0);
		h.frame(250);
		assertEquals(0x80007F, n(h, "Col").getInt(3));
		assertEquals(30, n(h, "Sc").getFloat(3), 1e-5f);
		assertArrayEquals(new float[] { 1, 0, 0, 1.9f }, n(h, "Rot").getFloatArray(3), 1e-4f);
	}

	@Test
	public void logicNodesRouteClicksOn() throws Exception {
		SceneWriter w = scene("EXAMINE").add(transform("", box("Box", 2, 0x808080), node("TS", 49)),
				transform("", node("Sw", 44).add(box("", 1, 0xFF0000), box("", 1, 0x00FF00))).set(5, new float[] { 3, 0, 0 }),
				node("S2", 44).set(1, -1), node("Anim", 48).set(3, -1.0), node("Split", 58), node("Tog", 60), node("Int", 63).set(1, 7),
				node("Time", 64), node("Trig", 61), node("Seq", 59).set(3, new float[] { 0, 1, 2 }).set(4, new boolean[] { true, true, false }),
				node("Step", 62).set(3, new float[] { 0, 1, 2 }).set(4, new int[] { 0, 1, -1 }),
				node("Far", 62).set(2, 5f).set(3, new float[] { 0, 1, 2 }).set(4, new int[] { 4, 5, 6 }));
		// Anim waits for a start time; Head is the headlight
		w.scene.n(4).name = "Head";
		w.route("TS", 4, "Split", 0).route("Split", 3, "Tog", 0).route("Tog", 1, "Int", 0).route("Int", 2, "S2", 1);
		w.route("Split", 3, "Far", 0).route("Split", 3, "Step", 0).route("Step", 5, "Sw", 1).route("Split", 1, "Time", 0).route("Time", 1, "Anim", 3);
		w.route("TS", 6, "Trig", 0).route("Trig", 1, "Seq", 1).route("Seq", 5, "Head", 4);
		Harness h = new Harness(w);
		WF3DNode split = n(h, "Split");
		hover(h, 80, 60);
		assertEquals(0xFF0000, h.pixel(141, 60));
		click(h, 501, 81, 60);
		// 58 splits true; 60 toggles on; 63 sends its int; 62 steps to key 1 and sends its int
		assertTrue(split.getBoolean(3) && !split.getBoolean(1) && !split.getBoolean(2));
		assertTrue(n(h, "Tog").getBoolean(1));
		assertEquals(7, n(h, "S2").getInt(1));
		assertEquals(1, n(h, "Sw").getInt(1));
		assertEquals(0x00FF00, h.pixel(141, 60));
		// a position past the last key steps on from the last key, back round to key 0
		assertEquals(0, n(h, "Far").getFloat(2), 0);
		assertEquals(4, n(h, "Far").getInt(5));
		click(h, 502, 81, 60);
		// 58 splits false; 64 sends the time; 61 triggers; 59 steps back from key 0 to 2
		assertTrue(split.getBoolean(1) && split.getBoolean(2));
		assertEquals(h.el.m.ft / 1000.0, n(h, "Anim").getDouble(3), 1e-9);
		assertTrue(n(h, "Trig").getBoolean(1));
		assertFalse(n(h, "Head").getBoolean(4));
		h.frame(40);
		assertTrue(n(h, "Anim").getBoolean(7));
		n(h, "S2").getField(1).set(-1);
		click(h, 501, 81, 60);
		assertFalse(n(h, "Tog").getBoolean(1));
		assertEquals(7, n(h, "S2").getInt(1));
		assertEquals(-1, n(h, "Sw").getInt(1));
		assertEquals(Harness.BACKGROUND & 0xFFFFFF, h.pixel(141, 60));
		click(h, 502, 81, 60);
		assertTrue(n(h, "Head").getBoolean(4));
		click(h, 501, 81, 60);
		assertEquals(0, n(h, "Sw").getInt(1));
		assertEquals(0xFF0000, h.pixel(141, 60));
	}
}
