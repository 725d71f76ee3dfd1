import java.awt.Rectangle;
import java.util.Vector;

public class WF3DRender extends Renderer {
	/**
	 * Frame drawn by the non-depthOnly pass at buffer size, which is twice the viewport per side
	 * in hi-res mode; render composites it onto the caller's surface, and a zero entry means
	 * nothing was drawn there.
	 */
	private int[] colorBuffer;
	/**
	 * Viewport-sized target of the depthOnly pass; render draws into it before the hi-res doubling
	 * and copies it nowhere, so what that pass leaves behind is the pick result in scene.
	 */
	private int[] auxBuffer;
	/**
	 * Buffer that renderFrame is currently filling; every rasterizer writes through this field and
	 * depthBuffer, so both have width * height entries during a frame.
	 */
	private int[] frameBuffer;
	/**
	 * One entry per pixel, where larger means nearer: stored values are 16383 times the vertex
	 * scale -64 * focalLength / z, which grows as z approaches zero from below, and the cleared
	 * value 0 is farthest. A pixel covered only by translucent surfaces stores the bitwise inverse
	 * of its nearest depth, a negative number, so any later surface passes the depth test there.
	 */
	private int[] depthBuffer;

	/**
	 * Holds runs of entries: the lights active at a deferred type-39 node, followed by that node.
	 * renderFrame replays the runs after the main traversal and then empties the vector.
	 */
	private Vector deferredNodes = new Vector();

	/**
	 * Per-point cache for the current mesh, indexed by the low 16 bits of a coordinate index; its
	 * transformed flag lets a corner shared by several faces be projected only once per drawMesh
	 * call.
	 */
	private WF3DVertex[] vertices;
	/**
	 * u,v pairs from Renderer.transformTexCoords, read at twice the low 16 bits of a texture
	 * coordinate index.
	 */
	private float[] texCoords;
	/**
	 * Working polygon: slots 0 to 2 receive a face's corners, clipPolygon works on the array in
	 * place and returns how many slots it leaves filled, and drawWireframe uses slots 16 and 17 as
	 * line endpoints. The constructor fills every slot, so nothing is allocated per face.
	 */
	private WF3DVertex[] scratchVertices = new WF3DVertex[48];
	/**
	 * Row 0 is the material row (emissive, base color, diffuse or per-pixel color, normal x and y,
	 * specular exponent, specular threshold, light count); rows 1 to lightCount - 1 hold a light's
	 * direction times 16384, its diffuse color, its specular color and a halfway-vector factor.
	 * The 20 rows match the cap of 20 on lightNodes.
	 */
	private int[][] lightData;
	/**
	 * Per face, true when the face turns away from the eye; computeFaceFacing writes it before any
	 * face loop reads it.
	 */
	private boolean[] faceBack;
	/**
	 * Slot 0 is never filled, so the light in slot i lines up with row i of lightData.
	 */
	private WF3DNode[] lightNodes;
	/**
	 * Upper 3x3 of modelView with each column divided by its length, applied to normals so that a
	 * scaled node still gets unit-length normals.
	 */
	private float[] lightMatrix;
	/**
	 * Camera matrix times the node matrix, with the translation in entries 3, 7 and 11; the code
	 * reads the result of each WF3DM.transform call from entries 12 to 14 straight after the call.
	 */
	private float[] modelView;
	/**
	 * Replaced from scene.getViewpointMatrix at the start of every renderFrame.
	 */
	private float[] cameraMatrix;
	/**
	 * Scratch for the inverted model-view matrix in computeFaceFacing and for each light's matrix
	 * in setupLights.
	 */
	private float[] tempMatrix;
	/**
	 * Number of filled slots in lightNodes counting the unused slot 0, so 1 means no lights;
	 * traverse and collectLights stop adding lights at 20.
	 */
	private int lightCount;
	// x/y hold the minimum and width/height the maximum of the touched screen area
	private Rectangle clipRect;
	/**
	 * Scene being drawn; most settings are read from its node 5, and the pick result is written
	 * back into it.
	 */
	private WF3DScene scene;

	/**
	 * Size of the drawing buffers, which is the viewport size doubled in hi-res mode.
	 */
	private int width;
	private int height;
	/**
	 * Mouse position relative to the viewport in buffer pixels, doubled along with the buffer in
	 * hi-res mode.
	 */
	private int pickX;
	private int pickY;
	/**
	 * Largest depth found at the pick pixel this frame; a span point replaces the pick result only
	 * when it is nearer than this.
	 */
	private float pickDepth;

	/**
	 * Distance in pixels from the eye to the image plane, set from the field of view each frame.
	 */
	private float focalLength;
	private boolean hiRes;
	/**
	 * Texel-per-pixel limits for mip levels 0, 1 and 2, read from node 5 of the scene each frame.
	 */
	private float[] levelThresholds;
	/**
	 * One counter per edge, indexed by the upper 16 bits of a coordinate index entry; an odd value
	 * marks an edge to antialias or outline.
	 */
	private int[] edgeParity;

	/**
	 * Creates all 48 scratch vertices and the fixed-size light tables once, so drawing never
	 * allocates them.
	 */
	public WF3DRender() {
		for (int scratchIdx = 0; scratchIdx < scratchVertices.length; scratchIdx++)
			scratchVertices[scratchIdx] = new WF3DVertex();

		lightData = new int[20][10];
		lightNodes = new WF3DNode[20];
		lightMatrix = new float[16];
		modelView = new float[16];
		cameraMatrix = new float[16];
		tempMatrix = new float[16];
		clipRect = new Rectangle();
	}

	/**
	 * Renders scene into the viewport of surface, a buffer stride ints wide and surfH rows high.
	 * In hi-res mode the frame is drawn at twice the size and box-filtered down. The mouse
	 * position selects the pixel whose nearest surface is recorded in scene.pickedNode and
	 * scene.cornerBuffer.
	 */
	public void render(WF3DScene scene, int[] surface, int stride, int surfH, Rectangle viewport, boolean hiResMode,
			boolean depthOnly, int mouseX, int mouseY) {
		this.scene = scene;
		width = viewport.width;
		height = viewport.height;
		hiRes = hiResMode;
		// The pick position is made relative to the viewport so that it indexes the buffer
		// directly.
		pickX = mouseX - viewport.x;
		pickY = mouseY - viewport.y;

		// The depthOnly pass draws at viewport size, before the doubling below; it still updates
		// scene.pickedNode and scene.cornerBuffer.
		if (depthOnly) {
			auxBuffer = WF3DM.prepareArray(auxBuffer, width * height, 0);
			renderFrame(auxBuffer);
		}

		// Doubling after the depthOnly pass means the hi-res frame, its pick position and every
		// later index use twice the viewport size.
		if (hiResMode) {
			width *= 2;
			height *= 2;
			pickX *= 2;
			pickY *= 2;
		}

		if (!depthOnly) {
			// The minimum corner starts at the far edge and the maximum at 0, so the first
			// expandClip call sets both; if nothing is drawn the rectangle stays empty and no row
			// is copied below.
			clipRect.setBounds(width, height, 0, 0);
			colorBuffer = WF3DM.prepareArray(colorBuffer, width * height, 0);
			renderFrame(colorBuffer);

			// Halving rounds up so that the area still covers every 2x2 block holding a drawn
			// pixel; a maximum x of 201 becomes 101.
			if (hiResMode)
				clipRect.setBounds(clipRect.x + 1 >> 1, clipRect.y + 1 >> 1, clipRect.width + 1 >> 1,
						clipRect.height + 1 >> 1);

			// expandClip records one pixel beyond each drawn point, so the bounds are clamped back
			// into the viewport here.
			if (clipRect.x < 0)
				clipRect.x = 0;
			if (clipRect.y < 0)
				clipRect.y = 0;
			if (clipRect.width > viewport.width)
				clipRect.width = viewport.width;
			if (clipRect.height > viewport.height)
				clipRect.height = viewport.height;
		} else
			clipRect.setBounds(0, 0, width + 1 >> 1, height + 1 >> 1);

		if (hiResMode) {
			// average each 2x2 block of the double-size buffer onto the surface
			for (int row = Math.max(clipRect.y, -viewport.y); row < Math.min(clipRect.height, viewport.height)
					&& row + viewport.y < surfH; row++) {
				// srcIdx counts half-resolution columns on rows 2 * viewport.width wide, so
				// doubling it lands on a block's top-left pixel: with a viewport 100 wide, column
				// 3 of row 1 gives 203, and 406 is column 6 of buffer row 2.
				int srcIdx = Math.max(clipRect.x, -viewport.x) + row * 2 * viewport.width;
				// The end is also capped at stride - viewport.x, so a row never writes past the
				// right edge of the surface.
				int srcEnd = Math.min(clipRect.width, stride - viewport.x) + row * 2 * viewport.width;
				int dstIdx = Math.max(0, clipRect.x + viewport.x) + (row + viewport.y) * stride;
				while (srcIdx < srcEnd) {
					int background = surface[dstIdx];
					int pixA = colorBuffer[2 * srcIdx];
					int pixB = colorBuffer[2 * srcIdx + 1];
					int pixC = colorBuffer[2 * srcIdx + width];
					int pixD = colorBuffer[2 * srcIdx + width + 1];

					// Each sample is resolved against the current surface pixel first: alpha 255
					// keeps the sample, alpha 0 (nothing drawn) takes the background, and any
					// other alpha is blended over it.
					if (pixA >> 24 != -1)
						pixA = pixA >> 24 == 0 ? background : WF3DM.blend(pixA >>> 24, pixA, background);

					if (pixB >> 24 != -1)
						pixB = pixB >> 24 == 0 ? background : WF3DM.blend(pixB >>> 24, pixB, background);

					if (pixC >> 24 != -1)
						pixC = pixC >> 24 == 0 ? background : WF3DM.blend(pixC >>> 24, pixC, background);

					if (pixD >> 24 != -1)
						pixD = pixD >> 24 == 0 ? background : WF3DM.blend(pixD >>> 24, pixD, background);

					// Approximate average of four samples in one int: the masks clear low bits of
					// green and red before each addition, so the carry out of the channel below
					// lands in a cleared bit instead of the next channel's value, and the shift by
					// 2 divides by four. The alpha byte ends up 0 and green and red lose a little
					// precision.
					surface[dstIdx] = ((pixA & 0xfefeff) + (pixB & 0xfefeff) & 0x1fdfdff)
							+ ((pixC & 0xfefeff) + (pixD & 0xfefeff) & 0x1fdfdff) >> 2;
					srcIdx++;
					dstIdx++;
				}
			}

			return;
		}

		for (int row = Math.max(clipRect.y, -viewport.y); row < Math.min(clipRect.height, viewport.height)
				&& row + viewport.y < surfH; row++) {
			int srcIdx = Math.max(clipRect.x, -viewport.x) + row * viewport.width;
			int srcEnd = Math.min(clipRect.width, stride - viewport.x) + row * viewport.width;
			int dstIdx = Math.max(0, clipRect.x + viewport.x) + (row + viewport.y) * stride;
			while (srcIdx < srcEnd) {
				int pixel;
				// A zero entry was never drawn, so the surface keeps its pixel.
				if ((pixel = colorBuffer[srcIdx]) != 0)
					surface[dstIdx] = pixel >> 24 == -1 ? pixel : WF3DM.blend(pixel >>> 24, pixel, surface[dstIdx]);
				srcIdx++;
				dstIdx++;
			}
		}
	}

	/**
	 * Draws one frame into buffer at width x height: clears depth, readies the shadow map, sets
	 * the focal length and lights, walks the tree, then draws the deferred translucent nodes with
	 * the lights recorded for each.
	 */
	protected void renderFrame(int[] buffer) {
		frameBuffer = buffer;
		// pickedNode stays null unless something is drawn under the pick position.
		scene.pickedNode = null;
		// Zero is the cleared depth, so the first surface drawn under the pick pixel always
		// replaces it.
		pickDepth = 0.0F;
		levelThresholds = scene.getNode(5).getFloatArray(7);
		// Zero is the farthest depth, so the first surface at any pixel passes the depth test.
		depthBuffer = WF3DM.prepareArray(depthBuffer, width * height, 0);

		// With bool 18 of node 5 set, the plane and shadow map of the "_SP" group are prepared
		// before anything is drawn, because renderShadow writes into that map while each mesh is
		// drawn.
		if (scene.getNode(5).getBoolean(18)) {
			WF3DNode shadowGroup = scene.getNode("_SP");
			// + binds tighter than <<, so int 20 = 3 gives a 256 x 256 map.
			int mapRes = 1 << scene.getNode(5).getInt(20) + 5;
			// Index 7 is the y translation, so the plane sits at minus float 25 along y relative
			// to the group's parent.
			shadowGroup.matrix[7] = -scene.getNode(5).getFloat(25);

			WF3DImg shadowImage = shadowGroup.getNode(0).getNode(1).getImage(0);
			float[] shadowVertices = shadowGroup.getNode(1).getNode(1).getFloatArray(0);
			float halfSize = scene.getNode(5).getFloat(26) / 2.0F;
			// The plane's square is resized from float 26: the x values of its vertices 2, 3, 6
			// and 7 become plus or minus half of it here, and their z values below.
			shadowVertices[18] = halfSize;
			shadowVertices[6] = halfSize;
			shadowVertices[9] = shadowVertices[21] = -halfSize;
			float halfDepth = scene.getNode(5).getFloat(26) / 2.0F;
			shadowVertices[11] = halfDepth;
			shadowVertices[8] = halfDepth;
			shadowVertices[20] = shadowVertices[23] = -halfDepth;

			// An existing map of the right width is reused, and cleared unless field 27 is
			// pending, in which case it keeps its contents; otherwise a new one is made. Both have
			// mapRes + 1 rows, the last being scratch space for the blur in drawMesh.
			if (shadowImage.hasSecondaryPixels() && shadowImage.getWidth() == mapRes) {
				if (!scene.getNode(5).getField(27).pending)
					WF3DM.prepareArray(shadowImage.getSecondaryPixels(), mapRes * (mapRes + 1), 0);
			} else
				shadowImage.setSecondaryPixels(mapRes, mapRes, new int[mapRes * (mapRes + 1)]);
		}

		float fieldOfView = scene.getNode(3).getFloat(0);
		// Half the larger buffer side divided by tan(fov / 2); a 400 x 300 buffer at 1 radian
		// gives 200 / 0.5463, about 366.
		focalLength = (float) (Math.max(width, height) / Math.tan(fieldOfView / 2.0F)) / 2.0F;
		cameraMatrix = scene.getViewpointMatrix();
		// Row 0 of lightData is the material row, so light slots start at 1.
		lightCount = 1;

		// Node 4 with bool 4 set takes slot 1, which setupLights then points along the view axis.
		if (scene.getNode(4).getBoolean(4))
			lightNodes[lightCount++] = scene.getNode(4);

		// collectLights adds qualifying type-33 nodes from the whole tree first, so they reach
		// every mesh; traverse then adds type-14 children only for their parent's subtree.
		collectLights(scene);
		traverse(scene);

		// deferred entries are the active lights followed by the transparent shape they apply to
		for (int deferredIdx = 0; deferredIdx < deferredNodes.size(); deferredIdx++) {
			lightCount = 1;

			// The inner loop advances deferredIdx past a run of lights, so after drawMesh the
			// outer increment lands on the first entry of the next run; every run traverse writes
			// ends with a type-39 node.
			while (((WF3DNode) deferredNodes.elementAt(deferredIdx)).type != 39) {
				lightNodes[lightCount++] = (WF3DNode) deferredNodes.elementAt(deferredIdx++);
			}

			drawMesh((WF3DNode) deferredNodes.elementAt(deferredIdx));
		}

		// Emptied so the next frame starts with no deferred entries.
		deferredNodes.removeAllElements();
	}

	/**
	 * Recursively draws the subtree at node: type-44 and type-24 nodes walk one chosen child,
	 * other nodes add their lit type-14 children as lights for the subtree, and type-39 nodes are
	 * drawn or deferred after their children.
	 */
	protected void traverse(WF3DNode node) {
		WF3DNode[] children = node.getChildren();
		if (node.type == 44) {
			// Int 1 selects the one child to walk; any value outside the children, including a
			// negative one, draws nothing.
			if (node.getInt(1) >= 0 && node.getInt(1) < node.getChildren().length)
				traverse(node.getChildren()[node.getInt(1)]);

			return;
		} else if (node.type == 24) {
			// The node's float array 1 point is carried through the camera and node matrices to
			// measure its distance from the eye.
			WF3DM.multiply(cameraMatrix, node.matrix, modelView);
			float[] camPos = node.getFloatArray(1);
			WF3DM.transform(camPos[0], camPos[1], camPos[2], modelView, true);
			float camDist = WF3DM.length(modelView[12], modelView[13], modelView[14]);
			// Float array 2 holds distance limits; the loop stops at the highest index whose limit
			// is below the distance, and the child at that index + 1 is walked. With limits {10,
			// 50}, distance 60 picks child 2, 30 picks child 1, and 5 runs past index 0 and picks
			// child 0.
			int levelIdx = node.getFloatArray(2).length;

			while (--levelIdx >= 0 && camDist <= node.getFloatArray(2)[levelIdx]) {
			}

			if (levelIdx >= 0)
				traverse(node.getChildren()[levelIdx + 1]);
			else if (node.getChildren().length > 0)
				traverse(node.getChildren()[0]);

			return;
		} else {
			// Lights added for this node are counted so that they can be removed once the subtree
			// is done.
			int pushedLights = 0;

			for (int chIdx = 0; chIdx < children.length; chIdx++) {
				// Enabled type-14 children are added before any child is walked, so they light
				// their siblings as well as their own subtree, up to the cap of 20.
				if (children[chIdx].type == 14 && lightCount < 20
						&& children[chIdx].getBoolean(4)) {
					lightNodes[lightCount++] = children[chIdx];
					pushedLights++;
				}
			}

			for (int chIdx = 0; chIdx < children.length; chIdx++) {
				traverse(children[chIdx]);
			}

			// Type-39 nodes are handled after their children, and only with bool 5 set. "_SP" is
			// deferred without lights while shadows are on, so every other mesh has written into
			// its map before it is drawn. Other nodes with appearance float 5 of 0 or less are
			// drawn at once, those between 0 and 1 are deferred with the current lights, and those
			// of 1 or more are not drawn.
			if (node.type == 39) {
				WF3DNode appearance = node.getNode(0).getNode(0);
				if (node.getBoolean(5))
					if (node.name.equals("_SP")) {
						if (scene.getNode(5).getBoolean(18))
							deferredNodes.addElement(node);
					} else if (appearance.getFloat(5) > 0.0F) {
						if (appearance.getFloat(5) < 1.0D) {
							for (int li = 1; li < lightCount; li++)
								deferredNodes.addElement(lightNodes[li]);

							deferredNodes.addElement(node);
						}
					} else
						drawMesh(node);
			}

			// Removes this node's lights so the node's siblings do not receive them.
			lightCount -= pushedLights;
		}
	}

	/**
	 * Draws one type-39 node: reads its material, picks the drawing mode, draws points, lines,
	 * triangles or wireframe, blurs the shadow map when the node is the shadow plane, and finally
	 * casts the node into the shadow map.
	 */
	protected void drawMesh(WF3DNode node) {
		WF3DNode coord = node.getNode(1);
		// Only these coordinate node types are drawn: 34 as points, 22 as lines and 21 as faces.
		if (coord.type != 34 && coord.type != 22 && coord.type != 21)
			return;
		WF3DM.multiply(cameraMatrix, node.matrix, modelView);
		WF3DNode colourNode = node.getNode(0).getNode(0);
		int diffuseColor = colourNode.getInt(1);
		int emissiveColor = colourNode.getInt(3);
		int specularColor = colourNode.getInt(2);
		// Material floats in 0..1 become 0..255; float 7 is read as a percentage, so 50 gives a
		// textureBlend of 127.
		int ambient = (int) (255.0F * colourNode.getFloat(0));
		int shininess = (int) (255.0F * colourNode.getFloat(4));
		int textureBlend = (int) (255.0F * colourNode.getFloat(7)) / 100;
		// 255 is opaque; float 5 is subtracted from 1, so 0.25 gives 191.
		int opacity = (int) (255.0F * (1.0F - colourNode.getFloat(5)));
		int appMode = colourNode.getInt(8);
		// Mode 0 takes the scene default from int 10 of node 5.
		if (appMode == 0)
			appMode = scene.getNode(5).getInt(10);

		// && binds tighter than ||. The override applies when dirtyFlag is set, or when both bool
		// 12 and animating are set, and only when int 11 is non-zero.
		if ((scene.dirtyFlag || scene.getNode(5).getBoolean(12) && scene.animating)
				&& scene.getNode(5).getInt(11) != 0)
			appMode = scene.getNode(5).getInt(11);

		// The node's own image is used if it has primary pixels, otherwise image 0 of node 5.
		WF3DImg envMap = colourNode.getNode(6).getImage(0);
		if (!envMap.hasPrimaryPixels())
			envMap = scene.getNode(5).getImage(0);

		// Mode 4 needs environment pixels, so without usable ones it falls back to mode 1.
		if (appMode == 4
				&& (envMap.getPrimaryPixels() == null || envMap.getWidth() == 0
						|| envMap.getHeight() == 0))
			appMode = 1;

		int[] colors = coord.getNode(0).getIntArray(0);
		float[] points = coord.getNode(1).getFloatArray(0);
		if (coord.type == 34) {
			int pointIdx = 0;

			// Each point is projected on its own; a point with z above 0 is behind the eye and
			// skipped, but pointIdx still advances so colors stay matched to points.
			for (int pi = 0; pi < points.length; pi += 3) {
				WF3DM.transform(points[pi], points[pi + 1], points[pi + 2], modelView, true);

				if (!(modelView[14] > 0.0F)) {
					// 64 * focalLength / -z projects into 1/64-pixel units; with focalLength 366,
					// z = -10 and x = 1 the scale is 2342, so the point lands at (2342 + 400 * 32)
					// >> 6 = 236 in a buffer 400 wide, 36 pixels right of centre.
					float scale = -64.0F * focalLength / modelView[14];
					int projX = (int) (modelView[12] * scale) + (width << 5) >> 6;
					int projY = -(int) (modelView[13] * scale) + (height << 5) >> 6;
					int zDepth = (int) (16383.0F * scale);

					if (projX >= 0 && projX < width && projY >= 0 && projY < height) {
						expandClip(projX, projY);
						int bufIdx = projX + projY * width;
						// A point without its own color entry takes the emissive color.
						int pointColor = emissiveColor;

						if (pointIdx < colors.length)
							pointColor = colors[pointIdx];

						if (zDepth > depthBuffer[bufIdx]) {
							// Points are always written opaque.
							frameBuffer[bufIdx] = pointColor | 0xFF000000;
							depthBuffer[bufIdx] = zDepth;
						}
					}
				}

				pointIdx++;
			}

			return;
		}

		boolean colorPerVertex = coord.getBoolean(2);
		int[] colorIndices = coord.getIntArray(3);
		int[] coordIndices = coord.getIntArray(4);

		// Per-vertex colors without their own index list reuse the coordinate indices.
		if (colorIndices.length == 0 && colorPerVertex)
			colorIndices = coordIndices;

		// Faces are read as groups of 4 index entries, so no points or fewer than 3 entries leave
		// nothing to draw.
		if (points.length == 0 || coordIndices.length < 3)
			return;

		if (coord.type == 22) {
			drawLines(node, points, coordIndices, emissiveColor);
			return;
		}

		boolean ccw = coord.getBoolean(7);
		boolean solid = coord.getBoolean(12);
		int[] texCoordIndices = coord.getIntArray(13);

		// Texture coordinates share the coordinate indices when they have no list of their own.
		if (texCoordIndices.length == 0)
			texCoordIndices = coordIndices;

		WF3DImg texture = node.getNode(0).getNode(1).getImage(0);

		if (!texture.hasPrimaryPixels() && !texture.hasSecondaryPixels())
			texture = null;
		else if (texture.getWidth() <= 0 || texture.getHeight() <= 0)
			texture = null;

		// Shininess sets how often computeLighting squares the specular term: level = 7 -
		// floor(log2 shininess), squared 7 - level times. levelAlpha is the value whose power 2^(7
		// - level) equals 0.01, in units where 16384 is 1, and weaker highlights are skipped.
		// Shininess 63 gives level 2, five squarings and a threshold of about 14190.
		int level = 7 - (int) (Math.log(shininess) / Math.log(2.0D));
		int levelAlpha = (int) (32768.0D * Math.pow(0.01D, 1.0D / Math.pow(2.0D, 7 - level))) >> 1;

		float[] faceNormals = coord.getFloatArray(14);
		int[] normals = coord.getIntArray(15);
		int[] normalIndices = coord.getIntArray(16);

		// Face normals are needed for the back-face test, so a mesh without them is not drawn.
		if (faceNormals.length == 0)
			return;

		// The cache grows to one vertex per point; kept vertices are marked stale because
		// modelView has changed.
		vertices = (WF3DVertex[]) WF3DM.resizeArray(vertices, points.length / 3, WF3DVertex.class);

		for (int vi = 0; vi < points.length / 3; vi++) {
			if (vertices[vi] == null)
				vertices[vi] = new WF3DVertex();
			else
				vertices[vi].transformed = false;
		}

		float[] texPoints = coord.getNode(6).getFloatArray(0);
		// Without texture coordinates the texture is dropped, since u and v would have nothing to
		// read.
		if (texPoints != null && texPoints.length > 0)
			texCoords = Renderer.transformTexCoords(texPoints, texCoords, node.getNode(0).getNode(2));
		else
			texture = null;

		// normal matrix: model-view rotation with the scale removed
		float scaleX = WF3DM.inverseLength(modelView[0], modelView[4], modelView[8]);
		float scaleY = WF3DM.inverseLength(modelView[1], modelView[5], modelView[9]);
		float scaleZ = WF3DM.inverseLength(modelView[2], modelView[6], modelView[10]);

		// The three post-increments and the loop step walk entries 0-2, 4-6 and 8-10, leaving the
		// translation entries 3, 7 and 11 untouched.
		for (int mi = 0; mi < 12; mi++) {
			lightMatrix[mi] = modelView[mi++] * scaleX;
			lightMatrix[mi] = modelView[mi++] * scaleY;
			lightMatrix[mi] = modelView[mi++] * scaleZ;
		}

		// With no texture and no vertex colors, the diffuse color is folded into each light's
		// color once in setupLights rather than applied per pixel.
		boolean lowDetail = texture == null && colors.length == 0;
		setupLights(ambient, diffuseColor, specularColor, emissiveColor, level, levelAlpha, lowDetail);

		// With no lights, mode 5 is used, which the pixel switch leaves unlit.
		if (lightCount == 1 && appMode != 4)
			appMode = 5;

		// Setting field 27 pending makes this blur run once and stops renderShadow from adding to
		// the map while it is drawn; renderFrame also leaves a pending map uncleared.
		if (node.name.equals("_SP") && !scene.getNode(5).getField(27).pending) {
			scene.getNode(5).getField(27).pending = true;
			int[] shadowBuf = texture.getSecondaryPixels();
			int shadowBits = scene.getNode(5).getInt(20) + 5;
			int shadowSize = 1 << shadowBits;
			// The width is always even: float 19 = 0.03 gives 6, a window of 6 samples with halves
			// of 3, and normFactor 10922, about 65536 / 6.
			int blurRadius = (int) (100.0F * scene.getNode(5).getFloat(19)) << 1;

			// Drops the shade bits fillTriangle stored above the low byte, leaving only the shadow
			// strength.
			for (int pi = 0; pi < shadowBuf.length; pi++)
				shadowBuf[pi] &= 255;

			// box blur, rows then columns; the extra row after the map is scratch space
			if (blurRadius != 0) {
				int leftOffset = blurRadius >> 1;
				int rightOffset = blurRadius >> 1;
				int normFactor = 65536 / blurRadius;

				// Each row keeps a running sum: it starts with the first leftOffset samples, then
				// each step drops the sample rightOffset behind and adds the one leftOffset ahead,
				// so column col averages col - rightOffset + 1 to col + leftOffset. Near the
				// borders fewer samples fall inside, but the sum is still divided by the full
				// width.
				for (int row = 0; row < shadowSize; row++) {
					int acc = 0;

					for (int ci = 0; ci < leftOffset; ci++)
						acc += shadowBuf[ci + (row << shadowBits)];

					for (int col = 0; col < shadowSize; col++) {
						if (col - rightOffset >= 0)
							acc -= shadowBuf[col - rightOffset + (row << shadowBits)];

						if (col + leftOffset < shadowSize)
							acc += shadowBuf[col + leftOffset + (row << shadowBits)];

						// Results go to the scratch row first, so later window reads in this row
						// still see unblurred values.
						shadowBuf[col + shadowSize * shadowSize] = acc * normFactor >> 16;
					}

					System.arraycopy(shadowBuf, shadowSize * shadowSize,
							shadowBuf, row << shadowBits, shadowSize);
				}

				// Columns are blurred the same way, using the first shadowSize entries of the
				// scratch row.
				for (int col = 0; col < shadowSize; col++) {
					int acc = 0;

					for (int ri = 0; ri < leftOffset; ri++)
						acc += shadowBuf[col + (ri << shadowBits)];

					for (int row = 0; row < shadowSize; row++) {
						if (row - rightOffset >= 0)
							acc -= shadowBuf[col + (row - rightOffset << shadowBits)];

						if (row + leftOffset < shadowSize)
							acc += shadowBuf[col + (row + leftOffset << shadowBits)];

						shadowBuf[row + shadowSize * shadowSize] = acc * normFactor >> 16;
					}

					for (int row = 0; row < shadowSize; row++)
						shadowBuf[col + (row << shadowBits)] = shadowBuf[row + shadowSize * shadowSize];
				}

				// The scratch row is zeroed afterwards.
				for (int pi = 0; pi < shadowSize; pi++)
					shadowBuf[pi + shadowSize * shadowSize] = 0;
			}
		}

		// Modes 6 and 7 draw lines instead of filled faces; mode 7 limits them to flagged edges.
		if (appMode != 6 && appMode != 7)
			rasterizeTriangles(node, points, faceNormals, coordIndices, opacity, diffuseColor, shininess,
					normals, normalIndices, colors, colorIndices, colorPerVertex, appMode, solid, ccw,
					lowDetail, texture, texCoordIndices, textureBlend, envMap);
		else
			drawWireframe(points, coordIndices, faceNormals, solid, appMode == 7, ccw, diffuseColor);

		// Every mesh that reaches this point, in any mode, is also cast into the shadow map.
		renderShadow(node, points, coordIndices);
	}

	/**
	 * Fills each face that faces the eye, or every face when the mesh is not solid, with
	 * perspective-correct scanline spans, shading per mode; flagged edges are antialiased through
	 * rasterizeEdge.
	 */
	private void rasterizeTriangles(WF3DNode node, float[] points, float[] faceNormals, int[] coordIndices,
			int opacity, int diffuseColor, int shininess, int[] normals, int[] normalIndices, int[] colors,
			int[] colorIndices, boolean colorPerVertex, int mode, boolean solid, boolean ccw, boolean flatColor,
			WF3DImg texture, int[] texCoordIndices, int textureBlend, WF3DImg envMap) {
		int[] mipColors = null;
		int[] mipAlpha = null;
		int mipWidth = 0;
		int mipHeight = 0;
		int[] envPixels = envMap.getPrimaryPixels();
		int envWidth = envMap.getWidth();
		int envHeight = envMap.getHeight();
		// Row 0 of lightData, into which face and pixel lighting write the normal before each
		// computeLighting call.
		int[] shading = lightData[0];
		float nearClip = scene.getFloat(6);
		float farClip = scene.getFloat(7);
		// Screen half-extents as ratios of the focal length, used by the clip flag test and
		// clipPolygon.
		float scaleX = focalLength / (width / 2 + 1);
		float scaleY = focalLength / (height / 2 + 1);
		boolean mipmapping = scene.getNode(5).getBoolean(6);
		boolean smoothEdges = scene.getNode(5).getBoolean(8);
		int faceColor = 0;
		// Four index entries per face.
		int faceCount = coordIndices.length / 4;
		int[] pix = frameBuffer;
		int[] zbuf = depthBuffer;
		boolean bilinear = scene.getNode(5).getBoolean(5);

		// Edge parity is counted only when smooth edges are on, since only then are the edge flags
		// read.
		computeFaceFacing(smoothEdges, points, coordIndices, faceNormals);

		for (int face = 0; face < faceCount; face++) {
			boolean back = faceBack[face];

			// Back faces are drawn only when the mesh is not solid. They get flipped normals
			// through back and mirrored winding through clockwise.
			if (!back || !solid) {
				// All three corners having negative normal indices marks flipped normals for the
				// environment coordinates.
				boolean invertedNormals = normalIndices[face << 2] < 0 && normalIndices[(face << 2) + 1] < 0
						&& normalIndices[(face << 2) + 2] < 0;

				// Mode 1 lights the whole face once: its normal is turned into view space by the
				// first two rows of modelView and the lit color is kept in faceColor.
				if (mode == 1) {
					int normalIdx = face + face + face;
					shading[3] = (int) (32767.0F * (faceNormals[normalIdx] * modelView[0]
							+ faceNormals[normalIdx + 1] * modelView[1] + faceNormals[normalIdx + 2] * modelView[2]));
					shading[4] = (int) (32767.0F * (faceNormals[normalIdx] * modelView[4]
							+ faceNormals[normalIdx + 1] * modelView[5] + faceNormals[normalIdx + 2] * modelView[6]));
					faceColor = computeLighting(lightData, true) & 0xffffff;
				}

				// Fills scratchVertices 0 to 2 and reports whether any corner lies outside the
				// clip volume.
				boolean needsClip = transformVertices(face, points, coordIndices, texCoordIndices, colorIndices,
						normalIndices, colors, normals, mode, colorPerVertex, back, texture != null, smoothEdges,
						scaleX, scaleY, nearClip, farClip);

				// Environment coordinates are computed on the three corners before clipping.
				if (mode == 4) {
					for (int vi = 0; vi < 3; vi++)
						scratchVertices[vi].computeEnvironmentCoords(invertedNormals, hiRes, focalLength);
				}

				// Only faces with a flagged corner go through clipPolygon; a result below 3
				// vertices skips the face.
				int vCount = needsClip ? Renderer.clipPolygon(focalLength, width, height, scaleX, scaleY, nearClip,
						farClip, scratchVertices, 3) : 3;

				if (vCount >= 3) {
					boolean clockwise = back ? !ccw : ccw;
					float screenArea = 0.0F;
					float texArea = 0.0F;
					WF3DVertex firstVtx = scratchVertices[0];
					WF3DVertex midVtx = firstVtx;
					WF3DVertex bottomVtx = firstVtx;
					WF3DVertex topVtx = firstVtx;
					int topIndex = 0;

					// One pass finds the top and bottom vertices, grows the touched area and sums
					// the shoelace areas in screen and texture space.
					for (int vi = 0; vi < vCount; vi++) {
						WF3DVertex vtx = scratchVertices[vi];
						expandClip(vtx.screenX >> 6, vtx.screenY >> 6);

						if (vtx.screenY < topVtx.screenY) {
							topIndex = vi;
							topVtx = vtx;
						}

						if (vtx.screenY > bottomVtx.screenY)
							bottomVtx = vtx;

						WF3DVertex nextVtx = vi + 1 == vCount ? scratchVertices[0] : scratchVertices[vi + 1];
						screenArea += vtx.screenX * 1.0F * nextVtx.screenY - vtx.screenY * 1.0F * nextVtx.screenX;
						texArea += vtx.u * nextVtx.v - vtx.v * nextVtx.u;
					}

					int mipLevel = 0;

					// pick the mip level from the ratio of texture area to screen area
					if (texture != null) {
						// The ratio is texels per pixel, the 4096 cancelling the 1/64-pixel units
						// of the screen area: a 64 x 64 texture mapped whole onto a 32 x 32 pixel
						// square gives 4. A zero screen area counts as 65536, the coarsest level.
						float ratio = screenArea == 0.0F ? 65536.0F
								: texArea * texture.getWidth() * texture.getHeight() * 4096.0F / screenArea;
						if (ratio < 0.0F)
							ratio = -ratio;

						if (ratio <= levelThresholds[0])
							mipLevel = 0;
						else if (ratio <= levelThresholds[1])
							mipLevel = 1;
						else if (ratio <= levelThresholds[2])
							mipLevel = 2;
						else
							mipLevel = 3;

						if (!mipmapping || node.name.equals("_SP"))
							mipLevel = 0;

						mipColors = texture.getPrimaryMip(mipLevel);
						mipAlpha = texture.getSecondaryMip(mipLevel);
						mipWidth = texture.getMipWidth(mipLevel);
						mipHeight = texture.getMipHeight(mipLevel);
					}

					float maxArea = 0.0F;

					for (int vi = 0; vi < vCount; vi++) {
						WF3DVertex vtx = scratchVertices[vi];
						// u and v are multiplied by the vertex scale, which is proportional to
						// 1/z, so they can be interpolated linearly on screen and divided by the
						// interpolated scale per pixel; 65535 times the mip size makes them 16.16
						// texel coordinates, with v flipped. Normals get the same treatment, times
						// the map size in mode 4.
						vtx.u = vtx.scale * vtx.u * 65535.0F * mipWidth;
						vtx.v = vtx.scale * (1.0F - vtx.v) * 65535.0F * mipHeight;
						vtx.normalX *= vtx.scale * 65535.0F;
						vtx.normalY *= vtx.scale * 65535.0F;

						if (mode == 4) {
							vtx.normalX *= envWidth;
							vtx.normalY *= envHeight;
						}

						// The vertex farthest from the line between top and bottom serves as the
						// third point for the gradients, giving the largest triangle and so the
						// largest divisor.
						float area = (bottomVtx.screenX - topVtx.screenX) * 1.0F * (vtx.screenY - topVtx.screenY)
								- (bottomVtx.screenY - topVtx.screenY) * 1.0F * (vtx.screenX - topVtx.screenX);

						if (area < 0.0F)
							area = -area;

						if (area > maxArea) {
							maxArea = area;
							midVtx = vtx;
						}
					}

					// screen-space gradients of the interpolated values
					float dx1 = midVtx.screenX - topVtx.screenX;
					float dx2 = bottomVtx.screenX - topVtx.screenX;
					float dy1 = midVtx.screenY - topVtx.screenY;
					float dy2 = bottomVtx.screenY - topVtx.screenY;
					// norm is 64 over twice the signed area, so each Dx or Dy value is the change
					// per whole pixel in x or y, positions being in 1/64 pixel.
					float norm = 64.0F / (dx1 * dy2 - dx2 * dy1);
					float ax = dx1 * norm;
					float ay = dy1 * norm;
					float bx = dx2 * norm;
					float by = dy2 * norm;
					float depth1 = midVtx.scale - topVtx.scale;
					float depth2 = bottomVtx.scale - topVtx.scale;
					float depthDx = by * depth1 - ay * depth2;
					float depthDy = ax * depth2 - bx * depth1;
					float u1 = midVtx.u - topVtx.u;
					float u2 = bottomVtx.u - topVtx.u;
					float uDx = by * u1 - ay * u2;
					float uDy = ax * u2 - bx * u1;
					float v1 = midVtx.v - topVtx.v;
					float v2 = bottomVtx.v - topVtx.v;
					float vDx = by * v1 - ay * v2;
					float vDy = ax * v2 - bx * v1;
					float nx1 = midVtx.normalX - topVtx.normalX;
					float nx2 = bottomVtx.normalX - topVtx.normalX;
					float nxDx = by * nx1 - ay * nx2;
					float nxDy = ax * nx2 - bx * nx1;
					float ny1 = midVtx.normalY - topVtx.normalY;
					float ny2 = bottomVtx.normalY - topVtx.normalY;
					float nyDx = by * ny1 - ay * ny2;
					float nyDy = ax * ny2 - bx * ny1;
					// Color gradients stay 0 unless colors are interpolated, which the per-row
					// updates rely on.
					int redDx = 0;
					int redDy = 0;
					int greenDx = 0;
					int greenDy = 0;
					int blueDx = 0;
					int blueDy = 0;

					if (mode == 2 || colors.length != 0) {
						float red1 = (float) midVtx.red - topVtx.red;
						float red2 = (float) bottomVtx.red - topVtx.red;
						float green1 = (float) midVtx.green - topVtx.green;
						float green2 = (float) bottomVtx.green - topVtx.green;
						float blue1 = (float) midVtx.blue - topVtx.blue;
						float blue2 = (float) bottomVtx.blue - topVtx.blue;
						redDx = (int) (by * red1 - ay * red2);
						greenDx = (int) (by * green1 - ay * green2);
						blueDx = (int) (by * blue1 - ay * blue2);
						redDy = (int) (ax * red2 - bx * red1);
						greenDy = (int) (ax * green2 - bx * green1);
						blueDy = (int) (ax * blue2 - bx * blue1);
					}

					// Two walkers start at the top vertex and go around the polygon in opposite
					// directions; clockwise decides which of them is the left side.
					int leftIndex = topIndex;
					int rightIndex = topIndex;
					WF3DVertex leftVtx = topVtx;
					WF3DVertex rightVtx = topVtx;
					int rightStep = 0;
					int leftStep = 0;
					int rightX = 0;
					int leftX = 0;
					float leftDepth = 0.0F;
					float leftU = 0.0F;
					float leftV = 0.0F;
					float leftNx = 0.0F;
					float leftNy = 0.0F;
					int leftRed = 0;
					int leftGreen = 0;
					int leftBlue = 0;
					int maxY = bottomVtx.screenY;
					int scanY = topVtx.screenY;

					// Faces entirely above the buffer or with no height are skipped; the bottom is
					// clamped to the last row.
					if (maxY > 0 && scanY != maxY) {
						if (maxY >> 6 >= height)
							maxY = height - 1 << 6;

						if (scanY < 0)
							scanY = 0;

						// Rounds the start up to the next whole row, so only rows whose line lies
						// inside the face are filled: 130 becomes 192, row 3.
						if ((scanY & 0x3f) != 0)
							scanY = (scanY >> 6) + 1 << 6;

						if ((maxY & 0x3f) != 0)
							maxY = (maxY >> 6) + 1 << 6;

						for (; scanY <= maxY; scanY += 64) {
							// If no edge is set up on a row, startX stays above endX and no span
							// is drawn.
							int startX = Integer.MAX_VALUE;
							int endX = -1;
							// Set to 1 when the left edge crossed on this row is so shallow that
							// its y-over-x slope rounds to 0 in 12-bit fixed point; a right edge
							// that shallow is then not antialiased.
							int steepLeft = 0;

							// The left walker moves on once the row reaches the end of its current
							// edge.
							if (scanY >= leftVtx.screenY) {
								int prevIndex = leftIndex;
								leftIndex += clockwise ? 1 : vCount - 1;

								if (leftIndex >= vCount)
									leftIndex -= vCount;

								WF3DVertex fromVtx = scratchVertices[prevIndex];
								leftVtx = scratchVertices[leftIndex];
								int edgeHeight = leftVtx.screenY - fromVtx.screenY;

								if (edgeHeight >= 0) {
									// Depending on the walk direction, the edge's flag is read
									// from the vertex at its start or at its end.
									boolean smooth = clockwise ? fromVtx.edgeFlag : leftVtx.edgeFlag;

									// Edges that end above this row give no span; flagged ones
									// wider than tall are still antialiased so the outline stays
									// unbroken.
									while (scanY >= leftVtx.screenY) {
										if (smooth && Math.abs(leftVtx.screenX - fromVtx.screenX) > edgeHeight) {
											if ((leftVtx.screenY - fromVtx.screenY << 12)
													/ (leftVtx.screenX - fromVtx.screenX) == 0)
												steepLeft = 1;

											rasterizeEdge(true, fromVtx, leftVtx, pix, width, height, zbuf, mode,
													opacity, faceColor, diffuseColor, shininess, flatColor, mipLevel,
													texture, textureBlend, colors, shading, envMap, lightData);
										}

										// A horizontal edge running right ends the left side's
										// walk.
										if (edgeHeight <= 0 && fromVtx.screenX < leftVtx.screenX)
											break;

										int nextIndex = leftIndex;
										leftIndex += clockwise ? 1 : vCount - 1;

										if (leftIndex >= vCount)
											leftIndex -= vCount;

										fromVtx = scratchVertices[nextIndex];
										leftVtx = scratchVertices[leftIndex];
										edgeHeight = leftVtx.screenY - fromVtx.screenY;
										smooth = clockwise ? fromVtx.edgeFlag : leftVtx.edgeFlag;

										if (edgeHeight < 0)
											break;
									}

									if (edgeHeight > 0) {
										// leftX is in 1/4096 pixel and leftStep is its change per
										// row: an edge from x 10 at row 2 to x 20 at row 12 gives
										// 4096, one pixel per row, and at row 3 leftX is 11
										// pixels.
										leftX = fromVtx.screenX << 6;
										leftStep = (leftVtx.screenX - fromVtx.screenX << 12) / edgeHeight;
										leftDepth = fromVtx.scale;
										leftNx = fromVtx.normalX;
										leftNy = fromVtx.normalY;
										leftU = fromVtx.u;
										leftV = fromVtx.v;

										if (mode == 2 || colors.length != 0) {
											leftRed = fromVtx.red;
											leftGreen = fromVtx.green;
											leftBlue = fromVtx.blue;
										}

										int rowOffset;
										// Moves every interpolant from the edge's start vertex
										// down to this row; rowOffset is in 1/64 pixel and
										// colOffset is the x shift over that distance.
										if ((rowOffset = scanY - fromVtx.screenY) != 0) {
											int colOffset = rowOffset * leftStep >> 12;
											leftX += rowOffset * leftStep >> 6;
											leftDepth += (rowOffset * depthDy + colOffset * depthDx) * 0.015625F;
											leftU += (rowOffset * uDy + colOffset * uDx) * 0.015625F;
											leftV += (rowOffset * vDy + colOffset * vDx) * 0.015625F;
											leftNx += (rowOffset * nxDy + colOffset * nxDx) * 0.015625F;
											leftNy += (rowOffset * nyDy + colOffset * nyDx) * 0.015625F;

											if (mode == 2 || colors.length != 0) {
												leftRed += rowOffset * redDy + colOffset * redDx >> 6;
												leftGreen += rowOffset * greenDy + colOffset * greenDx >> 6;
												leftBlue += rowOffset * blueDy + colOffset * blueDx >> 6;
											}
										}

										if (smooth)
											rasterizeEdge(true, fromVtx, leftVtx, pix, width, height, zbuf, mode,
													opacity, faceColor, diffuseColor, shininess, flatColor, mipLevel,
													texture, textureBlend, colors, shading, envMap, lightData);

										// First column at or right of the edge.
										startX = (leftX & 0xfff) == 0 ? leftX >> 12 : (leftX >> 12) + 1;
									}
								}
							} else {
								// Moving one row down the edge shifts x by leftStep, so each
								// interpolant adds its y gradient plus its x gradient times
								// leftStep / 4096.
								leftX += leftStep;
								startX = (leftX & 0xfff) == 0 ? leftX >> 12 : (leftX >> 12) + 1;
								leftDepth += depthDy + leftStep * depthDx * 0.00024414062F;
								leftU += uDy + leftStep * uDx * 0.00024414062F;
								leftV += vDy + leftStep * vDx * 0.00024414062F;
								leftNx += nxDy + leftStep * nxDx * 0.00024414062F;
								leftNy += nyDy + leftStep * nyDx * 0.00024414062F;
								leftRed += redDy + ((leftStep >> 6) * redDx >> 6);
								leftGreen += greenDy + ((leftStep >> 6) * greenDx >> 6);
								leftBlue += blueDy + ((leftStep >> 6) * blueDx >> 6);
							}

							if (scanY >= rightVtx.screenY) {
								int prevIndex = rightIndex;
								// The right walker goes the opposite way round.
								rightIndex += clockwise ? vCount - 1 : 1;

								if (rightIndex >= vCount)
									rightIndex -= vCount;

								WF3DVertex fromVtx = scratchVertices[prevIndex];
								rightVtx = scratchVertices[rightIndex];
								int edgeHeight = rightVtx.screenY - fromVtx.screenY;

								if (edgeHeight >= 0) {
									boolean smooth = clockwise ? rightVtx.edgeFlag : fromVtx.edgeFlag;

									while (scanY >= rightVtx.screenY) {
										if (smooth && Math.abs(rightVtx.screenX - fromVtx.screenX) > Math
												.abs(rightVtx.screenY - fromVtx.screenY)
												&& ((rightVtx.screenY - fromVtx.screenY << 12)
														/ (rightVtx.screenX - fromVtx.screenX) != 0
														|| steepLeft == 0))
											rasterizeEdge(false, fromVtx, rightVtx, pix, width, height, zbuf, mode,
													opacity, faceColor, diffuseColor, shininess, flatColor, mipLevel,
													texture, textureBlend, colors, shading, envMap, lightData);

										if (edgeHeight <= 0 && fromVtx.screenX > rightVtx.screenX)
											break;

										int nextIndex = rightIndex;
										rightIndex += clockwise ? vCount - 1 : 1;

										if (rightIndex >= vCount)
											rightIndex -= vCount;

										fromVtx = scratchVertices[nextIndex];
										rightVtx = scratchVertices[rightIndex];
										edgeHeight = rightVtx.screenY - fromVtx.screenY;
										smooth = clockwise ? rightVtx.edgeFlag : fromVtx.edgeFlag;

										if (edgeHeight < 0)
											break;
									}

									if (edgeHeight > 0) {
										int edgeStart = fromVtx.screenX << 6;
										rightStep = (rightVtx.screenX - fromVtx.screenX << 12) / edgeHeight;
										// rightX is placed on the current row directly from the
										// edge start.
										rightX = edgeStart + ((scanY - fromVtx.screenY) * rightStep >> 6);

										if (smooth)
											rasterizeEdge(false, fromVtx, rightVtx, pix, width, height, zbuf, mode,
													opacity, faceColor, diffuseColor, shininess, flatColor, mipLevel,
													texture, textureBlend, colors, shading, envMap, lightData);

										// Last column strictly left of the edge: with leftX 11.0
										// and rightX 15.0 the span is columns 11 to 14, so a
										// column on an edge two faces share is filled by only one
										// of them.
										endX = (rightX & 0xfff) == 0 ? (rightX >> 12) - 1 : rightX >> 12;
									}
								}
							} else {
								rightX += rightStep;
								endX = (rightX & 0xfff) == 0 ? (rightX >> 12) - 1 : rightX >> 12;
							}

							if (startX < 0)
								startX = 0;

							if (endX >= width)
								endX = width - 1;

							// Distance in 1/64 pixel from the left edge to the first pixel, used
							// to shift the interpolants when the span is clamped or starts at a
							// fraction.
							int startOffset = (startX << 6) - (leftX >> 6);

							if (leftX <= rightX && startX <= endX) {
								int spanWidth = rightX - leftX >> 6;
								int red = leftRed;
								int green = leftGreen;
								int blue = leftBlue;

								// Colors are shifted only for spans wider than one pixel.
								if (spanWidth > 64 && (mode == 2 || colors.length != 0)) {
									red += startOffset * redDx >> 6;
									green += startOffset * greenDx >> 6;
									blue += startOffset * blueDx >> 6;
								}

								// record what lies under the pick position
								if (scanY >> 6 == pickY && startX <= pickX && pickX <= endX) {
									int pickOffset = pickX - startX;
									float pickValue = leftDepth + depthDx * pickOffset;

									if (pickValue > pickDepth) {
										pickDepth = pickValue;
										scene.pickedNode = node;
										// The picked point is rebuilt in view space: a screen
										// offset times 64 / scale gives x or y, and z is -64 *
										// focalLength / scale. Entry 5 is derived from entries 3
										// and 4 as the third component of a unit vector.
										scene.cornerBuffer[0] = (pickX - width / 2) * 64.0F / pickValue;
										scene.cornerBuffer[1] = -(pickY - height / 2) * 64.0F / pickValue;
										scene.cornerBuffer[2] = -64.0F * focalLength / pickValue;
										scene.cornerBuffer[5] = (float) Math.sqrt(1.0 - (scene.cornerBuffer[3]
												* scene.cornerBuffer[3] + scene.cornerBuffer[4] * scene.cornerBuffer[4]));

										if (texture != null) {
											float invDepth = 1.0F / (leftDepth + pickOffset * depthDx);
											// Texture coordinates at the pick are scaled back to
											// 0..1 and wrapped; adding 1 before the second modulo
											// maps -0.25 to 0.75.
											scene.cornerBuffer[6] = ((leftU + pickOffset * uDx) * invDepth
													/ (65536.0F * mipWidth) % 1.0F + 1.0F) % 1.0F;
											scene.cornerBuffer[7] = ((leftV + pickOffset * vDx) * invDepth
													/ (65536.0F * mipHeight) % 1.0F + 1.0F) % 1.0F;
										}
									}
								}

								int idx = startX + (scanY >> 6) * width;
								int end = endX + (scanY >> 6) * width;
								// perspective correction is done every 16 pixels, linear in between
								int blocks = 1 + (end - idx >> 4);
								float spanX = startOffset * 0.015625F;
								// Depth and texture values are exact at the span start; 32767
								// shifts u and v by nearly half a texel, 65536 being one texel.
								float invDepth = 1.0F / (leftDepth + spanX * depthDx);
								int depth = (int) (16383.0F * (leftDepth + spanX * depthDx));
								int texU = (int) ((leftU + spanX * uDx) * invDepth) + 32767;
								int texV = (int) ((leftV + spanX * vDx) * invDepth) + 32767;
								int envX = (int) ((leftNx + spanX * nxDx) * invDepth);
								int envY = (int) ((leftNy + spanX * nyDx) * invDepth);

								while (--blocks >= 0) {
									int count;
									int depthStep;
									int uStep;
									int vStep;
									int envXStep;
									int envYStep;

									// A full block computes its far end exactly and steps linearly
									// in between, the >> 4 dividing by 16.
									if (end - idx >= 16) {
										count = 16;
										spanX += count;
										float blockInv = 1.0F / (leftDepth + spanX * depthDx);
										depthStep = (int) (16383.0F * (leftDepth + spanX * depthDx)) - depth >> 4;
										uStep = (int) ((leftU + spanX * uDx) * blockInv) + 32767 - texU >> 4;
										vStep = (int) ((leftV + spanX * vDx) * blockInv) + 32767 - texV >> 4;
										envXStep = (int) ((leftNx + spanX * nxDx) * blockInv) - envX >> 4;
										envYStep = (int) ((leftNy + spanX * nyDx) * blockInv) - envY >> 4;
									} else {
										// The last block divides by its own length and then
										// includes the end pixel, as end is inclusive; a
										// single-pixel tail gets no steps.
										count = end - idx;

										if (count > 0) {
											spanX += count;
											float blockInv = 1.0F / (leftDepth + spanX * depthDx);
											depthStep = ((int) (16383.0F * (leftDepth + spanX * depthDx)) - depth)
													/ count;
											uStep = ((int) ((leftU + spanX * uDx) * blockInv) + 32767 - texU) / count;
											vStep = ((int) ((leftV + spanX * vDx) * blockInv) + 32767 - texV) / count;
											envXStep = ((int) ((leftNx + spanX * nxDx) * blockInv) - envX) / count;
											envYStep = ((int) ((leftNy + spanX * nyDx) * blockInv) - envY) / count;
										} else {
											envYStep = 0;
											envXStep = 0;
											vStep = 0;
											uStep = 0;
											depthStep = 0;
										}

										count++;
									}

									while (--count >= 0) {
										// Fails only against a nearer opaque pixel, since pixels
										// holding only translucent surfaces store negative depths.
										if (depth > zbuf[idx]) {
											int color = diffuseColor;
											int alpha = opacity;

											if (!flatColor) {
												if (texture != null) {
													// texU is 16.16, so its upper bits give the texel;
													// coordinates outside the mip wrap around, so
													// textures repeat.
													int tu = texU >> 16;
													int tv = texV >> 16;

													if (tu < 0 || tu >= mipWidth) {
														tu %= mipWidth;

														if (tu < 0)
															tu += mipWidth;
													}

													if (tv < 0 || tv >= mipHeight) {
														tv %= mipHeight;

														if (tv < 0)
															tv += mipHeight;
													}

													int texel = tu + tv * mipWidth;

													// Texture alpha scales opacity: opacity 255 and
													// texel alpha 128 give 256 * 128 >> 8 = 128.
													if (mipAlpha != null) {
														// Bilinear filtering blends the texel with its left
														// and upper neighbours using the top 7 bits of the
														// fractions; a texel in column or row 0 uses only
														// the neighbours that exist.
														if (bilinear) {
															if (tu > 0) {
																int fracU = (texU & 0xffff) >> 9;
																int alpha0 = mipAlpha[texel] & 0xff;
																int alpha1 = mipAlpha[texel - 1] & 0xff;

																if (tv > 0) {
																	int rowAlpha = (fracU * (alpha0 - alpha1) >> 7) + alpha1
																			& 0xff;
																	int alpha2 = mipAlpha[texel - mipWidth] & 0xff;
																	int alpha3 = mipAlpha[texel - 1 - mipWidth] & 0xff;
																	int aboveAlpha = (fracU * (alpha2 - alpha3) >> 7) + alpha3
																			& 0xff;
																	alpha = (alpha + 1) * ((((texV & 0xffff) >> 9)
																			* (rowAlpha - aboveAlpha) >> 7) + aboveAlpha
																			& 0xff) >> 8;
																} else {
																	alpha = (alpha + 1)
																			* ((fracU * (alpha0 - alpha1) >> 7) + alpha1
																					& 0xff) >> 8;
																}
															} else if (tv > 0) {
																int fracV = (texV & 0xffff) >> 9;
																int alpha0 = mipAlpha[texel] & 0xff;
																int alpha1 = mipAlpha[texel - mipWidth] & 0xff;
																alpha = (alpha + 1)
																		* ((fracV * (alpha0 - alpha1) >> 7) + alpha1 & 0xff)
																		>> 8;
															} else {
																alpha = (alpha + 1) * (mipAlpha[texel] & 0xff) >> 8;
															}
														} else {
															alpha = (alpha + 1) * (mipAlpha[texel] & 0xff) >> 8;
														}
													}

													if (mipColors != null) {
														if (bilinear) {
															if (tu > 0) {
																int fracU = (texU & 0xffff) >> 9;
																int color0 = mipColors[texel];
																int color1 = mipColors[texel - 1];

																if (tv > 0) {
																	// Red and blue are interpolated together under
																	// 0xff00ff and green separately; a 7-bit fraction
																	// keeps 127 * 0xff00ff below the int limit.
																	int rowRB = (fracU
																			* ((color0 & 0xff00ff) - (color1 & 0xff00ff)) >> 7)
																			+ color1 & 0xff00ff;
																	int rowG = (fracU * ((color0 & 0xff00) - (color1 & 0xff00))
																			>> 7) + color1 & 0xff00;
																	int color2 = mipColors[texel - mipWidth];
																	int color3 = mipColors[texel - 1 - mipWidth];
																	int aboveRB = (fracU
																			* ((color2 & 0xff00ff) - (color3 & 0xff00ff)) >> 7)
																			+ color3 & 0xff00ff;
																	int aboveG = (fracU
																			* ((color2 & 0xff00) - (color3 & 0xff00)) >> 7)
																			+ color3 & 0xff00;
																	int fracV = (texV & 0xffff) >> 9;
																	color = (fracV * (rowRB - aboveRB) >> 7) + aboveRB & 0xff00ff
																			| (fracV * (rowG - aboveG) >> 7) + aboveG & 0xff00;
																} else {
																	color = (fracU * ((color0 & 0xff00ff) - (color1 & 0xff00ff))
																			>> 7) + color1 & 0xff00ff | (fracU
																			* ((color0 & 0xff00) - (color1 & 0xff00)) >> 7)
																			+ color1 & 0xff00;
																}
															} else if (tv > 0) {
																int fracV = (texV & 0xffff) >> 9;
																int color0 = mipColors[texel];
																int color1 = mipColors[texel - mipWidth];
																color = (fracV * ((color0 & 0xff00ff) - (color1 & 0xff00ff)) >> 7)
																		+ color1 & 0xff00ff | (fracV
																		* ((color0 & 0xff00) - (color1 & 0xff00)) >> 7) + color1
																		& 0xff00;
															} else {
																color = mipColors[texel] & 0xffffff;
															}
														} else {
															color = mipColors[texel] & 0xffffff;
														}

														// A textureBlend below 255 mixes the texel with the
														// diffuse color by that weight.
														if (textureBlend < 255)
															color = WF3DM.blend(textureBlend, color, diffuseColor);
													}
												} else if (colors.length != 0) {
													// Interpolated channels are bytes shifted left by 7,
													// so >> 7 restores them.
													color = red >> 7 << 16 | green >> 7 << 8 | blue >> 7;
												}
											}

											if (alpha > 0) {
												// Lighting per mode: 1 uses the face result, 2 the
												// interpolated vertex lighting, 3 per-pixel lighting
												// from the interpolated normal, and 4 adds an
												// environment reflection; any other mode keeps the
												// color.
												switch (mode) {
													case 1:
														color = flatColor ? faceColor : WF3DM.multiplyColors(faceColor, color);
														break;
													case 2:
														if (!flatColor) {
															color = WF3DM.multiplyColors(color,
																	red >> 7 << 16 | green >> 7 << 8 | blue >> 7);
															break;
														}
														color = red >> 7 << 16 | green >> 7 << 8 | blue >> 7;
														break;
													case 3:
														shading[2] = color;
														// The normals were prescaled by 65535, so halving
														// gives roughly the 32767 scale computeLighting
														// expects.
														shading[3] = envX >> 1;
														shading[4] = envY >> 1;
														color = computeLighting(lightData, flatColor);
														break;
													case 4:
														{
															// environment map lookup, added to the color with saturation
															int envIndex = 0;
															// envX carries the normal times 65535 times the map
															// width; after >> 9 the bits above the lowest 7
															// index the map and the lowest 7 are the filter
															// fraction, with indices clamped to the map's edges.
															int mapX = envX >> 9;
															int mapY = envY >> 9;

															if (mapX >> 7 >= envWidth) {
																envIndex = envWidth - 1;
															} else if (mapX >> 7 > 0) {
																envIndex = mapX >> 7;
															}

															if (mapY >> 7 >= envHeight) {
																envIndex += (envHeight - 1) * envWidth;
															} else if (mapY >> 7 > 0) {
																envIndex += (mapY >> 7) * envWidth;
															}

															int reflection;

															if (bilinear) {
																if (mapX >> 7 > 0) {
																	int fracX = mapX & 0x7f;
																	int color0 = envPixels[envIndex];
																	int color1 = envPixels[envIndex - 1];

																	if (mapY >> 7 > 0) {
																		int rowRB = (fracX
																				* ((color0 & 0xff00ff) - (color1 & 0xff00ff))
																				>> 7) + color1 & 0xff00ff;
																		int rowG = (fracX
																				* ((color0 & 0xff00) - (color1 & 0xff00)) >> 7)
																				+ color1 & 0xff00;
																		int color2 = envPixels[envIndex - envWidth];
																		int color3 = envPixels[envIndex - 1 - envWidth];
																		int aboveRB = (fracX
																				* ((color2 & 0xff00ff) - (color3 & 0xff00ff))
																				>> 7) + color3 & 0xff00ff;
																		int aboveG = (fracX
																				* ((color2 & 0xff00) - (color3 & 0xff00)) >> 7)
																				+ color3 & 0xff00;
																		int fracY = mapY & 0x7f;
																		reflection = (fracY * (rowRB - aboveRB) >> 7) + aboveRB
																				& 0xff00ff
																				| (fracY * (rowG - aboveG) >> 7) + aboveG
																				& 0xff00;
																	} else {
																		reflection = (fracX
																				* ((color0 & 0xff00ff) - (color1 & 0xff00ff))
																				>> 7) + color1 & 0xff00ff | (fracX
																				* ((color0 & 0xff00) - (color1 & 0xff00)) >> 7)
																				+ color1 & 0xff00;
																	}
																} else if (mapY >> 7 > 0) {
																	int fracY = mapY & 0x7f;
																	int color0 = envPixels[envIndex];
																	int color1 = envPixels[envIndex - envWidth];
																	reflection = (fracY
																			* ((color0 & 0xff00ff) - (color1 & 0xff00ff)) >> 7)
																			+ color1 & 0xff00ff | (fracY
																			* ((color0 & 0xff00) - (color1 & 0xff00)) >> 7)
																			+ color1 & 0xff00;
																} else {
																	reflection = envPixels[envIndex];
																}
															} else {
																reflection = envPixels[envIndex];
															}

															// The reflection is scaled by shininess / 256 and
															// added with saturation: the masks leave spare bits
															// for carries, and a carry out of a channel becomes
															// 0xff there, e.g. a carry at 0x100 gives 0x100 -
															// 0x1 = 0xff, which the or writes into blue.
															int sum = (((reflection & 0xff00ff) * shininess & 0xfe00ff00
																	| (reflection & 0xff00) * shininess & 0xfe0000) >>> 8)
																	+ (color & 0xfefeff);
															int overflow = sum & 0x1010100;
															color = overflow - (overflow >> 8) | sum;
															break;
														}
													default:
														break;
												}

												int dst = pix[idx];
												int dstAlpha = dst >>> 24;

												// inverted depth marks a pixel that is still translucent
												if (alpha >= 255) {
													// The pixel holds a translucent surface; if that
													// surface is nearer than this opaque one, it is
													// blended over the new color with its own alpha.
													if (dstAlpha > 0 && dstAlpha < 255 && ~zbuf[idx] > depth) {
														pix[idx] = (dstAlpha * ((dst & 0xff00ff) - (color & 0xff00ff)) >>> 8)
																+ color & 0xff00ff | (dstAlpha
																* ((dst & 0xff00) - (color & 0xff00)) >>> 8) + color
																& 0xff00 | 0xff000000;
													} else {
														pix[idx] = 0xff000000 | color;
													}
													zbuf[idx] = depth;
												} else if (dstAlpha == 0) {
													pix[idx] = alpha << 24 | color;
													zbuf[idx] = ~depth;
												} else if (dstAlpha == 255) {
													pix[idx] = (alpha * ((color & 0xff00ff) - (dst & 0xff00ff)) >>> 8) + dst
															& 0xff00ff | (alpha * ((color & 0xff00) - (dst & 0xff00)) >>> 8)
															+ dst & 0xff00 | 0xff000000;
												} else {
													// Two translucent layers combine their alphas as a +
													// b - ab / 256, so 128 over 128 gives 192, capped at
													// 254 to keep the pixel marked translucent. A nearer
													// new layer weighs in with its alpha and becomes the
													// stored depth; a farther one shows through the
													// existing layer with weight 255 - dstAlpha.
													int newAlpha = alpha + dstAlpha - (alpha * dstAlpha >> 8);
													if (newAlpha >= 255)
														newAlpha = 254;

													int weight;
													if (depth > ~zbuf[idx]) {
														weight = alpha;
														zbuf[idx] = ~depth;
													} else {
														weight = 255 - dstAlpha;
													}

													pix[idx] = (weight * ((color & 0xff00ff) - (dst & 0xff00ff)) >>> 8) + dst
															& 0xff00ff | (weight * ((color & 0xff00) - (dst & 0xff00)) >>> 8)
															+ dst & 0xff00 | newAlpha << 24;
												}
											}
										}

										// All interpolants advance every pixel, including pixels
										// that failed the depth test.
										depth += depthStep;
										texU += uStep;
										texV += vStep;
										envX += envXStep;
										envY += envYStep;
										red += redDx;
										green += greenDx;
										blue += blueDx;
										idx++;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Casts the node onto the shadow map of the "_SP" group: each point is projected from a light
	 * position onto the plane and the faces are filled into the map by fillTriangle. Runs only
	 * while shadows are on and the map is not pending, and never for the plane itself.
	 */
	private void renderShadow(WF3DNode node, float[] points, int[] coordIndices) {
		if (scene.getNode(5).getBoolean(18) && !scene.getNode(5).getField(27).pending && !node.name.equals("_SP")) {
			WF3DNode shadowGroup = scene.getNode("_SP");
			int mapRes = 1 << scene.getNode(5).getInt(20) + 5;
			WF3DImg shadowImage = shadowGroup.getNode(0).getNode(1).getImage(0);
			float[] planePos = shadowGroup.getFloatArray(2);
			float[] lightPos = shadowGroup.getFloatArray(3);
			// Shadow strength is 255 times the opacity of both plane and node: opacities of 0.5
			// and 0.5 give 63.
			int shadowAlpha = (int) (255.0F * (1.0F - shadowGroup.getNode(0).getNode(0).getFloat(5))
					* (1.0F - node.getNode(0).getNode(0).getFloat(5)));
			float[] planeVertices = shadowGroup.getNode(1).getNode(1).getFloatArray(0);
			// The node's own matrix, without the camera, is copied so points are placed in scene
			// space; the y translation is then lowered by the plane vertex's y and the group's
			// offset so heights are measured from the plane.
			System.arraycopy(node.matrix, 0, modelView, 0, 12);
			modelView[7] -= planeVertices[7] + shadowGroup.matrix[7];

			// The light position is taken from the group's float arrays 2 and 3 plus the offsets
			// in floats 22 to 24 of node 5.
			float lightX = planePos[0] + scene.getNode(5).getFloat(23);
			float lightZ = planePos[2] + scene.getNode(5).getFloat(24);
			float lightY = lightPos[1] + scene.getNode(5).getFloat(22);
			// Map pixels per unit: a 256 map over a plane 10 units wide gives 25.6.
			float scale = mapRes / scene.getNode(5).getFloat(26);
			float falloff = 1.0F / (lightY * scene.getNode(5).getFloat(21));

			// project each vertex from the light onto the shadow plane
			for (int vi = 0; vi < points.length / 3; vi++) {
				WF3DVertex vertex = vertices[vi];
				// The cached vertex is about to hold shadow data, so it is marked stale.
				vertex.transformed = false;
				float origX = points[3 * vi];
				float origY = points[3 * vi + 1];
				float origZ = points[3 * vi + 2];
				vertex.x = origX * modelView[0] + origY * modelView[1] + origZ * modelView[2] + modelView[3];
				vertex.y = origX * modelView[4] + origY * modelView[5] + origZ * modelView[6] + modelView[7];
				vertex.z = origX * modelView[8] + origY * modelView[9] + origZ * modelView[10] + modelView[11];
				// Intersects the ray from the light through the point with the plane y = 0, giving
				// x' = (Ly x - Lx y) / (Ly - y); a point at height 0 stays where it is.
				float recip = 1.0F / (lightY - vertex.y);
				float projX = (lightY * vertex.x - lightX * vertex.y) * recip;
				float projZ = (lightY * vertex.z - lightZ * vertex.y) * recip;
				// Map coordinates in 1/64 pixel, with the origin at the map centre, mapRes * 32.
				vertex.screenX = (int) (64.0F * projX * scale) + mapRes * 32;
				vertex.screenY = -(int) (64.0F * projZ * scale) + mapRes * 32;
				// The red field carries the shade: 65535 at plane height, falling linearly with
				// height at the falloff rate, and capped at 65535.
				vertex.red = Math.min(65535, (int) (65535.0F * (1.0F - vertex.y * falloff)));
			}

			fillTriangle(vertices, coordIndices, mapRes, mapRes, shadowImage.getSecondaryPixels(), shadowAlpha);
		}
	}

	/**
	 * Fills a clipped polygon with one color, interpolating only depth, using the same two-edge
	 * walk as rasterizeTriangles without antialiasing.
	 */
	protected void fillFlatPolygon(WF3DVertex[] polygon, int count, int color, boolean clockwise, int[] pixels,
			int[] depths) {
		WF3DVertex firstVtx = polygon[0];
		WF3DVertex midVtx = firstVtx;
		WF3DVertex bottomVtx = firstVtx;
		WF3DVertex topVtx = firstVtx;
		int topIndex = 0;

		for (int vi = 0; vi < count; vi++) {
			WF3DVertex vtx = polygon[vi];

			if (vtx.screenY < topVtx.screenY) {
				topIndex = vi;
				topVtx = polygon[vi];
			}

			if (vtx.screenY > bottomVtx.screenY)
				bottomVtx = polygon[vi];
		}

		int maxArea = 0;

		for (int vi = 0; vi < count; vi++) {
			WF3DVertex vtx = polygon[vi];
			int area = (bottomVtx.screenX - topVtx.screenX) * (vtx.screenY - topVtx.screenY)
					- (bottomVtx.screenY - topVtx.screenY) * (vtx.screenX - topVtx.screenX);

			if (area < 0)
				area = -area;

			if (area > maxArea) {
				maxArea = area;
				midVtx = polygon[vi];
			}
		}

		// Collinear points leave no area to fill.
		if (maxArea == 0)
			return;

		float leftDepth = 0.0F;
		float dx1 = midVtx.screenX - topVtx.screenX;
		float dx2 = bottomVtx.screenX - topVtx.screenX;
		float dy1 = midVtx.screenY - topVtx.screenY;
		float dy2 = bottomVtx.screenY - topVtx.screenY;
		float norm = 64.0F / (dx1 * dy2 - dx2 * dy1);
		float ax = dx1 * norm;
		float ay = dy1 * norm;
		float bx = dx2 * norm;
		float by = dy2 * norm;
		float depth1 = midVtx.scale - topVtx.scale;
		float depth2 = bottomVtx.scale - topVtx.scale;
		float depthDx = by * depth1 - ay * depth2;
		float depthDy = ax * depth2 - bx * depth1;
		int rightIndex = topIndex;
		int leftIndex = topIndex;
		WF3DVertex rightVtx = topVtx;
		WF3DVertex leftVtx = topVtx;
		int rightStep = 0;
		int leftStep = 0;
		int rightX = 0;
		int leftX = 0;
		int maxY = bottomVtx.screenY;
		int scanY = topVtx.screenY;

		if (maxY > 0 && scanY != maxY) {
			if (maxY >> 6 >= height)
				maxY = height - 1 << 6;

			if (scanY < 0)
				scanY = 0;

			if ((scanY & 0x3f) != 0)
				scanY = (scanY >> 6) + 1 << 6;

			if ((maxY & 0x3f) != 0)
				maxY = (maxY >> 6) + 1 << 6;

			for (; scanY <= maxY; scanY += 64) {
				int startX = Integer.MAX_VALUE;
				int endX = -1;

				if (scanY >= leftVtx.screenY) {
					int prevIndex = leftIndex;
					leftIndex += clockwise ? 1 : count - 1;

					if (leftIndex >= count)
						leftIndex -= count;

					WF3DVertex fromVtx = polygon[prevIndex];
					leftVtx = polygon[leftIndex];
					int edgeHeight = leftVtx.screenY - fromVtx.screenY;

					if (edgeHeight >= 0) {
						// Skips edges that end above this row, stopping at a horizontal edge
						// running right as rasterizeTriangles does.
						while (scanY >= leftVtx.screenY && (edgeHeight > 0 || fromVtx.screenX >= leftVtx.screenX)) {
							int nextIndex = leftIndex;
							leftIndex += clockwise ? 1 : count - 1;

							if (leftIndex >= count)
								leftIndex -= count;

							fromVtx = polygon[nextIndex];
							leftVtx = polygon[leftIndex];
							edgeHeight = leftVtx.screenY - fromVtx.screenY;

							if (edgeHeight < 0)
								break;
						}

						if (edgeHeight > 0) {
							leftX = fromVtx.screenX << 6;
							leftStep = (leftVtx.screenX - fromVtx.screenX << 12) / edgeHeight;
							leftDepth = fromVtx.scale;
							int rowOffset;

							if ((rowOffset = scanY - fromVtx.screenY) != 0) {
								int colOffset = rowOffset * leftStep >> 12;
								leftX += rowOffset * leftStep >> 6;
								leftDepth += (rowOffset * depthDy + colOffset * depthDx) * 0.015625F;
							}

							startX = (leftX & 0xfff) == 0 ? leftX >> 12 : (leftX >> 12) + 1;
						}
					}
				} else {
					leftX += leftStep;
					startX = (leftX & 0xfff) == 0 ? leftX >> 12 : (leftX >> 12) + 1;
					leftDepth += depthDy + leftStep * depthDx * 0.00024414062F;
				}

				if (scanY >= rightVtx.screenY) {
					int prevIndex = rightIndex;
					rightIndex += clockwise ? count - 1 : 1;

					if (rightIndex >= count)
						rightIndex -= count;

					WF3DVertex fromVtx = polygon[prevIndex];
					rightVtx = polygon[rightIndex];
					int edgeHeight = rightVtx.screenY - fromVtx.screenY;

					if (edgeHeight >= 0) {
						while (scanY >= rightVtx.screenY && (edgeHeight > 0 || fromVtx.screenX <= rightVtx.screenX)) {
							int nextIndex = rightIndex;
							rightIndex += clockwise ? count - 1 : 1;

							if (rightIndex >= count)
								rightIndex -= count;

							fromVtx = polygon[nextIndex];
							rightVtx = polygon[rightIndex];
							edgeHeight = rightVtx.screenY - fromVtx.screenY;

							if (edgeHeight < 0)
								break;
						}

						if (edgeHeight > 0) {
							int edgeStart = fromVtx.screenX << 6;
							rightStep = (rightVtx.screenX - fromVtx.screenX << 12) / edgeHeight;
							rightX = edgeStart + ((scanY - fromVtx.screenY) * rightStep >> 6);
							endX = (rightX & 0xfff) == 0 ? (rightX >> 12) - 1 : rightX >> 12;
						}
					}
				} else {
					rightX += rightStep;
					endX = (rightX & 0xfff) == 0 ? (rightX >> 12) - 1 : rightX >> 12;
				}

				if (startX < 0)
					startX = 0;

				if (endX >= width)
					endX = width - 1;

				int startOffset = (startX << 6) - (leftX >> 6);

				if (leftX <= rightX && startX <= endX) {
					int spanWidth = rightX - leftX >> 6;
					float depth = leftDepth;

					// Depth is shifted to the first pixel only for spans wider than one pixel.
					if (spanWidth > 64)
						depth += startOffset * depthDx * 0.015625F;

					int idx = startX + (scanY >> 6) * width;
					int end = endX + (scanY >> 6) * width;

					for (; idx <= end; idx++) {
						// Depth is scaled by 15072.36, lower than the 16383 used by
						// rasterizeTriangles and drawEdgePixel, so surfaces drawn by those at the
						// same depth still pass the test over this fill.
						int zValue = (int) (15072.36F * depth);

						if (zValue > depths[idx]) {
							depths[idx] = zValue;
							pixels[idx] = color;
						}

						depth += depthDx;
					}
				}
			}
		}
	}

	/**
	 * Fills each face of the projected shadow into the map, interpolating the shade held in each
	 * vertex's red field along the edges and across each span.
	 */
	protected void fillTriangle(WF3DVertex[] verts, int[] coordIndices, int mapWidth, int mapHeight, int[] shadowMap,
			int alpha) {
		int faceCount = coordIndices.length >> 2;

		for (int face = 0; face < faceCount; face++) {
			// Only the vertex index in the low 16 bits is used.
			int index0 = coordIndices[face << 2] & 0xffff;
			int index1 = coordIndices[(face << 2) + 1] & 0xffff;
			int index2 = coordIndices[(face << 2) + 2] & 0xffff;
			int x0 = verts[index0].screenX;
			int y0 = verts[index0].screenY;
			int shade0 = verts[index0].red;
			int x1 = verts[index1].screenX;
			int y1 = verts[index1].screenY;
			int shade1 = verts[index1].red;
			int x2 = verts[index2].screenX;
			int y2 = verts[index2].screenY;
			int shade2 = verts[index2].red;

			// sort the three vertices by y
			if (y0 > y1) {
				int tmpX = x0;
				x0 = x1;
				x1 = tmpX;
				int tmpY = y0;
				y0 = y1;
				y1 = tmpY;
				int tmpShade = shade0;
				shade0 = shade1;
				shade1 = tmpShade;
			}

			if (y1 > y2) {
				int tmpX = x1;
				x1 = x2;
				x2 = tmpX;
				int tmpY = y1;
				y1 = y2;
				y2 = tmpY;
				int tmpShade = shade1;
				shade1 = shade2;
				shade2 = tmpShade;
			}

			if (y0 > y1) {
				int tmpX = x0;
				x0 = x1;
				x1 = tmpX;
				int tmpY = y0;
				y0 = y1;
				y1 = tmpY;
				int tmpShade = shade0;
				shade0 = shade1;
				shade1 = tmpShade;
			}

			// Rows round up to whole map rows; a face that starts and ends in the same row is
			// skipped.
			int scanY = (y0 & 0x3f) == 0 ? y0 : (y0 >> 6) + 1 << 6;
			int endY = (y2 & 0x3f) == 0 ? y2 : (y2 >> 6) + 1 << 6;

			if (scanY != endY) {
				// Edges are kept in 16.16 pixels with a step per row; edge A runs from vertex 0 to
				// 1 and edge B from 0 to 2, and an edge less than one row tall gets no slope.
				int stepA = y1 - y0 < 64 ? 0 : (x1 - x0 << 16) / (y1 - y0);
				int stepB = y2 - y0 < 64 ? 0 : (x2 - x0 << 16) / (y2 - y0);
				int edgeA = (x0 << 10) + (stepA * (scanY - y0) >> 6);
				int edgeB = (x0 << 10) + (stepB * (scanY - y0) >> 6);
				int shadeStepA = y1 - y0 < 64 ? 0 : (shade1 - shade0 << 6) / (y1 - y0);
				int shadeStepB = y2 - y0 < 64 ? 0 : (shade2 - shade0 << 6) / (y2 - y0);
				int shadeA = shade0 + (shadeStepA * (scanY - y0) >> 6);
				int shadeB = shade0 + (shadeStepB * (scanY - y0) >> 6);

				for (; scanY < endY; scanY += 64) {
					// Past the middle vertex, edge A switches to run from vertex 1 to 2; setting
					// y1 to the maximum makes the switch happen only once.
					if (scanY >= y1) {
						stepA = y2 - y1 < 64 ? 0 : (x2 - x1 << 16) / (y2 - y1);
						edgeA = (x1 << 10) + (stepA * (scanY - y1) >> 6);
						shadeStepA = y2 - y1 < 64 ? 0 : (shade2 - shade1 << 6) / (y2 - y1);
						shadeA = shade1 + (shadeStepA * (scanY - y1) >> 6);
						y1 = Integer.MAX_VALUE;
					}

					int startX = (edgeA & 0xffff) == 0 ? edgeA >> 16 : (edgeA >> 16) + 1;
					int endX = (edgeB & 0xffff) == 0 ? edgeB >> 16 : (edgeB >> 16) + 1;
					int shade = shadeA;
					// Shade change per pixel across the span, 0 when the span is under one pixel.
					int shadeStep = edgeB - edgeA >> 10 == 0 ? 0 : (shadeB - shadeA << 6) / (edgeB - edgeA >> 10);

					// The edges can cross either way, so the span is ordered left to right and the
					// shade starts from whichever edge is left.
					if (startX > endX) {
						int tmpX = startX;
						startX = endX;
						endX = tmpX;
						shade = shadeB;
						shadeStep = edgeA - edgeB >> 10 == 0 ? 0 : (shadeA - shadeB << 6) / (edgeA - edgeB >> 10);
					}

					// Rows outside the map and spans wholly left or right of it are skipped; each
					// column is still checked on its own.
					if (scanY >= 0 && scanY >> 6 < mapHeight && endX > 0 && startX < mapWidth) {
						// The end column is excluded. Full shade 65535 with alpha 128 stores 127
						// in the low byte, and a pixel changes only when the new value is larger.
						while (startX < endX) {
							// low byte keeps the darkest shadow, the upper bytes its shade
							if (startX >= 0 && startX < mapWidth
									&& shade * alpha >> 16 > (shadowMap[startX + (scanY >> 6) * mapWidth] & 0xff))
								shadowMap[startX + (scanY >> 6) * mapWidth] = shade * alpha >> 16 | shade << 8;

							startX++;
							shade += shadeStep;
						}
					}

					edgeA += stepA;
					edgeB += stepB;
					shadeA += shadeStepA;
					shadeB += shadeStepB;
				}
			}
		}
	}

	/**
	 * Draws each consecutive pair of indices as a line segment, restarting at every -1: for [0, 1,
	 * 2, -1, 3, 4] the segments are 0-1, 1-2 and 3-4, because on -1 the index skips ahead so no
	 * pair spans the separator.
	 */
	protected void drawLines(WF3DNode node, float[] points, int[] indices, int color) {
		WF3DM.multiply(cameraMatrix, node.matrix, modelView);
		float nearClip = scene.getFloat(6);
		float farClip = scene.getFloat(7);

		for (int li = 1; li < indices.length; li++) {
			if (indices[li] == -1) {
				li++;
			} else {
				int fromIdx = indices[li - 1] & 0xffff;
				int toIdx = indices[li] & 0xffff;
				WF3DM.transform(points[3 * fromIdx], points[3 * fromIdx + 1], points[3 * fromIdx + 2],
						modelView, true);
				WF3DVertex start = scratchVertices[0];
				start.x = modelView[12];
				start.y = modelView[13];
				start.z = modelView[14];
				// Endpoints are projected here without clipping; drawLine receives the near and
				// far planes.
				start.scale = -64.0F * focalLength / start.z;
				start.screenX = (int) (start.x * start.scale) + (width << 5);
				start.screenY = -(int) (start.y * start.scale) + (height << 5);
				expandClip(start.screenX >> 6, start.screenY >> 6);
				WF3DM.transform(points[3 * toIdx], points[3 * toIdx + 1], points[3 * toIdx + 2], modelView,
						true);
				WF3DVertex end = scratchVertices[1];
				end.x = modelView[12];
				end.y = modelView[13];
				end.z = modelView[14];
				end.scale = -64.0F * focalLength / end.z;
				end.screenX = (int) (end.x * end.scale) + (width << 5);
				end.screenY = -(int) (end.y * end.scale) + (height << 5);
				expandClip(end.screenX >> 6, end.screenY >> 6);
				drawLine(start, end, color, width, height, focalLength, nearClip, farClip, frameBuffer, depthBuffer);
			}
		}
	}

	protected void drawWireframe(float[] points, int[] coordIndices, float[] faceNormals, boolean solid,
			boolean outlineOnly, boolean ccw, int color) {
		// At least the first two indices must be valid vertex entries, or nothing is drawn.
		if (coordIndices.length >= 2 && coordIndices[0] >= 0 && coordIndices[1] >= 0) {
			float nearClip = scene.getFloat(6);
			float farClip = scene.getFloat(7);
			float scaleX = focalLength / (width / 2 + 1);
			float scaleY = focalLength / (height / 2 + 1);
			int fillColor = 0xff000000 | color;

			// Node 5 can override the fill color (bool 16, int 17) and the line color (bool 13,
			// int 14).
			if (scene.getNode(5).getBoolean(16))
				fillColor = 0xff000000 | scene.getNode(5).getInt(17);

			if (scene.getNode(5).getBoolean(13))
				color = scene.getNode(5).getInt(14);

			// In outline-only mode edge parity is counted, so only edges with odd parity get their
			// flag.
			computeFaceFacing(outlineOnly, points, coordIndices, faceNormals);

			// optionally fill the faces first so hidden lines are covered
			if (scene.getNode(5).getBoolean(15)) {
				for (int face = 0; face < coordIndices.length >> 2; face++) {
					boolean back = faceBack[face];

					// Back faces are left out only for solid meshes.
					if (!(solid & back)) {
						boolean clockwise = back ? !ccw : ccw;
						int vCount = transformVertices(face, points, coordIndices, null, null, null, null, null, 6,
								false, back, false, outlineOnly, scaleX, scaleY, nearClip, farClip)
										? Renderer.clipPolygon(focalLength, width, height, scaleX, scaleY, nearClip,
												farClip, scratchVertices, 3)
										: 3;

						if (vCount >= 3)
							fillFlatPolygon(scratchVertices, vCount, fillColor, clockwise, frameBuffer, depthBuffer);
					}
				}
			}

			for (int face = 0; face < coordIndices.length >> 2; face++) {
				boolean back = faceBack[face];

				if (!(solid & back)) {
					transformVertices(face, points, coordIndices, null, null, null, null, null, 6, false, back, false,
							outlineOnly, scaleX, scaleY, nearClip, farClip);
					// Copies in slots 16 and 17 hand drawLine its endpoints, so slots 0 to 2 keep
					// the face corners for the next edge.
					WF3DVertex start = scratchVertices[16];
					WF3DVertex end = scratchVertices[17];
					int vi = 0;
					int prev = 2;

					// Edges run from corner 0 to 2, 1 to 0 and 2 to 1; the flag tested belongs to
					// corner prev.
					while (vi < 3) {
						start.copyFrom(scratchVertices[vi]);
						end.copyFrom(scratchVertices[prev]);
						expandClip(start.screenX >> 6, start.screenY >> 6);

						if (!outlineOnly || scratchVertices[prev].edgeFlag)
							drawLine(start, end, color, width, height, focalLength, nearClip, farClip, frameBuffer,
									depthBuffer);

						prev = vi++;
					}
				}
			}
		}
	}

	/**
	 * Draws an antialiased edge along one side of a face. Each pixel goes through drawEdgePixel with
	 * a coverage that scales its alpha. All positions are in 1/64 pixel.
	 */
	private static final void rasterizeEdge(boolean leftEdge, WF3DVertex from, WF3DVertex to, int[] pixels, int width,
			int height, int[] depths, int mode, int opacity, int faceColor, int diffuseColor, int shininess,
			boolean flatColor, int mipLevel, WF3DImg texture, int textureBlend, int[] colors, int[] shading,
			WF3DImg envMap, int[][] lightData) {
		int dy = to.screenY - from.screenY;
		int dx = to.screenX - from.screenX;
		// Starts at the first whole row at or below the top end, in 1/64 pixel.
		int scanY = (from.screenY & 0x3f) == 0 ? from.screenY : (from.screenY >> 6) + 1 << 6;
		int endY = (to.screenY & 0x3f) == 0 ? to.screenY : (to.screenY >> 6) + 1 << 6;
		int yOffset = scanY - from.screenY;
		int row = (scanY >> 6) * width;
		// xStep is the x change per row in 1/4096 pixel; a zero-height edge divides by 1.
		int xStep = (dx << 12) / (dy == 0 ? 1 : dy);
		int edgeX = (from.screenX << 6) + (yOffset * xStep >> 6);

		// steep edge: one antialiased pixel per scanline
		if (Math.abs(dx) <= dy) {
			int blueStep = 0;
			int greenStep = 0;
			int redStep = 0;
			int blue = 0;
			int green = 0;
			int red = 0;
			// Steps are per row: each value's change times 64 over the height, which is in 1/64
			// pixel.
			float depthStep = (to.scale - from.scale) * 64.0F / dy;
			float depth = from.scale + yOffset * depthStep * 0.015625F;
			float nxStep = (to.normalX - from.normalX) * 64.0F / dy;
			float nx = from.normalX + yOffset * nxStep * 0.015625F;
			float nyStep = (to.normalY - from.normalY) * 64.0F / dy;
			float ny = from.normalY + yOffset * nyStep * 0.015625F;
			float uStep = (to.u - from.u) * 64.0F / dy;
			float u = from.u + yOffset * uStep * 0.015625F;
			float vStep = (to.v - from.v) * 64.0F / dy;
			float v = from.v + yOffset * vStep * 0.015625F;

			if (mode == 2 || colors.length != 0) {
				redStep = (to.red - from.red << 6) / dy;
				red = from.red + (yOffset * redStep >> 6);
				greenStep = (to.green - from.green << 6) / dy;
				green = from.green + (yOffset * greenStep >> 6);
				blueStep = (to.blue - from.blue << 6) / dy;
				blue = from.blue + (yOffset * blueStep >> 6);
			}

			int[] mipColors = null;
			int[] mipAlpha = null;
			int mipWidth = 0;
			int mipHeight = 0;

			if (texture != null) {
				mipColors = texture.getPrimaryMip(mipLevel);
				mipAlpha = texture.getSecondaryMip(mipLevel);
				mipWidth = texture.getMipWidth(mipLevel);
				mipHeight = texture.getMipHeight(mipLevel);
			}

			for (; scanY <= endY - 1; scanY += 64) {
				// fixedX is the edge x in 16.16. Left edges give pixel floor(x) coverage 1 minus
				// the fraction, so x 10.25 gives pixel 10 coverage 49151; right edges give the
				// next pixel coverage equal to the fraction, or pixel floor(x) full coverage when
				// x is whole.
				int fixedX = edgeX << 4;
				int px = fixedX >> 16;
				int coverage = fixedX & 0xffff;

				if (leftEdge) {
					coverage = 65535 - coverage;
				} else if (coverage == 0) {
					coverage = 65535;
				} else {
					px++;
				}

				// These checks keep px and row inside the buffer.
				if (px >= 0 && px + row >= 0 && px < width && px + row < pixels.length && row >= 0
						&& row < width * height && row < pixels.length) {
					drawEdgePixel(px + row, coverage, pixels, u, v, depth, depths, mode, opacity, faceColor,
							diffuseColor, shininess, flatColor, texture != null, mipColors, mipAlpha, mipWidth,
							mipHeight, textureBlend, colors, red >> 7 << 16 | green >> 7 << 8 | blue >> 7, shading,
							envMap, nx, ny, lightData);
				}

				edgeX = (fixedX >> 4) + xStep;
				row += width;
				depth += depthStep;
				u += uStep;
				v += vStep;
				nx += nxStep;
				ny += nyStep;
				red += redStep;
				green += greenStep;
				blue += blueStep;
			}

			return;
		}

		// shallow edge: draw a run of pixels per scanline
		int slope = (dy << 12) / dx;

		if (scanY < to.screenY) {
			int blueStep = 0;
			int greenStep = 0;
			int redStep = 0;
			int blue = 0;
			int green = 0;
			int red = 0;
			float depthStep = (to.scale - from.scale) * 64.0F / dy;
			float depth = from.scale + yOffset * depthStep * 0.015625F;
			float nxStep = (to.normalX - from.normalX) * 64.0F / dy;
			float nx = from.normalX + yOffset * nxStep * 0.015625F;
			float nyStep = (to.normalY - from.normalY) * 64.0F / dy;
			float ny = from.normalY + yOffset * nyStep * 0.015625F;
			float uStep = (to.u - from.u) * 64.0F / dy;
			float u = from.u + yOffset * uStep * 0.015625F;
			float vStep = (to.v - from.v) * 64.0F / dy;
			float v = from.v + yOffset * vStep * 0.015625F;

			if (mode == 2 || colors.length != 0) {
				redStep = (to.red - from.red << 6) / dy;
				red = from.red + (yOffset * redStep >> 6);
				greenStep = (to.green - from.green << 6) / dy;
				green = from.green + (yOffset * greenStep >> 6);
				blueStep = (to.blue - from.blue << 6) / dy;
				blue = from.blue + (yOffset * blueStep >> 6);
			}

			// Depending on the slope's sign and the side, the first run belongs on the row above.
			if (leftEdge) {
				if (slope < 0 || slope == 0 && dy < 0)
					row -= width;
			} else if (slope > 0 || slope == 0 && dy > 0) {
				row -= width;
			}

			drawEdgeSpan(leftEdge, 1, slope << 4, from.screenX << 10, edgeX << 4, 64 - (scanY - from.screenY) << 10,
					pixels, row, from.u, from.v, from.scale, from.normalX, from.normalY,
					from.red >> 7 << 16 | from.green >> 7 << 8 | from.blue >> 7, u, v, depth, nx, ny,
					red >> 7 << 16 | green >> 7 << 8 | blue >> 7, depths, mode, opacity, faceColor, diffuseColor,
					shininess, flatColor, mipLevel, texture, textureBlend, colors, shading, envMap, lightData, width,
					height);
			scanY += 64;
			int rowIndex = row + width;

			for (; scanY <= endY; scanY += 64) {
				if (scanY >= to.screenY) {
					drawEdgeSpan(leftEdge, 2, slope << 4, edgeX << 4, to.screenX << 10, scanY - to.screenY << 10,
							pixels, rowIndex, u, v, depth, nx, ny, red >> 7 << 16 | green >> 7 << 8 | blue >> 7,
							to.u, to.v, to.scale, to.normalX, to.normalY,
							to.red >> 7 << 16 | to.green >> 7 << 8 | to.blue >> 7, depths, mode, opacity, faceColor,
							diffuseColor, shininess, flatColor, mipLevel, texture, textureBlend, colors, shading,
							envMap, lightData, width, height);
				} else {
					drawEdgeSpan(leftEdge, 0, slope << 4, edgeX << 4, edgeX + xStep << 4, 0, pixels, rowIndex, u, v,
							depth, nx, ny, red >> 7 << 16 | green >> 7 << 8 | blue >> 7, u + uStep, v + vStep,
							depth + depthStep, nx + nxStep, ny + nyStep,
							red + redStep >> 7 << 16 | green + greenStep >> 7 << 8 | blue + blueStep >> 7, depths,
							mode, opacity, faceColor, diffuseColor, shininess, flatColor, mipLevel, texture,
							textureBlend, colors, shading, envMap, lightData, width, height);
				}

				edgeX += xStep;
				rowIndex += width;
				depth += depthStep;
				u += uStep;
				v += vStep;
				nx += nxStep;
				ny += nyStep;
				red += redStep;
				green += greenStep;
				blue += blueStep;
			}

			return;
		}

		// The whole edge lies between two row lines, so one run covers it, drawn from its left end
		// to its right end.
		if (leftEdge) {
			if (slope == 0 && dx <= 0) {
				drawEdgeSpan(true, 0, slope << 4, to.screenX << 10, from.screenX << 10, scanY - to.screenY << 10,
						pixels, row - width, to.u, to.v, to.scale, to.normalX, to.normalY,
						to.red >> 7 << 16 | to.green >> 7 << 8 | to.blue >> 7, from.u, from.v, from.scale,
						from.normalX, from.normalY, from.red >> 7 << 16 | from.green >> 7 << 8 | from.blue >> 7,
						depths, mode, opacity, faceColor, diffuseColor, shininess, flatColor, mipLevel, texture,
						textureBlend, colors, shading, envMap, lightData, width, height);
			} else {
				int coverageStart;

				if (slope >= 0) {
					coverageStart = 64 - (scanY - from.screenY) << 10;
				} else {
					row -= width;
					coverageStart = scanY - to.screenY << 10;
				}

				drawEdgeSpan(true, 0, slope << 4, from.screenX << 10, to.screenX << 10, coverageStart, pixels, row,
						from.u, from.v, from.scale, from.normalX, from.normalY,
						from.red >> 7 << 16 | from.green >> 7 << 8 | from.blue >> 7, to.u, to.v, to.scale,
						to.normalX, to.normalY, to.red >> 7 << 16 | to.green >> 7 << 8 | to.blue >> 7, depths, mode,
						opacity, faceColor, diffuseColor, shininess, flatColor, mipLevel, texture, textureBlend,
						colors, shading, envMap, lightData, width, height);
			}
		} else if (slope == 0 && dx <= 0) {
			drawEdgeSpan(false, 0, slope << 4, to.screenX << 10, from.screenX << 10, scanY - to.screenY << 10,
					pixels, row, to.u, to.v, to.scale, to.normalX, to.normalY,
					to.red >> 7 << 16 | to.green >> 7 << 8 | to.blue >> 7, from.u, from.v, from.scale, from.normalX,
					from.normalY, from.red >> 7 << 16 | from.green >> 7 << 8 | from.blue >> 7, depths, mode, opacity,
					faceColor, diffuseColor, shininess, flatColor, mipLevel, texture, textureBlend, colors, shading,
					envMap, lightData, width, height);
		} else {
			int coverageStart;

			if (slope >= 0) {
				row -= width;
				coverageStart = 64 - (scanY - from.screenY) << 10;
			} else {
				coverageStart = scanY - to.screenY << 10;
			}

			drawEdgeSpan(false, 0, slope << 4, from.screenX << 10, to.screenX << 10, coverageStart, pixels, row,
					from.u, from.v, from.scale, from.normalX, from.normalY,
					from.red >> 7 << 16 | from.green >> 7 << 8 | from.blue >> 7, to.u, to.v, to.scale, to.normalX,
					to.normalY, to.red >> 7 << 16 | to.green >> 7 << 8 | to.blue >> 7, depths, mode, opacity,
					faceColor, diffuseColor, shininess, flatColor, mipLevel, texture, textureBlend, colors, shading,
					envMap, lightData, width, height);
		}
	}

	/**
	 * Draws one row's run of antialiased pixels along a shallow edge, coverage changing by slope
	 * per pixel from coverageStart. For a negative slope the ends are swapped so the run always
	 * goes left to right, and part 1 or 2 resets the starting coverage to 0 depending on the
	 * slope's sign.
	 */
	private static final void drawEdgeSpan(boolean leftEdge, int part, int slope, int startX, int endX,
			int coverageStart, int[] pixels, int row, float startU, float startV, float startDepth, float startNx,
			float startNy, int startColor, float endU, float endV, float endDepth, float endNx, float endNy,
			int endColor, int[] depths, int mode, int opacity, int faceColor, int diffuseColor, int shininess,
			boolean flatColor, int mipLevel, WF3DImg texture, int textureBlend, int[] colors, int[] shading,
			WF3DImg envMap, int[][] lightData, int width, int height) {
		// A row outside the buffer draws nothing.
		if (row >= 0 && row < height * width && row < pixels.length) {
			if (slope >= 0) {
				if (part == 2)
					coverageStart = 0;

				if (!leftEdge)
					slope = -slope;
			} else {
				// XOR swap of the two x ends; the color ends below are swapped the same way.
				int swapX = startX ^ endX;
				endX ^= swapX;
				startX = swapX ^ endX;
				float tmpU = startU;
				startU = endU;
				endU = tmpU;
				float tmpV = startV;
				startV = endV;
				endV = tmpV;
				float tmpDepth = startDepth;
				startDepth = endDepth;
				endDepth = tmpDepth;
				float tmpNx = endNx;
				endNx = startNx;
				startNx = tmpNx;
				float tmpNy = endNy;
				endNy = startNy;
				startNy = tmpNy;
				int swapColor = startColor ^ endColor;
				endColor ^= swapColor;
				startColor = swapColor ^ endColor;

				if (part == 1)
					coverageStart = 0;

				if (leftEdge)
					slope = -slope;
			}

			// First whole pixel right of startX, stepped back on right edges when startX is whole.
			int px = (startX >> 16) + 1;

			if (!leftEdge) {
				// Right edges count coverage from the other side.
				coverageStart = 65536 - coverageStart;

				if ((startX & 0xffff) == 0)
					px--;
			}

			int offset = (px << 6) - (startX >> 10);
			int length = (endX >> 10) - (startX >> 10);

			// Runs shorter than one pixel use a length of 64, so the steps never divide by less
			// than one pixel.
			if (length < 64) {
				offset = 0;
				length = 64;
			}

			int endPx = endX >> 16;
			// Coverage is corrected by slope times the distance from startX to the first pixel,
			// computed through WF3DM.fixedMultiply.
			int coverage = coverageStart + WF3DM.fixedMultiply(slope, (px << 16) - startX);
			float depthStep = (endDepth - startDepth) * 64.0F / length;
			float depth = startDepth + offset * (depthStep * 0.015625F);
			float nxStep = (endNx - startNx) * 64.0F / length;
			float nx = startNx + offset * nxStep * 0.015625F;
			float nyStep = (endNy - startNy) * 64.0F / length;
			float ny = startNy + offset * nyStep * 0.015625F;
			float uStep = (endU - startU) * 64.0F / length;
			float u = startU + offset * uStep * 0.015625F;
			float vStep = (endV - startV) * 64.0F / length;
			float v = startV + offset * vStep * 0.015625F;
			// Channels are carried as byte << 8 so the per-pixel steps keep eight fraction bits;
			// the loop below packs them back to bytes.
			int redStep = ((endColor & 0xff0000) - (startColor & 0xff0000) >> 8) / length;
			int red = ((startColor & 0xff0000) >> 8) + (offset * redStep >> 6);
			int greenStep = ((endColor & 0xff00) - (startColor & 0xff00)) / length;
			int green = (startColor & 0xff00) + (offset * greenStep >> 6);
			int blueStep = ((endColor & 0xff) - (startColor & 0xff) << 8) / length;
			int blue = ((startColor & 0xff) << 8) + (offset * blueStep >> 6);
			int[] mipColors = null;
			int[] mipAlpha = null;
			int mipWidth = 0;
			int mipHeight = 0;

			if (texture != null) {
				mipColors = texture.getPrimaryMip(mipLevel);
				mipAlpha = texture.getSecondaryMip(mipLevel);
				mipWidth = texture.getMipWidth(mipLevel);
				mipHeight = texture.getMipHeight(mipLevel);
			}

			for (; px <= endPx; px++) {
				int color = red << 8 & 0xff0000 | green & 0xff00 | blue >> 8 & 0xff;

				if (px >= 0 && px + row >= 0 && px < width && px + row < pixels.length && coverage >= 0) {
					// Coverage above 65536 is capped; negative coverage skips the pixel.
					drawEdgePixel(px + row, Math.min(65536, coverage), pixels, u, v, depth, depths, mode, opacity,
							faceColor, diffuseColor, shininess, flatColor, texture != null, mipColors, mipAlpha,
							mipWidth, mipHeight, textureBlend, colors, color, shading, envMap, nx, ny, lightData);
				}

				coverage += slope;
				depth += depthStep;
				nx += nxStep;
				ny += nyStep;
				u += uStep;
				v += vStep;
				red += redStep;
				green += greenStep;
				blue += blueStep;
			}
		}
	}

	/**
	 * Shades and composites one edge pixel with the same rules as the span loop of
	 * rasterizeTriangles, but with nearest-texel sampling, a clamped environment lookup and alpha
	 * scaled by coverage.
	 */
	private static final void drawEdgePixel(int index, int coverage, int[] pixels, float u, float v, float depth,
			int[] depths, int mode, int opacity, int faceColor, int diffuseColor, int shininess, boolean flatColor,
			boolean textured, int[] mipColors, int[] mipAlpha, int mipWidth, int mipHeight, int textureBlend,
			int[] colors, int vertexColor, int[] shading, WF3DImg envMap, float nx, float ny, int[][] lightData) {
		int zValue = (int) (16383.0F * depth);

		if (zValue > depths[index]) {
			int alpha = opacity;
			int color = diffuseColor;

			if (!flatColor) {
				if (textured) {
					float invDepth = 1.0F / depth;
					// u, v, nx and ny arrive multiplied by the vertex scale, so dividing by depth
					// undoes the perspective step.
					int tu = (int) (u * invDepth) >> 16;
					int tv = (int) (v * invDepth) >> 16;

					if (tu < 0 || tu >= mipWidth) {
						tu %= mipWidth;

						if (tu < 0)
							tu += mipWidth;
					}

					if (tv < 0 || tv >= mipHeight) {
						tv %= mipHeight;

						if (tv < 0)
							tv += mipHeight;
					}

					int texel = tu + tv * mipWidth;

					if (mipAlpha != null)
						alpha = (alpha + 1) * (mipAlpha[texel] & 0xff) >> 8;

					if (mipColors != null) {
						color = mipColors[texel] & 0xffffff;

						if (textureBlend < 255)
							color = WF3DM.blend(textureBlend, color, diffuseColor);
					}
				} else if (colors.length != 0) {
					color = vertexColor;
				}
			}

			// Coverage in 0..65536 scales alpha: alpha 255 at half coverage gives 127.
			int coverageAlpha = alpha * coverage >> 16;

			if (coverageAlpha > 0) {
				switch (mode) {
					case 1:
						color = flatColor ? faceColor : WF3DM.multiplyColors(faceColor, color);
						break;
					case 2:
						if (!flatColor) {
							color = WF3DM.multiplyColors(color, vertexColor);
							break;
						}
						color = vertexColor;
						break;
					case 3:
						{
							shading[2] = color;
							float invDepth = 1.0F / depth;
							shading[3] = (int) (nx * invDepth) >> 1;
							shading[4] = (int) (ny * invDepth) >> 1;
							color = computeLighting(lightData, flatColor);
							break;
						}
					case 4:
						{
							float invDepth = 1.0F / depth;
							int envX = (int) (nx * invDepth) >> 16;
							int envY = (int) (ny * invDepth) >> 16;
							int envWidth = envMap.getWidth();
							int envHeight = envMap.getHeight();
							int clampedX = envX < 0 ? 0 : envX >= envWidth ? envWidth - 1 : envX;
							int clampedY = envY < 0 ? 0 : envY >= envHeight ? envHeight - 1 : envY;
							color = WF3DM.addColors(
									WF3DM.scaleColor(envMap.getPrimaryPixels()[clampedX + clampedY * envWidth], shininess),
									color);
							break;
						}
					default:
						break;
				}

				int dAlpha = pixels[index] >>> 24;

				// Same compositing as the span loop: a full pixel overwrites or sits under a
				// nearer translucent layer, an empty one is marked translucent by an inverted
				// depth, and two translucent layers merge with alpha capped at 254.
				if (coverageAlpha == 255) {
					if (dAlpha > 0 && dAlpha < 255 && ~depths[index] > zValue) {
						pixels[index] = WF3DM.blend(dAlpha, pixels[index], color) | 0xff000000;
					} else {
						pixels[index] = 0xff000000 | color;
					}

					depths[index] = zValue;
				} else if (dAlpha == 0) {
					pixels[index] = coverageAlpha << 24 | color;
					depths[index] = ~zValue;
				} else if (dAlpha == 255) {
					pixels[index] = WF3DM.blend(coverageAlpha, color, pixels[index]) | 0xff000000;
				} else {
					int storedDepth = ~depths[index];
					int destAlpha = coverageAlpha + dAlpha - (coverageAlpha * dAlpha >> 8);

					if (destAlpha > 254)
						destAlpha = 254;

					int weight;

					if (zValue > storedDepth) {
						weight = coverageAlpha;
						depths[index] = ~zValue;
					} else {
						weight = 255 - dAlpha;
					}

					pixels[index] = WF3DM.blend(weight, color, pixels[index]) | destAlpha << 24;
				}
			}
		}
	}

	/**
	 * Sums diffuse and specular light over rows 1 to count - 1 of lightData for the normal in row
	 * 0, and returns the base color plus diffuse plus specular. With unlitBase false, the diffuse
	 * sum is first multiplied by entry 2 of row 0.
	 */
	private static final int computeLighting(int[][] lightData, boolean unlitBase) {
		int[] data = lightData[0];
		int normalX = data[3];
		int normalY = data[4];
		int specularExp = data[5];
		int threshold = data[6];
		int numLights = data[7];
		// Normal x and y are in units of 32767, so their squares summed and shifted by 16 are in
		// units where 16384 is 1; z comes from WF3DM.sqrtTable on the remainder, and is 0 when x
		// and y already reach unit length.
		int xySquared = normalX * normalX + normalY * normalY >>> 16;
		int normalZ;

		if (xySquared >= 16384) {
			normalZ = 0;
		} else {
			normalZ = WF3DM.sqrtTable[16384 - xySquared] << 1;
		}

		// The view direction is +z, so the normal's dot product with it is the normal's z.
		int eyeZ = normalZ;
		int finalSpecular = 0;
		int finalDiffuse = 0;

		// Walks light rows count - 1 down to 1; row 0 is the material row.
		while (--numLights > 0) {
			int[] light = lightData[numLights];
			// Light rows hold the direction the light travels, so the dot product with the normal
			// is negated; a result at or below 0 lights nothing.
			int intensity = -(light[0] * normalX + light[1] * normalY + light[2] * normalZ >> 14);

			if (intensity > 0) {
				finalDiffuse = WF3DM.addColors(finalDiffuse, WF3DM.scaleColor(light[3], intensity >> 7));
				// Blinn-style term: light[5] is 16384 over the length of the light direction minus
				// the view axis, so this approximates the cosine between the normal and the
				// halfway vector, with 16384 as 1.
				int specular = light[5] * (intensity + eyeZ) >> 15;

				if (specular > threshold) {
					// lower exponent values square the term more often
					switch (specularExp) {
						case 0:
							specular = specular * specular >> 14;
						case 1:
							specular = specular * specular >> 14;
						case 2:
							specular = specular * specular >> 14;
						case 3:
							specular = specular * specular >> 14;
						case 4:
							specular = specular * specular >> 14;
						case 5:
							specular = specular * specular >> 14;
						case 6:
							specular = specular * specular >> 14;
							break;
						default:
							break;
					}

					// At or above 1.0 the full specular color is added.
					if (specular >= 16384) {
						finalSpecular = WF3DM.addColors(finalSpecular, light[4]);
						continue;
					}

					finalSpecular = WF3DM.addColors(finalSpecular, WF3DM.scaleColor(light[4], specular >> 6));
				}
			}
		}

		data = lightData[0];

		if (!unlitBase)
			finalDiffuse = WF3DM.multiplyColors(data[2], finalDiffuse);

		return WF3DM.addColors(WF3DM.addColors(data[1], finalDiffuse), finalSpecular);
	}

	/**
	 * Marks each face as back-facing when the vector from the eye to its first corner points along
	 * its normal, and with trackEdges counts the edges of each front face in edgeParity.
	 */
	private void computeFaceFacing(boolean trackEdges, float[] points, int[] coordIndices, float[] faceNormals) {
		// Only the 3x4 part is copied and inverted; the code then reads the eye position in model
		// space from the inverse's translation entries 3, 7 and 11.
		System.arraycopy(modelView, 0, tempMatrix, 0, 12);
		WF3DM.invert(tempMatrix);

		// camera position in model space
		float eyeX = tempMatrix[3];
		float eyeY = tempMatrix[7];
		float eyeZ = tempMatrix[11];

		int faceCount = coordIndices.length / 4;

		edgeParity = WF3DM.prepareArray(edgeParity, coordIndices.length, 0);
		faceBack = (boolean[]) WF3DM.resizeArray(faceBack, faceCount, boolean.class);

		for (int face = 0; face < faceCount; face++) {
			// With the eye at the origin, a first corner at (0, 0, -5) and a normal (0, 0, 1), the
			// dot product is -5, so the face faces the eye.
			int pointIdx = 3 * (coordIndices[face << 2] & 0xffff);
			int normalIdx = 3 * face;

			// edges shared by a front and a back face end up with odd parity
			if (!(faceBack[face] = (points[pointIdx] - eyeX) * faceNormals[normalIdx]
					+ (points[++pointIdx] - eyeY) * faceNormals[normalIdx + 1]
					+ (points[++pointIdx] - eyeZ) * faceNormals[normalIdx + 2] >= 0.0F) && trackEdges) {
				// An edge used by two front faces flips twice and ends even; an edge with only one
				// front face, such as the rim of an open mesh, also ends odd.
				edgeParity[coordIndices[face << 2] >>> 16] ^= 1;
				edgeParity[coordIndices[(face << 2) + 1] >>> 16] ^= 1;
				edgeParity[coordIndices[(face << 2) + 2] >>> 16] ^= 1;
			}
		}
	}

	/**
	 * Loads the three corners of face into scratchVertices 0 to 2, projecting each point at most
	 * once per mesh through the vertices cache, and sets edge flag, texture coordinates, color and
	 * normal as the mode needs. Returns true when any corner has clip flags set.
	 */
	private boolean transformVertices(int face, float[] points, int[] coordIndices, int[] texCoordIndices,
			int[] colorIndices, int[] normalIndices, int[] colors, int[] normals, int mode, boolean colorPerVertex,
			boolean back, boolean textured, boolean edgeFlags, float scaleX, float scaleY, float nearClip,
			float farClip) {
		boolean needsClip = false;

		for (int corner = 0; corner < 3; corner++) {
			int index = coordIndices[(face << 2) + corner] & 0xffff;
			int nextIndex = coordIndices[(face << 2) + (corner == 2 ? 0 : corner + 1)] & 0xffff;
			WF3DVertex cacheV = scratchVertices[corner];
			WF3DVertex realV = vertices[index];

			if (!realV.transformed) {
				float inX = points[3 * index];
				float inY = points[3 * index + 1];
				float inZ = points[3 * index + 2];
				realV.x = inX * modelView[0] + inY * modelView[1] + inZ * modelView[2] + modelView[3];
				realV.y = inX * modelView[4] + inY * modelView[5] + inZ * modelView[6] + modelView[7];
				realV.z = inX * modelView[8] + inY * modelView[9] + inZ * modelView[10] + modelView[11];
				// Clip flags are computed in view space before projection.
				realV.computeClipFlags(nearClip, farClip, scaleX, scaleY);
				// scale = -64 * focalLength / z puts the point in 1/64 pixel with its origin at
				// the buffer centre.
				realV.scale = -64.0F * focalLength / realV.z;
				realV.screenX = (int) (realV.x * realV.scale) + (width << 5);
				realV.screenY = -(int) (realV.y * realV.scale) + (height << 5);
				realV.transformed = true;
			}

			cacheV.copyFrom(realV);
			needsClip |= cacheV.clipFlags > 0;
			cacheV.edgeFlag = false;

			if (edgeFlags) {
				int edgeIdx = coordIndices[(face << 2) + corner] >>> 16;
				cacheV.edgeFlag = edgeParity[edgeIdx] > 0;
			}

			// ascending tells whether this corner's vertex index is below that of the next corner.
			cacheV.ascending = index < nextIndex;

			if (textured) {
				int tIdx = (texCoordIndices[(face << 2) + corner] & 0xffff) << 1;
				cacheV.u = texCoords[tIdx];
				cacheV.v = texCoords[tIdx + 1];
			}

			if (colors != null && colors.length != 0) {
				// Per-vertex colors use this corner's color index; per-face colors use the face
				// number, directly when there is no color index list, or clamped to that list's
				// last entry.
				int color = colors[colorPerVertex ? colorIndices[(face << 2) + corner] & 0xffff
						: colorIndices.length == 0 ? face : colorIndices[Math.min(colorIndices.length - 1, face)]]
						& 0xffffff;
				// Each channel is stored as its byte shifted left by 7, so 0xff becomes 0x7f80,
				// leaving room for fractional steps.
				cacheV.red = color >> 9 & 0x7f80;
				cacheV.green = color >> 1 & 0x7f80;
				cacheV.blue = color << 7 & 0x7f80;
			}

			if (mode == 2 || mode == 3 || mode == 4) {
				int normalIdx = normalIndices[(face << 2) + corner];

				// a negative index refers to a flipped normal
				if (normalIdx < 0)
					normalIdx ^= 0xffffffff;

				// Integer normals are scaled by 1/65535 and turned by lightMatrix into view space.
				float nx = normals[3 * normalIdx] * 1.5259022e-05F;
				float ny = normals[3 * normalIdx + 1] * 1.5259022e-05F;
				float nz = normals[3 * normalIdx + 2] * 1.5259022e-05F;
				cacheV.normalX = nx * lightMatrix[0] + ny * lightMatrix[1] + nz * lightMatrix[2];
				cacheV.normalY = nx * lightMatrix[4] + ny * lightMatrix[5] + nz * lightMatrix[6];
				cacheV.normalZ = nx * lightMatrix[8] + ny * lightMatrix[9] + nz * lightMatrix[10];

				// Back faces drawn on a non-solid mesh are lit from the other side.
				if (back) {
					cacheV.normalX = -cacheV.normalX;
					cacheV.normalY = -cacheV.normalY;
					cacheV.normalZ = -cacheV.normalZ;
				}
			}

			// Mode 2 replaces the corner color with its lit color, which is then interpolated
			// across the face.
			if (mode == 2) {
				lightData[0][3] = (int) (32767.0F * cacheV.normalX);
				lightData[0][4] = (int) (32767.0F * cacheV.normalY);
				int lightCol = computeLighting(lightData, true);
				cacheV.red = lightCol >> 9 & 0x7f80;
				cacheV.green = lightCol >> 1 & 0x7f80;
				cacheV.blue = lightCol << 7 & 0x7f80;
			}
		}

		return needsClip;
	}

	/**
	 * Fills lightData rows 1 to count - 1 from lightNodes for the current mesh, and row 0 with the
	 * material; it must run after modelView is set and before any computeLighting call for the
	 * mesh.
	 */
	private final void setupLights(int ambient, int diffuseColor, int specularColor, int emissiveColor,
			int specularExp, int threshold, boolean modulateDiffuse) {
		int ambientSum = 0;

		for (int li = 1; li < lightCount; li++) {
			int[] lightRef = lightData[li];
			WF3DNode lightNode = lightNodes[li];
			// Type-33 lights give a position in float array 4, other lights a direction in float
			// array 2.
			boolean pointLight = lightNode.type == 33;
			WF3DM.multiply(cameraMatrix, lightNode.matrix, tempMatrix);
			float[] lightPos = lightNode.getFloatArray(pointLight ? 4 : 2);
			// Subtracting the mesh translation makes the light's vector relative to the mesh
			// origin.
			tempMatrix[3] -= modelView[3];
			tempMatrix[7] -= modelView[7];
			tempMatrix[11] -= modelView[11];
			WF3DM.transform(lightPos[0], lightPos[1], lightPos[2], tempMatrix, pointLight);
			float dirX;
			float dirY;
			float dirZ;
			float invLength = WF3DM.inverseLength(dirX = tempMatrix[12], dirY = tempMatrix[13],
					dirZ = tempMatrix[14]);
			float lightX = dirX * invLength;
			float lightY = dirY * invLength;
			float lightZ = dirZ * invLength;
			int attenuation = 255;

			if (pointLight) {
				// invLength now holds the distance to the light.
				if (invLength != 0.0F)
					invLength = 1.0F / invLength;

				// Out of range: the row stays counted, so a zero direction keeps it from lighting.
				if (invLength > lightNode.getFloat(6) * Math.max(
						WF3DM.inverseLength(tempMatrix[0], tempMatrix[4], tempMatrix[8]),
						Math.max(WF3DM.inverseLength(tempMatrix[1], tempMatrix[5], tempMatrix[9]),
								WF3DM.inverseLength(tempMatrix[2], tempMatrix[6], tempMatrix[10])))) {
					lightRef[0] = lightRef[1] = lightRef[2] = 0;
					continue;
				}

				float[] falloff = lightNode.getFloatArray(1);
				// Attenuation is 255 / max(1, c0 + c1 d + c2 d²): coefficients {1, 0.1, 0} at
				// distance 10 give 127.
				attenuation = (int) (255.0F
						/ Math.max(1.0F, falloff[0] + invLength * (falloff[1] + invLength * falloff[2])));
				// Flipped so that the row holds the direction the light travels, as for
				// directional lights.
				lightX = -lightX;
				lightY = -lightY;
				lightZ = -lightZ;
			}

			// the headlight always shines along the view axis
			if (scene.getNode(4).getBoolean(4) && li == 1) {
				lightY = 0.0F;
				lightX = 0.0F;
				lightZ = -1.0F;
			}

			int intensity = (int) (attenuation * lightNode.getFloat(3));
			int ambientIntensity = ambient * (int) (attenuation * lightNode.getFloat(0));
			int lightColor = lightNode.getInt(pointLight ? 2 : 1);
			lightRef[0] = (int) (lightX * 16384.0F);
			lightRef[1] = (int) (lightY * 16384.0F);
			lightRef[2] = (int) (lightZ * 16384.0F);
			// Ambient from all lights is summed here and later multiplied by the diffuse color
			// into the base color.
			ambientSum = WF3DM.addColors(ambientSum, WF3DM.scaleColor(lightColor, ambientIntensity >> 8));
			int scaledColor = WF3DM.scaleColor(lightColor, intensity);

			// When set, the diffuse color is folded into the light's color here, and
			// computeLighting is called with unlitBase true so it is not applied again.
			if (modulateDiffuse) {
				lightRef[3] = WF3DM.multiplyColors(scaledColor, diffuseColor);
			} else {
				lightRef[3] = scaledColor;
			}

			lightRef[4] = WF3DM.multiplyColors(scaledColor, specularColor);
			// 16384 over the length of the light direction minus (0, 0, 1), used by
			// computeLighting to normalise the halfway vector.
			lightRef[5] = (int) (16384.0F * WF3DM.inverseLength(lightX, lightY, lightZ - 1.0F));
		}

		// Emissive plus ambient times diffuse, the part of the result that does not depend on the
		// normal.
		int baseColor = WF3DM.addColors(emissiveColor, WF3DM.multiplyColors(ambientSum, diffuseColor));
		int[] data = lightData[0];
		data[0] = emissiveColor;
		data[1] = baseColor;
		data[2] = diffuseColor;
		data[5] = specularExp;
		data[6] = threshold;
		data[7] = lightCount;
	}

	/**
	 * Adds every lit type-33 node in the tree, in tree order, to lightNodes for the whole frame,
	 * up to the same cap of 20 as traverse.
	 */
	private void collectLights(WF3DNode node) {
		if (node.type == 33 && lightCount < 20 && node.getBoolean(5))
			lightNodes[lightCount++] = node;

		WF3DNode[] children = node.getChildren();

		for (int i = 0; i < children.length; i++)
			collectLights(children[i]);
	}

	/**
	 * Grows the touched rectangle to include x and y with a one-pixel margin on each side.
	 */
	private void expandClip(int x, int y) {
		if (x - 1 < clipRect.x) {
			clipRect.x = x - 1;
		}
		if (x + 1 > clipRect.width) {
			clipRect.width = x + 1;
		}

		if (y - 1 < clipRect.y) {
			clipRect.y = y - 1;
		}
		if (y + 1 > clipRect.height) {
			clipRect.height = y + 1;
		}
	}
}
