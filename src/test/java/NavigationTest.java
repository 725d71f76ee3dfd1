/*
 * Drives navigation the way the host does: mouse and key events fed through the Harness, then
 * frames, with checks on the viewpoint's world position, yaw and pitch. drag and hold sequence
 * press, frames and release so each step is seen by a frame; a release only takes effect on the
 * next frame. walkScene sets up WALK mode with the eye at (0, 1.6, 10); slab and quad add
 * obstacles whose collision field is chosen per test. Binding tests switch the current viewpoint
 * through field 6 and check the move over frames, and the last test calls the scene's route and
 * viewpoint methods directly.
 */
import static org.junit.Assert.*;

import java.awt.Event;
import java.awt.event.MouseEvent;
import org.junit.Test;

/** Navigation (EXAMINE, WALK), viewpoint binding and the scene's calls for scripts, driven as the host drives bob1000. */
public class NavigationTest {

	/**
	 * LEFT and RIGHT match AWT's BUTTON1_MASK (16) and BUTTON3_MASK (4), BOTH is their sum 20; the
	 * key codes are AWT's up, down, left and right arrow codes.
	 */
	static final int LEFT = 16, RIGHT = 4, BOTH = 20, UP = 38, DOWN = 40, TURN_LEFT = 37, TURN_RIGHT = 39;

	static float[] eye(Harness h) {
		// The copy keeps a snapshot to compare against after later frames.
		return h.el.scene.getViewpointWorldPosition().clone();
	}

	static float len(float[] a) {
		return WF3DM.length(a[0], a[1], a[2]);
	}

	/** Press, one frame, drag by (dx, dy), one frame, release (seen by the next frame). */
	static void drag(Harness h, int dx, int dy, int mods) {
		// 501, 506 and 502 are AWT's pressed, dragged and released mouse ids; each move is
		// followed by a frame so it is processed.
		h.mouse(501, 80, 60, mods);
		h.frame(40);
		h.mouse(506, 80 + dx, 60 + dy, mods);
		h.frame(40);
		h.mouse(502, 80 + dx, 60 + dy, 0);
	}

	/** Holds a key for n frames, then lets the motion settle. */
	static void hold(Harness h, int code, int n) {
		// 401 and 402 are key pressed and released; the 12 frames afterwards let easing finish
		// before the eye is read.
		h.key(401, code);
		h.frames(n, 40);
		h.key(402, code);
		h.frames(12, 40);
	}

	/** A box of edge 1 scaled and moved by a Transform; collision as Shape field 4 (1 uses the Shape's bounding box). */
	static SceneWriter.N slab(String name, float[] size, float[] at, int collision) {
		// The unit box scaled by size and moved to at spans at ± size / 2 on each axis.
		SceneWriter.N b = SceneWriter.box(name, 1, 0x808080).set(4, collision).set(3, new float[] { 1, 1, 1 });
		return SceneWriter.transform("", b).set(3, size).set(5, at);
	}

	/** WALK with the eye at (0, 1.6, 10) and a forward speed of about 1 per frame. */
	static SceneWriter walkScene(SceneWriter.N... nodes) {
		SceneWriter w = SceneWriter.scene("WALK").add(nodes);
		w.scene.set(12, 0.5).n(3).set(3, new float[] { 0, 1.6f, 10 });
		return w;
	}

	@Test
	public void examineDragTurnsPansZoomsAndEasesOut() throws Exception {
		Harness h = new Harness(SceneWriter.scene("EXAMINE").add(SceneWriter.box("B", 2, 0xff0000)));
		h.frame(40);
		// A 20-pixel left drag orbits the eye to negative x while keeping distance 10.
		drag(h, 20, 0, LEFT);
		float[] a = eye(h);
		assertTrue(a[0] < -0.5f);
		assertEquals(10, len(a), 1e-3);
		h.frame(40);
		assertTrue("eases on after the drag", eye(h)[0] < a[0] - 0.1f);
		h.frames(10, 40);
		a = eye(h);
		// frame returns false once nothing moves, and the eye stays exactly where it was.
		assertFalse("then stops", h.frame(40));
		assertArrayEquals(a, eye(h), 0);
		assertEquals("turned about the examined point", 10, len(a), 1e-3);
		drag(h, 0, 20, RIGHT);
		h.frames(10, 40);
		float[] b = eye(h);
		// A 20-pixel drag pans 0.19375 units, 0.0096875 per pixel.
		assertEquals("panned up", 0.19375, b[1], 1e-3);
		assertEquals(a[0], b[0], 1e-4);
		drag(h, 0, 40, BOTH);
		h.frames(10, 40);
		assertTrue("zoomed out", len(eye(h)) > len(b) + 0.3f);
	}

	@Test
	public void examineDistanceStaysBetweenViewpointFields12And13() throws Exception {
		SceneWriter w = SceneWriter.scene("EXAMINE").add(SceneWriter.box("B", 2, 0xff0000));
		// Fields 12 and 13 of the viewpoint bound the examine distance to 2..12.
		w.scene.n(3).set(12, 2).set(13, 12);
		Harness h = new Harness(w);
		h.frame(40);
		drag(h, 0, 900, BOTH);
		h.frames(10, 40);
		assertEquals(12, len(eye(h)), 1e-3);
		drag(h, 0, -1500, BOTH);
		h.frames(10, 40);
		assertEquals(2, len(eye(h)), 1e-3);
		drag(h, 40, 30, LEFT);
		h.frames(10, 40);
		assertEquals("the turn keeps the distance", 2, len(eye(h)), 1e-3);
	}

	@Test
	public void bindingsSwitchTheLeftButtonAndNeedThePointer() throws Exception {
		SceneWriter w = SceneWriter.scene("EXAMINE").add(SceneWriter.box("B", 2, 0xff0000));
		int[] keys = (int[]) w.scene.n(2).v[6];
		// Letters shifted left by four are stored in binding slots 16, 18 and 19.
		keys[16] = 'P' << 4;
		keys[18] = 'N' << 4;
		keys[19] = 'Q' << 4;
		Harness h = new Harness(w);
		h.frame(40);
		// without pointer enter the mouse never reaches the event processor
		h.el.mouseEvent(new Event(null, Event.MOUSE_EXIT, null));
		h.el.mousePressed(new MouseEvent(h.canvas, 501, 0L, LEFT, 80, 60, 1, false));
		h.frame(40);
		h.el.mouseDragged(new MouseEvent(h.canvas, 506, 0L, LEFT, 120, 60, 1, false));
		h.frames(5, 40);
		// The pressed and dragged calls bypass h.mouse and, after the exit event, leave the eye at
		// its start.
		assertArrayEquals(new float[] { 0, 0, 10 }, eye(h), 1e-5f);
		hold(h, 'P', 1);
		drag(h, 20, 0, LEFT);
		h.frames(10, 40);
		assertArrayEquals("binding 16: left drag pans", new float[] { -0.19375f, 0, 10 }, eye(h), 1e-3f);
		drag(h, 20, 0, RIGHT);
		h.frames(10, 40);
		assertEquals("only the left button while a mask is set", -0.19375f, eye(h)[0], 1e-3);
		hold(h, 'N', 1);
		drag(h, 20, 0, LEFT);
		h.frames(10, 40);
		assertEquals("binding 18: no navigation", -0.19375f, eye(h)[0], 1e-3);
		hold(h, 'Q', 1);
		drag(h, 20, 0, LEFT);
		h.frames(10, 40);
		float[] e = eye(h);
		assertTrue("binding 19: left drag turns again", e[0] < -1.5f);
		// The turn keeps the distance from the origin that the pan made hypot(10, 0.19375).
		assertEquals(Math.hypot(10, 0.19375), len(e), 1e-3);
	}

	@Test
	public void walkKeysTurnAndMoveOntoAStepAndUpToAWall() throws Exception {
		// Floor top is y 0; Step top is 0.3 over z -8..2; Wall's near face is z -3.5.
		SceneWriter w = walkScene(slab("Floor", new float[] { 40, 0.2f, 40 }, new float[] { 0, -0.1f, 0 }, 2),
				slab("Step", new float[] { 4, 0.3f, 10 }, new float[] { 0, 0.15f, -3 }, 2),
				slab("Wall", new float[] { 4, 3, 1 }, new float[] { 0, 1.5f, -4 }, 2));
		w.scene.n(3).set(7, true);
		Harness h = new Harness(w);
		h.frame(40);
		h.key(401, UP);
		h.frames(3, 40);
		// 1.61 is floor top 0 plus 1.6 plus 0.01, the same 0.01 collisionRules expects above a
		// quad.
		assertEquals("on the floor: eye height above it", 1.61f, eye(h)[1], 1e-4);
		h.frames(20, 40);
		h.key(402, UP);
		h.frames(12, 40);
		float[] e = eye(h);
		// 0.3 + 1.61 = 1.91 on the step.
		assertEquals("lifted onto the step", 1.91f, e[1], 1e-4);
		// With an avatar radius of 0.3, as collisionRules measures, the eye stops near -3.5 + 0.3
		// = -3.2.
		assertTrue("stopped by the wall's face pushed out by the avatar radius", e[2] > -3.25f && e[2] < -2);
		assertEquals(0, e[0], 1e-4);
		hold(h, TURN_LEFT, 3);
		assertTrue(h.el.scene.yaw < -0.2f);
		assertArrayEquals("turning keeps the eye", e, eye(h), 1e-4f);
		hold(h, DOWN, 3);
		float[] f = eye(h);
		assertTrue("moves back along the new heading", f[0] > 0.3f && f[2] > e[2] + 0.3f);
		// Moving along yaw gives dx / dz = -tan(yaw).
		assertEquals(-Math.tan(h.el.scene.yaw), (f[0] - e[0]) / (f[2] - e[2]), 1e-3);
	}

	@Test
	public void walkDragsAndLimitsOfYawAndPitch() throws Exception {
		SceneWriter w = walkScene();
		// Fields 8 to 11 limit yaw to -0.5..0.4 and pitch to -0.3..0.2.
		w.scene.n(3).set(7, true).set(8, -0.5).set(9, 0.4).set(10, -0.3).set(11, 0.2);
		Harness h = new Harness(w);
		h.frame(40);
		WF3DScene s = h.el.scene;
		hold(h, TURN_LEFT, 12);
		assertEquals(-0.5f, s.yaw, 0);
		hold(h, TURN_RIGHT, 12);
		assertEquals(0.4f, s.yaw, 0);
		drag(h, 0, 300, LEFT);
		h.frames(10, 40);
		assertEquals(0.2f, s.pitch, 0);
		drag(h, 0, -600, LEFT);
		h.frames(10, 40);
		assertEquals(-0.3f, s.pitch, 0);
		assertArrayEquals(new float[] { 0, 1.6f, 10 }, eye(h), 1e-4f);
		drag(h, 0, -40, BOTH);
		h.frames(10, 40);
		float[] e = eye(h);
		assertTrue("both buttons move forward", e[2] < 9.5f);
		// Forward along yaw 0.4 from (0, 1.6, 10): x / (z - 10) = -tan(0.4).
		assertEquals(-Math.tan(0.4), e[0] / (e[2] - 10), 1e-3);
		drag(h, 40, 0, RIGHT);
		h.frames(10, 40);
		float[] f = eye(h);
		assertTrue("right button moves sideways", f[0] > e[0] + 0.3f);
		// Sideways is perpendicular: dz / dx = tan(0.4).
		assertEquals(Math.tan(0.4), (f[2] - e[2]) / (f[0] - e[0]), 1e-3);
		// without field 7 turning circles the point ahead instead of turning the head
		h = new Harness(walkScene());
		h.frame(40);
		hold(h, TURN_LEFT, 3);
		assertEquals(0, h.el.scene.yaw, 0);
		assertTrue(eye(h)[0] > 0.5f);
	}

	/** The eye after walking 12 frames towards -z, past whatever the nodes put near z = 0. */
	static float[] walk(SceneWriter.N... nodes) throws Exception {
		Harness h = new Harness(walkScene(nodes));
		h.frame(40);
		// Twelve frames at about 1 per frame would carry the eye from z 10 well past z 0 unless
		// something stops it.
		hold(h, UP, 12);
		return eye(h);
	}

	/** A flat square of side 4 at height y, without sides. */
	static SceneWriter.N quad(float y) {
		// Field 4 = 2 enables collision on the shape itself.
		return SceneWriter.shape("Q", new float[] { -2, y, -2, 2, y, -2, 2, y, 2, -2, y, 2 }, new int[] { 0, 1, 2, 0, 2, 3 }, 0x808080).set(4, 2);
	}

	@Test
	public void collisionRules() throws Exception {
		float[] size = { 4, 3, 1 }, at = { 0, 1.5f, 0 };
		// The wall spans z -0.5..0.5; the eye stays in front of it with collision 1.
		assertTrue("bounding box collision", walk(slab("W", size, at, 1))[2] > 0.75f);
		assertTrue("collision off", walk(slab("W", size, at, 0))[2] < -0.5f);
		SceneWriter.N clear = slab("W", size, at, 2);
		((SceneWriter.N[]) clear.v[1])[0].n(0).n(0).set(5, 1);
		assertTrue("fully transparent", walk(clear)[2] < -0.5f);
		assertTrue("named _SP", walk(slab("_SP", size, at, 2))[2] < -0.5f);
		// steps are measured from the feet (eye y - eye height) plus the step height 0.75
		assertEquals(0.7f + 1.6f + 0.01f, walk(quad(0.7f))[1], 1e-4);
		assertTrue("a surface above the step height blocks", walk(quad(0.8f))[2] > 1.9f);
		assertTrue("so do its sides", walk(slab("S", new float[] { 4, 0.8f, 4 }, new float[] { 0, 0.4f, -2 }, 2))[2] > 0);
		// the avatar radius keeps the eye off the face at z 0.5
		Harness h = new Harness(walkScene(slab("W", size, at, 2)));
		h.frame(40);
		// Moving 9.2 forward from z 10 ends at 0.8 = face 0.5 + radius 0.3; the further 0.1 is
		// refused.
		h.el.scene.viewpointMove(0, 0, 9.2f);
		assertEquals(0.8f, eye(h)[2], 1e-4);
		h.el.scene.viewpointMove(0, 0, 0.1f);
		assertEquals(0.8f, eye(h)[2], 1e-4);
	}

	@Test
	public void bindingAViewpointMovesThereOverFramesAndEndsBound() throws Exception {
		SceneWriter w = SceneWriter.scene("EXAMINE").add(SceneWriter.box("B", 2, 0xff0000),
				SceneWriter.node("V2", 51).set(3, new float[] { 10, 0, 10 }).set(15, true).set(16, 0.5));
		Harness h = new Harness(w);
		h.frame(40);
		WF3DScene s = h.el.scene;
		WF3DNode v2 = s.getNode("V2");
		v2.getField(6).set(true);
		h.frame(40);
		assertSame(v2, s.getNode(3));
		assertArrayEquals("the first frame shows the start", new float[] { 0, 0, 10 }, eye(h), 1e-4f);
		for (int i = 1; i <= 5; i++) {
			assertTrue(h.frame(40));
			// Ten units over five frames, reaching (10, 0, 10).
			assertArrayEquals("2 units a frame at speed 0.5", new float[] { 2 * i, 0, 10 }, eye(h), 1e-3f);
		}
		assertFalse(s.useRawMatrix);
		h.frames(5, 40);
		assertSame(v2, s.getNode(3));
		assertArrayEquals(new float[] { 10, 0, 10 }, eye(h), 1e-3f);
	}

	@Test
	public void bindingRules() throws Exception {
		// without field 15 at once, also for a viewpoint inside a turned, scaled and moved Transform
		SceneWriter.N t = SceneWriter.transform("T", SceneWriter.node("V2", 51).set(3, new float[] { 0, 0, 10 })).set(2, new float[] { 0, 1, 0, 0.5f })
				.set(3, new float[] { 2, 2, 2 }).set(5, new float[] { 5, 0, 0 });
		Harness h = new Harness(SceneWriter.scene("EXAMINE").add(t));
		h.frame(40);
		h.el.scene.getNode("V2").getField(6).set(true);
		h.frame(40);
		// The viewpoint (0, 0, 10) is scaled by 2, turned 0.5 rad about y and shifted by 5 in x:
		// (5 + 20 sin 0.5, 0, 20 cos 0.5).
		assertArrayEquals(new float[] { 5 + 20 * (float) Math.sin(0.5), 0, 20 * (float) Math.cos(0.5) }, eye(h), 1e-3f);
		// WALK: takes yaw from the orientation, the eye goes straight there; dragging meanwhile does nothing
		SceneWriter w = SceneWriter.scene("WALK").add(SceneWriter.node("V2", 51).set(3, new float[] { 10, 0, 0 })
				.set(2, new float[] { 0, 1, 0, 1.5708f }).set(7, true).set(15, true).set(16, 0.5));
		h = new Harness(w);
		h.frame(40);
		h.el.scene.getNode("V2").getField(6).set(true);
		h.frames(3, 40);
		drag(h, 40, 40, LEFT);
		float[] e = eye(h);
		assertTrue(e[0] > 2 && e[0] < 8);
		// The eye moves in a straight line from (0, 0, 10) to (10, 0, 0), so x + z stays 10.
		assertEquals(10, e[0] + e[2], 1e-3);
		h.frames(10, 40);
		assertArrayEquals(new float[] { 10, 0, 0 }, eye(h), 1e-3f);
		// Yaw is the negated orientation angle and pitch is reset to 0.
		assertEquals(-1.5708f, h.el.scene.yaw, 1e-4);
		assertEquals(0, h.el.scene.pitch, 0);
	}

	@Test
	public void sceneCallsForScripts() throws Exception {
		SceneWriter w = SceneWriter.scene("EXAMINE").add(SceneWriter.transform("A"), SceneWriter.transform("T", SceneWriter.box("B", 2, 0xff0000)),
				SceneWriter.node("V2", 51).set(3, new float[] { 10, 0, 10 }));
		Harness h = new Harness(w);
		h.frame(40);
		WF3DScene s = h.el.scene;
		WF3DField from = s.getNode("A").getField(5), to = s.getNode("T").getField(5);
		s.addRoute(from, to);
		// The route copies A's translation to T's on the next frame; after deleteRoute the value
		// stays at 1, 2, 3.
		from.set(new float[] { 1, 2, 3 });
		h.frame(40);
		assertArrayEquals(new float[] { 1, 2, 3 }, to.getFloatArray(), 0);
		s.deleteRoute(from, to);
		from.set(new float[] { 4, 5, 6 });
		h.frame(40);
		assertArrayEquals(new float[] { 1, 2, 3 }, to.getFloatArray(), 0);
		s.viewpointMove(0, 0, 1);
		assertArrayEquals(new float[] { 0, 0, 9 }, eye(h), 1e-4f);
		// Turning 90 degrees about y carries the eye at (0, 0, 9) to (-9, 0, 0).
		s.viewpointRotN(0, 1, 0, (float) Math.PI / 2);
		assertArrayEquals("turned about the examined point", new float[] { -9, 0, 0 }, eye(h), 1e-4f);
		// setViewpoint jumps at once; the following frame still reports a change and leaves V2 as
		// node 3.
		s.setViewpoint(s.getNode("V2"));
		assertArrayEquals(new float[] { 10, 0, 10 }, eye(h), 1e-4f);
		assertTrue(h.frame(40));
		assertSame(s.getNode("V2"), s.getNode(3));
	}
}
