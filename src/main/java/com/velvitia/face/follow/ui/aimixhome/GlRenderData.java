/*
 * Renders one or two face meshes with OpenGL ES 2.0, passing every sampled colour through a
 * 256-entry lookup texture. The load methods build the primary and secondary ZalleTix objects from
 * landmark points, a bounding rect and a bitmap, and dispose of any mesh they replace. setViewSize
 * then fits the primary to the view. initialize must run on the GL thread before any drawing, so
 * that the program, the LUT texture and the per-vertex alpha buffer exist. All draw and render
 * methods share one program and one set of cached locations; they differ in the mesh, the index
 * list and the alpha they use. blendRatio, set by setBlendPercent, drives the morph between the
 * two meshes, and the render and query methods read it.
 */
package com.velvitia.face.follow.ui.aimixhome;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.text.StringsKt;

import zalletix.FaceIndexData;

import com.google.mlkit.vision.common.PointF3D;

import lut.LutTable;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.SourceDebugExtension;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;

@SourceDebugExtension("SMAP\nGLRenderData.kt\nKotlin\n*S Kotlin\n*F\n+ 1 GLRenderData.kt\ncom/velvitia/face/follow/ui/aimixhome/GLRenderData\n+ 2 _Collections.kt\nkotlin/collections/CollectionsKt___CollectionsKt\n*L\n1#1,692:1\n1549#2:693\n1620#2,3:694\n*S KotlinDebug\n*F\n+ 1 GLRenderData.kt\ncom/velvitia/face/follow/ui/aimixhome/GLRenderData\n*L\n655#1:693\n655#1:694,3\n*E\n")
public final class GlRenderData {
    /**
     * Base mesh; each draw, render and query method returns early or does nothing while it is
     * null, and loadSecondary also refuses to run without it.
     */
    @Nullable
    public ZalleTix primaryData;
    /**
     * Second mesh drawn over, or morphed with, the primary; only loadSecondary builds it, and it
     * is disposed before being replaced or by releaseSecondary.
     */
    @Nullable
    public ZalleTix secondaryData;
    /**
     * Last index passed to uploadLut once a texture exists; 0 is the identity table.
     */
    public int lutIndex;
    @NotNull
    public final Context context;
    /**
     * Morph weight, 0.5 after construction and at most 1.0 when set through setBlendPercent.
     * renderBlended and renderOutline pass 1 − blendRatio to blendToFace, while getFaceBounds,
     * computeMatrix and setBlendPercent pass blendRatio itself.
     */
    public float blendRatio;
    /**
     * Floats per mesh vertex position, so drawFaces reads positions with a 3 × 4 = 12-byte stride.
     */
    public final int positionSize;
    /**
     * Floats per mesh texture coordinate, giving an 8-byte stride.
     */
    public final int texCoordSize;
    /**
     * Size of an int in bytes; also used as the bytes per RGBA texel when sizing lutBuffer.
     */
    public final int bytesPerInt;
    @NotNull
    public final String vertexShaderSource;
    @NotNull
    public final String fragmentShaderSource;

    @NotNull
    public float[] scratchMatrix;

    @NotNull
    public float[] workMatrix;
    /**
     * The LUT texture is lutWidth × lutHeight texels (256 × 1), so the shader can address it with
     * a channel value as s and 0.5 as t.
     */
    public final int lutWidth;
    public final int lutHeight;
    /**
     * Staging memory for the LUT, 256 texels × 4 bytes = 1024 bytes, filled by LutTable and copied
     * to the texture in uploadLut.
     */
    @NotNull
    public ByteBuffer lutBuffer;
    /**
     * When false, drawLayers skips the morphed outline pass and renderOutline only clears the
     * frame.
     */
    public boolean outlineEnabled;
    /**
     * Triangle indices used by drawFaces; replaced by setFaceIndices and loadFaceIndices.
     */
    @NotNull
    public IntBuffer faceIndexBuffer;
    /**
     * Triangle indices used by drawOutlineFaces, taken from FaceIndexData.
     */
    @NotNull
    public IntBuffer altFaceIndexBuffer;

    @NotNull
    public final String tag = " [ GLRenderData ] ";
  /**
   * These GL handles and locations stay 0 until createProgram, createTexture and
   * createVertexBuffer fill them; a name GL does not find gives location -1.
   */
  public       int            programId      = 0;
  public int texCoordLocation = 0;
  public int samplerLocation  = 0;
  public int mvpLocation      = 0;
  public int positionLocation = 0;
  public int alphaColorLocation = 0;
  public int alphaLocation = 0;
  public int lutLocation = 0;
  public int textureId = 0;
  public int vertexBufferId = 0;

    /**
     * Default projection for the render methods and the drawLayers default, built in the
     * constructor.
     */
    @NotNull
    public float[] transform = new float[16];

    /**
     * A width or height of 1 marks the view as not yet sized, and the load methods then skip their
     * viewport and upload steps, e.g. 1080 × 1 still counts as unsized.
     */
    public int viewWidth = 1;
    public int viewHeight = 1;
    /**
     * Overwritten in the constructor by setOutlineAlpha with the value from AiMixConfig.
     */
    public float outlineAlpha = 0.9f;

    public GlRenderData(@NotNull Context mContext) {
        Intrinsics.checkNotNullParameter(mContext, "mContext");
        this.context = mContext;
        this.positionSize = 3;
        this.texCoordSize = 2;
        this.bytesPerInt = 4;
        this.blendRatio = 0.5F;
        // The vertex shader passes the texture coordinate and the per-vertex alpha through, and
        // transforms vPosition by uMVPMatrix.
        this.vertexShaderSource = "uniform mat4 uMVPMatrix;\nattribute vec4 vPosition;\nattribute vec2 aTexCoord;\nattribute float a_vtxalpha;\nvarying vec2 vTexCoord;\nvarying float v_vtxalpha;\nvoid main() {\n   vTexCoord = aTexCoord;\n   v_vtxalpha = a_vtxalpha;\n   gl_Position = uMVPMatrix * vPosition;\n}\n";
        // Each channel goes through the LUT twice. For red, the shader reads the texel at (r,
        // 0.5), takes its red, reads the texel at that value and keeps its alpha; green and blue
        // do the same with their own channel. Output alpha is the uniform alpha times the
        // per-vertex alpha, e.g. 0.9 × 1.0 = 0.9.
        this.fragmentShaderSource = "precision mediump float;\nvarying vec2 vTexCoord;\nvarying float v_vtxalpha;\nuniform sampler2D sTexture0;\nuniform sampler2D u_texLut;\nuniform vec4 vAlphaColor;\nvoid main() {\n   float r, g, b;\n   vec4 texColor = texture2D(sTexture0, vTexCoord);\n   r = texture2D(u_texLut, vec2(texture2D(u_texLut, vec2(texColor.r, 0.5)).r, 0.5)).a;\n   g = texture2D(u_texLut, vec2(texture2D(u_texLut, vec2(texColor.g, 0.5)).g, 0.5)).a;\n   b = texture2D(u_texLut, vec2(texture2D(u_texLut, vec2(texColor.b, 0.5)).b, 0.5)).a;\n   gl_FragColor = vec4(r, g, b, vAlphaColor.a*v_vtxalpha);\n}\n";
        this.scratchMatrix = new float[16];
        this.workMatrix = new float[16];
        this.lutWidth = 256;
        this.lutHeight = 1;
        // The buffer is direct so GL can read it in glTexSubImage2D; byte order does not matter
        // because each texel is four single bytes.
        ByteBuffer lutBuffer = ByteBuffer.allocateDirect(this.lutWidth * this.bytesPerInt);
        Intrinsics.checkNotNullExpressionValue(lutBuffer, "allocateDirect(LUT_WIDTH*4)");
        this.lutBuffer = lutBuffer;

        // Translating by −1 and then scaling by 2 turns a unit-square coordinate c into 2c − 1, so
        // 0 → −1, 0.25 → −0.5 and 1 → 1, which spans clip space.
        Matrix.setIdentityM(this.transform, 0);
        Matrix.translateM(this.transform, 0, -1.0F, -1.0F, 0.0F);
        Matrix.scaleM(this.transform, 0, 2.0F, 2.0F, 1.0F);

        // Left-multiplying by the flip matrix negates Y, so y = 0 ends up at the top (+1) and y =
        // 1 at the bottom (−1).
        float[] flipMatrix = createFlipMatrix();
        Matrix.multiplyMM(this.transform, 0, flipMatrix, 0, this.transform, 0);

        // Both index lists are loaded once here; the asset must hold comma-separated ints, or
        // readAssetInts throws out of the constructor.
        this.faceIndexBuffer = toIntBuffer(readAssetInts(mContext, "faceall3.dat"));
        this.altFaceIndexBuffer = toIntBuffer(FaceIndexData.Companion.getOutlineIndices());

        setOutlineAlpha(AiMixConfig.Companion.getOutlineAlpha());
    }

    public final float getBlendRatio() {
        return this.blendRatio;
    }

    /**
     * Replaces the primary mesh. The old one is disposed, then a new ZalleTix is built from the
     * points, rect and bitmap. When the view is sized, the new mesh is fitted and its vertices
     * uploaded; otherwise the next setViewSize fits it but does not call uploadVertices.
     */
    public final void loadPrimaryPoints(@NotNull List<? extends PointF3D> allPoints, @NotNull Rect bound, @NotNull Bitmap bmp) {
        Intrinsics.checkNotNullParameter(allPoints, "allPoints");
        Intrinsics.checkNotNullParameter(bound, "bound");
        Intrinsics.checkNotNullParameter(bmp, "bmp");
        ZalleTix it = this.primaryData;
        if (it != null) {
            it.dispose();
        }
        // Clearing the field before construction means a throwing constructor leaves no disposed
        // mesh referenced.
        this.primaryData = null;
        ZalleTix created = new ZalleTix(allPoints, bound, bmp);
        this.primaryData = created;

        if (this.viewWidth != 1 && this.viewHeight != 1) {
            created.updateViewport(this.viewWidth, this.viewHeight);

            ZalleTix primarySnapshot = this.primaryData;
            if (primarySnapshot != null) {
                primarySnapshot.uploadVertices();
            }
        }
    }

    /**
     * Feeds new landmarks into the existing primary in place and does nothing before a load method
     * has created one; the vertices are re-uploaded only once the view is sized.
     */
    public final void updatePrimaryPoints(@NotNull List<? extends PointF3D> allPoints, @NotNull Rect bound) {
        Intrinsics.checkNotNullParameter(allPoints, "allPoints");
        Intrinsics.checkNotNullParameter(bound, "bound");
        ZalleTix primarySnapshot = this.primaryData;
        if (primarySnapshot == null) {
            return;
        }
        ZalleTix it = this.primaryData;
        if (it != null) {
            it.loadPoints(allPoints, bound);
        }

        if (this.viewWidth != 1 && this.viewHeight != 1) {
            ZalleTix primarySnapshotOnce2 = this.primaryData;
            if (primarySnapshotOnce2 != null) {
                primarySnapshotOnce2.uploadVertices();
            }
        }
    }

    /**
     * Same replacement as loadPrimaryPoints but built from a bitmap alone, and it never calls
     * uploadVertices.
     */
    public final void loadPrimaryImage(@NotNull Bitmap bmp) {
        Intrinsics.checkNotNullParameter(bmp, "bmp");
        ZalleTix it = this.primaryData;
        if (it != null) {
            it.dispose();
        }
        this.primaryData = null;
        ZalleTix created = new ZalleTix(bmp);
        this.primaryData = created;
        if (this.viewWidth != 1 && this.viewHeight != 1) {
            created.updateViewport(this.viewWidth, this.viewHeight);
        }
    }

    /**
     * Builds the secondary only when a primary exists, because it is aligned to that primary. With
     * the view sized, the steps run in a set order: fit to the viewport, alignToBase against the
     * primary, then uploadVertices, so the upload carries the aligned shape.
     */
    public final void loadSecondary(@NotNull List<? extends PointF3D> allPoints, @NotNull Rect bound, @NotNull Bitmap bmp) {
        Intrinsics.checkNotNullParameter(allPoints, "allPoints");
        Intrinsics.checkNotNullParameter(bound, "bound");
        Intrinsics.checkNotNullParameter(bmp, "bmp");
        ZalleTix primarySnapshot = this.primaryData;
        if (primarySnapshot == null) {
            return;
        }
        ZalleTix it = this.secondaryData;
        if (it != null) {
            it.dispose();
        }
        this.secondaryData = null;
        ZalleTix secondarySnapshot = new ZalleTix(allPoints, bound, bmp);
        this.secondaryData = secondarySnapshot;
        // The bitmap is recycled right after the ZalleTix constructor, so the caller must not use
        // it after this call.
        bmp.recycle();

        if (this.viewWidth != 1 && this.viewHeight != 1) {
            ZalleTix secondarySnapshot2 = this.secondaryData;
            if (secondarySnapshot2 != null) {
                secondarySnapshot2.updateViewport(this.viewWidth, this.viewHeight);
            }

            ZalleTix secondarySnapshot3 = this.secondaryData;
            if (secondarySnapshot3 != null) {
                secondarySnapshot3.alignToBase(primarySnapshot);
            }

            ZalleTix secondarySnapshotFinal = this.secondaryData;
            if (secondarySnapshotFinal != null) {
                secondarySnapshotFinal.uploadVertices();
            }
        }
    }

    /**
     * Disposes of the secondary and forgets it; the primary and all GL objects are kept.
     */
    public final void releaseSecondary() {
        ZalleTix it = this.secondaryData;
        if (it != null) {
            it.dispose();
        }
        this.secondaryData = null;
    }

    /**
     * Needs the GL context current on this thread. createTexture must come before uploadLut, which
     * does nothing until textureId is set. The LUT sits on texture unit 1, leaving unit 0 for face
     * textures.
     */
    public final void initialize() {
        createProgram();
        createTexture(GLES20.GL_TEXTURE1);
        uploadLut(0);
        createVertexBuffer();
    }

    /**
     * Bit 0 of the mask selects the default, so mask 1 draws with transform and ignores the passed
     * array.
     */
    public static boolean drawLayers$default(GlRenderData glRenderData, float[] fArr, int i, Object obj) {
        return glRenderData.drawLayers((i & 1) != 0 ? glRenderData.transform : fArr);
    }

    /**
     * Draws the primary as a four-vertex quad at alpha 1.0, then the secondary, if present, with
     * its full face indices at alpha 0.9. With the outline on, the primary is morphed by 1 −
     * blendRatio and drawn with the outline indices at outlineAlpha. Returns false at once without
     * a primary.
     */
    public final boolean drawLayers(@NotNull float[] matrix) {
        Intrinsics.checkNotNullParameter(matrix, "matrix");
        ZalleTix primarySnapshot = this.primaryData;
        boolean isNull = primarySnapshot == null;

        if (isNull) {
            return false;
        }

        GLES20.glUseProgram(this.programId);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Colour blends by source alpha, while destination alpha accumulates as srcA + dstA × (1 −
        // srcA): two 0.9 layers on a clear frame give 0.9 + 0.9 × 0.1 = 0.99.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
        drawLayer(primarySnapshot, matrix, 1.0F);

        ZalleTix secondarySnapshot = this.secondaryData;
        if (secondarySnapshot != null) {
            float morphAlpha = 0.9f;
            drawFaces(secondarySnapshot, matrix, morphAlpha, secondarySnapshot.getGlBufferId());

            if (this.outlineEnabled) {
                // morphTowards runs on the primary object itself, each time this branch is
                // reached, before its outline indices are drawn.
                primarySnapshot.morphTowards(secondarySnapshot, 1.0f - this.blendRatio);
                drawOutlineFaces(primarySnapshot, matrix, this.outlineAlpha, primarySnapshot.getGlBufferId());
            }
        }
        return false;
    }

    /**
     * Clears to transparent black, writes the blend of primary and secondary into the primary's
     * vertex data, and draws it with the full face indices at alpha 1 using transform. The size
     * arguments only set the GL viewport. If either mesh is missing, nothing happens, not even the
     * clear.
     */
    public final void renderBlended(int viewWidth, int viewHeight) {
        ZalleTix primarySnapshot = this.primaryData;
        ZalleTix secondarySnapshot = this.secondaryData;
        boolean isNull = primarySnapshot == null || secondarySnapshot == null;
        if (isNull) {
            return;
        }

        GLES20.glUseProgram(this.programId);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);

        // e.g. blendRatio 0.3 passes 0.7 to blendToFace.
        float blendFactor = 1.0f - this.blendRatio;
        float[] blendedVertices = primarySnapshot.blendToFace(secondarySnapshot, blendFactor);
        // setVertexData overwrites the primary's vertices, so later draws of the primary use this
        // blended shape.
        primarySnapshot.setVertexData(blendedVertices);

        drawFaces(primarySnapshot, this.transform, 1.0f, primarySnapshot.getGlBufferId());
    }

    /**
     * Clears and draws only the secondary with the full face indices at alpha 1, yet still returns
     * before clearing when the primary is missing.
     */
    public final void renderSecondary(int viewWidth, int viewHeight) {
        ZalleTix primarySnapshot = this.primaryData;
        ZalleTix secondarySnapshot = this.secondaryData;
        boolean isNull = primarySnapshot == null || secondarySnapshot == null;
        if (isNull) {
            return;
        }
        GLES20.glUseProgram(this.programId);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        drawFaces(secondarySnapshot, this.transform, 1.0F, secondarySnapshot.getGlBufferId());
    }

    /**
     * Clears whenever both meshes exist, but draws the blended outline only when outlineEnabled,
     * so with the outline off the frame is left transparent. The blend writes into the primary's
     * vertices as in renderBlended.
     */
    public final void renderOutline(int viewWidth, int viewHeight) {
        ZalleTix primarySnapshot = this.primaryData;
        ZalleTix secondarySnapshot = this.secondaryData;
        boolean isNull = primarySnapshot == null || secondarySnapshot == null;
        if (isNull) {
            return;
        }

        GLES20.glUseProgram(this.programId);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);

        if (this.outlineEnabled) {
            float blendFactor = 1.0f - this.blendRatio;
            float[] blendedVertices = primarySnapshot.blendToFace(secondarySnapshot, blendFactor);
            primarySnapshot.setVertexData(blendedVertices);

            drawOutlineFaces(primarySnapshot, this.transform, this.outlineAlpha, primarySnapshot.getGlBufferId());
        }
    }

    /**
     * Converts a percentage into blendRatio, capping at 1.0 without raising negatives: 40 → 0.4,
     * 150 → 1.0, −10 → −0.1. Unless both meshes exist, blendRatio is left unchanged; otherwise the
     * secondary is morphed toward the primary by the new ratio.
     */
    public final void setBlendPercent(int percent) {
        ZalleTix primarySnapshot = this.primaryData;
        ZalleTix secondarySnapshot = this.secondaryData;
        boolean isNull = primarySnapshot == null || secondarySnapshot == null;
        if (isNull) {
            return;
        }
        float normalizedBlend = percent * 0.01f;
        this.blendRatio = Math.min(1.0f, normalizedBlend);
        secondarySnapshot.morphTowards(primarySnapshot, this.blendRatio);
    }

    /**
     * Frees the primary mesh, the LUT texture and the program, and must run with the GL context
     * current. lutBuffer.clear only resets its position and limit.
     */
    public final void release() {
        ZalleTix primarySnapshot = this.primaryData;
        if (primarySnapshot != null) {
            primarySnapshot.dispose();
        }
        this.lutBuffer.clear();
        GLES20.glDeleteTextures(1, new int[]{this.textureId}, 0);
        // The id check and the reset to 0 keep a second call from deleting the program again.
        boolean isProgramZero = this.programId <= 0;
        if (!isProgramZero) {
            GLES20.glDeleteProgram(this.programId);
            this.programId = 0;
        }
    }

    /**
     * Compiles both shaders (35633 is GL_VERTEX_SHADER, 35632 GL_FRAGMENT_SHADER), links them and
     * caches each location the draw methods use. It must run before any draw, since every location
     * starts at 0.
     */
    public final void createProgram() {
        int vertexShaderHandle = compileShader(35633, this.vertexShaderSource);
        int fragmentShaderHandle = compileShader(35632, this.fragmentShaderSource);

        this.programId = GLES20.glCreateProgram();
        GLES20.glAttachShader(this.programId, vertexShaderHandle);
        GLES20.glAttachShader(this.programId, fragmentShaderHandle);
        GLES20.glLinkProgram(this.programId);

        // Deleting after linking only flags the shaders; GL frees them when the program holding
        // them is deleted.
        GLES20.glDeleteShader(vertexShaderHandle);
        GLES20.glDeleteShader(fragmentShaderHandle);

        // Locations are assigned at link time, so they are read only after glLinkProgram.
        this.positionLocation = GLES20.glGetAttribLocation(this.programId, "vPosition");
        this.texCoordLocation = GLES20.glGetAttribLocation(this.programId, "aTexCoord");
        this.alphaLocation = GLES20.glGetAttribLocation(this.programId, "a_vtxalpha");
        this.mvpLocation = GLES20.glGetUniformLocation(this.programId, "uMVPMatrix");
        this.samplerLocation = GLES20.glGetUniformLocation(this.programId, "sTexture0");
        this.alphaColorLocation = GLES20.glGetUniformLocation(this.programId, "vAlphaColor");
        this.lutLocation = GLES20.glGetUniformLocation(this.programId, "u_texLut");
    }

    /**
     * Returns the new shader handle, or 0 if compilation fails; in that case the info log is read
     * and the shader is deleted. The status is read through a 4-byte native-order buffer.
     */
    public final int compileShader(int shaderType, String shaderCode) {
        int shaderId = GLES20.glCreateShader(shaderType);

        IntBuffer statusBuffer = ByteBuffer.allocateDirect(4)
                .order(ByteOrder.nativeOrder())
                .asIntBuffer();
        // The name is used only in error messages.
        String shaderName = shaderType == 35632 ? "Fragment" : (shaderType == 35633 ? "Vertex" : "Unknown");

        GLBaseData.Companion.checkGlError("glCreateShader type=" + shaderName);
        GLES20.glShaderSource(shaderId, shaderCode);
        GLES20.glCompileShader(shaderId);
        GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, statusBuffer);

        if (statusBuffer.get(0) == 0) {
            GLBaseData.Companion.getTag();
            new StringBuilder().append("Could not compile shader ").append(shaderName).append(":");
            GLBaseData.Companion.getTag();
            String error = GLES20.glGetShaderInfoLog(shaderId);
            new StringBuilder().append(" ").append(error);

            GLES20.glDeleteShader(shaderId);
            shaderId = 0;
        }
        return shaderId;
    }

    /**
     * Creates, once, a GL array buffer of four 1.0 floats (16 bytes) that feeds a_vtxalpha;
     * drawLayer's four-vertex strip reads one value per vertex. It returns at once if an id is
     * already stored.
     */
    public final void createVertexBuffer() {

        boolean VertexBId = this.vertexBufferId > 0;
        if (VertexBId) {
            return;
        }
        float[] defaultScales = new float[]{1.0f, 1.0f, 1.0f, 1.0f};

        FloatBuffer vertexBuffer = GLBaseData.Companion.createFloatBuffer(defaultScales);

        int[] bufferIdHolder = new int[1];
        GLES20.glGenBuffers(1, bufferIdHolder, 0);
        int bufferId = bufferIdHolder[0];

        boolean bufferIdsVerify = bufferId > 0;
        if (bufferIdsVerify) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, defaultScales.length * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);
            // Unbinding matters: the draw methods set their position and texture-coordinate
            // pointers from client memory before binding an alpha buffer, and with a buffer still
            // bound those pointers would be read as offsets into it.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }

        // The id is stored even when glGenBuffers gave 0, and drawLayer then skips its
        // alpha-buffer binding.
        this.vertexBufferId = bufferIdHolder[0];
    }

    /**
     * Allocates an empty 256 × 1 RGBA LUT texture on the given unit for uploadLut to fill.
     * textureId is set only for a handle above 0, so if generation fails, uploadLut and the draws'
     * LUT binding stay disabled.
     */
    public final void createTexture(int textureUnit) {
        int[] textureHandleHolder = new int[1];
        GLES20.glActiveTexture(textureUnit);
        GLES20.glGenTextures(1, textureHandleHolder, 0);
        int textureHandle = textureHandleHolder[0];
        boolean isValid = textureHandle > 0;
        if (isValid) {
            this.textureId = textureHandle;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
            // Nearest filtering returns exactly one table entry instead of mixing neighbours, and
            // clamping keeps coordinates 0 and 1 on the first and last entries.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            // Each row is 256 × 4 = 1024 bytes, a multiple of 4, so an alignment of 4 adds no
            // padding.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
            // Allocate storage
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.lutWidth, this.lutHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    /**
     * Does nothing, without even recording lutIndex, until createTexture has set textureId.
     * Otherwise it fills lutBuffer and copies all 256 texels into the existing storage with
     * glTexSubImage2D rather than reallocating it.
     */
    public final void uploadLut(int mLutIndex) {
        boolean isTexturePass = textureId == 0;
        if (isTexturePass) {
            return;
        }

        this.lutIndex = mLutIndex;

        // Index 0 is the identity table, the others are presets shifted by one
        if (mLutIndex == 0) {
            LutTable.Companion.fillIdentity(this.lutBuffer);
        } else {
            // e.g. lutIndex 3 fills preset 2.
            int adjustedIndex = mLutIndex - 1;
            LutTable.Companion.fillPreset(this.lutBuffer, adjustedIndex);
        }

        // Unit 1 is made active so this bind leaves any face texture on unit 0 alone.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);

        GLES20.glTexSubImage2D(
            GLES20.GL_TEXTURE_2D,
            0,
            0,
            0,
            this.lutWidth,
            this.lutHeight,
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            this.lutBuffer
        );

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Draws one four-vertex GL_TRIANGLE_STRIP (mode 5). vPosition is fed from getTexCoordBuffer
     * and aTexCoord from getBaseTexCoordBuffer, each two floats per vertex with an 8-byte stride.
     */
    public final void drawLayer(ZalleTix face, float[] matrix, float alpha) {

        GLES20.glEnableVertexAttribArray(this.positionLocation);
        GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 8, face.getTexCoordBuffer());

        GLES20.glEnableVertexAttribArray(this.texCoordLocation);
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, face.getBaseTexCoordBuffer());

        // alpha becomes vAlphaColor.a, which the fragment shader multiplies by the per-vertex
        // alpha.
        float[] alphaColorA = {1.0f, 1.0f, 1.0f, alpha};
        GLES20.glUniform4fv(this.alphaColorLocation, 1, alphaColorA, 0);

        float[] mfResult = new float[16];
        // The MVP is matrix × model matrix, so the face's own model transform is applied first.
        Matrix.multiplyMM(mfResult, 0, matrix, 0, face.getModelMatrix(), 0);
        GLES20.glUniformMatrix4fv(this.mvpLocation, 1, false, mfResult, 0);

        // glActiveTexture must precede each bind so the LUT lands on unit 1 and the face texture
        // on unit 0, matching the sampler values 1 and 0.
        if (this.textureId > 0) {
            GLES20.glUniform1i(this.lutLocation, 1);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
        }
        GLES20.glUniform1i(this.samplerLocation, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, face.getTextureId());

        // The alpha attribute is pointed at offset 0 of the shared buffer only when that buffer
        // exists.
        int vertexBoIds = this.vertexBufferId;
        if (vertexBoIds > 0) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBoIds);
            GLES20.glEnableVertexAttribArray(this.alphaLocation);
            GLES20.glVertexAttribPointer(this.alphaLocation, 1, GLES20.GL_FLOAT, false, 0, 0);
        }

        GLES20.glDrawArrays(5, 0, 4);

        // Only unit 0, the active unit, is unbound here; the LUT stays bound on unit 1, and the
        // alpha array stays enabled.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.texCoordLocation);
    }

    /**
     * Draws a mesh as indexed GL_TRIANGLES (mode 4) with 32-bit indices (5125 is GL_UNSIGNED_INT)
     * from faceIndexBuffer. Positions are three floats per vertex and texture coordinates come
     * from getPointBuffer. a_vtxalpha is read from the caller's vboId at offset 0, one float per
     * vertex.
     */
    public final void drawFaces(ZalleTix zalleTix, float[] projectionMatrix, float alpha, int vboId) {

        GLES20.glEnableVertexAttribArray(this.positionLocation);
        // Client-side attribute pointers start at the buffer's current position, so it is rewound
        // to read from the first vertex.
        zalleTix.getVertexBuffer().position(0);

        GLES20.glVertexAttribPointer(this.positionLocation, this.positionSize, GLES20.GL_FLOAT, false, this.positionSize * 4, zalleTix.getVertexBuffer());

        GLES20.glEnableVertexAttribArray(this.texCoordLocation);
        GLES20.glVertexAttribPointer(this.texCoordLocation, this.texCoordSize, GLES20.GL_FLOAT, false, this.texCoordSize * 4, zalleTix.getPointBuffer());

        float[] alphaColor = {1.0f, 1.0f, 1.0f, alpha};
        GLES20.glUniform4fv(this.alphaColorLocation, 1, alphaColor, 0);

        float[] mfResult = new float[16];
        Matrix.multiplyMM(mfResult, 0, projectionMatrix, 0, zalleTix.getModelMatrix(), 0);
        GLES20.glUniformMatrix4fv(this.mvpLocation, 1, false, mfResult, 0);

        if (this.textureId > 0) {
            GLES20.glUniform1i(this.lutLocation, 1);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
        }
        GLES20.glUniform1i(this.samplerLocation, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, zalleTix.getTextureId());

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboId);

        GLES20.glEnableVertexAttribArray(this.alphaLocation);
        GLES20.glVertexAttribPointer(this.alphaLocation, 1, GLES20.GL_FLOAT, false, 0, 0);
        // glDrawElements uses remaining() indices from the current position; rewinding makes that
        // the whole list, e.g. 3000 ints → 1000 triangles.
        this.faceIndexBuffer.position(0);

        GLES20.glDrawElements(4, this.faceIndexBuffer.remaining(), 5125, this.faceIndexBuffer);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.texCoordLocation);
    }

    /**
     * Same pipeline as drawFaces, except the triangles come from altFaceIndexBuffer.
     */
    public final void drawOutlineFaces(ZalleTix zalleTix, float[] projectionMatrix, float alpha, int vboId) {

        GLES20.glEnableVertexAttribArray(this.positionLocation);
        zalleTix.getVertexBuffer().position(0);
        GLES20.glVertexAttribPointer(this.positionLocation, this.positionSize, GLES20.GL_FLOAT, false, this.positionSize * 4, zalleTix.getVertexBuffer());

        GLES20.glEnableVertexAttribArray(this.texCoordLocation);
        GLES20.glVertexAttribPointer(this.texCoordLocation, this.texCoordSize, GLES20.GL_FLOAT, false, this.texCoordSize * 4, zalleTix.getPointBuffer());

        float[] baseColor = {1.0f, 1.0f, 1.0f, alpha};
        GLES20.glUniform4fv(this.alphaColorLocation, 1, baseColor, 0);

        float[] mfResult = new float[16];
        Matrix.multiplyMM(mfResult, 0, projectionMatrix, 0, zalleTix.getModelMatrix(), 0);
        GLES20.glUniformMatrix4fv(this.mvpLocation, 1, false, mfResult, 0);

        if (this.textureId > 0) {
            GLES20.glUniform1i(this.lutLocation, 1);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
        }
        GLES20.glUniform1i(this.samplerLocation, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, zalleTix.getTextureId());

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboId);

        GLES20.glEnableVertexAttribArray(this.alphaLocation);
        GLES20.glVertexAttribPointer(this.alphaLocation, 1, GLES20.GL_FLOAT, false, 0, 0);
        this.altFaceIndexBuffer.position(0);
        GLES20.glDrawElements(4, this.altFaceIndexBuffer.remaining(), 5125, this.altFaceIndexBuffer);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.texCoordLocation);
    }

    /**
     * Maps a percentage into 0..1, capping at 100 and above: 45 → 0.45, 250 → 1.0; negative input
     * passes through divided, e.g. −20 → −0.2.
     */
    public final void setOutlineAlpha(int alphaPercent) {
        this.outlineAlpha = alphaPercent == 0 ? 0.0f : (alphaPercent >= 100 ? 1.0f : (float) (alphaPercent / 100.0));
    }

    /**
     * Records the size used by the load methods and drawLayers, and refits only the primary; the
     * secondary is not refitted and nothing is uploaded.
     */
    public final void setViewSize(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        ZalleTix primarySnapshot = this.primaryData;
        if (primarySnapshot != null) {
            primarySnapshot.updateViewport(viewWidth, viewHeight);
        }
    }

    /**
     * Returns null unless both meshes exist. Otherwise blendToFaceWithBounds on the secondary
     * yields blended vertices and their bounds. The vertices are written into the secondary as a
     * side effect, and the bounds are paired with the primary's image size.
     */
    @Nullable
    public final Pair<Point, RectF> getFaceBounds() {
        ZalleTix primarySnapshot = this.primaryData;
        ZalleTix secondarySnapshot = this.secondaryData;
        boolean isNull = primarySnapshot == null || secondarySnapshot == null;
        if (isNull) {
            return null;
        }

        Pair result = secondarySnapshot.blendToFaceWithBounds(primarySnapshot, this.blendRatio);
        float[] blendedVertices = (float[]) result.getFirst();
        RectF blendedBounds = (RectF) result.getSecond();

        secondarySnapshot.setVertexData(blendedVertices);
        new StringBuilder().append(" ").append(blendedBounds);
        return new Pair<>(primarySnapshot.getImageSize(), blendedBounds);
    }

    /**
     * Divides each coordinate by the primary's fit scale, multiplies by its image size and
     * truncates toward zero: x = 0.5 with fit scale 0.5 and width 800 gives 800. Returns (0, 0)
     * without a primary. A fit scale of 0 makes the int cast yield Integer.MAX_VALUE for positive
     * input, MIN_VALUE for negative and 0 for zero.
     */
    @NotNull
    public final Point mapToPoint(float x, float y) {

        ZalleTix primarySnapshot = this.primaryData;
        boolean isNull = primarySnapshot == null;
        if (isNull) {
            return new Point(0, 0);
        }

        int xNormalized = (int) ((x / primarySnapshot.getFitScaleX()) * primarySnapshot.getImageSize().x);
        int yNormalized = (int) ((y / primarySnapshot.getFitScaleY()) * primarySnapshot.getImageSize().y);

        return new Point(xNormalized, yNormalized);
    }

    /**
     * Returns null unless both meshes exist; otherwise it returns whatever blendVertices2D on the
     * secondary computes from the primary, blendRatio, the given position and the output size.
     */
    @Nullable
    public final float[] computeMatrix(int x, int y, int outWidth, int outHeight) {
        ZalleTix primary = this.primaryData;
        if (primary == null) {
            return null;
        }

        ZalleTix secondary = this.secondaryData;
        if (secondary == null) {
            return null;
        }

        float[] result = secondary.blendVertices2D(primary, this.blendRatio, x, y, outWidth, outHeight);
        return result;
    }

    /**
     * Column-major diag(1, −1, 1, 1), which negates Y only: (0.2, 0.5) → (0.2, −0.5).
     */
    @NotNull
    public final float[] createFlipMatrix() {
        return new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, -1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};
    }

    /**
     * Copies the ints into a direct, native-order buffer of 4 bytes each (6 ints → 24 bytes), then
     * rewinds to 0 so remaining() covers every index.
     */
    public final IntBuffer toIntBuffer(int[] array) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(array.length * this.bytesPerInt);
        byteBuffer.order(ByteOrder.nativeOrder());
        IntBuffer intBuffer = byteBuffer.asIntBuffer();
        intBuffer.put(array);
        intBuffer.position(0);
        Intrinsics.checkNotNullExpressionValue(intBuffer, "intBuffer");
        return intBuffer;
    }

    // Reads a comma-separated list of ints from an asset file
    public final int[] readAssetInts(Context context, String assetName) {
        try {
            InputStream stream = context.getAssets().open(assetName);
            Intrinsics.checkNotNullExpressionValue(stream, "assetManager.open(fileName)");
            byte[] bytes;
            try {
                bytes = kotlin.io.ByteStreamsKt.readBytes(stream);
            } finally {
                // Closing in finally releases the stream even if reading throws.
                stream.close();
            }
            String content = new String(bytes, kotlin.text.Charsets.UTF_8);
            Iterable tokens = (Iterable) StringsKt.split(StringsKt.trim((CharSequence) content).toString(), new String[]{","}, false, 0);

            Collection destination = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(tokens, 10));
            for (String line : (Iterable<String>) tokens) {
                destination.add(Integer.parseInt(line));
            }

            return CollectionsKt.toIntArray(destination);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so the original Throwable is thrown as it is; the
        // method never returns normally, and its return type lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Applies a translation in place to the array returned by the secondary's getModelMatrix.
     * translateM multiplies on the right, so dx and dy are in the model's own coordinates. Does
     * nothing without a secondary.
     */
    public final void translateSecondary(float dx, float dy) {
        ZalleTix secondarySnapshot = this.secondaryData;
        if (secondarySnapshot != null) {
            float[] modelMatrix = secondarySnapshot.getModelMatrix();
            if (modelMatrix != null) {
                Matrix.translateM(modelMatrix, 0, dx, dy, 0.0F);
            }
        }
    }

    /**
     * Swaps in a new index list that drawFaces uses from its next call; clear on the old buffer
     * resets only its position and limit.
     */
    public final void setFaceIndices(@NotNull int[] faceIndices) {
        Intrinsics.checkNotNullParameter(faceIndices, "faceIndices");
        IntBuffer buffer = toIntBuffer(faceIndices);
        this.faceIndexBuffer.clear();
        this.faceIndexBuffer = buffer;
        buffer.position(0);
    }

    /**
     * Does nothing without a primary. If readAssetInts throws, the old indices remain. Otherwise
     * the new list replaces them and the secondary is re-morphed toward the primary at the current
     * blendRatio.
     */
    public final void loadFaceIndices(@NotNull String fileName) {
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        ZalleTix primarySnapshot = this.primaryData;
        if (primarySnapshot == null) {
            return;
        }
        setFaceIndices(readAssetInts(this.context, fileName));
        ZalleTix secondarySnapshot = this.secondaryData;
        if (secondarySnapshot != null) {
            secondarySnapshot.morphTowards(primarySnapshot, this.blendRatio);
        }
    }

    public final int getViewHeight() {
        return this.viewHeight;
    }

    /**
     * Unlike setViewSize, this changes only the stored value and does not refit the primary.
     */
    public final void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public final int getViewWidth() {
        return this.viewWidth;
    }

    /**
     * Stores the width only, without refitting, as setViewHeight does.
     */
    public final void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public final int getLutLocation() {
        return this.lutLocation;
    }

    public final void setLutLocation(int lutLocation) {
        this.lutLocation = lutLocation;
    }

    public final int getTextureId() {
        return this.textureId;
    }

    /**
     * The draws bind a LUT only when this is above 0, and uploadLut does nothing while it is 0.
     */
    public final void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public final int getMvpLocation() {
        return this.mvpLocation;
    }

    public final void setMvpLocation(int mvpLocation) {
        this.mvpLocation = mvpLocation;
    }

    public final int getPositionLocation() {
        return this.positionLocation;
    }

    public final void setPositionLocation(int positionLocation) {
        this.positionLocation = positionLocation;
    }

    public final int getProgramId() {
        return this.programId;
    }

    /**
     * release deletes whichever id is stored here when it is above 0.
     */
    public final void setProgramId(int programId) {
        this.programId = programId;
    }

    public final int getTexCoordLocation() {
        return this.texCoordLocation;
    }

    public final void setTexCoordLocation(int texCoordLocation) {
        this.texCoordLocation = texCoordLocation;
    }

    public final int getSamplerLocation() {
        return this.samplerLocation;
    }

    public final void setSamplerLocation(int samplerLocation) {
        this.samplerLocation = samplerLocation;
    }

    public final boolean isOutlineEnabled() {
        return this.outlineEnabled;
    }

    public final void setOutlineEnabled(boolean outlineEnabled) {
        this.outlineEnabled = outlineEnabled;
    }

    /**
     * Writes the same flag as setOutlineEnabled.
     */
    public final void setShowOutline(boolean showOutline) {
        this.outlineEnabled = showOutline;
    }

    public final int getAlphaLocation() {
        return this.alphaLocation;
    }

    public final void setAlphaLocation(int alphaLocation) {
        this.alphaLocation = alphaLocation;
    }

    @NotNull
    public final ByteBuffer getLutBuffer() {
        return this.lutBuffer;
    }

    /**
     * uploadLut fills whatever buffer is set here and uploads it as 256 × 1 RGBA texels, i.e. 1024
     * bytes.
     */
    public final void setLutBuffer(@NotNull ByteBuffer lutBuffer) {
        Intrinsics.checkNotNullParameter(lutBuffer, "<set-?>");
        this.lutBuffer = lutBuffer;
    }

    public final int getBytesPerInt() {
        return this.bytesPerInt;
    }

    @NotNull
    public final String getTag() {
        return this.tag;
    }

    public final float getOutlineAlpha() {
        return this.outlineAlpha;
    }

    public final int getVertexBufferId() {
        return this.vertexBufferId;
    }

    public final void setVertexBufferId(int vertexBufferId) {
        this.vertexBufferId = vertexBufferId;
    }

    public final int getAlphaColorLocation() {
        return this.alphaColorLocation;
    }

    public final void setAlphaColorLocation(int alphaColorLocation) {
        this.alphaColorLocation = alphaColorLocation;
    }

    @NotNull
    public final float[] getTransform() {
        return this.transform;
    }

    /**
     * From then on the render methods, and drawLayers by default, use this matrix.
     */
    public final void setTransform(@NotNull float[] transform) {
        Intrinsics.checkNotNullParameter(transform, "<set-?>");
        this.transform = transform;
    }

    public final int getLutIndex() {
        return this.lutIndex;
    }

    /**
     * Records the index only; uploadLut is what changes the texture.
     */
    public final void setLutIndex(int lutIndex) {
        this.lutIndex = lutIndex;
    }

    @Nullable
    public final ZalleTix getPrimaryData() {
        return this.primaryData;
    }

    /**
     * Unlike the load methods, this neither disposes the previous mesh nor fits the new one.
     */
    public final void setPrimaryData(@Nullable ZalleTix primaryData) {
        this.primaryData = primaryData;
    }

    @Nullable
    public final ZalleTix getSecondaryData() {
        return this.secondaryData;
    }

    /**
     * Sets the reference directly, without dispose, viewport fitting or alignment to the primary.
     */
    public final void setSecondaryData(@Nullable ZalleTix secondaryData) {
        this.secondaryData = secondaryData;
    }

    public final int getTexCoordSize() {
        return this.texCoordSize;
    }

    public final int getPositionSize() {
        return this.positionSize;
    }

    public final int getLutHeight() {
        return this.lutHeight;
    }

    public final int getLutWidth() {
        return this.lutWidth;
    }

    @NotNull
    public final Context getContext() {
        return this.context;
    }

    /**
     * Listener for readiness, size changes and face mapping; onFaceMapped's Point and RectF have
     * the same types as the pair getFaceBounds returns.
     */
    public static interface RenderCallback {

        public abstract void onReady();

        public abstract void onSizeChanged(int width, int height);

        public abstract void onFaceMapped(@NotNull String analysisJson, int index, @NotNull Point imageSize, @NotNull RectF faceBox);
    }
}
