import java.awt.Rectangle;

/**
 * Base of the software renderer: the frame entry point plus the static helpers it shares. Screen
 * positions are in 1/64 pixel and depth is 16383 * scale, with scale = -64 * focalLength / z, so
 * larger means nearer.
 */
public abstract class Renderer {

	/**
	 * Renders scene into the viewport of surface, a buffer stride ints wide and surfH rows high.
	 */
	public abstract void render(WF3DScene scene, int[] surface, int stride, int surfH, Rectangle viewport,
			boolean hiResMode, boolean depthOnly, int mouseX, int mouseY);

	/**
	 * Applies a TextureTransform (center 0, rotation 1, scale 2, translation 3) to the (u, v) pairs
	 * of points in VRML97 order, tc' = -C * S * R * C * T * tc. out is reused when large enough. A
	 * null textureTransform copies the points unchanged.
	 */
	static float[] transformTexCoords(float[] points, float[] out, WF3DNode textureTransform) {
		if (out == null || out.length < points.length)
			out = new float[points.length];

		if (textureTransform == null) {
			System.arraycopy(points, 0, out, 0, points.length);
			return out;
		}

		float[] center = textureTransform.getFloatArray(0);
		float angle = textureTransform.getFloat(1);
		float[] scale = textureTransform.getFloatArray(2);
		float[] translation = textureTransform.getFloatArray(3);
		float cos = (float) Math.cos(angle);
		float sin = (float) Math.sin(angle);

		for (int i = 0; i < points.length; i += 2) {
			float s = points[i] + translation[0] + center[0];
			float t = points[i + 1] + translation[1] + center[1];
			out[i] = (s * cos - t * sin) * scale[0] - center[0];
			out[i + 1] = (s * sin + t * cos) * scale[1] - center[1];
		}

		return out;
	}

	/**
	 * Clips the polygon in verts[0..count) against the near, far and four screen-side planes
	 * (those of WF3DVertex.computeClipFlags) and returns the new count, below 3 when nothing is
	 * left. The result is in verts[0..n) with scale and screen positions recomputed. A vertex keeps
	 * the edge flag of the original edge it starts; a new vertex starting an edge along a clip plane
	 * gets false. The passes alternate between slots 0..23 and 24..47, and six passes end in the
	 * lower half.
	 */
	static int clipPolygon(float focalLength, int width, int height, float scaleX, float scaleY, float near,
			float far, WF3DVertex[] verts, int count) {
		int src = 0;
		int dst = 24;

		for (int plane = 0; plane < 6; plane++) {
			int n = 0;

			for (int i = 0; i < count; i++) {
				WF3DVertex a = verts[src + i];
				WF3DVertex b = verts[src + (i + 1) % count];
				float da = a.planeDistance(plane, near, far, scaleX, scaleY);
				float db = b.planeDistance(plane, near, far, scaleX, scaleY);

				if (da >= 0.0F)
					verts[dst + n++].copyFrom(a);

				if (da >= 0.0F != db >= 0.0F) {
					WF3DVertex c = verts[dst + n++];
					float t = da / (da - db);
					c.x = a.x + t * (b.x - a.x);
					c.y = a.y + t * (b.y - a.y);
					c.z = a.z + t * (b.z - a.z);
					c.u = a.u + t * (b.u - a.u);
					c.v = a.v + t * (b.v - a.v);
					c.red = a.red + (int) (t * (b.red - a.red));
					c.green = a.green + (int) (t * (b.green - a.green));
					c.blue = a.blue + (int) (t * (b.blue - a.blue));
					c.normalX = a.normalX + t * (b.normalX - a.normalX);
					c.normalY = a.normalY + t * (b.normalY - a.normalY);
					c.normalZ = a.normalZ + t * (b.normalZ - a.normalZ);
					// Entering, c starts the rest of edge a-b; leaving, it starts an edge along
					// the plane.
					c.edgeFlag = da < 0.0F && a.edgeFlag;
				}
			}

			count = n;
			src = dst;
			dst = 24 - dst;
		}

		for (int i = 0; i < count; i++) {
			WF3DVertex vtx = verts[i];
			vtx.scale = -64.0F * focalLength / vtx.z;
			vtx.screenX = (int) (vtx.x * vtx.scale) + (width << 5);
			vtx.screenY = -(int) (vtx.y * vtx.scale) + (height << 5);
		}

		return count;
	}

	/**
	 * Draws a depth-tested line between two eye-space points (x, y, z; both may be changed). It is
	 * clipped to z in [-far, -near] and to the frame; the depth is 16383 * scale with scale
	 * interpolated linearly on screen, written when larger than the stored value.
	 */
	static void drawLine(WF3DVertex from, WF3DVertex to, int color, int width, int height, float focalLength,
			float near, float far, int[] pixels, int[] depth) {
		if (from.z > -near && to.z > -near || from.z < -far && to.z < -far)
			return;

		if (from.z > -near)
			moveToPlane(from, to, -near);
		else if (to.z > -near)
			moveToPlane(to, from, -near);

		if (from.z < -far)
			moveToPlane(from, to, -far);
		else if (to.z < -far)
			moveToPlane(to, from, -far);

		// pixel positions and scales of both ends
		float scale0 = -64.0F * focalLength / from.z;
		float scale1 = -64.0F * focalLength / to.z;
		float x0 = from.x * scale0 / 64.0F + width / 2.0F;
		float y0 = -from.y * scale0 / 64.0F + height / 2.0F;
		float dx = to.x * scale1 / 64.0F + width / 2.0F - x0;
		float dy = -to.y * scale1 / 64.0F + height / 2.0F - y0;
		float dScale = scale1 - scale0;

		// the part of the line inside the frame, as parameters lo..hi along it
		float lo = 0.0F;
		float hi = 1.0F;

		if (dx != 0.0F) {
			float ta = -x0 / dx;
			float tb = (width - x0) / dx;
			lo = Math.max(lo, Math.min(ta, tb));
			hi = Math.min(hi, Math.max(ta, tb));
		} else if (x0 < 0.0F || x0 >= width)
			return;

		if (dy != 0.0F) {
			float ta = -y0 / dy;
			float tb = (height - y0) / dy;
			lo = Math.max(lo, Math.min(ta, tb));
			hi = Math.min(hi, Math.max(ta, tb));
		} else if (y0 < 0.0F || y0 >= height)
			return;

		if (lo > hi)
			return;

		float x = x0 + lo * dx;
		float y = y0 + lo * dy;
		float scale = scale0 + lo * dScale;
		int steps = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)) * (hi - lo));
		float step = steps == 0 ? 0.0F : (hi - lo) / steps;

		for (int i = 0; i <= steps; i++) {
			int px = (int) x;
			int py = (int) y;

			if (px >= 0 && px < width && py >= 0 && py < height) {
				int index = px + py * width;
				int z = (int) (16383.0F * scale);

				if (z > depth[index]) {
					depth[index] = z;
					pixels[index] = 0xff000000 | color;
				}
			}

			x += step * dx;
			y += step * dy;
			scale += step * dScale;
		}
	}

	/**
	 * Moves v along the line towards other until its z equals planeZ.
	 */
	private static void moveToPlane(WF3DVertex v, WF3DVertex other, float planeZ) {
		float t = (planeZ - v.z) / (other.z - v.z);
		v.x += t * (other.x - v.x);
		v.y += t * (other.y - v.y);
		v.z = planeZ;
	}
}
