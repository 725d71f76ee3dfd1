/**
 * One corner as the renderer sees it. x, y and z are in eye space, where the camera looks down -z.
 * scale is -64 * focalLength / z, and screenX/screenY are in 1/64 pixel. Colors hold each channel
 * as byte << 7.
 */
public class WF3DVertex {

	public float x;
	public float y;
	public float z;
	public float scale;
	public int screenX;
	public int screenY;
	public float u;
	public float v;
	public int red;
	public int green;
	public int blue;
	public float normalX;
	public float normalY;
	public float normalZ;
	public boolean transformed;
	/**
	 * Bit p is set when the vertex lies outside plane p of planeDistance.
	 */
	public int clipFlags;
	/**
	 * The edge from this corner to the next one is an outline edge.
	 */
	public boolean edgeFlag;
	public boolean ascending;

	public void copyFrom(WF3DVertex other) {
		x = other.x;
		y = other.y;
		z = other.z;
		scale = other.scale;
		screenX = other.screenX;
		screenY = other.screenY;
		u = other.u;
		v = other.v;
		red = other.red;
		green = other.green;
		blue = other.blue;
		normalX = other.normalX;
		normalY = other.normalY;
		normalZ = other.normalZ;
		transformed = other.transformed;
		clipFlags = other.clipFlags;
		edgeFlag = other.edgeFlag;
		ascending = other.ascending;
	}

	/**
	 * Signed distance-like value to one side of the view volume, negative outside. Planes are 0
	 * near, 1 far, 2 left, 3 right, 4 bottom and 5 top. scaleX = focalLength / (width / 2 + 1), so
	 * the side planes are x * scaleX = +-(-z), one pixel beyond the frame; likewise y.
	 */
	float planeDistance(int plane, float near, float far, float scaleX, float scaleY) {
		switch (plane) {
			case 0:
				return -near - z;
			case 1:
				return z + far;
			case 2:
				return x * scaleX - z;
			case 3:
				return -z - x * scaleX;
			case 4:
				return y * scaleY - z;
			default:
				return -z - y * scaleY;
		}
	}

	public void computeClipFlags(float near, float far, float scaleX, float scaleY) {
		clipFlags = 0;
		for (int plane = 0; plane < 6; plane++)
			if (planeDistance(plane, near, far, scaleX, scaleY) < 0.0F)
				clipFlags |= 1 << plane;
	}

	/**
	 * Sphere-map coordinates for mode 4, 0..1 across the map with row 0 at the top. The mode-4
	 * spans read them from normalX and normalY (scaled there by the map size), so they replace the
	 * normal's x and y; u and v stay the texture coordinates. The view direction is reflected
	 * about the normal, which needs the eye-space position and normal but no pixel units, so the
	 * result is the same at any resolution (hiRes, focalLength). Corners with negative normal
	 * indices (inverted) carry the face normal itself, not a reversed one; back faces already have
	 * their normals negated, so inverted needs no handling either.
	 */
	public void computeEnvironmentCoords(boolean inverted, boolean hiRes, float focalLength) {
		float invLength = WF3DM.inverseLength(x, y, z);
		float eyeX = x * invLength;
		float eyeY = y * invLength;
		float eyeZ = z * invLength;
		float dot = 2.0F * (normalX * eyeX + normalY * eyeY + normalZ * eyeZ);
		float reflectX = eyeX - dot * normalX;
		float reflectY = eyeY - dot * normalY;
		float reflectZ = eyeZ - dot * normalZ;
		// m = 2 * |r + (0, 0, 1)|; a zero vector gives 0 and so the map centre.
		float m = 0.5F * WF3DM.inverseLength(reflectX, reflectY, reflectZ + 1.0F);
		normalX = 0.5F + reflectX * m;
		normalY = 0.5F - reflectY * m;
	}
}
