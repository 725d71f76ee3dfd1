/*
 * Holds one value of a WF3DNode field, kept as an array so scalar setters write element 0 and
 * array getters hand back the held array itself. set(Object) normalises input: a single image,
 * string or node is wrapped in a one-element array, node arrays are adopted with each node's
 * parentNode pointed at this field's parent, other arrays are copied, and another field's value is
 * copied with its nodes cloned. Every setter ends in set(), which marks the field assigned, clears
 * pending and calls parent.fieldChanged.
 */
import java.lang.reflect.Array;
import java.util.Vector;

public final class WF3DField {

	protected int flags;
	protected boolean assigned;
	protected boolean pending;
	protected int index;

	protected Object value;

	protected String name;
	public int type;
	public WF3DNode parent;
	private Vector dependents;

	/**
	 * Arrays other than node arrays are kept by reference; other values go through set and
	 * assigned is reset afterwards, so an initial value does not count as an assignment, though
	 * parent.fieldChanged is still called.
	 */
	protected WF3DField(String name, WF3DNode parent, int type, int flags, int index, Object obj) {
		this.name = name;
		this.parent = parent;
		this.type = type;
		this.flags = flags;
		this.index = index;
		if (obj == null || obj.getClass().isArray() && !(obj instanceof WF3DNode[])) {
			value = obj;
		} else {
			set(obj);
			assigned = false;
		}
	}

	protected WF3DField(WF3DNode parent, WF3DField other) {
		this(null, parent, other.type, other.flags, other.index, null);
		set(other);
		assigned = false;
	}

	public Object clone() {
		return new WF3DField(parent, this);
	}

	protected void addDependent(WF3DField field) {
		if (dependents == null) {
			dependents = new Vector(2);
		}
		if (dependents.indexOf(field) == -1) {
			dependents.addElement(field);
		}
	}

	protected void removeDependent(WF3DField field) {
		if (dependents != null) {
			dependents.removeElement(field);
		}
	}

	protected int dependentCount() {
		return dependents == null ? 0 : dependents.size();
	}

	protected WF3DField getDependent(int i) {
		if (i >= dependentCount()) {
			return null;
		} else {
			return (WF3DField) dependents.elementAt(i);
		}
	}

	/**
	 * Getters return the held array, so writes made through it are not reported to the parent
	 * until set() is called.
	 */
	public void set() {
		assigned = true;
		pending = false;
		if (parent != null) {
			parent.fieldChanged(this);
		}
	}

	public void set(Object obj) {
		if (obj != null) {
			if (obj.getClass().isArray()) {
				if (obj instanceof WF3DNode[]) {
					for (int i = 0; i < Array.getLength(obj); i++)
						if (((WF3DNode[]) obj)[i] != null) {
							((WF3DNode[]) obj)[i].parentNode = parent;
						}
					value = obj;
				} else {
					// The held array is reused when lengths match, so setting a float[3] over a
					// float[3] updates arrays already returned by getFloatArray, while a float[4]
					// allocates a new one.
					if (value == null || Array.getLength(obj) != Array.getLength(value)) {
						value = Array.newInstance(obj.getClass().getComponentType(), Array.getLength(obj));
					}
					System.arraycopy(obj, 0, value, 0, Array.getLength(obj));
				}
			} else if (obj instanceof WF3DImg) {
				set(new WF3DImg[] { (WF3DImg) obj });
			} else if (obj instanceof String) {
				set(new String[] { (String) obj });
			} else if (obj instanceof WF3DNode) {
				set(new WF3DNode[] { (WF3DNode) obj });
			} else if (obj instanceof bob1001) {
				value = new WF3DImg[] { new WF3DImg() };
				((WF3DImg[]) value)[0].load((bob1) ((bob1001) obj).gd(1), (bob1) ((bob1001) obj).gd(0));
			} else if (obj instanceof WF3DField) {
				// Nodes are cloned one by one, with null slots left null, so the two fields do not
				// share node objects.
				Object source = ((WF3DField) obj).value;
				if (source instanceof WF3DNode[]) {
					int j = Array.getLength(source);
					WF3DNode clones[] = new WF3DNode[j];
					while (--j >= 0) {
						WF3DNode node = ((WF3DNode[]) source)[j];
						if (node != null) {
							clones[j] = (WF3DNode) node.clone();
						}
					}
					set(clones);
				} else {
					set(source);
				}
			} else {
				// Unsupported types, like null, leave the value unchanged but still fall through
				// to set() and notify the parent.
				System.err.println("Trying to set incorrect WF3DField value " + obj.getClass());
			}
		}
		set();
	}

	public void set(boolean flag) {
		((boolean[]) value)[0] = flag;
		set();
	}

	public void set(int i) {
		((int[]) value)[0] = i;
		set();
	}

	public void set(float f) {
		((float[]) value)[0] = f;
		set();
	}

	public void set(double d) {
		// Type 7 keeps a float array, so the double is narrowed; getDouble widens it back.
		if (type == 7) {
			((float[]) value)[0] = (float) d;
		} else {
			((double[]) value)[0] = d;
		}
		set();
	}

	public boolean getBoolean() {
		return ((boolean[]) value)[0];
	}

	public int getInt() {
		return ((int[]) value)[0];
	}

	public float getFloat() {
		return ((float[]) value)[0];
	}

	public double getDouble() {
		return type == 7 ? ((float[]) value)[0] : ((double[]) value)[0];
	}

	public String getString() {
		return ((String[]) value).length <= 0 ? null : ((String[]) value)[0];
	}

	public WF3DNode getNode() {
		return ((WF3DNode[]) value)[0];
	}

	public boolean[] getBooleanArray() {
		return (boolean[]) value;
	}

	public int[] getIntArray() {
		return (int[]) value;
	}

	public float[] getFloatArray() {
		return (float[]) value;
	}

	public double[] getDoubleArray() {
		return (double[]) value;
	}

	public String[] getStringArray() {
		return (String[]) value;
	}

	public WF3DNode[] getNodeArray() {
		return (WF3DNode[]) value;
	}

	protected WF3DImg getImage() {
		return ((WF3DImg[]) value)[0];
	}
}
