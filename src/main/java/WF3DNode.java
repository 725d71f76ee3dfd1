/**
 * A scene graph node: its fields per WF3DParser.fieldLayouts, and the matrices that
 * updateTransform leaves in it each frame. Matrices are 3 x 4 row-major in float[16].
 */
public class WF3DNode {

	private static final WF3DNode noChildren[] = new WF3DNode[0];

	public String name;
	public int type;
	public int fieldCount;
	public WF3DField fields[];
	public WF3DNode parentNode;
	/**
	 * The node's own transform: a Transform's local matrix, the viewpoint's navigation offset, the
	 * scene's root matrix.
	 */
	public float transform[] = new float[16];
	/**
	 * The frame the node sits in: its parent's matrix.
	 */
	public float worldMatrix[] = new float[16];
	/**
	 * The node's world matrix; one array under two names, which the viewpoint's view matrix
	 * overwrites.
	 */
	public float matrix[] = new float[16];
	public float workMatrix[] = matrix;

	public WF3DNode(String name, int type, int fieldCount) {
		this.name = name;
		this.type = type;
		this.fieldCount = fieldCount;
		fields = new WF3DField[fieldCount];
		WF3DM.identity(transform);
		WF3DM.identity(worldMatrix);
		WF3DM.identity(matrix);
	}

	/**
	 * An empty scene root hung under parent.
	 */
	public WF3DNode(String name, WF3DNode parent) {
		this(name, 54, 0);
		parentNode = parent;
	}

	public static boolean isInterpolator(int type) {
		return type == 8 || type == 11 || type == 29 || type == 30 || type == 35 || type == 37 || type == 57;
	}

	public WF3DField getField(int i) {
		return fields[i];
	}

	/**
	 * The nodes of the node's MFNode field; each layout has at most one.
	 */
	public WF3DNode[] getChildren() {
		for (int i = 0; i < fieldCount; i++) {
			if (fields[i] != null && fields[i].type == 14) {
				return fields[i].getNodeArray();
			}
		}
		return noChildren;
	}

	public boolean getBoolean(int i) {
		return fields[i].getBoolean();
	}

	public int getInt(int i) {
		return fields[i].getInt();
	}

	public float getFloat(int i) {
		return fields[i].getFloat();
	}

	public double getDouble(int i) {
		return fields[i].getDouble();
	}

	public String getString(int i) {
		return fields[i].getString();
	}

	public WF3DNode getNode(int i) {
		return fields[i].getNode();
	}

	public boolean[] getBooleanArray(int i) {
		return fields[i].getBooleanArray();
	}

	public int[] getIntArray(int i) {
		return fields[i].getIntArray();
	}

	public float[] getFloatArray(int i) {
		return fields[i].getFloatArray();
	}

	public String[] getStringArray(int i) {
		return fields[i].getStringArray();
	}

	public WF3DNode[] getNodeArray(int i) {
		return fields[i].getNodeArray();
	}

	public WF3DImg getImage(int i) {
		return fields[i].getImage();
	}

	/**
	 * Sets the world matrices of this subtree under parentMatrix. A Transform (center 0, rotation
	 * 2, scale 3, scaleOrientation 4, translation 5) builds its local matrix in transform, in VRML
	 * order T * C * R * SR * S * -SR * -C, and hands its children parent * local.
	 */
	public void updateTransform(float parentMatrix[]) {
		System.arraycopy(parentMatrix, 0, worldMatrix, 0, 12);
		if (type == 50) {
			float c[] = getFloatArray(0);
			float r[] = getFloatArray(2);
			float s[] = getFloatArray(3);
			float so[] = getFloatArray(4);
			float t[] = getFloatArray(5);
			WF3DM.identity(transform);
			WF3DM.translate(transform, -c[0], -c[1], -c[2]);
			WF3DM.rotate(transform, 0.0F, 0.0F, 0.0F, so[0], so[1], so[2], -so[3]);
			for (int i = 0; i < 12; i++)
				transform[i] *= s[i >> 2];
			WF3DM.rotate(transform, 0.0F, 0.0F, 0.0F, so[0], so[1], so[2], so[3]);
			WF3DM.rotate(transform, 0.0F, 0.0F, 0.0F, r[0], r[1], r[2], r[3]);
			WF3DM.translate(transform, c[0] + t[0], c[1] + t[1], c[2] + t[2]);
			WF3DM.multiply(parentMatrix, transform, matrix);
		} else {
			System.arraycopy(parentMatrix, 0, matrix, 0, 12);
		}
		WF3DNode children[] = getChildren();
		for (int i = 0; i < children.length; i++)
			children[i].updateTransform(matrix);
	}

	/**
	 * Moves transform by (dx, dy, dz), after what it holds.
	 */
	public void move(float dx, float dy, float dz) {
		WF3DM.translate(transform, dx, dy, dz);
	}

	/**
	 * Turns transform by theta about the axis (x, y, z) through the point c.
	 */
	public void rotN(float cx, float cy, float cz, float x, float y, float z, float theta) {
		WF3DM.rotate(transform, cx, cy, cz, x, y, z, theta);
	}

	/**
	 * Every assignment of a field reports the change to the scene the node hangs in, if any yet.
	 */
	public void fieldChanged(WF3DField field) {
		WF3DNode root = this;
		while (root.parentNode != null) {
			root = root.parentNode;
		}
		if (root instanceof WF3DScene) {
			((WF3DScene) root).notifyBrowser(this);
		}
	}

	/**
	 * A deep copy: fields, and the nodes under them, are copied.
	 */
	public Object clone() {
		WF3DNode copy = new WF3DNode(name, type, fieldCount);
		for (int i = 0; i < fieldCount; i++) {
			if (fields[i] != null) {
				copy.fields[i] = new WF3DField(copy, fields[i]);
			}
		}
		System.arraycopy(transform, 0, copy.transform, 0, 12);
		return copy;
	}

	/**
	 * Another use of this named node: the same fields, its own matrices and parent.
	 */
	public WF3DNode makeUSEInstance() {
		WF3DNode use = new WF3DNode(name, type, 0);
		use.fieldCount = fieldCount;
		use.fields = fields;
		return use;
	}
}
