import java.awt.Event;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * Holds the latest coalesced mouse and key state; queued AWT events take effect only when
 * consumeEvents runs.
 */
public class EventState extends Event {
	private Vector queuedMouseEvents = new Vector();
	private Vector queuedKeyEvents = new Vector();
	private int pressX;
	private int pressY;

	public EventState() {
		super(null, 0, null);
		clickCount = 1;
	}

	public void queueMouseEvent(MouseEvent mouseevent) {
		queuedMouseEvents.addElement(mouseevent);
	}

	public void queueKeyEvent(KeyEvent keyevent) {
		queuedKeyEvents.addElement(keyevent);
	}

	/**
	 * id -1 means neither press nor release when no mouse event is queued; resetting pressX/Y
	 * makes the deltas count movement since the previous call.
	 */
	public void consumeEvents() {
		id = -1;
		pressX = x;
		pressY = y;
		processMouseEvents();
		processKeyEvents();
	}

	private void processMouseEvents() {
		while (!queuedMouseEvents.isEmpty()) {
			MouseEvent mouseevent = (MouseEvent) queuedMouseEvents.firstElement();
			queuedMouseEvents.removeElementAt(0);
			// Stops at the first press (501) or release (502), or at the last queued event, so
			// moves in between are dropped and later events wait for the next call.
			if (mouseevent.getID() == 501 || mouseevent.getID() == 502 || queuedMouseEvents.isEmpty()) {
				x = mouseevent.getX();
				y = mouseevent.getY();
				id = mouseevent.getID();
				// clickCount holds the button/modifier state here, 1 meaning none
				if (System.getProperty("os.name").toLowerCase().indexOf("mac") != -1) {
					if ((mouseevent.getModifiers() & 1) > 0) {
						clickCount = 3;
					} else if ((mouseevent.getModifiers() & 6) > 0) {
						clickCount = 2;
					} else if ((mouseevent.getModifiers() & 16) > 0) {
						clickCount = 0;
					} else {
						clickCount = 1;
					}
				} else if ((mouseevent.getModifiers() & 20) == 20) {
					clickCount = 3;
				} else if ((mouseevent.getModifiers() & 16) > 0) {
					clickCount = 0;
				} else if ((mouseevent.getModifiers() & 4) > 0) {
					clickCount = 2;
				} else {
					clickCount = 1;
				}
				if (mouseevent.getID() == 501) {
					pressX = x;
					pressY = y;
				}
				if (mouseevent.getID() == 502) {
					clickCount = 1;
				}
				break;
			}
		}
	}

	private void processKeyEvents() {
		boolean flag = false;
		// Index 0 is never checked; scanning backwards, everything between it and the last release
		// (402) is removed.
		int i = queuedKeyEvents.size();
		while (--i > 0)
			if (flag) {
				queuedKeyEvents.removeElementAt(i);
			} else if (((KeyEvent) queuedKeyEvents.elementAt(i)).getID() == 402) {
				flag = true;
			}
		while (!queuedKeyEvents.isEmpty()) {
			KeyEvent keyevent = (KeyEvent) queuedKeyEvents.firstElement();
			queuedKeyEvents.removeElementAt(0);
			// Skips typed events (400), and on a Mac the Shift, Ctrl and Meta key codes (16, 17,
			// 157).
			if (keyevent.getKeyCode() != 65535 && keyevent.getID() != 400 && (System.getProperty("os.name").toLowerCase().indexOf("mac") == -1
					|| keyevent.getKeyCode() != 17 && keyevent.getKeyCode() != 16 && keyevent.getKeyCode() != 157)) {
				// A press of a different key ends the pass, so each call reports at most one new
				// key; repeated presses of the same key do not.
				boolean flag1 = keyevent.getID() == 401 && keyevent.getKeyCode() != key;
				key = keyevent.getKeyCode();
				modifiers = keyevent.getModifiers();
				if (keyevent.getID() == 402) {
					key = 0;
				}
				if (flag1) {
					break;
				}
			}
		}
	}

	public boolean isMultiClick() {
		if (clickCount != 1) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isMousePressed() {
		if (id == 501) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isMouseReleased() {
		if (id == 502) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isLeftButton() {
		if (clickCount == 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isDragged() {
		if (getDeltaX() == 0 && getDeltaY() == 0) {
			return false;
		} else {
			return true;
		}
	}

	public int getDeltaX() {
		return x - pressX;
	}

	public int getDeltaY() {
		return y - pressY;
	}

	/**
	 * Bits 30-31 hold clickCount (0 to 3), bits 4-29 the key code, bits 0-3 the low modifier
	 * masks.
	 */
	public int getPackedState() {
		return getClickBits() | getKeyBits();
	}

	public int getClickBits() {
		return clickCount << 30;
	}

	public int getKeyBits() {
		return (key << 4) | (modifiers & 15);
	}

	public boolean matchesPackedState(int i) {
		// A pattern with nothing below bit 30 matches clickCount alone: 2 << 30 matches clickCount
		// 2 with any key, and 0 matches only clickCount 0.
		if (i << 2 >>> 2 == 0) {
			if (getClickBits() == i) {
				return true;
			} else {
				return false;
			}
		}
		if (getPackedState() == i) {
			return true;
		} else {
			return false;
		}
	}

	public boolean matchesKeyBits(int i) {
		if (getKeyBits() == i << 2 >>> 2) {
			return true;
		} else {
			return false;
		}
	}
}
