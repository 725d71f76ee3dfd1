import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RendererTest {

	@Test
	public void nearPlaneCutTurnsTriangleIntoQuad() {
		WF3DVertex[] verts = new WF3DVertex[48];
		for (int i = 0; i < verts.length; i++)
			verts[i] = new WF3DVertex();
		// corner 0 lies at the camera, behind the near plane z = -1
		float[] corners = { 0, 2, 0, -4, -2, -4, 4, -2, -4 };
		for (int i = 0; i < 3; i++) {
			verts[i].x = corners[3 * i];
			verts[i].y = corners[3 * i + 1];
			verts[i].z = corners[3 * i + 2];
		}
		float focalLength = 50.0F;
		int size = 200;
		float sideScale = focalLength / (size / 2 + 1);

		int n = Renderer.clipPolygon(focalLength, size, size, sideScale, sideScale, 1.0F, 100.0F, verts, 3);

		assertEquals(4, n);
		for (int i = 0; i < n; i++)
			assertTrue(verts[i].z <= -1.0F + 1e-5F);
		// The edges from corner 0 meet the near plane at (-1, 1, -1) and (1, 1, -1), which
		// project to pixels (50, 50) and (150, 50): 3200 and 9600 in 1/64 pixel.
		WF3DVertex first = verts[0];
		WF3DVertex last = verts[3];
		assertEquals(-1.0F, first.z, 1e-5F);
		assertEquals(-1.0F, last.z, 1e-5F);
		assertEquals(3200, first.screenX, 1);
		assertEquals(3200, first.screenY, 1);
		assertEquals(9600, last.screenX, 1);
		assertEquals(3200, last.screenY, 1);
	}
}
