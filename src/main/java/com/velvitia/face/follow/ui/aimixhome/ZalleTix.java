/*
 * Keeps a 2D face mesh built from landmark points, together with a texture loaded from a bitmap
 * through the base class. Points are divided by the bitmap's pixel size and stored as x,y,z
 * triples in vertices. updateViewport derives fitScale and translate from the image and view
 * aspect ratios. Every render-space position is then vertex * fitScale + translate, and the
 * upload, morph, blend and align methods all go through this mapping or its inverse. Vertices must
 * be filled, by loadPoints or the three-argument constructor, before the methods that pair
 * vertices by index with another mesh, which must have at least as many vertices as this one.
 */
package com.velvitia.face.follow.ui.aimixhome;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import org.jetbrains.annotations.NotNull;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import com.google.mlkit.vision.common.PointF3D;

import kotlin.Pair;

public final class ZalleTix extends GLBaseData {

    /**
     * Source bitmap size in pixels; it divides landmark coordinates and sets the image aspect
     * ratio.
     */
    @NotNull
    public Point imageSize = new Point();
    @NotNull
    public Point viewSize = new Point();

    /**
     * Both matrices are reset to identity in the constructors and in loadPoints; nothing else here
     * changes them.
     */
    @NotNull
    public float[] modelMatrix = new float[16];
    @NotNull
    public float[] projectionMatrix = new float[16];

    // 관심있는 부분 (점들)
    @NotNull
    public final ArrayList<PointF3D> points;
    @NotNull
    public final Rect bounds;

    @NotNull
    public float[] vertices; // 3차원

    @NotNull
    public FloatBuffer vertexBuffer; // vertices 버퍼
    @NotNull
    public FloatBuffer pointBuffer;
    public int vertexCount;
    public int glBufferId;


    /**
     * Set only by updateViewport, and copied into translateX/translateY there, so all four values
     * come from the same aspect-ratio comparison.
     */
    public float cropX;  // 텍스처 crop 비율 (0~1)
    public float cropY;  // 텍스처 crop 비율 (0~1)
    public float scaleX;  // 텍스처 scale (보통 1.0)
    public float scaleY;  // 텍스처 scale (보통 1.0)
    /**
     * updateViewport copies scaleX/scaleY into these fields. They stay in (0,1] there, which keeps
     * the divisions in alignToBase and the blend methods away from zero.
     */
    public float fitScaleX;  // 텍스처 fit scale (보통 1.0)
    public float fitScaleY;  // 텍스처 fit scale (보통 1.0)

    /**
     * Unit-square UVs, two floats per corner; updateViewport reads them and never writes them.
     */
    @NotNull
    public final float[] textureCoords = {
            0f, 0f,  // 좌상
            0f, 1f,  // 좌하
            1f, 0f,  // 우상
            1f, 1f,  // 우하
    };

    /**
     * Holds the unmodified unit-square UVs, while texCoordBuffer is rewritten by each
     * updateViewport call.
     */
    @NotNull
    public FloatBuffer baseTexCoordBuffer = GLBaseData.Companion.createFloatBuffer(textureCoords);
    @NotNull
    public FloatBuffer texCoordBuffer = GLBaseData.Companion.createFloatBuffer(textureCoords);

    /**
     * Offsets added after fitScale when mapping vertices to render space and subtracted before
     * dividing when mapping back.
     */
    public float translateX;
    public float translateY;

    /**
     * Builds a textured mesh with no landmarks yet; fit scales start at 1 and translate at 0, so
     * the render mapping is the identity until updateViewport runs.
     */
    public ZalleTix(@NotNull Bitmap bmp) {
        super();
        scaleX = 1f;
        scaleY = 1f;
        fitScaleX = 1f;
        fitScaleY = 1f;

        points = new ArrayList<>();
        bounds = new Rect();

        imageSize.set(bmp.getWidth(), bmp.getHeight());
        // A single vertex of three zeros while vertexCount stays 0; loadPoints later replaces it
        // with the real mesh.
        vertices = new float[3];
        vertexBuffer = GLBaseData.Companion.createFloatBuffer(vertices);
        pointBuffer = GLBaseData.Companion.createFloatBuffer(vertices);
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.setIdentityM(projectionMatrix, 0);
        loadTexture(bmp);
    }

    /**
     * Linearly interpolates each vertex's x,y toward the target's raw vertices and returns two
     * floats per vertex, dropping z. Only the passed fitScale and translate are applied, never
     * either mesh's fields, and translate is subtracted. For example x1=0.2, x2=0.6, t=0.5,
     * fitScaleX=0.9, translateX=0.05 gives 0.4*0.9-0.05=0.31.
     */
    @NotNull
    public final float[] blendVertices2D(
            @NotNull ZalleTix target,
            float t,
            float fitScaleX,
            float fitScaleY,
            float translateX,
            float translateY
    ) {
        // Integer division ignores any trailing partial triple; the target is indexed with this
        // mesh's count.
        int count = vertices.length / 3;
        float[] blended = new float[count * 2];

        for (int i = 0; i < count; i++) {
            float x1 = vertices[i * 3];
            float y1 = vertices[i * 3 + 1];

            float x2 = target.getVertices()[i * 3];
            float y2 = target.getVertices()[i * 3 + 1];

            float x = x1 + (x2 - x1) * t;
            float y = y1 + (y2 - y1) * t;

            // 모든 정점에 동일한 fitScale, translate 적용
            blended[i * 2]     = x * fitScaleX - translateX;
            blended[i * 2 + 1] = y * fitScaleY - translateY;
        }

        return blended;
    }
    @NotNull
    public final ArrayList<PointF3D> getPoints() {
        return this.points;
    }

    @NotNull
    public final float[] getVertices() {
        return this.vertices;
    }

    public final void setVertices(@NotNull float[] value) {
        this.vertices = value;
    }

    @NotNull
    public final float[] getModelMatrix() {
        return this.modelMatrix;
    }

    public final void setModelMatrix(@NotNull float[] value) {
        this.modelMatrix = value;
    }

    @NotNull
    public final float[] getProjectionMatrix() {
        return this.projectionMatrix;
    }

    public final void setProjectionMatrix(@NotNull float[] value) {
        this.projectionMatrix = value;
    }

    @NotNull
    public final Point getViewSize() {
        return this.viewSize;
    }

    public final void setViewSize(@NotNull Point value) {
        this.viewSize = value;
    }

    public final float getFitScaleX() {
        return this.fitScaleX;
    }

    public final void setFitScaleX(float value) {
        this.fitScaleX = value;
    }

    public final float getFitScaleY() {
        return this.fitScaleY;
    }

    public final void setFitScaleY(float value) {
        this.fitScaleY = value;
    }

    /**
     * Returns a vertex in render space (fitScale and translate applied) with z unchanged;
     * alignToBase compares meshes in this space.
     */
    @NotNull
    public final PointF3D getVertex(int index) {
        return PointF3D.from(vertices[index * 3 + 0] * fitScaleX + translateX, vertices[index * 3 + 1] * fitScaleY + translateY, vertices[index * 3 + 2]);
    }

    @NotNull
    public final FloatBuffer getPointBuffer() {
        return this.pointBuffer;
    }

    public final void setPointBuffer(@NotNull FloatBuffer value) {
        this.pointBuffer = value;
    }

    @NotNull
    public final FloatBuffer getVertexBuffer() {
        return this.vertexBuffer;
    }

    public final void setVertexBuffer(@NotNull FloatBuffer value) {
        this.vertexBuffer = value;
    }

    public final int getVertexCount() {
        return this.vertexCount;
    }

    public final void setVertexCount(int value) {
        this.vertexCount = value;
    }

    /**
     * Angle in degrees of the vector from a to b, within (-180, 180], from atan2 of dy over dx.
     * The atan2 result passes through float before conversion, so precision is float.
     */
    public final double angleBetween(@NotNull PointF3D a, @NotNull PointF3D b) {
        double radians = (float) Math.atan2(b.getY() - a.getY(), b.getX() - a.getX());
        return Math.toDegrees(radians);
    }

    /**
     * Writes render-space positions into vertexBuffer and leaves vertices unchanged, so calling it
     * again after updateViewport re-derives them from the same normalized data.
     */
    public final void uploadVertices() {
        float[] renderVerts = new float[vertices.length];

        // viewport 비율을 반영해서 정규화 좌표 → 화면좌표로 변환
        for (int i = 0; i < vertices.length / 3; i++) {
            renderVerts[i * 3 + 0] = vertices[i * 3 + 0] * fitScaleX + translateX; // X
            renderVerts[i * 3 + 1] = vertices[i * 3 + 1] * fitScaleY + translateY; // Y
            renderVerts[i * 3 + 2] = vertices[i * 3 + 2];                          // Z
        }

        // Rewinding before the put makes the write start at index 0, and rewinding after it lets
        // readers see the buffer from the start. FloatBuffer.put throws BufferOverflowException if
        // the buffer is smaller than renderVerts.
        vertexBuffer.position(0);
        vertexBuffer.put(renderVerts);
        vertexBuffer.position(0);
    }


    // 두 점의 중점 구하기
    @NotNull
    public final PointF3D midpoint( @NotNull PointF3D a,  @NotNull PointF3D b) {
        // Plain averages of each coordinate; unlike distance, z is included.
        float centerX = (a.getX() + b.getX()) / 2f;
        float centerY = (a.getY() + b.getY()) / 2f;
        float centerZ = (a.getZ() + b.getZ()) / 2f;

        return PointF3D.from(centerX, centerY, centerZ);
    }

    // 두 점 사이 거리
    public final float distance( @NotNull PointF3D a,  @NotNull PointF3D b) {
        // Distance in the x,y plane only; z is ignored.
        float dx = a.getX() - b.getX();
        float dy = a.getY() - b.getY();
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Writes into vertexBuffer a per-vertex interpolation between this mesh and the target. Each
     * side is first mapped with its own fitScale and translate, so meshes fitted to different
     * viewports still meet in render space. progress 0 reproduces uploadVertices' output, and 1
     * gives the target's render positions. vertices itself is left unchanged.
     */
    public final void morphTowards(
            @NotNull ZalleTix target,
            float progress
    ) {
        float[] morphed = new float[vertices.length];
        for (int i = 0; i < vertices.length / 3; i++) {
            // base 좌표 화면 스케일 및 평행이동 적용
            float bx = vertices[i*3 + 0] * fitScaleX + translateX;
            float by = vertices[i*3 + 1] * fitScaleY + translateY;

            // target 좌표 화면 스케일 및 평행이동 적용
            float tx = target.getVertices()[i*3 + 0] * target.fitScaleX + target.translateX;
            float ty = target.getVertices()[i*3 + 1] * target.fitScaleY + target.translateY;

            // For example bx=0.3, tx=0.5, progress=0.25 gives 0.3+0.2*0.25=0.35.
            morphed[i*3 + 0] = bx + (tx - bx) * progress;
            morphed[i*3 + 1] = by + (ty - by) * progress;
            morphed[i*3 + 2] = vertices[i*3 + 2];
        }

        // Same rewind-put-rewind sequence as uploadVertices, so the buffer's capacity must be at
        // least vertices.length.
        vertexBuffer.position(0);
        vertexBuffer.put(morphed);
        vertexBuffer.position(0);
    }

    /**
     * Copies caller-supplied floats into vertexBuffer as-is, with no fit mapping, so the array
     * should already be in render space and fit the buffer's capacity.
     */
    public final void setVertexData(@NotNull float[] vertices) {
        vertexBuffer.position(0);
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);

        // 디버그 로그용 태그 조회
        GLBaseData.Companion.getTag();
        GLBaseData.Companion.getTag();
        GLBaseData.Companion.getTag();
    }

    /**
     * Moves, rotates and scales this mesh so its vertices 33 and 263 match baseData's in render
     * space, then stores the result back in normalized coordinates. Both meshes need at least 264
     * vertices or getVertex goes past the array.
     */
    public final void alignToBase(@NotNull ZalleTix baseData) {
        PointF3D baseLeftEye = baseData.getVertex(33);
        PointF3D baseRightEye = baseData.getVertex(263);

        PointF3D targetLeftEye = getVertex(33);
        PointF3D targetRightEye = getVertex(263);

        double baseAngle = angleBetween(baseLeftEye, baseRightEye);
        double targetAngle = angleBetween(targetLeftEye, targetRightEye);


        float baseEyeDist = distance(baseLeftEye, baseRightEye);
        float targetEyeDist = distance(targetLeftEye, targetRightEye);

        // Ratio of the two point distances, e.g. 0.20 / 0.25 = 0.8. If this mesh's two points
        // coincide, the division is by zero and yields Infinity or NaN.
        float scale = baseEyeDist / targetEyeDist;
        double rotation = baseAngle - targetAngle;

        // Two floats per vertex because android.graphics.Matrix.mapPoints works on x,y pairs.
        float[] copy = new float[vertices.length * 2 / 3];
        for (int i = 0; i < vertices.length / 3; i++) {
            copy[i*2 + 0] = vertices[i*3 + 0] * fitScaleX  + translateX; // X
            copy[i*2 + 1] = vertices[i*3 + 1] * fitScaleY + translateY;  // Y
        }

        // The midpoints of the two point pairs; their difference is the translation applied first.
        PointF3D baseCenter = midpoint(baseLeftEye, baseRightEye);
        PointF3D targetCenter = midpoint(targetLeftEye, targetRightEye);
        float dx = baseCenter.getX() - targetCenter.getX();
        float dy = baseCenter.getY() - targetCenter.getY();

        {
            // 디버그 로그 (출력하지 않음)
            GLBaseData.Companion.getTag();
            String log = "";
            log += " ##applyVertices bCenter : ";
            log += baseCenter.getX();
            log += ", ";
            log += baseCenter.getY();
            log+= ", tCenter : ";
            log += targetCenter.getX();
            log += ", ";
            log += targetCenter.getY();
        }

        {
            // post* calls run in order: translate this mesh's center onto the base center, then
            // rotate and scale about the base center. Reordering them would pivot around the wrong
            // point.
            android.graphics.Matrix matrix = new android.graphics.Matrix();

            // 1. 이동 (두 중심의 차이만큼 이동)
            matrix.postTranslate(dx, dy);

            // 2. 회전 (두 눈 방향 맞추기, base 기준)
            matrix.postRotate((float) rotation, baseCenter.getX(), baseCenter.getY());

            // 3. 스케일 (눈 거리 맞추기, base 기준)
            matrix.postScale(scale, scale, baseCenter.getX(), baseCenter.getY());

            // 4. 적용: copy 배열은 [x0,y0,x1,y1,...] 형식이므로 android.graphics Matrix 적용 가능
            matrix.mapPoints(copy);
        }

        {
            // Inverse of the render mapping: subtract translate, then divide by fitScale, keeping
            // the original z.
            float[] newVertices = new float[vertices.length];
            for (int i = 0; i < vertices.length / 3; i++) {
                newVertices[i * 3 + 0] = (copy[i * 2 + 0] - translateX) / fitScaleX;
                newVertices[i * 3 + 1] = (copy[i * 2 + 1] - translateY) / fitScaleY;
                newVertices[i * 3 + 2] = this.vertices[i * 3 + 2];
            }

            // Replaces the array instead of editing it, so vertexBuffer keeps its old content
            // until uploadVertices or morphTowards is called.
            this.vertices = newVertices;
        }
    }

    /**
     * Generates one GL array buffer filled with vertexCount floats of value 1.0, byte size
     * vertexCount * 4, and returns its id. This needs a current GL context on the calling thread.
     */
    public final int createGlBuffer(boolean isContain) {
        float[] uv = new float[vertexCount];
        for (int i = 0; i < uv.length; ++i) {
            uv[i] = 1.f;
        }
        FloatBuffer buf = GLBaseData.Companion.createFloatBuffer(uv);
        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        int id = buffers[0];
        // glGenBuffers leaves 0 when it produces no name; the data upload is then skipped but 0 is
        // still returned.
        if (id > 0) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, id);
            // The buffer is unbound right after the upload so later array-buffer draws are not
            // tied to it.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexCount * 4, buf, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
        return buffers[0];
    }

    /**
     * Fits the image into the view by shrinking one axis by the ratio of aspect ratios and
     * centering it with an equal margin on both sides. Example: image 1000x2000 (ratio 0.5) in
     * view 1080x1920 (ratio 0.5625) takes the first branch, so scaleX=0.5/0.5625≈0.889 and
     * cropX=(1-0.889)/2≈0.056. A zero height makes a ratio infinite or NaN.
     */
    public final void updateViewport(int width, int height) {
        viewSize.set(width, height);

        // 이미지와 화면 비율 계산
        float imageRatio = (float) imageSize.x / (float) imageSize.y;
        float viewRatio = (float) viewSize.x / (float) viewSize.y;

        // Equal ratios take the else branch, which then gives scaleY=1 and no crop.
        if (viewRatio > imageRatio) {
            // 화면이 더 넓음 → 좌우 crop
            scaleX = imageRatio / viewRatio;  // 0~1
            scaleY = 1f;
            cropX = (1f - scaleX) * 0.5f;  // 좌우 crop
            cropY = 0f;
        } else {
            // 화면이 더 길음 → 위아래 crop
            scaleX = 1f;
            scaleY = viewRatio / imageRatio;  // 0~1
            cropX = 0f;
            cropY = (1f - scaleY) * 0.5f;  // 상하 crop
        }

        // 최종 fitScale 설정
        fitScaleX = scaleX;
        fitScaleY = scaleY;

        // 평행 이동량 = crop 비율 (이미지 몇 % 잘라낼 건지)
        translateX = cropX;
        // The crop margin doubles as the translate, so an input of 0 maps to the margin and an
        // input of 1 maps to margin + scale.
        translateY = cropY;


        // textureCoords에 fitScale과 평행 이동 적용
        float[] transformedTexCoords = new float[textureCoords.length];
        for (int i = 0; i < textureCoords.length / 2; i++) {
            transformedTexCoords[i*2]     = textureCoords[i*2]     * fitScaleX + translateX;
            transformedTexCoords[i*2 + 1] = textureCoords[i*2 + 1] * fitScaleY + translateY;
        }

        // Rewinding lets the next reader of texCoordBuffer start at the first corner.
        texCoordBuffer.position(0);
        texCoordBuffer.put(transformedTexCoords);
        texCoordBuffer.position(0);
    }

    /**
     * Releases base-class resources first, then deletes the GL buffer. glBufferId is reset to 0,
     * so a second call skips the delete.
     */
    public final void releaseGlBuffer() {
        super.mDestroy();
        if (glBufferId > 0) {
            GLES20.glDeleteBuffers(1, new int[] {glBufferId}, 0);
            glBufferId = 0;
        }
    }

    public final void dispose() {
        releaseGlBuffer();
    }

    // 기본 인자 처리: mask 의 첫 비트가 켜져 있으면 isContain = false
    public static int createGlBufferDefault(ZalleTix mesh, boolean isContain, int mask, Object marker) {
        if ((mask & 1) != 0) {
            isContain = false;
        }

        return mesh.createGlBuffer(isContain);
    }

    public final int getGlBufferId() {
        return this.glBufferId;
    }

    public final void setGlBufferId(int value) {
        this.glBufferId = value;
    }

    public final float getCropX() {
        return this.cropX;
    }

    public final void setCropX(float value) {
        this.cropX = value;
    }

    public final float getCropY() {
        return this.cropY;
    }

    public final void setCropY(float value) {
        this.cropY = value;
    }

    public final float getScaleX() {
        return this.scaleX;
    }

    public final void setScaleX(float value) {
        this.scaleX = value;
    }

    public final float getScaleY() {
        return this.scaleY;
    }

    public final void setScaleY(float value) {
        this.scaleY = value;
    }

    @NotNull
    public final float[] getTextureCoords() {
        return this.textureCoords;
    }

    @NotNull
    public final FloatBuffer getBaseTexCoordBuffer() {
        return this.baseTexCoordBuffer;
    }

    public final void setBaseTexCoordBuffer(@NotNull FloatBuffer value) {
        this.baseTexCoordBuffer = value;
    }

    @NotNull
    public final FloatBuffer getTexCoordBuffer() {
        return this.texCoordBuffer;
    }

    public final void setTexCoordBuffer(@NotNull FloatBuffer value) {
        this.texCoordBuffer = value;
    }


    @NotNull
    public final Point getImageSize() {
        return this.imageSize;
    }

    public final void setImageSize(@NotNull Point value) {
        this.imageSize = value;
    }

    public final float getTranslateX() {
        return this.translateX;
    }

    public final void setTranslateX(float value) {
        this.translateX = value;
    }

    public final float getTranslateY() {
        return this.translateY;
    }

    public final void setTranslateY(float value) {
        this.translateY = value;
    }

    /**
     * Like blendToFace, but the result is stored in faceBase's normalized space, and a region
     * around the blended vertices is also returned. The region is their bounding box grown to 1.2
     * times its size about its center and clamped to 0..1, e.g. x range 0.3..0.7 (center 0.5,
     * width 0.4) becomes 0.26..0.74.
     */
    @NotNull
    public final Pair<float[], RectF> blendToFaceWithBounds(@NotNull ZalleTix faceBase, float t) {
        // Seeded as left/top 1 and right/bottom 0, so the extremes only move for values beyond
        // those seeds. With no vertices the box stays inverted (width -1).
        var minMax = new RectF(1f, 1f, 0f, 0f);
        int count = vertices.length / 3;
        float[] blended = new float[vertices.length];

        for (int i = 0; i < count; i++) {
            // 현재 메쉬 정규화 좌표 → 화면 비율 적용
            float currentX = vertices[i * 3 + 0] * fitScaleX + translateX;
            float currentY = vertices[i * 3 + 1] * fitScaleY + translateY;

            // faceBase 메쉬 정규화 좌표 → 화면 비율 적용
            float targetX = faceBase.getVertices()[i * 3 + 0] * faceBase.fitScaleX + faceBase.translateX;
            float targetY = faceBase.getVertices()[i * 3 + 1] * faceBase.fitScaleY + faceBase.translateY;

            // 화면 비율 기준 blend
            float x = currentX + (targetX - currentX) * t;
            float y = currentY + (targetY - currentY) * t;

            // faceBase 메쉬 좌표계로 역변환 후 저장
            blended[i * 3 + 0] = (x - faceBase.translateX) / faceBase.fitScaleX;
            blended[i * 3 + 1] = (y - faceBase.translateY) / faceBase.fitScaleY;
            blended[i * 3 + 2] = vertices[i * 3 + 2];

            if(blended[i * 3 + 0] > minMax.right) {
                minMax.right = blended[i * 3 + 0];
            }
            if(blended[i * 3 + 0] < minMax.left) {
                minMax.left = blended[i * 3 + 0];
            }
            if(blended[i * 3 + 1] > minMax.bottom) {
                minMax.bottom = blended[i * 3 + 1];
            }
            if(blended[i * 3 + 1] < minMax.top) {
                minMax.top = blended[i * 3 + 1];
            }
        }

        var roi = new RectF();
        // width()*0.6 from the center is 1.2 half-widths, i.e. a 20% margin on the bounding box.
        roi.left = Math.max(0f, minMax.centerX() - minMax.width() * 0.6f);
        roi.top = Math.max(0f, minMax.centerY() - minMax.height() * 0.6f);
        roi.right = Math.min(1f, minMax.centerX() + minMax.width() * 0.6f);
        roi.bottom = Math.min(1f, minMax.centerY() + minMax.height() * 0.6f);


        return new Pair<>(blended, roi);
    }

    /**
     * Interpolates in render space, with each mesh using its own fit mapping, then maps back
     * through this mesh's fitScale and translate. progress 0 returns a copy of this mesh's x,y; z
     * always stays this mesh's z.
     */
    @NotNull
    public final float[] blendToFace(@NotNull ZalleTix faceTarget, float progress) {
        var minMax = new RectF(1f, 1f, 0f, 0f);

        int count = vertices.length / 3;
        float[] blended = new float[vertices.length];

        for (int i = 0; i < count; i++) {
            // 현재 메쉬 정규화 좌표 → 화면 비율 적용
            float currentX = vertices[i * 3 + 0] * fitScaleX + translateX;
            float currentY = vertices[i * 3 + 1] * fitScaleY + translateY;

            // target 메쉬 정규화 좌표 → 화면 비율 적용
            float targetX = faceTarget.getVertices()[i * 3 + 0] * faceTarget.getFitScaleX() + faceTarget.getTranslateX();
            float targetY = faceTarget.getVertices()[i * 3 + 1] * faceTarget.getFitScaleY() + faceTarget.getTranslateY();

            // 화면 비율 기준 blend
            float x = currentX + (targetX - currentX) * progress;
            float y = currentY + (targetY - currentY) * progress;

            // 다시 현재 메쉬 좌표계로 역변환 후 저장
            blended[i * 3 + 0] = (x - translateX) / fitScaleX;
            // Dividing by fitScaleY is safe as long as it is nonzero, which updateViewport keeps
            // true.
            blended[i * 3 + 1] = (y - translateY) / fitScaleY;
            blended[i * 3 + 2] = vertices[i * 3 + 2];

            if(blended[i * 3 + 0] > minMax.right) {
                minMax.right = blended[i * 3 + 0];
            }
            if(blended[i * 3 + 0] < minMax.left) {
                minMax.left = blended[i * 3 + 0];
            }
            if(blended[i * 3 + 1] > minMax.bottom) {
                minMax.bottom = blended[i * 3 + 1];
            }
            if(blended[i * 3 + 1] < minMax.top) {
                minMax.top = blended[i * 3 + 1];
            }
        }


        return blended;
    }

    /**
     * Normalizes landmark pixels by imageSize, rebuilds vertices, UVs and buffers, and recreates
     * the GL buffer. points is never cleared, so each call appends, and the rebuilt mesh covers
     * every point loaded so far.
     */
    public final void loadPoints(@NotNull List<? extends PointF3D> allPoints, @NotNull Rect bounds) {
        // 1. 점 정규화
        for (PointF3D point : allPoints) {
            // z is forced to 0, so every vertex built here is flat.
            this.points.add(PointF3D.from(point.getX() / imageSize.x, point.getY() / imageSize.y, 0f));
        }
        // bounds is copied as a rectangle, not normalized.
        this.bounds.set(bounds);

        // 2. 메쉬 좌표 초기화
        this.vertices = new float[this.points.size() * 3]; // 정규화 좌표 + z
        // UVs equal the normalized x,y, so each vertex samples the bitmap at its own landmark
        // position.
        float[] texCoords = new float[this.points.size() * 2]; // Texture UV

        // 3. 좌표 변환
        for (int i = 0; i < this.points.size(); i++) {
            this.vertices[i * 3 + 0] = this.points.get(i).getX(); // 정규화된 X
            this.vertices[i * 3 + 1] = this.points.get(i).getY(); // 정규화된 Y
            this.vertices[i * 3 + 2] = this.points.get(i).getZ(); // Z

            texCoords[i * 2 + 0] = this.points.get(i).getX();
            texCoords[i * 2 + 1] = this.points.get(i).getY();
        }


        // 4. GPU 버퍼 설정
        vertexBuffer.clear();
        // A new buffer sized to the new vertex array replaces the old one; clear() only resets its
        // position and limit.
        vertexBuffer = GLBaseData.Companion.createFloatBuffer(vertices);
        vertexCount = this.points.size();

        // 5. 텍스처 매핑용 UV 버퍼
        pointBuffer.clear();
        pointBuffer = GLBaseData.Companion.createFloatBuffer(texCoords);

        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.setIdentityM(projectionMatrix, 0);

        // The previous GL buffer is deleted before a new one is generated, so one buffer id is
        // live at a time.
        if (glBufferId > 0) {
            GLES20.glDeleteBuffers(1, new int[] {glBufferId}, 0);
        }
        // vertexCount must already be set, since createGlBuffer sizes its data from it.
        glBufferId = createGlBuffer(true);
    }

    /**
     * Builds the same state as the bitmap-only constructor followed by loadPoints, normalizing by
     * the bitmap's size directly. Here the GL buffer is created before the texture is loaded.
     */
    public ZalleTix(@NotNull List<? extends PointF3D> allPoints, @NotNull Rect bounds, @NotNull Bitmap bmp) {
        super();

        this.scaleX = 1.0F;
        this.scaleY = 1.0F;
        this.fitScaleX = 1.0F;
        this.fitScaleY = 1.0F;
        this.points = new ArrayList<>();
        this.bounds = new Rect();

        for(PointF3D point : allPoints) {
            // The float casts keep the division in floating point and make z 0 for every point.
            this.points.add(PointF3D.from(point.getX() / (float)bmp.getWidth(), point.getY() / (float)bmp.getHeight(), 0.0F));
        }

        this.bounds.set(bounds);
        this.imageSize.set(bmp.getWidth(), bmp.getHeight());
        this.vertices = new float[this.points.size() * 3];
        float[] texCoords = new float[this.points.size() * 2];

        int i = 0;

        for(int size = this.points.size(); i < size; ++i) {
            this.vertices[i * 3 + 0] = this.points.get(i).getX();
            this.vertices[i * 3 + 1] = this.points.get(i).getY();
            this.vertices[i * 3 + 2] = this.points.get(i).getZ();
            texCoords[i * 2 + 0] = this.points.get(i).getX();
            texCoords[i * 2 + 1] = this.points.get(i).getY();
        }

        this.vertexBuffer = GLBaseData.Companion.createFloatBuffer(this.vertices);
        this.vertexCount = this.points.size();
        this.pointBuffer = GLBaseData.Companion.createFloatBuffer(texCoords);
        Matrix.setIdentityM(this.modelMatrix, 0);
        Matrix.setIdentityM(this.projectionMatrix, 0);
        // Runs GL calls during construction, so a current GL context is required.
        this.glBufferId = this.createGlBuffer(true);
        super.loadTexture(bmp);
    }
}
