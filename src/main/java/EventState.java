/*
 * Buffers AWT mouse and key events and, on consumeEvents, folds them into the fields inherited
 * from java.awt.Event, giving callers one snapshot per step. Each call applies mouse events up to
 * the first press or release and key events up to the first press of a new key, leaving the rest
 * queued for the next call. clickCount is reused as a button code, which the packed-state methods
 * place above the key and modifier bits.
 */
import java.awt.Event;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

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

	public void consumeEvents() {
		// Setting id to -1 makes isMousePressed and isMouseReleased both false when no press or
		// release is applied, and pressX/pressY start at the current point so the deltas measure
		// movement since the previous snapshot.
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
			// Moves and drags ahead of a press or release are discarded; e.g. the queue [move,
			// move, press, drag] applies the press and leaves the drag for the next call.
			if (mouseevent.getID() == MouseEvent.MOUSE_PRESSED || mouseevent.getID() == MouseEvent.MOUSE_RELEASED || queuedMouseEvents.isEmpty()) {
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
				if (mouseevent.getID() == MouseEvent.MOUSE_PRESSED) {
					pressX = x;
					pressY = y;
				}
				if (mouseevent.getID() == MouseEvent.MOUSE_RELEASED) {
					clickCount = 1;
				}
				break;
			}
		}
	}

	private void processKeyEvents() {
		boolean releaseSeen = false;
		// Scans backwards from the end: once a KEY_RELEASED is found, every earlier entry except
		// index 0 is dropped, e.g. [press a, release a, press b, release b] becomes [press a,
		// release b].
		int i = queuedKeyEvents.size();
		while (--i > 0)
			if (releaseSeen) {
				queuedKeyEvents.removeElementAt(i);
			} else if (((KeyEvent) queuedKeyEvents.elementAt(i)).getID() == KeyEvent.KEY_RELEASED) {
				releaseSeen = true;
			}
		while (!queuedKeyEvents.isEmpty()) {
			KeyEvent keyevent = (KeyEvent) queuedKeyEvents.firstElement();
			queuedKeyEvents.removeElementAt(0);
			if (keyevent.getKeyCode() != 65535 && keyevent.getID() != KeyEvent.KEY_TYPED && (System.getProperty("os.name").toLowerCase().indexOf("mac") == -1
					|| keyevent.getKeyCode() != KeyEvent.VK_CONTROL && keyevent.getKeyCode() != KeyEvent.VK_SHIFT && keyevent.getKeyCode() != KeyEvent.VK_META)) {
				// Stopping right after a press of a different key leaves later events queued, so
				// that key shows in at least one snapshot.
				boolean newKey = keyevent.getID() == KeyEvent.KEY_PRESSED && keyevent.getKeyCode() != key;
				key = keyevent.getKeyCode();
				modifiers = keyevent.getModifiers();
				if (keyevent.getID() == KeyEvent.KEY_RELEASED) {
					key = 0;
				}
				if (newKey) {
					break;
				}
			}
		}
	}

	public boolean isMultiClick() {
		return clickCount != 1;
	}

	public boolean isMousePressed() {
		return id == MouseEvent.MOUSE_PRESSED;
	}

	public boolean isMouseReleased() {
		return id == MouseEvent.MOUSE_RELEASED;
	}

	public boolean isLeftButton() {
		return clickCount == 0;
	}

	public boolean isDragged() {
		return getDeltaX() != 0 || getDeltaY() != 0;
	}

	public int getDeltaX() {
		return x - pressX;
	}

	public int getDeltaY() {
		return y - pressY;
	}

	public int getPackedState() {
		return getClickBits() | getKeyBits();
	}

	public int getClickBits() {
		return clickCount << 30;
	}

	public int getKeyBits() {
		return (key << 4) | (modifiers & 15);
	}

	public boolean matchesPackedState(int pattern) {
		// Clearing the top two bits tests whether the pattern holds only click bits; if so the key
		// state is ignored, e.g. pattern 1<<30 matches whenever clickCount is 1.
		if (pattern << 2 >>> 2 == 0) {
			return getClickBits() == pattern;
		}
		return getPackedState() == pattern;
	}

	public boolean matchesKeyBits(int pattern) {
		return getKeyBits() == pattern << 2 >>> 2;
	}
}
