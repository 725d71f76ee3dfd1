/*
 * Reads a gzip-compressed WF3D scene in this order: a leading float version, a header with the bit
 * widths of positions and texture coordinates and a position range, the node tree, the routes, and
 * then per-node bulk data such as coordinates, index lists, keyframe values and textures. readNode
 * walks the tree recursively through readFieldValue, choosing how to read each field from the
 * static fieldLayouts table indexed by the node's type byte. readSceneNodes reads the bulk section
 * either on the calling thread or on a thread named after the URL file, which finds its scene and
 * stream in two tables under that name. Packed arrays share one bit reader, bitBuffer and
 * bitsLeft, which each array reader empties on return so the next plain read starts on a byte
 * boundary.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public class WF3DParser implements Runnable {
  // Per node type: field type in bits 2 and up, field flags in the low two bits.
  private static byte fieldLayouts[][];
  /**
   * Scenes and streams waiting for a background load, keyed by the URL file that also names the
   * thread; loadScene fills both before starting the thread, and run removes both once reading
   * ends.
   */
  private Hashtable pendingScenes;
  private Hashtable pendingStreams;
  /**
   * Set from the header in loadScene and used by readVec3Array, so it holds for the scene most
   * recently loaded.
   */
  private float positionScale;
  private Browser browser;
  /**
   * When set, textures met in the bulk section are queued and loaded only after all geometry has
   * been read.
   */
  private boolean skipTextures;
  /**
   * Nodes in the order their bulk records appear, cleared at the start of each bulk read.
   */
  public Vector orderedNodes;
  /**
   * Checked before each bulk record and each queued texture; when set, the stream is closed and
   * reading stops with scene.loading still true.
   */
  public boolean cancelled;
  /**
   * The current byte and the count of its bits not yet consumed by readBits, taken from the
   * highest bit down.
   */
  private int bitBuffer;
  private int bitsLeft;

  public WF3DParser(Browser browser) {
    pendingScenes = new Hashtable();
    pendingStreams = new Hashtable();
    skipTextures = false;
    orderedNodes = new Vector();
    cancelled = false;
    this.browser = browser;
  }

  /**
   * The thread's name is the URL file under which loadScene stored the scene and its open stream.
   * Exceptions are only printed, so the scene returned earlier stays in place.
   */
  public void run() {
    try {
      readSceneNodes((WF3DScene) pendingScenes.get(Thread.currentThread().getName()), (DataInputStream) pendingStreams.get(Thread.currentThread().getName()));
      pendingScenes.remove(Thread.currentThread().getName());
      pendingStreams.remove(Thread.currentThread().getName());
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Reads only the leading float of the gzip stream and returns it, or -1 when opening or reading
   * fails.
   */
  public float readVersion(URL url) {
    float version = -1F;
    InputStream in = null;
    try {
      DataInputStream stream = new DataInputStream(new GZIPInputStream(in = browser.openResource(url)));
      version = stream.readFloat();
      stream.close();
    } catch (Exception exception) {
      exception.printStackTrace();
      close(in);
    }
    return version;
  }

  private static void close(InputStream in) {
    try {
      if (in != null)
        in.close();
    } catch (Exception exception) {
    }
  }

  /**
   * Header, node tree and routes are read on the calling thread; with threaded set, the bulk
   * section continues on a new thread and the returned scene has loading set until it finishes.
   * Any exception here closes the resource and returns null.
   */
  public WF3DScene loadScene(URL url, boolean threaded, boolean deferTextures) {
    cancelled = false;
    skipTextures = deferTextures;
    // The root node is created here with the field count of layout 54; readNode fills this node
    // instead of making a new one when it meets type 54.
    WF3DScene scene = new WF3DScene("", fieldLayouts[54].length, browser, -1, -1);
    InputStream in = null;
    try {
      DataInputStream stream = new DataInputStream(new GZIPInputStream(in = browser.openResource(url), 2048));
      float version = stream.readFloat();
      // A negative version carries a link string, which is passed to the browser before the header
      // is read from the same stream.
      if (version < 0F)
      {
        String link = stream.readUTF();
        browser.openLink(new String[]{link}, new String[]{"target=__WF"});
      }
      else if (version < 4F) {
        System.err.println("WF3D file " + url.getFile() + " is older than version " + 4F + ". Update it in Wirefusion by using the Batch convert tool.");
        throw new RuntimeException();
      }
      scene.positionBits = stream.read();
      scene.texCoordBits = stream.read();
      // Both bit widths are single bytes. With positionBits 16 the divisor is (1 << 15) - 1 =
      // 32767, so a stored value of 32767 maps to the float read here.
      positionScale = stream.readFloat() / ((1 << scene.positionBits - 1) - 1);
      readNode(scene, stream, scene);
      readRoutes(scene, stream);
      // The viewpoint is field 3 of the root, which exists only once the tree has been read.
      scene.setViewpoint(scene.getNode(3));
      // Both maps are filled before the thread starts, so run finds its entries by the thread's
      // name.
      if (threaded) {
        scene.loading = true;
        pendingScenes.put(url.getFile(), scene);
        pendingStreams.put(url.getFile(), stream);
        (new Thread(this, url.getFile())).start();
      } else {
        readSceneNodes(scene, stream);
        stream.close();
      }
    } catch (Exception exception) {
      exception.printStackTrace();
      close(in);
      scene = null;
    }
    return scene;
  }

  /**
   * Reads a node name, a type byte, then one value per layout entry for that type. Returns null
   * for type 255 and on any read error, which is printed. node is the root to reuse for type 54,
   * and scene, when not null, holds the name table used for shared nodes.
   */
  public WF3DNode readNode(WF3DNode node, DataInputStream stream, WF3DScene scene) {
    try {
      String name = stream.readUTF();
      WF3DNode current = null;
      int type = stream.read();
      if ((type & 0xff) == 255) {
        return null;
      }
      int fieldCount = fieldLayouts[type].length;
      if (type == 54) {
        current = node;
        current.name = name;
      } else {
        node = current = new WF3DNode(name, type, fieldCount);
      }
      // A name not starting with "__" that is already in the table returns the earlier node, or a
      // USE instance of it, without reading any field data, so the stream holds only the name and
      // type byte for repeated nodes. The root's field 3 node is returned itself rather than as an
      // instance.
      if (scene != null && current.name.length() > 0 && !current.name.startsWith("__")) {
        WF3DNode existing;
        if ((existing = (WF3DNode) scene.fieldTable.get(current.name)) != null) {
          if (existing.equals(scene.getNode(3))) {
            return existing;
          } else {
            return existing.makeUSEInstance();
          }
        }
        scene.fieldTable.put(current.name, current);
      }
      for (int k = 0; k < fieldCount; k++) {
        Object value;
        // Each layout byte holds the field type above the two flag bits; types below 11 are single
        // values and higher ones arrays, as readFieldValue decides.
        int fieldType = fieldLayouts[type][k] >> 2;
        int fieldFlags = 0x3 & fieldLayouts[type][k];
        // Fields are read in index order, so boolean fields 2 and 10 are already set when fields 3
        // and 11 consult them to decide whether their index lists are expanded; fields 4 and 13
        // are always expanded.
        if (current.type == 21) {
          if (k == 3)
            value = readIndexArray(current.getBoolean(2), stream);
          else if (k == 4)
            value = readIndexArray(true, stream);
          else if (k == 11)
            value = readIndexArray(current.getBoolean(10), stream);
          else if (k == 13)
            value = readIndexArray(true, stream);
          else
            value = readFieldValue(fieldType, stream, scene);
        } else if (current.type == 10)
          value = readVec3Array(stream, scene);
        else if (current.type == 46)
          value = readVec2Array(stream, scene);
        else if (current.type == 11) {
          // Field 2 is laid out in rows of as many keys as field 1's float array has, and field 1
          // was read in an earlier step.
          if (k == 2)
            value = readStridedFloats(current.getFloatArray(1).length, stream, scene);
          else
            value = readFieldValue(fieldType, stream, scene);
        } else
          value = readFieldValue(fieldType, stream, scene);
        current.fields[k] = new WF3DField(null, current, fieldType, fieldFlags, k, value);
      }
      return current;
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    return null;
  }

  /**
   * Reads one record per node in scene.getInterpolators(); each record starts with a short index
   * into that list, or a negative short followed by a node name. What follows depends on the
   * node's type and goes straight into existing fields, so the order of reads here must match the
   * file exactly.
   */
  private void readSceneNodes(WF3DScene scene, DataInputStream stream) {
    Vector nodes = scene.getInterpolators();
    try {
      orderedNodes.removeAllElements();
      // The leading boolean is read and not used.
      stream.readBoolean();
      Vector textureQueue = new Vector();
      for (int i = 0; i < nodes.size(); i++) {
        if (cancelled) {
          stream.close();
          return;
        }
        short index;
        if ((index = stream.readShort()) < 0)
          orderedNodes.addElement(scene.getNode(stream.readUTF()));
        else {
          WF3DNode node = (WF3DNode) nodes.elementAt(index);
          orderedNodes.addElement(node);
          if (node.type == 39) {
            // Flag byte for a type 39 node: 255 skips the first group; bits 0 and 1 skip
            // coordinates and texture coordinates, bit 4 skips the second index group, and bits 2
            // and 3 skip single values inside it.
            int flags = stream.read();
            WF3DNode child = node.getNode(1);
            if (child.type == 21) {
              if (flags != 255) {
                if ((flags & 1) == 0)
                  child.getNode(1).getField(0).value = readVec3Array(stream, scene);
                child.getField(4).value = readIndexArray(true, stream);
                child.getField(13).value = readIndexArray(true, stream);
                if ((flags & 2) == 0)
                  child.getNode(6).getField(0).value = readVec2Array(stream, scene);
              }
              // Queue entries come in threes: an int array whose first element goes to
              // loadTextures, then two nodes. When textures are not deferred they are loaded at
              // once and the queue is emptied, so it holds at most one group.
              textureQueue.addElement(node.getNode(0).getNode(0).getIntArray(1));
              textureQueue.addElement(node.getNode(0).getNode(1));
              textureQueue.addElement(node.getNode(0).getNode(0).getNode(6));
              if (!skipTextures) {
                loadTextures(((int[]) textureQueue.elementAt(0))[0], (WF3DNode) textureQueue.elementAt(1));
                loadTextures(0, (WF3DNode) textureQueue.elementAt(2));
                textureQueue.removeAllElements();
              }
              if ((flags & 0x10) == 0) {
                child.getField(3).value = readIndexArray(child.getBoolean(2), stream);
                if ((flags & 4) == 0)
                  child.getNode(0).getField(0).value = readFieldValue(17, stream, scene);
                child.getField(11).value = readIndexArray(child.getBoolean(10), stream);
                if ((flags & 8) == 0)
                  child.getNode(5).getField(0).value = readFieldValue(21, stream, scene);
              }
              // Cleared after each type 39 node whose child is type 21 or 34.
              scene.getNode(5).getField(27).pending = false;
            } else if (child.type == 34) {
              if (flags != 255 && (flags & 1) == 0)
                child.getNode(1).getField(0).value = readVec3Array(stream, scene);
              if ((flags & 0x10) == 0 && (flags & 4) == 0)
                child.getNode(0).getField(0).value = readFieldValue(17, stream, scene);
              scene.getNode(5).getField(27).pending = false;
            }
          } else if (node.type == 11) {
            // Field 1 is read first, because its array length sets the key count used for field 2.
            node.getField(1).value = readFieldValue(node.getField(1).type, stream, scene);
            node.getField(2).value = readStridedFloats(node.getFloatArray(1).length, stream, scene);
          } else if (WF3DNode.isInterpolator(node.type)) {
            // Interpolators store field 2 before field 1 in the stream.
            node.getField(2).value = readFieldValue(node.getField(2).type, stream, scene);
            node.getField(1).value = readFieldValue(node.getField(1).type, stream, scene);
          }
        }
      }

      // Textures deferred above are loaded once all geometry is read.
      textureQueue.addElement(scene.getNode(5));
      // An int array entry is passed together with the node after it. That node is also reached on
      // the next step with 0, where loadTextures returns early if its target already holds primary
      // pixels. The root's field 5 node, appended last, is loaded with 0.
      for (int k = 0; k < textureQueue.size(); k++) {
        if (cancelled) {
          stream.close();
          return;
        }
        if (textureQueue.elementAt(k) instanceof int[])
          loadTextures(((int[]) textureQueue.elementAt(k))[0], (WF3DNode) textureQueue.elementAt(k + 1));
        else
          loadTextures(0, (WF3DNode) textureQueue.elementAt(k));
      }

      // loading is cleared only after a full pass; cancellation and errors leave it set.
      scene.loading = false;
      stream.close();
    } catch (Exception exception) {
      exception.printStackTrace();
      close(stream);
    }
  }

  /**
   * Loads up to two images named by string fields 3 and 4 of node and combines them into its image
   * field 0. Nothing changes when neither name yields an image or when the target already holds
   * primary pixels.
   */
  private void loadTextures(int i, WF3DNode node) {
    WF3DImg primary = null;
    WF3DImg secondary = null;
    if (node.getString(4) != null && node.getString(4).length() > 0)
      secondary = browser.loadImage(node.getString(4), false, 255);
    if (node.getString(3) != null && node.getString(3).length() > 0)
      primary = browser.loadImage(node.getString(3), false, i);
    if (primary == null && secondary == null)
      return;
    WF3DImg target;
    if ((target = node.getImage(0)).hasPrimaryPixels())
      return;
    // loadImage caches one image per URL for every texture naming it, so the layers are
    // combined in target and the loaded images stay as loaded.
    WF3DImg colour = primary == null ? secondary : primary;
    // With only field 4's image, the target takes that image's size but gets null primary pixels,
    // and its secondary pixels come from that image's primary pixels. With only field 3's image,
    // the secondary pixels are copied from that image's own secondary pixels.
    target.setPrimaryPixels(colour.getWidth(), colour.getHeight(), primary == null ? null : colour.getPrimaryPixels());
    if (secondary != null)
      target.setSecondaryPixels(secondary.getWidth(), secondary.getHeight(), secondary.getPrimaryPixels());
    else
      target.setSecondaryPixels(colour.getWidth(), colour.getHeight(), colour.getSecondaryPixels());
  }

  private void readRoutes(WF3DScene scene, DataInputStream stream)
          throws Exception {
    int i;
    // A count is followed by that many routes. Java evaluates arguments left to right, so each
    // route is read as source name, source field byte, target name, target field byte. A count of
    // zero or less adds none.
    for (i = stream.readInt(); --i >= 0; )
      scene.addRoute(scene.getNode(stream.readUTF()).getField(stream.read()), scene.getNode(stream.readUTF()).getField(stream.read()));

  }

  // Delta-encoded pairs; the bit widths may change every blockSize pairs.
  private Object readVec2Array(DataInputStream stream, WF3DScene scene)
          throws Exception {
    // A count below 2 yields an empty array and reads nothing more. The first pair is two full
    // ints scaled by f.
    int i = stream.readInt();
    float values[] = new float[i];
    if (i < 2)
      return new float[0];
    // With 12 texture coordinate bits, f is 1 / 2047, so a stored 2047 becomes 1.0.
    float f = 1.0F / ((1 << scene.texCoordBits - 1) - 1);
    values[0] = stream.readInt() * f;
    values[1] = stream.readInt() * f;
    int blockSize = 10;
    int bitsV = 0;
    int bitsU = 0;
    int remaining = 1;
    // remaining starts at 1, so a header comes before the first delta pair and then every 10
    // pairs. Each header holds, per axis, a flag bit and, if that bit is set, a 5-bit width plus
    // one (1 to 32). Unset widths carry over from the previous block; they start at 0, which reads
    // as a delta of 0.
    for (int k = 2; k < values.length; ) {
      if (--remaining == 0) {
        if (readBits(1, false, stream) != 0)
          bitsU = readBits(5, false, stream) + 1;
        if (readBits(1, false, stream) != 0)
          bitsV = readBits(5, false, stream) + 1;
        remaining = blockSize;
      }
      // Each value is the one two places back plus the signed delta, so u and v accumulate
      // separately.
      values[k] = values[k++ - 2] + readBits(bitsU, true, stream) * f;
      values[k] = values[k++ - 2] + readBits(bitsV, true, stream) * f;
    }

    bitsLeft = 0;
    bitBuffer = 0;
    return values;
  }

  // Delta-encoded triples; the bit widths may change every blockSize triples.
  private Object readVec3Array(DataInputStream stream, WF3DScene scene)
          throws Exception {
    int i = stream.readInt();
    float values[] = new float[i];
    if (i < 3) {
      return new float[0];
    }
    // The first triple is absolute, each coordinate positionBits wide and signed.
    values[0] = readBits(scene.positionBits, true, stream) * positionScale;
    values[1] = readBits(scene.positionBits, true, stream) * positionScale;
    values[2] = readBits(scene.positionBits, true, stream) * positionScale;
    int blockSize = 6;
    int bitsZ = 0;
    int bitsY = 0;
    int bitsX = 0;
    int remaining = 1;
    for (int l = 3; l < values.length; ) {
      // Headers come before the first triple and every 6 triples after it. Widths here are the
      // 5-bit value itself (0 to 31), so a width of 0 is possible and leaves that axis unchanged.
      if (--remaining == 0) {
        if (readBits(1, false, stream) != 0)
          bitsX = readBits(5, false, stream);
        if (readBits(1, false, stream) != 0)
          bitsY = readBits(5, false, stream);
        if (readBits(1, false, stream) != 0)
          bitsZ = readBits(5, false, stream);
        remaining = blockSize;
      }
      // Each coordinate adds its delta to the same coordinate of the previous triple; previous x
      // 0.5, positionScale 0.01 and a delta of -3 give 0.47.
      values[l] = values[l++ - 3] + positionScale * readBits(bitsX, true, stream);
      values[l] = values[l++ - 3] + positionScale * readBits(bitsY, true, stream);
      values[l] = values[l++ - 3] + positionScale * readBits(bitsZ, true, stream);
    }

    bitsLeft = 0;
    bitBuffer = 0;
    return values;
  }

  /**
   * Reads keyCount values per row into a column-major array, where value k + key * rows is key
   * number key of row k. A count below 3 yields an empty array without reading the scale.
   */
  private Object readStridedFloats(int keyCount, DataInputStream stream, WF3DScene scene)
          throws Exception {
    int count = stream.readInt();
    float values[] = new float[count];
    if (count < 3)
      return new float[0];
    // The scale is stored with the array rather than taken from the header, but it is divided like
    // positionScale.
    float f = stream.readFloat() / ((1 << scene.positionBits - 1) - 1);
    int rows = values.length / keyCount;
    // Each row holds an absolute first value, a 5-bit delta width, then keyCount - 1 signed
    // deltas. With count 6 and keyCount 3, rows is 2; row 0 fills 0, 2 and 4, and row 1 fills 1, 3
    // and 5.
    for (int k = 0; k < rows; k++) {
      values[k] = readBits(scene.positionBits, true, stream) * f;
      int bits = readBits(5, false, stream);
      for (int key = 1; key < keyCount; key++)
        values[k + key * rows] = values[k + (key - 1) * rows] + readBits(bits, true, stream) * f;

    }

    bitsLeft = 0;
    bitBuffer = 0;
    return values;
  }

  // With triangles set, three stored indices are expanded into four entries ending in -1.
  private Object readIndexArray(boolean triangles, DataInputStream stream)
          throws Exception {
    // A count of zero yields an empty array. The first index is 16 bits unsigned; later ones are
    // signed deltas from the previous index, with a width header before the first delta and every
    // 9 after it.
    int i = stream.readInt();
    int stored = i;
    // Only three of every four entries are stored; with count 8, six indices are read.
    if (triangles)
      stored = (i / 4) * 3;
    int values[] = new int[i];
    if (i <= 0)
      return values;
    int blockSize = 9;
    values[0] = readBits(16, false, stream);
    int bits = 0;
    int remaining = 1;
    for (int l = 1; l < stored; ) {
      if (--remaining == 0) {
        if (readBits(1, false, stream) != 0)
          bits = readBits(5, false, stream);
        remaining = blockSize;
      }
      values[l] = values[l - 1] + readBits(bits, true, stream);
      l++;
    }

    if (triangles) {
      // Expands from the end, so each write lands at or above an index still to be read. With
      // count 8, positions 7 and 3 get -1, positions 6 to 4 take stored 5 to 3, and 2 to 0 keep
      // their values. The count is expected to be a multiple of four.
      for (int pos = values.length; pos > 0; ) {
        values[--pos] = -1;
        values[--pos] = values[--stored];
        values[--pos] = values[--stored];
        values[--pos] = values[--stored];
      }

    }
    bitsLeft = 0;
    bitBuffer = 0;
    return values;
  }

  private Object readFieldValue(int i, DataInputStream stream, WF3DScene scene)
          throws Exception {
    int baseType;
    int count;
    // Each type from 11 up is an array of type i - 11 whose length comes first as an int.
    if (i < 11) {
      count = 1;
      baseType = i;
    } else {
      count = stream.readInt();
      baseType = i - 11;
    }
    if (baseType == 0) {
      boolean bools[] = new boolean[count];
      for (int n = 0; n < count; n++)
        bools[n] = stream.readBoolean();

      return bools;
    }
    if (baseType == 1) {
      String strings[] = new String[count];
      for (int n = 0; n < count; n++)
        strings[n] = stream.readUTF();

      return strings;
    }
    if (baseType == 2 || baseType == 6) {
      int ints[] = new int[count];
      for (int n = 0; n < count; n++)
        ints[n] = stream.readInt();

      return ints;
    }
    if (baseType == 3) {
      WF3DNode nodes[] = new WF3DNode[count];
      for (int n = 0; n < count; n++)
        nodes[n] = readNode(null, stream, scene);

      return nodes;
    }
    // An image field reads no bytes; an empty image is returned for loadTextures to fill.
    if (baseType == 4)
      return new WF3DImg();
    if (baseType == 5 || baseType == 7 || baseType == 9 || baseType == 10) {
      // Single float types have fixed lengths: type 5 reads 4 floats, 10 reads 3, 9 reads 2 and 7
      // reads one. Their array forms take the count from the stream.
      if (i == 5)
        count = 4;
      if (i == 10)
        count = 3;
      if (i == 9)
        count = 2;
      float floats[] = new float[count];
      for (int n = 0; n < count; n++)
        floats[n] = stream.readFloat();

      return floats;
    }
    // Type 8 reads one double. Types without a case read nothing and yield null.
    if (baseType == 8) {
      double doubles[] = new double[1];
      doubles[0] = stream.readDouble();
      return doubles;
    } else {
      return null;
    }
  }

  // Reads count bits, most significant first; sign-extends the result when signed is set.
  private int readBits(int count, boolean signed, DataInputStream stream)
          throws Exception {
    int remaining = count;
    int result = 0;
    while (remaining > 0) {
      if (bitsLeft == 0) {
        bitBuffer = stream.read();
        bitsLeft = 8;
      }
      // Takes bit bitsLeft - 1 of the current byte, the highest one not yet used, and fetches a
      // new byte when the last one is spent.
      result = (result << 1) + (bitBuffer >> bitsLeft - 1 & 1);
      bitsLeft--;
      remaining--;
    }
    // Shifting left and then arithmetically right by 32 - count copies the top bit, so count 5
    // with bits 11110 (30) gives -2. A count of 0 returns 0.
    if (signed)
      return result << 32 - count >> 32 - count;
    return result;
  }

  static {
    // One layout per type byte, in 65 slots, with types not listed left null. Elements of arrays
    // made with new byte[n] and not assigned stay 0, which is field type 0 with no flags: a single
    // boolean.
    fieldLayouts = new byte[65][];
    byte type0Layout[] = new byte[8];
    type0Layout[0] = 59;
    type0Layout[1] = 7;
    type0Layout[2] = 51;
    type0Layout[3] = 51;
    type0Layout[4] = 40;
    type0Layout[5] = 40;
    type0Layout[7] = 8;
    fieldLayouts[0] = type0Layout;
    fieldLayouts[1] = new byte[]{15, 15, 15};
    fieldLayouts[3] = new byte[]{75, 71, 51, 51, 51, 51, 51, 51, 75, 71, 3};
    fieldLayouts[6] = new byte[]{59, 3, 40, 40, 12, 34};
    fieldLayouts[7] = new byte[]{71};
    fieldLayouts[8] = new byte[]{29, 75, 71, 26};
    fieldLayouts[10] = new byte[]{87};
    fieldLayouts[11] = new byte[]{29, 75, 87, 86};
    fieldLayouts[14] = new byte[]{31, 27, 43, 31, 3};
    fieldLayouts[17] = new byte[]{27, 7, 31, 3};
    fieldLayouts[19] = new byte[]{59, 40, 40};
    byte type20Layout[] = new byte[5];
    type20Layout[0] = 19;
    type20Layout[3] = 51;
    type20Layout[4] = 51;
    fieldLayouts[20] = type20Layout;
    byte type21Layout[] = new byte[18];
    type21Layout[0] = 15;
    type21Layout[1] = 15;
    type21Layout[3] = 52;
    type21Layout[4] = 52;
    type21Layout[5] = 15;
    type21Layout[6] = 15;
    type21Layout[9] = 28;
    type21Layout[11] = 52;
    type21Layout[13] = 52;
    type21Layout[14] = 84;
    type21Layout[15] = 52;
    type21Layout[16] = 52;
    type21Layout[17] = 11;
    fieldLayouts[21] = type21Layout;
    fieldLayouts[24] = new byte[]{59, 40, 72};
    fieldLayouts[25] = new byte[]{31, 27, 27, 27, 31, 31, 15, 31, 11};
    fieldLayouts[27] = new byte[]{75, 3, 31, 51, 31, 3, 52};
    fieldLayouts[28] = new byte[]{87};
    fieldLayouts[29] = new byte[]{29, 75, 87, 86};
    fieldLayouts[30] = new byte[]{29, 75, 67, 22};
    fieldLayouts[33] = new byte[]{31, 43, 27, 31, 43, 3, 31};
    fieldLayouts[34] = new byte[]{15, 15};
    fieldLayouts[35] = new byte[]{29, 75, 87, 42};
    fieldLayouts[37] = new byte[]{29, 75, 75, 30};
    byte type39Layout[] = new byte[6];
    type39Layout[0] = 15;
    type39Layout[1] = 15;
    type39Layout[2] = 40;
    type39Layout[3] = 40;
    type39Layout[4] = 8;
    fieldLayouts[39] = type39Layout;
    fieldLayouts[44] = new byte[]{59, 11};
    fieldLayouts[46] = new byte[]{83};
    fieldLayouts[47] = new byte[]{39, 31, 39, 39};
    fieldLayouts[48] = new byte[]{35, 3, 3, 35, 35, 34, 30, 2, 34, 8};
    fieldLayouts[49] = new byte[]{3, 42, 42, 38, 2, 2, 34, 8};
    fieldLayouts[50] = new byte[]{43, 59, 23, 43, 23, 43, 40, 40};
    fieldLayouts[51] = new byte[]{31, 3, 23, 43, 4, 34, 3, 3, 31, 31, 31, 31, 31, 31, 31, 3, 31};
    fieldLayouts[54] = new byte[]{15, 15, 15, 15, 15, 15, 31, 31, 31, 8, 3, 3, 31, 31, 31, 59};
    byte type55Layout[] = new byte[5];
    type55Layout[0] = 19;
    type55Layout[3] = 51;
    type55Layout[4] = 51;
    fieldLayouts[55] = type55Layout;
    byte type56Layout[] = new byte[28];
    type56Layout[0] = 19;
    type56Layout[3] = 51;
    type56Layout[4] = 51;
    type56Layout[5] = 3;
    type56Layout[6] = 3;
    type56Layout[7] = 72;
    type56Layout[9] = 8;
    type56Layout[10] = 8;
    type56Layout[11] = 8;
    type56Layout[14] = 24;
    type56Layout[17] = 24;
    type56Layout[19] = 28;
    type56Layout[20] = 8;
    type56Layout[21] = 28;
    type56Layout[22] = 28;
    type56Layout[23] = 28;
    type56Layout[24] = 28;
    type56Layout[25] = 28;
    type56Layout[26] = 28;
    type56Layout[27] = 12;
    fieldLayouts[56] = type56Layout;
    fieldLayouts[57] = new byte[]{29, 75, 75, 30};
    fieldLayouts[58] = new byte[]{1, 2, 2, 2};
    fieldLayouts[59] = new byte[]{1, 1, 29, 75, 47, 2};
    fieldLayouts[60] = new byte[]{1, 3};
    fieldLayouts[61] = new byte[]{33, 2};
    fieldLayouts[62] = new byte[]{1, 1, 29, 75, 55, 10};
    fieldLayouts[63] = new byte[]{1, 11, 10};
    fieldLayouts[64] = new byte[]{1, 34};
  }
}
