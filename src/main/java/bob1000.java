/*
 * Reads a binary configuration of a scene name, two load flags and two trigger tables, then i()
 * loads the scene, flattens its node tree into a list and registers the element in a static table
 * shared by every instance. Trigger tables name nodes by their position in that flattened list, so
 * rd must run before i and the list must be rebuilt whenever the scene is replaced. handleEv maps
 * an incoming trigger index onto a scene field or a built-in viewpoint control. ap runs the event
 * processor, pushes changed bound elements into their fields, steps renderState and renders.
 * handleSysEv sets the cursor, forwards events to bound elements and fires field triggers queued
 * by onValueChanged.
 */
import java.awt.Event;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Element that loads and renders a WF3D scene and binds scene fields to other elements.
 */
public class bob1000 extends bob implements Browser, MouseListener, MouseMotionListener {

    // Top-level scene variables
    protected static Hashtable instances = new Hashtable();
    /**
     * Loaded once in i(); a load failure leaves it null, and the rest of i() dereferences it.
     */
    protected WF3DScene scene;
    private WF3DParser parser;
    private Renderer render;
    private WF3DEventProcessor eventProc;
    // Scene node list and bindings
    private Vector nodes = new Vector();
    /**
     * Relative to m.rURL; its stripped form is also the key in instances, so registration and
     * removal must use the same name.
     */
    private String sceneName;
    private int defaultCursor;
    /**
     * Parallel to bindingFields: entry i of one always pairs with entry i of the other, because
     * handleEv appends to both together.
     */
    private Vector bindings = new Vector();
    private Vector bindingFields = new Vector();
    // Image cache
    private Hashtable imageCache = new Hashtable();
    // Flags
    private boolean threaded;
    private boolean deferTextures;
    /**
     * Render progression driven by ap(): renderState >= 2 and renderState > 2 become the two flags
     * passed to the renderer.
     */
    private int renderState;
    private long lastTime;
    private boolean needsRedraw = true;
    /**
     * Set by onValueChanged and drained once by the next handleSysEv with id 0.
     */
    private Vector pendingFields;
    /**
     * Bound element that last received a forwarded event, so it can be told with a MOUSE_MOVE at
     * -1,-1 when the pick moves off it.
     */
    private bob1 activeBob;
    private Rectangle lastBounds;
    private boolean pointerInside;
    private boolean dragging;
    // Event triggers
    private int[][] triggers; // 0:value, 1:node, 2:field
    private int[][] fieldTriggers; // 0:fire type, 1:node, 2:field

    // Read scene configuration
    public void rd(DataInputStream in) {

        try {
            // Field order is fixed: name, threaded, deferTextures, then each table as a count
            // followed by byte, char, byte records.
            sceneName = in.readUTF();
            threaded = in.readBoolean();
            deferTextures = in.readBoolean();
            int count = in.readInt();
            triggers = new int[count][3];
            for (int i = 0; i < triggers.length; i++) {
                triggers[i][0] = in.readByte() & 255; // Unsigned
                // readChar gives an unsigned 16-bit node position, so 0xffff can serve as the
                // marker for built-in controls in handleEv.
                triggers[i][1] = in.readChar();
                triggers[i][2] = in.readByte() & 255; // Unsigned
            }
            count = in.readInt();
            fieldTriggers = new int[count][3];
            for (int i = 0; i < fieldTriggers.length; i++) {
                fieldTriggers[i][0] = in.readByte() & 255; // Unsigned
                fieldTriggers[i][1] = in.readChar();
                fieldTriggers[i][2] = in.readByte() & 255; // Unsigned
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires rd to have filled sceneName and the flags; the event processor here runs once so
     * the first frame reflects the initial scene state.
     */
    public void i() {

        a.getCmp().addMouseListener(this);
        a.getCmp().addMouseMotionListener(this);
        // Ids 2 and 0 are the ones handleSysEv acts on; without these registrations those branches
        // never run.
        enableSysEv(3);
        enableSysEv(2);
        enableSysEv(0);
        dc = false;
        alwaysDirty = false;
        defaultCursor = _c;
        // Cursor 14 is replaced by 0 as the fallback used when nothing in the scene sets a cursor.
        if (defaultCursor == 14) {
            defaultCursor = 0;
        }

        parser = new WF3DParser(this);
        render = new WF3DRender();
        eventProc = new WF3DEventProcessor(this);

        try {
            scene = parser.loadScene(new URL(m.rURL, sceneName), threaded, deferTextures);
        } catch (Exception e) {
            System.err.println(sceneName + " not found.");
        }
        rebuildNodes(scene);
        // Render mode 1 starts at renderState 2, any other mode at 0, matching the reset done in
        // ap() and handleEv.
        renderState = scene.getNode(5).getInt(9) == 1 ? 2 : 0;
        // Register instance for lookup by other scenes
        if (m.tryout || m.lType == 21 || m.lType == 22) {
            instances.put(stripIdPrefix(sceneName), this);
        }
        // Initial event processing pass
        eventProc.process(scene, m.ft * 0.001);
    }

    /**
     * Drops a numeric prefix before the first dash: "123-room" gives "room". "room" (no dash)
     * makes substring(0,-1) throw, and "abc-room" fails parseLong, so both return unchanged.
     */
    private static String stripIdPrefix(String name) {

        try {
            int delimit = name.indexOf('-');
            Long.parseLong(name.substring(0, delimit));
            return name.substring(delimit + 1, name.length());
        } catch (Exception e) {
        }
        return name;
    }

    // Mouse listener events
    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * Setting dragging lets mouseDragged keep feeding the processor after the pointer leaves the
     * element.
     */
    public void mousePressed(MouseEvent e) {

        if (pointerInside) {
            eventProc.handleMouse(e);
            dragging = true;
            makeDirty();
        }
    }

    public void mouseReleased(MouseEvent e) {

        if (pointerInside) {
            eventProc.handleMouse(e);
        } else if (!isPointerInsideAny()) {
            a.getPopup().setEnabled(true);
        }
        dragging = false;
        makeDirty();
    }

    public void mouseMoved(MouseEvent e) {

        if (pointerInside) {
            eventProc.handleMouse(e);
            makeDirty();
        }
    }

    public void mouseDragged(MouseEvent e) {

        if (pointerInside | dragging) {
            eventProc.handleMouse(e);
            makeDirty();
        }
    }

    public void mouseEvent(Event evt) {

        if (evt.id == Event.MOUSE_ENTER) {
            // pointerInside is set on pointer enter and cleared on exit, not by button presses. The
            // popup stays disabled while the pointer is over this element.
            pointerInside = true;
            a.getPopup().setEnabled(false);
        }
        if (evt.id == Event.MOUSE_EXIT) {
            pointerInside = false;
            // While a drag is in progress, or another instance has the pointer, the popup stays
            // disabled.
            if (!dragging && !isPointerInsideAny()) {
                a.getPopup().setEnabled(true);
            }
        }
        super.mouseEvent(evt);
    }

    /**
     * Scans every registered instance, so unregistered elements are invisible here.
     */
    private boolean isPointerInsideAny() {

        for (Enumeration i = instances.elements(); i.hasMoreElements(); ) {
            if (((bob1000) i.nextElement()).pointerInside) {
                return true;
            }
        }
        return false;
    }

    // Render scene
    public boolean isDirty() {

        // ORs the _m flags of both elements of every binding, so a change in any bound element
        // requests a repaint.
        boolean dirty = false;
        for (int i = bindings.size(); --i >= 0; ) {
            bob1001 pair = (bob1001) bindings.elementAt(i);
            bob1 alphaLayer = (bob1) pair.gd(0);
            bob1 colourLayer = (bob1) pair.gd(1);
            dirty |= alphaLayer._m | colourLayer._m;
        }
        // Continuous render mode stays dirty until the scene has settled
        return super.isDirty() || dirty || scene.getNode(5).getInt(9) == 2
                && renderState <= 2 || eventProc.needsUpdate();
    }

    public Rectangle gr() {

        return tr();
    }

    private void rebuildNodes(WF3DScene scene) {

        // Trigger node positions index this list, so it must be cleared before refilling to keep
        // positions aligned.
        nodes.removeAllElements();
        collectNodes(scene, nodes);
    }

    /**
     * Depth-first preorder: a node precedes its children, and only fields of type 3 or 14 are
     * walked as child node arrays.
     */
    private static final void collectNodes(WF3DNode node, Vector nodes) {

        if (node == null) {
            return;
        }
        nodes.addElement(node);
        for (int i = 0; i < node.fieldCount; i++) {
            WF3DField field = node.getField(i);
            if (field.type != 3 && field.type != 14) {
                continue;
            }
            for (int j = 0; j < node.getNodeArray(i).length; j++) {
                collectNodes(node.getNodeArray(i)[j], nodes);
            }
        }
    }

    private int findTriggerIndex(WF3DField field, int fireType) {

        // The parent is searched only after node 5's position; a parent placed before it, or
        // absent, yields -1.
        int scenePos = nodes.indexOf(scene.getNode(5));
        int nodePos = nodes.indexOf(field.parent, scenePos + 1);
        int nodeField = field.index;

        if (nodePos < 0) {
            return -1;
        }
        // Scan trigger array to match
        for (int i = 0; i < fieldTriggers.length; i++) {
            if (fieldTriggers[i][0] == fireType
                    && fieldTriggers[i][1] == nodePos
                    && fieldTriggers[i][2] == nodeField) {
                return i;
            }
        }
        return -1;
    }

    public void renderPrep() {

        // Calls render on both elements of each binding, in binding order.
        for (int i = 0; i < bindings.size(); i++) {
            bob1001 pair = (bob1001) bindings.elementAt(i);
            ((bob1) pair.gd(0)).render();
            ((bob1) pair.gd(1)).render();
        }
    }

    // Update scene
    public void ap() {

        // Process input
        eventProc.process(scene, m.ft * 0.001);

        // Push changed bound elements into their fields
        boolean sceneTouch = false;
        // Only bindings whose elements report _m are pushed; bindingFields.elementAt(i) is the
        // field paired with binding i.
        for (int i = 0; i < bindings.size(); i++) {
            bob1001 pair = (bob1001) bindings.elementAt(i);
            if (((bob1) pair.gd(0))._m | ((bob1) pair.gd(1))._m) {
                ((WF3DField) bindingFields.elementAt(i)).set(pair);
                sceneTouch = true;
            }
        }
        // Render mode 0 skips the state stepping, so renderState keeps whatever value it last had.
        if (scene.getNode(5).getInt(9) != 0) {
            if (sceneTouch | eventProc.needsUpdate() | needsRedraw
                    | !tr().equals(lastBounds)) {
                // Any change, including a bounds change since the last call, resets progression:
                // mode 1 to 2, otherwise 0.
                renderState = scene.getNode(5).getInt(9) == 1 ? 2 : 0;
                // Pause briefly
                if (scene.loading) {
                    try {
                        // While the scene is still loading, each changed frame pauses 20 ms.
                        Thread.sleep(20L);
                    } catch (Exception e) {
                    }
                }
                needsRedraw = false;
            } else {
                // Idle stepping for mode 2: from 0 it records lastTime and moves to 1; once more
                // than 400 elapsed it goes to 2, then 3 on the next call. Mode 1 goes from 2 to 3
                // the same way, then to 4.
                if (renderState == 0
                        || scene.getNode(5).getInt(9) == 1 && renderState == 2) {
                    lastTime = m.ft;
                    renderState++;
                }
                // Compared with lastTime from the step above, so the state advances again only
                // after a 400 ms quiet spell, then once per call.
                if (m.ft - lastTime > 400L) {
                    renderState++;
                }
            }
        }
        // Copied so the next call can compare bounds against this frame's value.
        lastBounds = new Rectangle(tr());
        render.render(scene, targetPixels(), tsr.width, tsr.height, tr(),
                renderState >= 2, renderState > 2, eventProc.eventState.x, eventProc.eventState.y);
        apply(-1);
    }

    // Browser interface
    public void openLink(String[] url, String[] loc) {

        // Scanning runs from the end down, so the earliest "target=" entry overwrites later ones:
        // {"target=a","target=b"} gives "a".
        String win = "_self";
        for (int i = loc.length; --i >= 0; ) {
            if (loc[i].startsWith("target=")) {
                win = loc[i].substring(7);
            }
        }
        // The "__WF" target shows the URL text for 1000 instead of navigating.
        if (win.equals("__WF")) {
            // Show link text internally
            m.showTxt(url[0], 1000L);
        } else {
            // Push off new URL to target window
            try {
                a.showDocument(new URL(a.getDocumentBase(),
                        url[0]), win);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showStatus(String status) {

        a.showStatus(status);
    }

    /**
     * Synchronized so that concurrent callers share a single cache entry per URL.
     */
    public synchronized WF3DImg loadImage(String url, boolean tiling, int depth) {

        // A null or empty URL gets a fresh, uncached empty image.
        WF3DImg back = new WF3DImg();
        if (url == null || url.length() == 0) {
            return back;
        } else if (imageCache.get(url) != null) {
            return (WF3DImg) imageCache.get(url);
        } else {
            try {
                // Cached before loading, so a failed load leaves the empty image cached and later
                // calls return it without retrying.
                imageCache.put(url, back);
                // Load dimensions and pixel data
                int[][] dat = gid(url, true);
                // dat[0] holds width and height; dat[1] and dat[2] are the primary and secondary
                // pixel arrays.
                back.setPrimaryPixels(dat[0][0], dat[0][1], dat[1]);
                back.setSecondaryPixels(dat[0][0], dat[0][1], dat[2]);
            } catch (Exception e) {
                System.err.println("Image not found: " + url);
            }
        }
        return back;
    }

    public synchronized InputStream openResource(URL url) {

        // Try a bundled resource first
        try {
            // Looks up the bundled resource by the last path segment: ".../tex/a.jpg" becomes
            // "a.jpg".
            InputStream in = get(url.getFile().substring(url.getFile().lastIndexOf('/') + 1)).is();
            if (in != null) {
                return in;
            }
        } catch (Exception e) {
        }
        try {
            return url.openStream();
        } catch (Exception e) {
        }
        // Both bundled lookup and URL stream failed.
        return null;
    }

    // Public node browsing
    public static WF3DScene loadSceneFromInstance(String url) {

        try {
            // Hashtable enumeration order is unspecified, so any registered instance may serve.
            // With none registered, nextElement throws and null is returned. A parser of its own
            // keeps this load apart from one still reading in the instance's thread.
            bob1000 src = (bob1000) instances.elements().nextElement();
            return new WF3DParser(src).loadScene(new URL(src.m.rURL, url), false, false);
        } catch (Exception e) {
            return null;
        }
    }

    // Scene change notification
    public void onValueChanged(Object src) {

        // Any change repaints, a node change also forces a full redraw, and a Vector replaces any
        // queued field list not yet drained.
        makeDirty();
        if (src instanceof WF3DNode) {
            needsRedraw = true;
        }
        if (src instanceof java.util.Vector) {
            pendingFields = (Vector) src;
        }
    }

    // System event entrypoint
    public void handleSysEv(Event evt) {

        // Key events force a redraw before the processor sees the key.
        if (evt.id == Event.KEY_PRESS || evt.id == Event.KEY_RELEASE) {
            makeDirty();
            needsRedraw = true;
            eventProc.handleKey((KeyEvent) evt.target);
        }
        // Stop parsing and unregister
        if (evt.id == 2) {
            // Cancels parsing and unregisters so other instances no longer count this element.
            parser.cancelled = true;
            instances.remove(stripIdPrefix(sceneName));
        }
        // Update cursor and forward events to textured elements
        if (evt.id == 0) {
            // -1 marks "not yet chosen" so the fallback below can pick the cursor.
            _c = -1;
            bob1 current = null;
            if (scene.pickedNode != null) {
                WF3DImg image = scene.pickedNode.getNode(0).getNode(1).getImage(0);
                // Runs down to 0, so a miss on the last pass (i == 0) leaves current null.
                for (int i = bindings.size(); --i >= 0; ) {
                    // A binding matches when the picked node's texture shares its primary pixel
                    // array with the element's fp[0].
                    current = (bob1) ((bob1001) bindings.elementAt(i)).gd(1);
                    if (current.fp[0] != null
                            && current.fp[0].equals(image.getPrimaryPixels())) {
                        if (eventProc.needsRedraw
                                && eventProc.eventState.id != -1) {
                            // Texture coordinates scale to element pixels: cornerBuffer[6] of 0.25
                            // on a 200-wide image gives x 50.
                            current.dm(new Event(null, 0L,
                                    eventProc.eventState.id, (int) (scene.cornerBuffer[6]
                                    * image.getWidth()), (int) (scene.cornerBuffer[7]
                                    * image.getHeight()), -1, 0));
                        }
                        // The matched element's cursor wins; without cd, the default cursor is
                        // used.
                        _c = current.cd == null ? defaultCursor
                                : current.cd._c;
                        break;
                    } else if (i == 0) {
                        current = null;
                    }
                }
            }
            // Tells the previous element once when the pick moves to another element or to none.
            if (activeBob != null && activeBob != current) {
                activeBob.dm(new Event(null, 0L, Event.MOUSE_MOVE, -1, -1, -1, 0));
            }
            activeBob = current;

            if (_c == -1) {
                _c = defaultCursor;
                // Touching a scene node uses the scene cursor, or 12 when that is -1.
                if (eventProc.hasTouchedNode()) {
                    _c = scene.cursor == -1 ? 12 : scene.cursor;
                }
            }
            if (pendingFields != null) {
                for (int i = 0; i < pendingFields.size(); i++) {
                    WF3DField field = (WF3DField) pendingFields.elementAt(i);
                    // Only boolean fields fire triggers: true looks up fire type 1, false type 0.
                    if (field.type == 0) {
                        int triggerIndex = findTriggerIndex(field, field.getBoolean() ? 1 : 0);
                        if (triggerIndex >= 0) {
                            createEv(null, triggerIndex);
                        }
                    }
                }
                pendingFields = null;
            }
        }
    }

    // Trigger entrypoint from other elements
    public void handleEv(bob src, int srcidx) {

        super.handleEv(src, srcidx);
        try {
            // Out-of-range indices are ignored after the superclass has handled the event.
            if (srcidx < 0 || srcidx >= triggers.length) {
                return;
            }
            // Any trigger restarts render progression so ap() redraws.
            renderState = scene.getNode(5).getInt(9) == 1 ? 2 : 0; // Kick off renderer
            makeDirty();
            int fieldType = triggers[srcidx][0];
            int nodeLookup = triggers[srcidx][1];
            int nodeField = triggers[srcidx][2];

            // Built-in control without a scene node
            if (nodeLookup == 0xffff) {
                // Simple axis bindings
                if (fieldType < 18) {
                    // Types below 18 nudge axis fieldType + 2 by 1.0: type 0 becomes axis 2.
                    eventProc.adjustAxis(fieldType + 2, 1.0f);
                }
                // Examine weight from percentage value
                if (fieldType == 30) {
                    scene.examineWeight = (float) ((bob10) src).value / 100.0f;
                }
                // Viewpoint configuration
                if (fieldType == 42 || fieldType == 41 || fieldType == 43) {
                    // Components 0 and 2 are held as ratios of component 1 so they scale with the
                    // radius.
                    WF3DField field = scene.getNode(2).getField(0);
                    float moveDist = 0.0f;
                    float radius = field.getFloatArray()[1];
                    float depPct = field.getFloatArray()[0] / radius;
                    float wePct = field.getFloatArray()[2] / radius;
                    // Set radius and move viewpoint by the increase
                    if (fieldType == 42) {
                        // The floor of 0.001 keeps the radius non-zero for the next division.
                        radius = Math.max(0.001f, (float) ((bob10) src).value);
                        moveDist = radius - field.getFloatArray()[1];
                        // Only growth moves the viewpoint: {2,4,1} with value 8 moves by 4 and
                        // becomes {4,8,2}; value 2 gives no move and {1,2,0.5}.
                        moveDist = moveDist < 0.0f ? 0.0f : moveDist;
                    }
                    // First component as percentage of radius
                    if (fieldType == 41) {
                        depPct = (float) ((bob10) src).value / 100.0f;
                    }
                    // Third component as percentage of radius
                    if (fieldType == 43) {
                        wePct = (float) ((bob10) src).value / 100.0f;
                    }
                    if (moveDist != 0.0f) {
                        scene.viewpointMove(0.0f, -moveDist, 0.0f);
                    }
                    field.getFloatArray()[1] = radius;
                    field.getFloatArray()[0] = depPct * radius;
                    field.getFloatArray()[2] = wePct * radius;
                    // The Float.MIN_VALUE move nudges the viewpoint after the array is written in
                    // place.
                    scene.viewpointMove(0.0f, 0.0f, Float.MIN_VALUE);
                    field.set();
                }
                // Runtime node lookup
            } else {
                // nodeLookup is a position in the flattened node list built by collectNodes.
                WF3DField field = ((WF3DNode) nodes.elementAt(nodeLookup)).getField(nodeField);
                if (field.type == 0) {
                    // Boolean fields take true only for trigger value 1.
                    field.set(fieldType == 1);
                } else if (field.type == 2) {
                    // 255 takes the value from the source element
                    if (fieldType == 255) {
                        // Value 255 copies the source element's value; any other value is written
                        // as is.
                        field.set((int) ((bob10) src).value);
                    } else {
                        field.set(fieldType);
                    }
                } else if (field.type == 4) {
                    // Bind source element to field
                    if (m.lType != 19) {
                        bindings.addElement(src);
                        bindingFields.addElement(field);
                        field.set(src);
                    }
                } else if (field.type == 6) {
                    field.set(((bob14) src).color);
                } else if (field.type == 7) {
                    // Fields that take percentages
                    boolean isNav = field.parent.type == 14 && (field.index == 0 || field.index == 3);
                    isNav |= field.parent.type == 33 && (field.index == 0 || field.index == 3);
                    isNav |= field.parent.type == 25 && (field.index == 0 || field.index == 4 || field.index == 5);
                    isNav |= field.parent.type == 48 && field.index == 6;
                    float fval = (float) ((bob10) src).value;
                    // Inverted percentage
                    if (field.parent.type == 25 && field.index == 5) {
                        // Inverted: a value of 30 becomes 70, stored as 0.7.
                        fval = 100.0f - fval;
                    }
                    // Normalize default limits to 0-1 instead of 0-100
                    if (isNav) {
                        field.set(fval < 0.0f ? 0.0f : (fval > 100.0f ? 1.0f : fval / 100.0f));
                        // Normalize degrees to rads
                    } else if (field.parent.type == 21
                            && field.index == 9) {
                        // Degrees to radians: 90 becomes about 1.5708.
                        field.set(((float) ((bob10) src).value) * 0.017453292f);
                    } else {
                        field.set((float) ((bob10) src).value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
