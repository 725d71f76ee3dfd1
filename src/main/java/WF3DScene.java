/*
 * Holds the root of a 3D node tree and drives the viewpoint over it. getViewpointMatrix builds a
 * matrix from viewpoint node 3, the yaw and pitch angles and the string in field 3 of node 2, and
 * viewpointMove and viewpointRotN change those inputs. Outside EXAMINE mode, viewpointMove tests
 * each new position with collidesWithNode, which checks the path from the saved previous position
 * against the triangles of qualifying nodes and may undo the move or shift it onto a low step.
 * Many methods share workMatrix as scratch space, so its contents last only until the next matrix
 * call. Routes link fields, and static helpers reach scenes through the shared bob1000.instances
 * table.
 */
import java.util.Hashtable;
import java.util.Vector;

public class WF3DScene extends WF3DNode {
    /**
     * Output fields that have had at least one route added, each listed once.
     */
    protected Vector routes;
    protected Browser browser;
    /**
     * Searched by getNode(String) to find a node by name.
     */
    protected Hashtable fieldTable;
    protected Vector nodeList;
    protected int positionBits;
    protected int texCoordBits;
    protected boolean dirtyFlag;
    protected boolean animating;
    protected boolean loading;
    protected int cursor;
    protected WF3DNode pickedNode;
    protected float[] cornerBuffer = new float[8];
    /**
     * Heading and tilt in radians that getViewpointMatrix applies on top of the viewpoint's own
     * orientation; setViewpoint resets or derives them and viewpointRotN accumulates them.
     */
    protected float yaw;
    protected float pitch;
    /**
     * Blend weight between the distances in viewpoint fields 12 and 13 in EXAMINE mode; any
     * negative value, such as this initial -1, skips that distance adjustment.
     */
    protected float examineWeight = -1.0F;
    /**
     * Highest top of a low triangle found under the point in the current collision pass.
     */
    private float maxObstacleTop;
    /**
     * World position before the current move; collidesWithNode tests the path from here to the new
     * point.
     */
    private float savedX;
    private float savedY;
    private float savedZ;
    /**
     * False until viewpointMove first records savedX to savedZ; resetViewpointAngles clears it so
     * a new viewpoint records a fresh start.
     */
    private boolean positionSaved = false;
    /**
     * When true, getViewpointMatrix returns the viewpoint's workMatrix as it is, skipping all
     * angle and mode handling.
     */
    protected boolean useRawMatrix;
    // Triangles of a box, four entries per face with -1 as terminator.
    int[] faceIndices = new int[]{0, 1, 3, -1, 0, 3, 2, -1, 4, 0, 2, -1, 4, 2, 6, -1, 5, 4, 6, -1, 5, 6, 7, -1,
            1, 5, 7, -1, 1, 7, 3, -1, 4, 5, 1, -1, 4, 1, 0, -1, 2, 3, 7, -1, 2, 7, 6, -1};
    /**
     * One normal of three floats per triangle in faceIndices, twelve in all, so normal i belongs
     * to the triangle starting at faceIndices[4*i].
     */
    float[] faceNormals = new float[]{0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.0F, 0.0F,
            0.0F, -1.0F, -1.0F, 0.0F, 0.0F, -1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, -1.0F,
            0.0F, 0.0F, -1.0F, 0.0F};
    /**
     * Eight box corners of three floats each, refilled by collidesWithNode for each box node.
     */
    float[] cornerPoints = new float[24];
    /**
     * Returned by getViewpointWorldPosition and overwritten on every call, so a caller must copy
     * it to keep a value.
     */
    private float[] worldPosition = new float[3];

    protected WF3DScene(String name, WF3DNode parent, Browser browser, int positionBits, int texCoordBits) {
        super(name, parent);
        this.initialize(browser, positionBits, texCoordBits);
    }

    protected WF3DScene(String name, int fieldCount, Browser browser, int positionBits, int texCoordBits) {
        super(name, 54, fieldCount);
        this.initialize(browser, positionBits, texCoordBits);
    }

    protected void initialize(Browser browser, int positionBits, int texCoordBits) {
        this.routes = new Vector();
        this.fieldTable = new Hashtable();
        this.browser = browser;
        this.positionBits = positionBits;
        this.texCoordBits = texCoordBits;
    }

    /**
     * Hands this scene's transform to each direct child's updateTransform.
     */
    protected void updateChildren() {
        WF3DNode[] children = this.getChildren();

        for(int i = 0; i < children.length; ++i) {
            children[i].updateTransform(this.transform);
        }
    }

    // Tests whether the point (x, y, z) hits a collidable shape in the subtree of node;
    // also records the top of the highest steppable surface beneath it.
    private boolean collidesWithNode(WF3DNode node, float x, float y, float z) {
        boolean blocked = false;
        // Only nodes of type 39 that are not named _SP, whose nested float field 5 is below 1 and
        // whose int field 4 is nonzero are tested; other nodes are skipped, but their children are
        // still visited.
        if (node.type == 39 && !node.name.equals("_SP") && node.getNode(0).getNode(0).getFloat(5) < 1.0F && node.getInt(4) != 0) {
            float[] cameraPosition = this.getNode(2).getFloatArray(0);
            // WF3DM.transform writes each result into entries 12 to 14 of this array, so the
            // copied first 12 entries stay intact for the next vertex.
            System.arraycopy(node.workMatrix, 0, this.workMatrix, 0, 12);
            int[] faceIndices;
            float[] vertexPositions;
            float[] normals;
            // Field 4 equal to 1 builds a box from the center and size fields; other nonzero
            // values read an indexed triangle list, normals and positions from the nested node.
            if (node.getInt(4) == 1) {
                float[] boxCenter = node.getFloatArray(2);
                float[] boxSize = node.getFloatArray(3);
                // A zero-size box returns false at once, so this node's children are not searched
                // either.
                if (boxSize[0] == 0.0F && boxSize[1] == 0.0F && boxSize[2] == 0.0F) {
                    return false;
                }

                int corner;
                // Bit 0 of the corner number picks -x, corners 2, 3, 6 and 7 pick -y, and corners
                // above 3 pick -z; corner 6 is the center plus (sx/2, -sy/2, -sz/2).
                for(corner = 0; corner < 8; ++corner) {
                    this.cornerPoints[corner * 3] = boxCenter[0] + (((corner & 1) == 0 ? boxSize[0] : -boxSize[0]) / 2.0F);
                    this.cornerPoints[corner * 3 + 1] = boxCenter[1] + (((corner & 3) <= 1 ? boxSize[1] : -boxSize[1]) / 2.0F);
                    this.cornerPoints[corner * 3 + 2] = boxCenter[2] + ((corner <= 3 ? boxSize[2] : -boxSize[2]) / 2.0F);
                }

                vertexPositions = this.cornerPoints;
                faceIndices = this.faceIndices;
                normals = this.faceNormals;
            } else {
                faceIndices = node.getNode(1).getIntArray(4);
                normals = node.getNode(1).getFloatArray(14);
                vertexPositions = node.getNode(1).getNode(1).getFloatArray(0);
            }

            // Each face takes four entries, three vertex indices and a separator, so the 48 box
            // entries give 12 triangles.
            int faceCount = faceIndices.length / 4;

            for(int faceIndex = 0; faceIndex < faceCount; ++faceIndex) {
                // Only the low 16 bits of each index are used, then scaled by 3 to reach that
                // vertex's x.
                int vertexA = 3 * (faceIndices[faceIndex << 2] & 0xffff);
                int vertexB = 3 * (faceIndices[(faceIndex << 2) + 1] & 0xffff);
                int vertexC = 3 * (faceIndices[(faceIndex << 2) + 2] & 0xffff);
                WF3DM.transform(vertexPositions[vertexA], vertexPositions[vertexA + 1], vertexPositions[vertexA + 2], this.workMatrix, true);
                float ax = this.workMatrix[12];
                float ay = this.workMatrix[13];
                float az = this.workMatrix[14];
                WF3DM.transform(vertexPositions[vertexB], vertexPositions[vertexB + 1], vertexPositions[vertexB + 2], this.workMatrix, true);
                float bx = this.workMatrix[12];
                float by = this.workMatrix[13];
                float bz = this.workMatrix[14];
                WF3DM.transform(vertexPositions[vertexC], vertexPositions[vertexC + 1], vertexPositions[vertexC + 2], this.workMatrix, true);
                float cx = this.workMatrix[12];
                float cy = this.workMatrix[13];
                float cz = this.workMatrix[14];
                float triangleMinY = Math.min(Math.min(ay, by), cy);
                float triangleMaxY = Math.max(Math.max(ay, by), cy);
                // Triangles wholly above the point are ignored.
                if (!(triangleMinY > y)) {
                    // For a triangle wholly below the point, y minus cameraPosition[1] plus
                    // cameraPosition[2] is the step limit. Inside its x-z bounds, a top under the
                    // limit is kept as a step, and a higher top sets blocked and still goes on to
                    // the plane test. Outside those bounds, a low triangle is dropped. Example: y
                    // 1.6, cameraPosition[1] 1.6 and cameraPosition[2] 0.5 give a limit of 0.5, so
                    // a top of 0.3 is a step.
                    if (triangleMaxY < y) {
                        float triangleMinX = Math.min(Math.min(ax, bx), cx);
                        float triangleMaxX = Math.max(Math.max(ax, bx), cx);
                        float triangleMinZ = Math.min(Math.min(az, bz), cz);
                        float triangleMaxZ = Math.max(Math.max(az, bz), cz);
                        if (x > triangleMinX && x < triangleMaxX && z > triangleMinZ && z < triangleMaxZ) {
                            if (triangleMaxY < y - cameraPosition[1] + cameraPosition[2]) {
                                this.maxObstacleTop = Math.max(triangleMaxY, this.maxObstacleTop);
                                continue;
                            }
                            blocked = true;
                        }

                        if (triangleMaxY < y - cameraPosition[1] + cameraPosition[2]) {
                            continue;
                        }
                    }

                    // The normal goes through the same matrix and is scaled to unit length by the
                    // inverse length.
                    WF3DM.transform(normals[3 * faceIndex], normals[3 * faceIndex + 1], normals[3 * faceIndex + 2], this.workMatrix, false);
                    float nx = this.workMatrix[12];
                    float ny = this.workMatrix[13];
                    float nz = this.workMatrix[14];
                    float normalLength = WF3DM.inverseLength(nx, ny, nz);
                    nx *= normalLength;
                    ny *= normalLength;
                    nz *= normalLength;
                    // The triangle is pushed out along its normal by cameraPosition[0] in x and z
                    // only; the y values stay on the original vertices.
                    float fax = ax + nx * cameraPosition[0];
                    float faz = az + nz * cameraPosition[0];
                    float fbx = bx + nx * cameraPosition[0];
                    float fbz = bz + nz * cameraPosition[0];
                    float fcx = cx + nx * cameraPosition[0];
                    float fcz = cz + nz * cameraPosition[0];
                    // Signed distances of the saved and new positions from the pushed-out plane;
                    // going from positive to zero or negative means the move crosses the face from
                    // its normal side.
                    float cameraOffsetFromFace = nx * (this.savedX - fax) + ny * (this.savedY - ay) + nz * (this.savedZ - faz);
                    float queryOffsetFromFace = nx * (x - fax) + ny * (y - ay) + nz * (z - faz);
                    // The crossing counts only if the x-z path from the saved point to the new one
                    // crosses an edge of the pushed-out triangle.
                    if (cameraOffsetFromFace > 0.0F && queryOffsetFromFace <= 0.0F && (this.segmentsIntersect(this.savedX, this.savedZ, x, z, fax, faz, fbx, fbz) || this.segmentsIntersect(this.savedX, this.savedZ, x, z, fbx, fbz, fcx, fcz) || this.segmentsIntersect(this.savedX, this.savedZ, x, z, fcx, fcz, fax, faz))) {
                        blocked = true;
                    }
                }
            }
        }

        // Children are always searched and combined with |=, so every qualifying triangle in the
        // tree can raise maxObstacleTop even after a block is found.
        WF3DNode[] children = node.getChildren();

        for(int i = 0; i < children.length; ++i) {
            blocked |= this.collidesWithNode(children[i], x, y, z);
        }

        return blocked;
    }

    /**
     * Tests whether segment AB meets segment CD by solving A + alpha(B-A) = C + beta(D-C), with
     * both parameters required in [0, 1], endpoints included; parallel or collinear segments give
     * a zero denominator and return false.
     */
    private boolean segmentsIntersect(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy) {
        float denominator = (bx - ax) * (dy - cy) - (by - ay) * (dx - cx);
        if (denominator == 0.0F) {
            return false;
        }
        float reciprocal = 1.0F / denominator;
        // Example: A(0,0), B(2,0), C(1,-1) and D(1,1) give denominator 4, alpha 0.5 and beta 0.5,
        // so the result is true.
        float alpha = ((ay - cy) * (dx - cx) - (ax - cx) * (dy - cy)) * reciprocal;
        if (alpha > 1.0F || alpha < 0.0F) {
            return false;
        }
        float beta = ((ay - cy) * (bx - ax) - (ax - cx) * (by - ay)) * reciprocal;
        return !(beta > 1.0F) && !(beta < 0.0F);
    }

    /**
     * Builds the matrix in viewpoint node 3's own workMatrix and returns that array, so the next
     * call changes what a caller holds; callers here copy the first 12 entries before use.
     */
    protected float[] getViewpointMatrix() {
        WF3DNode viewpoint = this.getNode(3);
        float[] position;
        if (this.useRawMatrix) {
            return viewpoint.workMatrix;
        } else {
            position = viewpoint.getFloatArray(3);
            float[] orientation = viewpoint.getFloatArray(2);
            if (this.getNode(2).getString(3).equals("EXAMINE")) {
                // With a nonnegative weight, the depth, read as minus entry 11, is moved to weight
                // times field 12 plus (1 - weight) times field 13. A field 13 of 65535 or more is
                // replaced by twice the position's distance from the origin. Example: weight 0.25,
                // field 12 = 2 and field 13 = 10 give a target of 8.
                if (this.examineWeight >= 0.0F) {
                    WF3DM.identity(viewpoint.workMatrix);
                    WF3DM.translate(viewpoint.workMatrix, -position[0], -position[1], -position[2]);
                    WF3DM.rotate(viewpoint.workMatrix, 0.0F, 0.0F, 0.0F, orientation[0], orientation[1], orientation[2], -orientation[3]);
                    WF3DM.multiply(viewpoint.transform, viewpoint.workMatrix, viewpoint.workMatrix);
                    float oldDistance = -viewpoint.workMatrix[11];
                    float newDistance = viewpoint.getFloat(13);
                    if (newDistance >= 65535.0F) {
                        newDistance = 2.0F * (float)Math.sqrt(position[0] * position[0] + position[1] * position[1] + position[2] * position[2]);
                    }

                    viewpoint.transform[11] = viewpoint.transform[11] + oldDistance - (viewpoint.getFloat(12) * this.examineWeight + (1.0F - this.examineWeight) * newDistance);
                }

                // The inverse of the viewpoint's world matrix times the scene transform puts the
                // scene in viewpoint space; the distance from its translation to the position
                // field is the orbit radius.
                System.arraycopy(viewpoint.worldMatrix, 0, viewpoint.workMatrix, 0, 12);
                WF3DM.invert(viewpoint.workMatrix);
                WF3DM.multiply(viewpoint.workMatrix, this.transform, viewpoint.workMatrix);
                float radius = WF3DM.length(viewpoint.workMatrix[3] - position[0], viewpoint.workMatrix[7] - position[1], viewpoint.workMatrix[11] - position[2]);
                // The orbit center lies radius units back along the third column of the viewpoint
                // transform from its translation; pitch turns about this point, while yaw turns
                // about the y axis through the origin.
                float newCenterX = viewpoint.transform[3] - radius * viewpoint.transform[2];
                float newCenterY = viewpoint.transform[7] - radius * viewpoint.transform[6];
                float newCenterZ = viewpoint.transform[11] - radius * viewpoint.transform[10];
                WF3DM.rotate(viewpoint.workMatrix, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, this.yaw);
                WF3DM.translate(viewpoint.workMatrix, -position[0], -position[1], -position[2]);
                WF3DM.rotate(viewpoint.workMatrix, 0.0F, 0.0F, 0.0F, orientation[0], orientation[1], orientation[2], -orientation[3]);
                WF3DM.multiply(viewpoint.transform, viewpoint.workMatrix, viewpoint.workMatrix);
                WF3DM.rotate(viewpoint.workMatrix, newCenterX, newCenterY, newCenterZ, 1.0F, 0.0F, 0.0F, this.pitch);
            } else {
                // Other modes translate by the position, apply the viewpoint transform, then yaw
                // about y and pitch about x, both through the origin.
                System.arraycopy(viewpoint.worldMatrix, 0, viewpoint.workMatrix, 0, 12);
                WF3DM.invert(viewpoint.workMatrix);
                WF3DM.multiply(viewpoint.workMatrix, this.transform, viewpoint.workMatrix);
                WF3DM.translate(viewpoint.workMatrix, -position[0], -position[1], -position[2]);
                WF3DM.multiply(viewpoint.transform, viewpoint.workMatrix, viewpoint.workMatrix);
                WF3DM.rotate(viewpoint.workMatrix, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, this.yaw);
                WF3DM.rotate(viewpoint.workMatrix, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, this.pitch);
            }

            return viewpoint.workMatrix;
        }
    }

    /**
     * Angles are cleared first, so modes other than WALK start level; in WALK the heading and tilt
     * are read back from the orientation's rotation matrix with atan2 before the node is stored in
     * field 3.
     */
    public void setViewpoint(WF3DNode viewpoint) {
        this.resetViewpointAngles();
        if (this.getNode(2).getString(3).equals("WALK")) {
            float[] orientation = viewpoint.getFloatArray(2);
            WF3DM.identity(this.workMatrix);
            WF3DM.rotate(this.workMatrix, 0.0F, 0.0F, 0.0F, orientation[0], orientation[1], orientation[2], -orientation[3]);
            this.yaw = (float)Math.atan2(this.workMatrix[2], this.workMatrix[0]);
            this.pitch = (float)Math.atan2(this.workMatrix[9], this.workMatrix[5]);
        }

        this.getField(3).set(viewpoint);
    }

    /**
     * Also resets the viewpoint transform to identity and makes viewpointMove record a fresh saved
     * position.
     */
    private void resetViewpointAngles() {
        this.pitch = 0.0F;
        this.yaw = 0.0F;
        WF3DM.identity(this.getNode(3).transform);
        this.positionSaved = false;
    }

    public void viewpointMove(float dx, float dy, float dz) {
        WF3DNode viewpoint = this.getNode(3);
        if (this.getNode(2).getString(3).equals("EXAMINE")) {
            float[] position = viewpoint.getFloatArray(3);
            float[] orientation = viewpoint.getFloatArray(2);
            viewpoint.move(dx, dy, dz);
            WF3DM.identity(viewpoint.workMatrix);
            WF3DM.translate(viewpoint.workMatrix, -position[0], -position[1], -position[2]);
            WF3DM.rotate(viewpoint.workMatrix, 0.0F, 0.0F, 0.0F, orientation[0], orientation[1], orientation[2], -orientation[3]);
            WF3DM.multiply(viewpoint.transform, viewpoint.workMatrix, viewpoint.workMatrix);
            // Keeps the depth between minus field 13 and minus field 12 by shifting transform[11]
            // by the overshoot. Example: field 13 = 10 and a depth of -12 add 2, bringing it to
            // -10.
            if (viewpoint.workMatrix[11] < -viewpoint.getFloat(13)) {
                viewpoint.transform[11] += -viewpoint.getFloat(13) - viewpoint.workMatrix[11];
            }

            if (viewpoint.workMatrix[11] > -viewpoint.getFloat(12)) {
                viewpoint.transform[11] += -viewpoint.getFloat(12) - viewpoint.workMatrix[11];
            }
        } else {
            // The delta is put in a translation and turned by -yaw about y, so a step follows the
            // current heading rather than the world axes.
            WF3DM.identity(this.workMatrix);
            this.workMatrix[3] = dx;
            this.workMatrix[7] = dy;
            this.workMatrix[11] = dz;
            WF3DM.rotate(this.workMatrix, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, -this.yaw);
            dx = this.workMatrix[3];
            dy = this.workMatrix[7];
            dz = this.workMatrix[11];
            // The previous position must exist before the collision test, which measures the path
            // from savedX to savedZ.
            if (!this.positionSaved) {
                System.arraycopy(this.getViewpointMatrix(), 0, this.workMatrix, 0, 12);
                WF3DM.invert(this.workMatrix);
                this.savedX = this.workMatrix[3];
                this.savedY = this.workMatrix[7];
                this.savedZ = this.workMatrix[11];
                this.positionSaved = true;
            }

            viewpoint.move(dx, dy, dz);
            // -1.0E20 marks that no step was found. The check after the search compares
            // against it, so collidesWithNode only raises this value.
            this.maxObstacleTop = -1.0E20F;
            System.arraycopy(this.getViewpointMatrix(), 0, this.workMatrix, 0, 12);
            WF3DM.invert(this.workMatrix);
            // The whole tree from this scene down is tested at the inverted matrix's translation,
            // the new position; a block undoes the move exactly.
            if (this.collidesWithNode(this, this.workMatrix[3], this.workMatrix[7], this.workMatrix[11])) {
                viewpoint.move(-dx, -dy, -dz);
            } else {
                if (this.maxObstacleTop > -1.0E20F) {
                    // A found step moves the viewpoint vertically by savedY minus
                    // cameraPosition[1] minus the step top, less 0.01. Example: savedY 1.6,
                    // cameraPosition[1] 1.6 and a top of 0.25 give -0.26.
                    viewpoint.move(0.0F, -0.01F + (this.savedY - this.getNode(2).getFloatArray(0)[1] - this.maxObstacleTop), 0.0F);
                }

                // The accepted position becomes the start of the next move's path.
                System.arraycopy(this.getViewpointMatrix(), 0, this.workMatrix, 0, 12);
                WF3DM.invert(this.workMatrix);
                this.savedX = this.workMatrix[3];
                this.savedY = this.workMatrix[7];
                this.savedZ = this.workMatrix[11];
            }
        }
    }

    /**
     * A zero theta returns at once without notifying the browser; otherwise theta is scaled by
     * scene field 14.
     */
    public void viewpointRotN(float x, float y, float z, float theta) {
        if (theta != 0.0F) {
            theta *= this.getFloat(14);
            WF3DNode viewpoint = this.getNode(3);
            // With viewpoint boolean 7 set, x and y turn pitch and yaw, each kept within its field
            // limits, and a limit at or beyond plus or minus PI counts as no limit. Example: field
            // 11 = 0.5 caps pitch at 0.5, but field 11 = 4 leaves it free.
            if (viewpoint.getBoolean(7)) {
                this.pitch += x * theta;
                if (viewpoint.getFloat(11) < Math.PI) {
                    this.pitch = Math.min(this.pitch, viewpoint.getFloat(11));
                }

                if (viewpoint.getFloat(10) > -Math.PI) {
                    this.pitch = Math.max(this.pitch, viewpoint.getFloat(10));
                }

                this.yaw += y * theta;
                if (viewpoint.getFloat(9) < Math.PI) {
                    this.yaw = Math.min(this.yaw, viewpoint.getFloat(9));
                }

                if (viewpoint.getFloat(8) > -Math.PI) {
                    this.yaw = Math.max(this.yaw, viewpoint.getFloat(8));
                }
            } else {
                // Otherwise the viewpoint itself orbits about the same center that
                // getViewpointMatrix uses in EXAMINE mode.
                float[] position = viewpoint.getFloatArray(3);
                System.arraycopy(viewpoint.worldMatrix, 0, viewpoint.workMatrix, 0, 12);
                WF3DM.invert(viewpoint.workMatrix);
                WF3DM.multiply(viewpoint.workMatrix, this.transform, viewpoint.workMatrix);
                float radius = WF3DM.length(viewpoint.workMatrix[3] - position[0], viewpoint.workMatrix[7] - position[1], viewpoint.workMatrix[11] - position[2]);
                viewpoint.rotN(viewpoint.transform[3] - radius * viewpoint.transform[2], viewpoint.transform[7] - radius * viewpoint.transform[6], viewpoint.transform[11] - radius * viewpoint.transform[10], x, y, z, theta);
            }

            this.notifyBrowser(this);
        }
    }

    public float[] getViewpointWorldPosition() {
        // Inverting the view matrix turns its translation into the viewpoint's world position.
        System.arraycopy(this.getViewpointMatrix(), 0, this.workMatrix, 0, 12);
        WF3DM.invert(this.workMatrix);
        this.worldPosition[0] = this.workMatrix[3];
        this.worldPosition[1] = this.workMatrix[7];
        this.worldPosition[2] = this.workMatrix[11];
        return this.worldPosition;
    }

    /**
     * The node read under this name, or null.
     */
    public WF3DNode getNode(String name) {
        // Hashtable.get throws NullPointerException for a null name.
        return (WF3DNode)this.fieldTable.get(name);
    }

    /**
     * Each output field is stored once in routes, however many inputs it feeds.
     */
    public void addRoute(WF3DField outputField, WF3DField inputField) {
        outputField.addDependent(inputField);
        if (this.routes.indexOf(outputField) == -1) {
            this.routes.addElement(outputField);
        }

    }

    public void deleteRoute(WF3DField outputField, WF3DField inputField) {
        // The output field stays in routes even after its last dependent is removed.
        outputField.removeDependent(inputField);
    }

    protected void notifyBrowser(Object source) {
        // A scene without a browser drops the change.
        if (this.browser != null) {
            this.browser.onValueChanged(source);
        }

    }

    protected Vector getInterpolators() {
        // Builds a new list on each call, in depth-first order with parents before children; a
        // node matching both tests is added once.
        Vector interpolators = new Vector();
        this.collectInterpolatorNodes(this, interpolators);
        return interpolators;
    }

    private void collectInterpolatorNodes(WF3DNode node, Vector interpolators) {
        if (node.type == 39 || WF3DNode.isInterpolator(node.type)) {
            interpolators.addElement(node);
        }

        WF3DNode[] children = node.getChildren();

        for(int i = 0; i < children.length; ++i) {
            this.collectInterpolatorNodes(children[i], interpolators);
        }

    }

    public static WF3DScene getRunningScene(String name) {
        // Any exception during the lookup makes this return null.
        try {
            return ((bob1000)bob1000.instances.get(name)).scene;
        } catch (Exception e) {
            return null;
        }
    }

    public static WF3DScene loadScene(String name) {
        return bob1000.loadSceneFromInstance(name);
    }

    public static WF3DImg loadImage(String url) {
        // Uses whichever entry the table's enumeration yields first; an empty table makes
        // nextElement throw.
        return ((Browser) bob1000.instances.elements().nextElement()).loadImage(url, false, 0);
    }

    public static void replaceScene(String name, WF3DScene newScene) {
        // Only a new key is added, so the instance also stays under its old name; any failure is
        // printed and not passed on.
        try {
            bob1000 sceneBob = (bob1000)bob1000.instances.get(name);
            bob1000.instances.put(newScene.name, sceneBob);
            sceneBob.scene = newScene;
            sceneBob.makeDirty();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
