/*
 * Runs one frame of scene behaviour: mouse and key input, anchors and touch sensors, time sensors,
 * routed field values, interpolators, mesh normals, and viewpoint navigation and transitions.
 * process drives the frame in a fixed order. It resets the per-frame flags, drains the queued
 * input, updates touch sensors, ticks time sensors, propagates assigned fields through their
 * routes, prepares geometry, then turns bound input into smoothed motion applied to the viewpoint.
 * The smoothed velocities, buttonMask, grabbedNode, the transition matrices and the adjacency
 * table all persist from one frame to the next. handleMouse and handleKey only queue events, which
 * take effect at the next process call.
 */
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

public class WF3DEventProcessor {
   protected WF3DNode rootNode = null;
   private Browser browser;
   /**
    * Frame time passed to process; sensors and transitions read it instead of a clock.
    */
   protected double time;
   protected WF3DScene scene;
   protected EventState eventState = new EventState();
   /**
    * One-hot flag taken from key slots 15 to 18 (1, 2, 4, 8); it keeps its value across frames
    * until another slot in that range matches.
    */
   private int buttonMask = 0;
   /**
    * Weight given to the previous velocity in updateMotion; it is reloaded from node 2's float
    * slot 2 each frame.
    */
   public float smoothing = 0.0F;
   public boolean needsRedraw;
   /**
    * Worklist for propagateFields; markDirty keeps each field in it at most once per frame.
    */
   private Vector dirtyFields = new Vector();
   /**
    * Fields whose pending flag is set to true at the end of process; the list is emptied every
    * frame.
    */
   private Vector animatedFields = new Vector();
   /**
    * Starts true so that needsUpdate asks for a first frame before process has run.
    */
   private boolean hasPendingChanges = true;
   /**
    * Smoothed velocities; they persist across frames so motion decays after input stops.
    */
   private float velocityX;
   private float velocityY;
   private float velocityZ;
   private float rotationVelX;
   private float rotationVelY;
   private float rotationVelZ;
   /**
    * Raw per-frame input, filled from drag deltas and adjustAxis and zeroed after updateMotion.
    */
   private float inputTransX;
   private float inputTransY;
   private float inputTransZ;
   private float inputRotX;
   private float inputRotY;
   private float inputRotZ;
   private boolean navigating;
   private boolean sensorActive;
   /**
    * The enabled type-49 sensor that took a mouse press; other sensors are ignored until the
    * release clears it.
    */
   protected WF3DNode grabbedNode;
   protected boolean touched;
   /**
    * The first 12 entries hold a 3 x 4 transform; entries 12 to 14 receive WF3DM.transform
    * results.
    */
   private float[] startMatrix = new float[16];
   /**
    * Pose of the newly bound viewpoint, using the same layout as startMatrix.
    */
   private float[] endMatrix = new float[16];
   /**
    * Float slot 0 of node 3 before the bind (startValue) and of the new viewpoint (endValue); a
    * transition blends between them.
    */
   private float startValue;
   private float endValue;
   /**
    * Frame time at which the current transition began, or 0 when no transition is running.
    */
   private double transitionStart = 0.0D;
   private WF3DM bufferPool;
   // per vertex: [count, corner index 1, corner index 2, ...]
   private int[][] adjacency;

   public WF3DEventProcessor(Browser browser) {
      this.browser = browser;
      this.bufferPool = new WF3DM(0);
   }

   /**
    * The event is only queued; consumeEvents inside process applies it in the next frame.
    */
   public void handleMouse(MouseEvent e) {
      this.eventState.queueMouseEvent(e);
   }

   public void handleKey(KeyEvent e) {
      this.eventState.queueKeyEvent(e);
   }

   /**
    * Stays true while a sensor is grabbed even after the pointer leaves it.
    */
   public boolean hasTouchedNode() {
      return this.touched || this.grabbedNode != null;
   }

   public boolean needsUpdate() {
      return this.hasPendingChanges || this.scene.dirtyFlag || this.scene.loading || this.scene.useRawMatrix;
   }

   public boolean isNavigating() {
      return this.navigating;
   }

   /**
    * Order matters: sensors and time sensors run before propagateFields so that field routing sees
    * their output in this frame. prepareGeometry runs after routing, and navigation runs last.
    * Flags such as needsRedraw, navigating and scene.cursor are reset here and rebuilt during the
    * frame.
    */
   public void process(WF3DScene scene, double time) {
      this.time = time;
      this.scene = scene;
      this.needsRedraw = false;
      this.hasPendingChanges = false;
      this.navigating = false;
      this.sensorActive = false;
      scene.animating = false;
      scene.cursor = -1;
      this.touched = false;
      // Read each frame so a change to the navigation node's smoothing takes effect immediately.
      this.smoothing = scene.getNode(2).getFloat(2);
      this.eventState.consumeEvents();
      this.updateTouchSensors(scene);
      this.startTimeSensors(scene);
      this.propagateFields();
      this.prepareGeometry(scene);
      // prepareGeometry rebuilds normals when this flag is false, so raising it after the rebuild
      // prevents a repeat on the next frame.
      scene.getField(8).pending = true;
      // Entries 0 to 2 bind packed input states to primary actions, entries 3 to 19 bind keys, and
      // entry 20 is a redraw binding that is also tried against the full packed state.
      int[] navInfo = scene.getNode(2).getIntArray(6);
      int primary = 3;
      if (this.eventState.getPackedState() == navInfo[20]) {
         primary = 20;
      } else {
         // The scan runs from 2 down to 0 and the first match wins; no match leaves primary at -1.
         // For example, if navInfo[1] and navInfo[0] both match, primary is 1.
         while(--primary >= 0 && !this.eventState.matchesPackedState(navInfo[primary])) {
         }
      }

      int secondary = 20;

      // The scan runs from 19 down to 3 and skips empty bindings, so the highest matching slot
      // wins; with no match, secondary ends at 2, which adjustAxis ignores.
      while(--secondary >= 3 && (navInfo[secondary] == 0 || !this.eventState.matchesKeyBits(navInfo[secondary]))) {
      }

      // Slots 15 to 18 select masks 1, 2, 4 and 8; for example, slot 17 gives 1 << 2 = 4.
      if (secondary >= 15) {
         this.buttonMask = 1 << secondary - 15;
      }

      if (primary == 20 || this.eventState.isMouseReleased() && this.eventState.matchesKeyBits(navInfo[20])) {
         this.needsRedraw = true;
      }

      // Mask 8 cancels both primary and secondary input for this frame and only requests a redraw.
      if (this.buttonMask == 8) {
         this.needsRedraw = true;
         primary = secondary = -1;
      } else {
         // A held key adds 10 to one axis per frame; updateMotion then smooths that into a
         // velocity.
         this.adjustAxis(secondary, 10.0F);
         if (this.buttonMask != 0) {
            // Masks 1, 2 and 4 become primary actions 0, 1 and 2, but only while the left button
            // is down.
            primary = this.buttonMask >> 1;
            if (!this.eventState.isLeftButton()) {
               primary = -1;
            }
         }
      }

      // While a viewpoint transition runs, all user navigation input is dropped.
      if (scene.useRawMatrix) {
         primary = secondary = -1;
      }

      // In EXAMINE, primary 0 zooms with vertical drag, 1 pans, and 2 rotates at half the drag.
      // Every other mode uses the else branch: 0 moves forward and turns, 2 pitches and turns, and
      // 1 slides sideways.
      if (scene.getNode(2).getString(3).equals("EXAMINE")) {
         if (primary == 0) {
            this.inputTransZ += this.eventState.getDeltaY();
         } else if (primary == 1) {
            this.inputTransX += this.eventState.getDeltaX();
            this.inputTransY += this.eventState.getDeltaY();
         } else if (primary == 2) {
            this.inputRotX += this.eventState.getDeltaY() / 2.0F;
            this.inputRotY += this.eventState.getDeltaX() / 2.0F;
         }
      } else if (primary == 0) {
         this.inputTransZ += this.eventState.getDeltaY();
         this.inputRotY -= this.eventState.getDeltaX() / 2.0F;
      } else if (primary == 2) {
         this.inputRotX -= this.eventState.getDeltaY() / 2.0F;
         this.inputRotY -= this.eventState.getDeltaX() / 2.0F;
      } else if (primary == 1) {
         this.inputTransX += this.eventState.getDeltaX();
      }

      scene.updateChildren();
      this.updateMotion();
      // Inputs are cleared after use, so only the smoothed velocities carry motion into the next
      // frame.
      this.inputTransX = this.inputTransY = this.inputTransZ = this.inputRotX = this.inputRotY = this.inputRotZ = 0.0F;
      if (this.navigating) {
         scene.dirtyFlag = true;
         scene.getField(3).set();
      } else {
         if (scene.dirtyFlag) {
            scene.getField(3).set();
         }

         // During a multi-click the dirty flag is kept, so the following frame still sees it.
         if (!this.eventState.isMultiClick()) {
            scene.dirtyFlag = false;
         }
      }

      if (scene.useRawMatrix) {
         this.applyViewpointTransition();
      }

      // Field 27 of node 5 is lowered while anything is animating or a type-25 sensor fired this
      // frame.
      if (scene.animating || this.sensorActive) {
         scene.getNode(5).getField(27).pending = false;
      }

      // These fields were read by prepareGeometry this frame. Setting pending to true marks their
      // derived data as current, so the next frame skips the rebuild while the flag stays true.
      Enumeration propagate = this.animatedFields.elements();

      while(propagate.hasMoreElements()) {
         ((WF3DField)propagate.nextElement()).pending = true;
      }

      this.animatedFields.removeAllElements();

   }

   /**
    * Slots 3 and 4 move on Z, 5 and 6 on X, 7 and 8 on Y, and 9 to 14 rotate about X, Y and Z in
    * plus/minus pairs. Slots at 15 or above only set buttonMask; slots below 3 change nothing.
    */
   protected void adjustAxis(int index, float value) {
      if (index >= 15) {
         this.buttonMask = 1 << index - 15 & 15;
      }

      if (index == 5) {
         this.inputTransX -= value;
      }

      if (index == 6) {
         this.inputTransX += value;
      }

      if (index == 7) {
         this.inputTransY -= value;
      }

      if (index == 8) {
         this.inputTransY += value;
      }

      if (index == 3) {
         this.inputTransZ -= value;
      }

      if (index == 4) {
         this.inputTransZ += value;
      }

      if (index == 9) {
         this.inputRotX += value;
      }

      if (index == 10) {
         this.inputRotX -= value;
      }

      if (index == 11) {
         this.inputRotY += value;
      }

      if (index == 12) {
         this.inputRotY -= value;
      }

      if (index == 13) {
         this.inputRotZ += value;
      }

      if (index == 14) {
         this.inputRotZ -= value;
      }

   }

   public void updateMotion() {
      // Exponential smoothing: v = input * (1 - s) + v * s. With s = 0.5 and one frame of input 10
      // followed by none, v runs 5, 2.5, 1.25 and so on, until it falls below 0.03 and snaps to 0.
      this.rotationVelX = this.inputRotX * (1.0F - this.smoothing) + this.rotationVelX * this.smoothing;
      this.rotationVelY = this.inputRotY * (1.0F - this.smoothing) + this.rotationVelY * this.smoothing;
      this.rotationVelZ = this.inputRotZ * (1.0F - this.smoothing) + this.rotationVelZ * this.smoothing;
      if (Math.abs(this.rotationVelX) < 0.03D) {
         this.rotationVelX = 0.0F;
      }

      if (Math.abs(this.rotationVelY) < 0.03D) {
         this.rotationVelY = 0.0F;
      }

      if (Math.abs(this.rotationVelZ) < 0.03D) {
         this.rotationVelZ = 0.0F;
      }

      // Translation input is scaled by scene float 13 for X and Y and by scene float 12 for Z
      // before smoothing.
      this.velocityX = this.inputTransX * this.scene.getFloat(13) * (1.0F - this.smoothing) + this.smoothing * this.velocityX;
      this.velocityY = this.inputTransY * this.scene.getFloat(13) * (1.0F - this.smoothing) + this.smoothing * this.velocityY;
      this.velocityZ = this.inputTransZ * this.scene.getFloat(12) * (1.0F - this.smoothing) + this.smoothing * this.velocityZ;
      if (Math.abs(this.velocityX) < 0.03D) {
         this.velocityX = 0.0F;
      }

      if (Math.abs(this.velocityY) < 0.03D) {
         this.velocityY = 0.0F;
      }

      if (Math.abs(this.velocityZ) < 0.03D) {
         this.velocityZ = 0.0F;
      }

      // navigating is set only when some velocity survives the 0.03 cutoff. In a mode other than
      // EXAMINE or WALK the flag is set, but the viewpoint is not moved.
      if (this.velocityX != 0.0F || this.velocityY != 0.0F || this.velocityZ != 0.0F || this.rotationVelX != 0.0F || this.rotationVelY != 0.0F || this.rotationVelZ != 0.0F) {
         this.navigating = true;
         String mode = this.scene.getNode(2).getString(3);
         float mag;
         if (mode.equals("EXAMINE")) {
            mag = WF3DM.inverseLength(this.rotationVelX, this.rotationVelY, this.rotationVelZ);
            // A zero mag skips the rotation, so 1 / (mag * 50) is never computed from zero.
            if (mag != 0.0F) {
               this.scene.viewpointRotN(this.rotationVelX * mag, this.rotationVelY * mag, this.rotationVelZ * mag, 1.0F / (mag * 50.0F));
            }

            this.scene.viewpointMove(this.velocityX / 5.0F, -this.velocityY / 5.0F, -this.velocityZ / 5.0F);
         } else if (mode.equals("WALK")) {
            // WALK pitches about X and then yaws about Y, each by the rotation velocity divided by
            // 50.
            this.scene.viewpointRotN(1.0F, 0.0F, 0.0F, -this.rotationVelX / 50.0F);
            this.scene.viewpointRotN(0.0F, 1.0F, 0.0F, -this.rotationVelY / 50.0F);
            if (this.velocityX != 0.0F || this.velocityY != 0.0F || this.velocityZ != 0.0F) {
               this.scene.viewpointMove(-this.velocityX / 5.0F, -this.velocityY / 5.0F, -this.velocityZ / 5.0F);
            }
         }

      }
   }

   /**
    * Walks the tree depth first and returns true when the node equal to scene.pickedNode lies
    * beneath this node and nothing at this level claims it. A hit anchor, or any enabled type-49
    * child, stops the hit from reaching outer nodes.
    */
   protected boolean updateTouchSensors(WF3DNode node) {
      // The tree is searched depth first for pickedNode. Each node's anchor and sensor handling
      // then sees whether the hit lies in its own subtree, through result.
      if (node.equals(this.scene.pickedNode)) {
         return true;
      } else {
         boolean result = false;
         boolean grabbed = false;
         WF3DNode[] children = node.getChildren();

         for(int i = 0; i < children.length; ++i) {
            if (this.updateTouchSensors(children[i])) {
               result = true;
            }
         }

         // Type-0 nodes act as anchors. Field 6 follows the hover state, string 1 goes to the
         // status line, and a press opens the link from string arrays 3 and 2 unless a sensor is
         // already grabbed.
         if (node.type == 0) {
            if (result) {
               node.getField(6).set(true);
               this.touched = true;
               grabbed = true;
               if (node.getString(1) != null) {
                  this.browser.showStatus(node.getString(1));
               }

               if (this.grabbedNode == null && this.eventState.isMousePressed()) {
                  this.browser.openLink(node.getStringArray(3), node.getStringArray(2));
               }
            } else if (node.getBoolean(6)) {
               node.getField(6).set(false);
            }
         }

         for(int i = 0; i < children.length; ++i) {
            WF3DNode child = children[i];
            // Only enabled type-49 children take part, and they react to a hit anywhere below
            // their parent node.
            if (child.type == 49 && child.getBoolean(0)) {
               if (result) {
                  this.scene.cursor = child.getInt(7);
               }

               // While a sensor is grabbed, all other sensors are skipped. The grabbed sensor
               // keeps tracking whether the pointer is over it until the mouse is released.
               if (this.grabbedNode != null) {
                  if (this.grabbedNode != child) {
                     continue;
                  }

                  this.touched = result;
                  // On release, field 4 goes false and the grab ends. If the pointer is still over
                  // the sensor, field 6 gets the frame time; otherwise field 5 goes false.
                  if (this.eventState.isMouseReleased()) {
                     child.getField(4).set(false);
                     this.grabbedNode = null;
                     if (result) {
                        child.getField(6).set(this.time);
                     } else {
                        child.getField(5).set(false);
                     }
                  }
               } else if (result) {
                  this.touched = true;
                  // Field 5 is written only when it changes, which keeps repeated hover frames
                  // from reassigning it.
                  if (!child.getBoolean(5)) {
                     child.getField(5).set(true);
                  }

                  if (this.eventState.isMousePressed()) {
                     this.grabbedNode = child;
                     child.getField(4).set(true);
                  }
               } else if (child.getBoolean(5)) {
                  child.getField(5).set(false);
               }

               // While dragging over the sensor or while it is grabbed, cornerBuffer entries 0 to
               // 2 go to field 2, 3 to 5 to field 1, and 6 and 7 to field 3.
               if (result && this.eventState.isDragged() || this.grabbedNode == child) {
                  System.arraycopy(this.scene.cornerBuffer, 0, child.getFloatArray(2), 0, 3);
                  child.getField(2).set(child.getFloatArray(2));
                  System.arraycopy(this.scene.cornerBuffer, 3, child.getFloatArray(1), 0, 3);
                  child.getField(1).set(child.getFloatArray(1));
                  child.getFloatArray(3)[0] = this.scene.cornerBuffer[6];
                  child.getFloatArray(3)[1] = this.scene.cornerBuffer[7];
                  child.getField(3).set(child.getFloatArray(3));
               }

               // Any enabled sensor at this level claims the hit, even one that was skipped, so
               // outer nodes do not see it.
               grabbed = true;
            }
         }

         if (result && !grabbed) {
            return true;
         } else {
            return false;
         }
      }
   }

   private void collectDirtyFields(WF3DNode node) {
      // Node-valued fields of type 3 or 14 are followed recursively, so assigned fields anywhere
      // in the tree are collected.
      for(int i = 0; i < node.fieldCount; ++i) {
         if (node.getField(i).assigned) {
            this.markDirty(node.getField(i));
         }

         if (node.getField(i).type == 3 || node.getField(i).type == 14) {
            for(int j = 0; j < node.getNodeArray(i).length; ++j) {
               if (node.getNodeArray(i)[j] != null) {
                  this.collectDirtyFields(node.getNodeArray(i)[j]);
               }
            }
         }
      }

   }

   private void markDirty(WF3DField field) {
      // indexOf compares with equals, so a field already listed is neither added again nor has its
      // assigned flag cleared.
      if (this.dirtyFields.indexOf(field) < 0) {
         this.dirtyFields.addElement(field);
         field.assigned = false;
      }

   }

   private void propagateFields() {
      WF3DField field;
      WF3DNode node;
      // The worklist is rebuilt from scratch each frame from fields flagged as assigned.
      this.dirtyFields.removeAllElements();
      this.collectDirtyFields(this.scene);

      // size() is read on every pass, so fields added during the loop are also processed this
      // frame. Because markDirty never adds a duplicate, a cycle of routes still ends.
      for(int i = 0; i < this.dirtyFields.size(); ++i) {
         field = (WF3DField)this.dirtyFields.elementAt(i);
         node = field.parent;
         // Writing slot 0 of an interpolator triggers interpolate, which lists the output field so
         // that it is routed later in this same loop.
         if (WF3DNode.isInterpolator(node.type) && field.index == 0) {
            this.interpolate(field);
         }

         if (node.type == 25 && field.index == 5) {
            this.sensorActive = true;
         }

         if (node.type == 50) {
            this.scene.animating = true;
         }

         if (node.type == 10) {
            this.scene.animating = true;
         }

         // Setting slot 6 of a type-51 node to true binds it. The old pose and value are saved,
         // the new viewpoint is bound, and its pose is saved as the target. Velocities are cleared
         // so old motion does not carry over.
         if (node.type == 51 && field.index == 6) {
            if (field.getBoolean()) {
               System.arraycopy(this.scene.getViewpointMatrix(), 0, this.startMatrix, 0, 12);
               this.startValue = this.scene.getNode(3).getFloat(0);
               // If a transition was still running, node 3 first gets the previous target value,
               // so that value is the one saved as startValue.
               if (this.scene.useRawMatrix) {
                  this.scene.getNode(3).getField(0).set(this.endValue);
               }

               this.scene.useRawMatrix = false;
               this.scene.setViewpoint(node);
               System.arraycopy(this.scene.getViewpointMatrix(), 0, this.endMatrix, 0, 12);
               this.endValue = node.getFloat(0);
               this.rotationVelZ = this.rotationVelY = this.rotationVelX = 0.0F;
               this.velocityZ = this.velocityY = this.velocityX = 0.0F;
               // Boolean slot 15 selects an animated transition starting this frame; otherwise the
               // bind takes effect at once.
               if (node.getBoolean(15)) {
                  this.scene.useRawMatrix = true;
                  this.transitionStart = this.time;
                  field.assigned = false;
               } else {
                  this.transitionStart = 0.0D;
                  this.markDirty(field);
               }
            } else {
               this.markDirty(field);
            }
         }

         // Only a change to slot 5 of a type-49 sensor with no routes leaves hasPendingChanges
         // unset, so a bare hover alone does not keep frames coming.
         if (node.type != 49 || field.index != 5 || field.dependentCount() != 0) {
            this.hasPendingChanges = true;
         }

         this.handleSensorEvent(node, field);

         // Routed values are copied into each target, and each target is listed for further
         // routing. Time sensor targets go through updateTimeSensor instead, so events can start,
         // stop or change the sensor.
         for(int j = 0; j < field.dependentCount(); ++j) {
            WF3DField dep = field.getDependent(j);
            if (dep.parent.type == 48) {
               this.updateTimeSensor(dep.parent, dep.index, field, this.time);
            } else {
               dep.set(field);
            }

            this.markDirty(dep);
         }
      }

      // The browser receives every field that changed this frame, in processing order.
      this.browser.onValueChanged(this.dirtyFields);
   }

   private void handleSensorEvent(WF3DNode node, WF3DField field) {
      // Type 58 on slot 0: boolean 0 selects whether field 3 or field 1 is raised, and field 2
      // takes the inverse of boolean 0.
      if (node.type == 58 && field.index == 0) {
         if (node.getBoolean(0)) {
            node.getField(3).set(true);
            this.markDirty(node.getField(3));
         } else {
            node.getField(1).set(true);
            this.markDirty(node.getField(1));
         }

         node.getField(2).set(!node.getBoolean(0));
         this.markDirty(node.getField(2));
      }

      WF3DField outputField;
      int keyIndex;
      float[] keyTimes;
      // keyIndex becomes the first key at or above the position, clamped to the last key. Slot 0
      // steps forward and wraps to 0; slot 1 steps back and wraps to the last key. Example: keys
      // [0, 1, 2] and position 0.5 give keyIndex 1; slot 0 moves to key 2 and sets the position to
      // 2.
      if (node.type == 59) {
         float position = node.getFloat(2);
         keyTimes = node.getFloatArray(3);

         keyIndex = 0;
         while(position > keyTimes[keyIndex]) {
            ++keyIndex;
            if (keyIndex == keyTimes.length) {
               keyIndex = keyTimes.length - 1;
               break;
            }
         }

         if (field.index == 0) {
            if (++keyIndex >= keyTimes.length) {
               keyIndex = 0;
            }

            float value = keyTimes[keyIndex];
            node.getField(2).set(value);
         }

         if (field.index == 1) {
            if (--keyIndex <= -1) {
               keyIndex = keyTimes.length - 1;
               float value = keyTimes[keyIndex];
               node.getField(2).set(value);
            } else {
               float value = keyTimes[keyIndex];
               node.getField(2).set(value);
            }
         }

         // Slots 0 to 2 all end by sending the boolean stored for the current key to field 5.
         if (field.index == 2 || field.index == 0 || field.index == 1) {
            boolean[] keyValues = node.getBooleanArray(4);
            outputField = node.getField(5);
            outputField.set(keyValues[keyIndex]);
            this.markDirty(node.getField(5));
         }
      }

      // Type 60 flips field 1 on each true value arriving at slot 0; a false value is ignored.
      if (node.type == 60 && field.index == 0 && field.getBoolean()) {
         outputField = node.getField(1);
         outputField.set(!node.getBoolean(1));
         this.markDirty(node.getField(1));
      }

      if (node.type == 61 && field.index == 0) {
         node.getField(1).set(true);
         this.markDirty(node.getField(1));
      }

      // Uses the same stepping as type 59, and emits an int.
      if (node.type == 62) {
         float position = node.getFloat(2);
         keyTimes = node.getFloatArray(3);

         keyIndex = 0;
         while(position > keyTimes[keyIndex]) {
            ++keyIndex;
            if (keyIndex == keyTimes.length) {
               keyIndex = keyTimes.length - 1;
               break;
            }
         }

         if (field.index == 0) {
            if (++keyIndex == keyTimes.length) {
               keyIndex = 0;
            }

            float value = keyTimes[keyIndex];
            node.getField(2).set(value);
         }

         if (field.index == 1) {
            if (--keyIndex == -1) {
               keyIndex = keyTimes.length - 1;
               float value = keyTimes[keyIndex];
               node.getField(2).set(value);
            } else {
               float value = keyTimes[keyIndex];
               node.getField(2).set(value);
            }
         }

         if (field.index == 2 || field.index == 0 || field.index == 1) {
            outputField = node.getField(5);
            outputField.set(node.getIntArray(4)[keyIndex]);
            this.markDirty(node.getField(5));
         }
      }

      // Type 63 copies int slot 1 to field 2 whenever slot 0 arrives.
      if (node.type == 63 && field.index == 0) {
         node.getField(2).set(node.getInt(1));
         this.markDirty(node.getField(2));
      }

      // Type 64 stamps the frame time into field 1 on each slot 0 event.
      if (node.type == 64 && field.index == 0) {
         node.getField(1).set(this.time);
         this.markDirty(node.getField(1));
      }

   }

   /**
    * The value is interpolated at the fraction read from slot field.index. A fraction before the
    * first key gives the first value, and one past the last key gives the last value. For example,
    * keys [0, 0.5, 1] with fraction 0.75 give keyIndex 2 and a local fraction of (0.75 - 0.5) /
    * 0.5 = 0.5.
    */
   private void interpolate(WF3DField field) {
      float fraction = field.parent.getFloat(field.index);
      float[] keys = field.parent.getFloatArray(1);
      if (keys.length > 0) {
         int keyIndex = 0;

         // The loop stops at the first key at or above the fraction, or at keys.length when the
         // fraction is past every key.
         while(fraction > keys[keyIndex]) {
            ++keyIndex;
            if (keyIndex == keys.length) {
               break;
            }
         }

         // The fraction is rescaled only between two keys; at either end the value is copied
         // unblended.
         if (keyIndex > 0 && keyIndex < keys.length) {
            fraction = (fraction - keys[keyIndex - 1]) / (keys[keyIndex] - keys[keyIndex - 1]);
         }

         int value;
         // Type 8 blends two packed ints from int array 2, weighted by 255 * fraction.
         if (field.parent.type == 8) {
            int[] colorTable = field.parent.getIntArray(2);
            if (keyIndex == 0) {
               value = colorTable[0];
            } else if (keyIndex == keys.length) {
               value = colorTable[keyIndex - 1];
            } else {
               value = WF3DM.blend((int)(255.0F * fraction), colorTable[keyIndex], colorTable[keyIndex - 1]);
            }

            field.parent.getField(3).set(value);
         } else {
            float[] channelData = field.parent.getFloatArray(2);
            // stride is the number of floats per key; for example, 6 floats over 2 keys give 3.
            // The existing output array is reused only when its length equals stride.
            int stride = channelData.length / keys.length;
            float[] output = field.parent.getFloatArray(3);
            if (output == null || output.length != stride) {
               output = new float[stride];
            }

            if (keyIndex == 0) {
               System.arraycopy(channelData, 0, output, 0, stride);
            } else if (keyIndex == keys.length) {
               System.arraycopy(channelData, (keyIndex - 1) * stride, output, 0, stride);
            } else if (field.parent.type != 30) {
               for(int j = 0; j < stride; ++j) {
                  output[j] = (1.0F - fraction) * channelData[stride * (keyIndex - 1) + j] + fraction * channelData[stride * keyIndex + j];
               }
            } else {
               WF3DM.slerp(fraction, channelData, (keyIndex - 1) * 4, channelData, keyIndex * 4, output);
            }

            field.parent.getField(3).set(output);
         }

         // Listed so its routes carry the value on in this frame.
         this.markDirty(field.parent.getField(3));
      }
   }

   protected void updateTimeSensor(WF3DNode node, int slot, WF3DField source, double time) {
      // Field 0 is the interval, 3 the start time t0, 4 the end time t1, 7 the active flag, and 2
      // is read as the loop flag. numTicks counts intervals since t0; for example, t0 = 10,
      // interval 2 and time 15 give 2.5.
      double interval = node.getDouble(0);
      boolean active = node.getBoolean(7);
      double t0 = node.getDouble(3);
      double t1 = node.getDouble(4);
      double numTicks = (time - t0) / interval;
      if (active) {
         // A new end time on slot 4 is accepted only if it is after t0. If it already lies in the
         // past, the call becomes a tick with t1 = time, so the sensor stops in this call.
         if (slot == 4) {
            t1 = source.parent.getDouble(source.index);
            if (t1 > t0) {
               node.getField(4).set(source);
               if (t1 < time) {
                  t1 = time;
                  slot = -1;
               }
            }
         } else if (slot == 2) {
            node.getField(2).set(source);
            // Turning loop off while active moves the end to the next whole interval: with the
            // numbers above, 10 + 2 * ceil(2.5) = 16.
            if (!node.getBoolean(2)) {
               node.getField(4).set(t0 + interval * Math.ceil(numTicks));
            }
         } else if (slot == 1) {
            node.getField(slot).set(source);
         }
      } else if (slot >= 0) {
         node.getField(slot).set(source);
      }

      // slot -1 means a per-frame tick rather than an incoming event
      if (slot == -1 && node.getBoolean(1)) {
         boolean loop = node.getBoolean(2);
         // An end time at or before the start means a loop runs indefinitely and a single run
         // lasts one interval.
         if (t1 <= t0) {
            if (loop) {
               t1 = 1.0E99D;
            } else {
               t1 = t0 + interval;
            }
         }

         if (!active && time >= t0 && time < t1) {
            node.getField(7).set(true);
            active = true;
            // A looping sensor restarts its cycle count at the moment it becomes active.
            if (loop) {
               t0 = time;
               node.getField(3).set(t0);
               numTicks = 0.0D;
            }
         }

         // The fraction is the part of numTicks after the decimal point. An exact boundary after
         // the start reports 1, not 0; for example, numTicks 2 gives 1, and numTicks 1.5 gives
         // 0.5.
         float frac = (float)(numTicks - Math.floor(numTicks));
         if (frac == 0.0F && time > t0) {
            frac = 1.0F;
         }

         if (active) {
            // On reaching the end, the sensor goes inactive and reports t1 with fraction 1.
            if (time >= t1) {
               node.getField(7).set(false);
               time = t1;
               frac = 1.0F;
            }

            node.getField(8).set(time);
            node.getField(6).set(frac);
            // Field 5 gets the time of the current cycle start only when the cycle count in field
            // 9 grows, so it fires once per cycle.
            if (loop && node.getInt(9) < 1 + (int)numTicks) {
               node.getField(5).set((int)numTicks * interval + t0);
            }

            node.getField(9).set(1 + (int)numTicks);
         }

      }
   }

   /**
    * This moves the bound viewpoint from startMatrix toward endMatrix over several frames. Each
    * frame starts from the end pose and rotates back by (1 - fraction) of the remaining angle,
    * while translation follows fraction linearly. Matrices are 3 x 4 with translation at entries
    * 3, 7 and 11, and WF3DM.transform leaves its result in entries 12 to 14.
    */
   private void applyViewpointTransition() {
      WF3DNode vp = this.scene.getNode(3);
      // The first frame of a transition shows the start pose and value unchanged.
      if (this.time == this.transitionStart) {
         System.arraycopy(this.startMatrix, 0, vp.matrix, 0, 12);
         vp.getField(0).set(this.startValue);
      } else {
         System.arraycopy(this.endMatrix, 0, vp.matrix, 0, 12);
         // maxSpeed grows with elapsed time and float slot 16 of the viewpoint. Dividing it by the
         // distance between the two positions gives the share of the move done so far.
         float maxSpeed = (float)(this.time - this.transitionStart) * (100.0F * vp.getFloat(16));
         double endPosLen = Math.sqrt((double)this.endMatrix[3] * this.endMatrix[3] + (double)this.endMatrix[7] * this.endMatrix[7] + (double)this.endMatrix[11] * this.endMatrix[11]);
         double startPosLen = Math.sqrt((double)this.startMatrix[3] * this.startMatrix[3] + (double)this.startMatrix[7] * this.startMatrix[7] + (double)this.startMatrix[11] * this.startMatrix[11]);
         double maxTransAngle = maxSpeed / Math.max(endPosLen, startPosLen);
         double posDiff = Math.sqrt(((double)this.endMatrix[3] - this.startMatrix[3]) * ((double)this.endMatrix[3] - this.startMatrix[3]) + ((double)this.endMatrix[7] - this.startMatrix[7]) * ((double)this.endMatrix[7] - this.startMatrix[7]) + ((double)this.endMatrix[11] - this.startMatrix[11]) * ((double)this.endMatrix[11] - this.startMatrix[11]));
         // Equal start and end positions give a division by zero here; the checkAngle and 1.0 caps
         // below then limit the fraction.
         float fraction = (float)((double)maxSpeed / posDiff);
         // WF3DM.transform writes the image of the given axis into entries 12 to 14, so each pair
         // of calls compares where the two poses send the Y axis and then the Z axis.
         WF3DM.transform(0.0F, 1.0F, 0.0F, this.endMatrix, false);
         WF3DM.transform(0.0F, 1.0F, 0.0F, this.startMatrix, false);
         double endNX = (double)this.endMatrix[12];
         double endNY = (double)this.endMatrix[13];
         double endNZ = (double)this.endMatrix[14];
         double startNX = (double)this.startMatrix[12];
         double startNY = (double)this.startMatrix[13];
         double startNZ = (double)this.startMatrix[14];
         double minAngle = endNX * startNX + endNY * startNY + endNZ * startNZ;
         WF3DM.transform(0.0F, 0.0F, 1.0F, this.endMatrix, false);
         WF3DM.transform(0.0F, 0.0F, 1.0F, this.startMatrix, false);
         double altAngle = (double)(this.endMatrix[12] * this.startMatrix[12] + this.endMatrix[13] * this.startMatrix[13] + this.endMatrix[14] * this.startMatrix[14]);
         double checkAngle;
         // align using whichever axis differs more
         if (minAngle < altAngle) {
            endNX = (double)this.endMatrix[12];
            endNY = (double)this.endMatrix[13];
            endNZ = (double)this.endMatrix[14];
            startNX = (double)this.startMatrix[12];
            startNY = (double)this.startMatrix[13];
            startNZ = (double)this.startMatrix[14];
            // checkAngle divides the angle budget by acos of the smaller dot product, the larger
            // of the two axis angles, so fraction also limits how fast the view turns.
            checkAngle = maxTransAngle / Math.abs(Math.acos(minAngle));
            minAngle = altAngle;
         } else {
            checkAngle = maxTransAngle / Math.abs(Math.acos(altAngle));
         }

         if ((double)fraction > checkAngle) {
            fraction = (float)checkAngle;
         }

         if (fraction > 1.0F) {
            fraction = 1.0F;
         }

         double angleTest;
         // The first rotation turns the end pose by (1 - fraction) of the angle between the chosen
         // axis images, about their cross product; at fraction 1 the angle is zero and nothing is
         // rotated.
         if (minAngle < 1.0D) {
            angleTest = (double)(1.0F - fraction) * Math.acos(minAngle);
            if (angleTest != 0.0D) {
               double crossX = endNY * startNZ - endNZ * startNY;
               double crossY = endNZ * startNX - endNX * startNZ;
               double crossZ = endNX * startNY - endNY * startNX;
               double crossLen = Math.sqrt(crossX * crossX + crossY * crossY + crossZ * crossZ);
               // Parallel or opposite axis images give a zero cross product, and the rotation is
               // skipped.
               if (crossLen != 0.0D) {
                  WF3DM.rotate(vp.matrix, 0.0F, 0.0F, 0.0F, (float)(crossX / crossLen), (float)(crossY / crossLen), (float)(crossZ / crossLen), (float)angleTest);
               }
            }
         }

         // The X axis of the partly rotated pose is compared with the start pose to take up the
         // turn still left about the first axis.
         WF3DM.transform(1.0F, 0.0F, 0.0F, vp.matrix, false);
         WF3DM.transform(1.0F, 0.0F, 0.0F, this.startMatrix, false);
         double endUX = (double)vp.matrix[12];
         double endUY = (double)vp.matrix[13];
         double endUZ = (double)vp.matrix[14];
         double startUX = (double)this.startMatrix[12];
         double startUY = (double)this.startMatrix[13];
         double startUZ = (double)this.startMatrix[14];
         altAngle = endUX * startUX + endUY * startUY + endUZ * startUZ;
         if (altAngle < 1.0D) {
            angleTest = (double)(1.0F - fraction) * Math.acos(altAngle);
            if (angleTest != 0.0D) {
               double crossX = endUY * startUZ - endUZ * startUY;
               double crossY = endUZ * startUX - endUX * startUZ;
               double crossZ = endUX * startUY - endUY * startUX;
               double crossLen = Math.sqrt(crossX * crossX + crossY * crossY + crossZ * crossZ);
               if (crossLen != 0.0D) {
                  WF3DM.rotate(vp.matrix, 0.0F, 0.0F, 0.0F, (float)(crossX / crossLen), (float)(crossY / crossLen), (float)(crossZ / crossLen), (float)angleTest);
               }
            }
         }

         // In WALK the translation is blended on the inverted matrices. All three matrices are
         // inverted again afterwards, so startMatrix and endMatrix are back as they were.
         if (this.scene.getNode(2).getString(3).equals("WALK")) {
            WF3DM.invert(vp.matrix);
            WF3DM.invert(this.startMatrix);
            WF3DM.invert(this.endMatrix);
         }

         vp.matrix[3] = this.startMatrix[3] + (this.endMatrix[3] - this.startMatrix[3]) * fraction;
         vp.matrix[7] = this.startMatrix[7] + (this.endMatrix[7] - this.startMatrix[7]) * fraction;
         vp.matrix[11] = this.startMatrix[11] + (this.endMatrix[11] - this.startMatrix[11]) * fraction;
         if (this.scene.getNode(2).getString(3).equals("WALK")) {
            WF3DM.invert(vp.matrix);
            WF3DM.invert(this.startMatrix);
            WF3DM.invert(this.endMatrix);
         }

         vp.getField(0).set(this.startValue + (this.endValue - this.startValue) * fraction);
         // At fraction 1 the transition ends: raw-matrix mode is cleared, node 3's transform is
         // reset to identity, and field 6 of the viewpoint goes false.
         if (fraction == 1.0F) {
            this.scene.useRawMatrix = false;
            this.transitionStart = 0.0D;
            WF3DM.identity(this.scene.getNode(3).transform);
            vp.getField(6).set(false);
         }

      }
   }

   private void startTimeSensors(WF3DNode node) {
      // Every type-48 node is ticked once per frame with slot -1, depth first.
      if (node.type == 48) {
         this.updateTimeSensor(node, -1, null, this.time);
      }

      WF3DNode[] children = node.getChildren();

      for(int i = 0; i < children.length; ++i) {
         this.startTimeSensors(children[i]);
      }

   }

   private void prepareGeometry(WF3DNode node) {
      // Type 52 raises field 5 and stamps field 3 with the frame time when boolean 1 is set and
      // field 5 is still false.
      if (node.type == 52) {
         boolean active = true;
         if (node.getBoolean(5)) {
            if (!active) {
               node.getField(5).set(false);
               node.getField(4).set(this.time);
            }
         } else if (active && node.getBoolean(1)) {
            node.getField(5).set(true);
            node.getField(3).set(this.time);
         }
      }

      if (node.type == 39) {
         WF3DNode shapeNode = node.getNode(1);
         // Int array 4 holds faces as four entries each, with the vertex number in the low 16 bits
         // and an edge number in the high 16 bits.
         if (shapeNode.type == 21) {
            float[] coords = shapeNode.getNode(1).getFloatArray(0);
            int[] indices = shapeNode.getIntArray(4);
            float[] normals = shapeNode.getFloatArray(14);
            int[] normIndices = shapeNode.getIntArray(15);
            int[] cornerNormals = shapeNode.getIntArray(16);
            // A shape with fewer than two indices returns here without visiting this node's
            // children.
            if (indices.length < 2) {
               return;
            }

            // Facet normals are rebuilt when none exist yet or when the coordinate field is not
            // pending.
            if (normals.length == 0 || !shapeNode.getNode(1).getField(0).pending) {
               normals = computeNormals(coords, indices, shapeNode.getBoolean(7), normals);
               shapeNode.getField(14).set(normals);
            }

            boolean handledNormals = false;
            WF3DField colorOrAnimField = shapeNode.getNode(5).getField(0);
            // When node 5's field 0 holds floats, they are scaled to ints in 0 to 65535, so 0.5
            // becomes 32767. Field 16 receives int array 11, or the low 16 bits of each index if
            // that array is empty.
            if (colorOrAnimField.getFloatArray().length > 0) {
               if (normIndices.length == 0 || !colorOrAnimField.pending) {
                  this.animatedFields.addElement(colorOrAnimField);
                  int[] converted = new int[colorOrAnimField.getFloatArray().length];

                  for(int i = 0; i < converted.length; ++i) {
                     converted[i] = (int)(65535.0F * colorOrAnimField.getFloatArray()[i]);
                  }

                  int[] newCorners = shapeNode.getIntArray(11);
                  if (newCorners.length == 0) {
                     newCorners = (int[])WF3DM.resizeArray(newCorners, indices.length, int.class);

                     for(int i = 0; i < indices.length; ++i) {
                        newCorners[i] = indices[i] & 0xffff;
                     }
                  }

                  shapeNode.getField(15).set(converted);
                  shapeNode.getField(16).set(newCorners);
               }
            } else if (normIndices.length == 0 || !this.scene.getField(8).pending || !shapeNode.getField(9).pending || !shapeNode.getNode(1).getField(0).pending & this.scene.getBoolean(11)) {
               float creaseAngle = shapeNode.getFloat(9);
               if (creaseAngle == 0.0F) {
                  creaseAngle = this.scene.getFloat(8);
               }

               cornerNormals = (int[])WF3DM.resizeArray(cornerNormals, indices.length, int.class);
               int[] perCorner = this.computeVertexNormals(coords.length / 3, indices, normals, (double)creaseAngle, cornerNormals, normIndices, !shapeNode.getNode(1).getField(0).pending & this.scene.getBoolean(11));
               handledNormals = true;
               shapeNode.getField(15).set(perCorner);
               shapeNode.getField(16).set(cornerNormals);
               this.animatedFields.addElement(shapeNode.getField(9));
            }

            // edge ids are packed into the high 16 bits of each index
            if (indices[0] >> 16 == indices[1] >> 16) {
               if (!handledNormals) {
                  // The edge pass needs adjacency; computeVertexNormals has already built it when
                  // handledNormals is true.
                  this.buildAdjacency(coords.length / 3, indices);
               }

               this.buildEdgeIndex(indices, coords.length / 3);
            }

            this.animatedFields.addElement(shapeNode.getNode(1).getField(0));
         }
      }

      WF3DNode[] children = node.getChildren();

      for(int i = 0; i < children.length; ++i) {
         this.prepareGeometry(children[i]);
      }

   }

   private void buildEdgeIndex(int[] indices, int numVertices) {
      // edgeKeys holds one key per edge found; there are at most indices.length of them.
      int[] edgeKeys = WF3DM.prepareArray(this.bufferPool.getIntBuffer(indices.length), indices.length, 0);
      int numEdges = 0;

      for(int v = 0; v < numVertices; ++v) {
         int[] adj = this.adjacency[v];
         int count = adj[0];
         int edgeStart = numEdges;

         for(int k = 1; k <= count; ++k) {
            int idx = adj[k];
            // Corners sit at face offsets 0 to 2, so this picks the next corner in the face,
            // wrapping from 2 back to 0. For a face at positions 4 to 6, position 6 is followed by
            // 4.
            int next = (idx & 3) == 2 ? idx - 2 : idx + 1;
            int other = indices[next] & 0xffff;
            // Each edge is keyed as (lower vertex << 16 | higher vertex) and handled only from its
            // lower vertex. Faces sharing an edge therefore find the same key among the keys added
            // since edgeStart.
            if (v < other) {
               boolean found = false;
               int key = v << 16 | other;

               int m;
               for(m = edgeStart; m < numEdges; ++m) {
                  if (key == edgeKeys[m]) {
                     // The edge number is ORed into the high 16 bits of the corner where the edge
                     // starts in face order.
                     indices[idx] |= m << 16;
                     found = true;
                     break;
                  }
               }

               if (!found) {
                  indices[idx] |= numEdges << 16;
                  edgeKeys[numEdges++] = key;
               }
            }

            // This picks the previous corner in the face, so the edge arriving at v is numbered on
            // the corner it starts from.
            next = (idx & 3) == 0 ? idx + 2 : idx - 1;
            other = indices[next] & 0xffff;
            if (v < other) {
               boolean found = false;
               int key = v << 16 | other;

               int m;
               for(m = edgeStart; m < numEdges; ++m) {
                  if (key == edgeKeys[m]) {
                     indices[next] |= m << 16;
                     found = true;
                     break;
                  }
               }

               if (!found) {
                  indices[next] |= numEdges << 16;
                  edgeKeys[numEdges++] = key;
               }
            }
         }
      }

   }

   /**
    * Faces are four entries long, with the vertex index in the low 16 bits. The result holds one
    * normal per face, (p1 - p0) x (p2 - p0) scaled by WF3DM.inverseLength and negated when perFace is
    * false. A result array that is already long enough is reused and may keep old values past nf *
    * 3.
    */
   private static final float[] computeNormals(float[] coords, int[] indices, boolean perFace, float[] result) {
      // nf is the number of four-entry faces; a trailing partial face is ignored.
      int nf = indices.length / 4;
      if (result == null || result.length < nf * 3) {
         result = new float[nf * 3];
      }

      int r = 0;

      for(int f = 0; f < nf; ++f) {
         int i0 = 3 * (indices[f << 2] & 0xffff);
         int i1 = 3 * (indices[(f << 2) + 1] & 0xffff);
         int i2 = 3 * (indices[(f << 2) + 2] & 0xffff);
         // dx1, dy1, dz1 run from p0 to p1 and dx2, dy2, dz2 from p0 to p2. The pre-increments
         // move each offset from x to y to z.
         float dx2 = coords[i2] - coords[i0];
         float dx1 = coords[i1] - coords[i0];
         float dy2 = coords[++i2] - coords[++i0];
         float dy1 = coords[++i1] - coords[i0];
         float dz2 = coords[++i2] - coords[++i0];
         float dz1 = coords[++i1] - coords[i0];
         float nx = dz2 * dy1 - dy2 * dz1;
         float ny = dx2 * dz1 - dz2 * dx1;
         float nz = dy2 * dx1 - dx2 * dy1;
         float len = WF3DM.inverseLength(nx, ny, nz);
         len = perFace ? len : -len;
         result[r++] = len * nx;
         result[r++] = len * ny;
         result[r++] = len * nz;
      }

      return result;
   }

   private void ensureAdjacency(int size) {
      // addAdjacentFace counts from entry 0 of each row, so the first size rows are passed through
      // prepareArray to restart that count. Rows beyond size are kept as they are.
      if (this.adjacency != null) {
         if (this.adjacency.length < size) {
            int[][] tmp = new int[size][];
            System.arraycopy(this.adjacency, 0, tmp, 0, this.adjacency.length);
            this.adjacency = tmp;
         }

         for(int i = 0; i < size; ++i) {
            this.adjacency[i] = WF3DM.prepareArray(this.adjacency[i], this.adjacency[i] == null ? 8 : this.adjacency[i].length, 0);
         }
      } else {
         this.adjacency = new int[size][8];
      }

   }

   private void addAdjacentFace(int vert, int face) {
      int[] adj = this.adjacency[vert];
      // Entry 0 is the count and entries 1 to count hold corner positions. A full row doubles
      // before the store; for example, a row of length 8 grows to 16 when the count reaches 8.
      int count = ++adj[0];
      if (count >= adj.length) {
         int[] tmp = new int[adj.length << 1];
         System.arraycopy(adj, 0, tmp, 0, adj.length);
         adj = tmp;
         this.adjacency[vert] = tmp;
      }

      adj[count] = face;
   }

   private void buildAdjacency(int numVert, int[] indices) {
      this.ensureAdjacency(numVert);

      // faces are groups of four entries: three corners and a separator
      for(int i = indices.length; --i >= 0; ) {
         --i;
         this.addAdjacentFace(indices[i] & 0xffff, i);
         --i;
         this.addAdjacentFace(indices[i] & 0xffff, i);
         --i;
         this.addAdjacentFace(indices[i] & 0xffff, i);
      }

   }

   private int[] computeVertexNormals(int nv, int[] indices, float[] facet, double angle, int[] index, int[] result, boolean perFace) {
      // One normal is stored per corner in adjacency order, so 3 * indices.length ints are always
      // enough.
      result = (int[])WF3DM.resizeArray(result, 3 * indices.length, int.class);
      this.buildAdjacency(nv, indices);
      int nvn = 0;
      boolean flatNormals = angle == 0.0D;
      // At pi / 2 or more every neighbouring face counts as smooth. For example, an angle of 0.5
      // rad gives a cosine of about 0.878, and only faces with a normal dot product at or above
      // that are merged.
      double cosAngle = angle >= 1.5707963267948966D ? -1.0D : Math.cos(angle);
      int v;
      // facet normals can be used as-is if no adjacent faces fall within the crease angle
      if (!flatNormals && !perFace) {
         flatNormals = true;
         search:
         for(v = 0; v < nv; ++v) {
            int[] adj = this.adjacency[v];
            int count = adj[0] + 1;

            for(int ii = 1; ii < count; ++ii) {
               int index1 = 3 * (adj[ii] >> 2);

               for(int jj = 1; jj < count; ++jj) {
                  if (jj != ii) {
                     int index2 = 3 * (adj[jj] >> 2);
                     double dot = (double)facet[index1] * (double)facet[index2] + (double)facet[index1 + 1] * (double)facet[index2 + 1] + (double)facet[index1 + 2] * (double)facet[index2 + 2];
                     if (dot < 0.99999D && dot > cosAngle) {
                        flatNormals = false;
                        break search;
                     }
                  }
               }
            }
         }
      }

      if (flatNormals) {
         for(v = 0; v < nv; ++v) {
            int[] adj = this.adjacency[v];
            int count = adj[0] + 1;

            for(int ii = 1; ii < count; ++ii) {
               int ia = adj[ii];
               int index1 = 3 * (ia >> 2);
               // The complement marks a normal copied straight from one face: nvn 3 is stored as
               // -4, while averaged normals keep non-negative references.
               index[ia] = ~nvn;
               // Unit facet normals are stored as ints scaled by 65535.
               result[3 * nvn] = (int)(facet[index1] * 65535.0F);
               result[3 * nvn + 1] = (int)(facet[index1 + 1] * 65535.0F);
               result[3 * nvn + 2] = (int)(facet[index1 + 2] * 65535.0F);
               ++nvn;
            }
         }

         return result;
      } else {
         for(v = 0; v < nv; ++v) {
            int[] adj = this.adjacency[v];
            int count = adj[0] + 1;

            for(int ii = 1; ii < count; ++ii) {
               double nx = 0.0D;
               double ny = 0.0D;
               double nz = 0.0D;
               int ia = adj[ii];
               int index1 = 3 * (ia >> 2);
               int avail = 0;

               for(int jj = 1; jj < count; ++jj) {
                  int index2 = 3 * (adj[jj] >> 2);
                  // Faces whose normals differ from the corner's face by more than the crease
                  // angle are left out; the corner's own face is always included.
                  if (jj == ii || !((double)facet[index1] * (double)facet[index2] + (double)facet[index1 + 1] * (double)facet[index2 + 1] + (double)facet[index1 + 2] * (double)facet[index2 + 2] < cosAngle)) {
                     nx += (double)facet[index2];
                     ny += (double)facet[index2 + 1];
                     nz += (double)facet[index2 + 2];
                     ++avail;
                  }
               }

               double scale = 65535.0D;
               // A corner with only its own face keeps that facet normal unnormalized and marked
               // by complement; sums of two or more faces are normalized before scaling.
               if (avail == 1) {
                  index[ia] = ~nvn;
               } else {
                  index[ia] = nvn;
                  double d = 1.0D / Math.sqrt(nx * nx + ny * ny + nz * nz);
                  scale *= d;
               }

               result[3 * nvn] = (int)(scale * nx);
               result[3 * nvn + 1] = (int)(scale * ny);
               result[3 * nvn + 2] = (int)(scale * nz);
               ++nvn;
            }
         }

         return result;
      }
   }
}
