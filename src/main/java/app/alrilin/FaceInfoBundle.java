/*
 * Holds one face as two landmark shapes, a reference (first) and a working shape (second), plus a
 * padded face box, and turns them into a triangle mesh whose flat vertex array can be morphed,
 * warped or blended. A mesh comes from triangulateFace, which triangulates the eight box outline
 * points plus most landmarks and matches vertices back to points by exact coordinates, or from
 * buildOutline, which fills an 840-float array from fixed index tables. Either way, per-landmark
 * and per-outline IndexGroup lists record which vertex slots follow each point. blendFaces,
 * warpToFace, getOffsetLandmarks and getSecondaryLandmarks clone that array and rewrite only
 * grouped slots, so a mesh must be built first; morphTo instead rewrites the working shape in
 * place. Landmarks are fetched by 1-based number while groups are 0-based.
 */
package app.alrilin;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import geometry.Triangle;
import geometry.Triangulation;
import geometry.Vector2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.SourceDebugExtension;
import kotlin.ranges.IntRange;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SourceDebugExtension({"SMAP\nFaceInfoBundle.kt\nKotlin\n*S Kotlin\n*F\n+ 1 FaceInfoBundle.kt\ncom/exampleapps/face/follow/facepoint/FaceInfoBundle\n+ 2 fake.kt\nkotlin/jvm/internal/FakeKt\n+ 3 ArraysJVM.kt\nkotlin/collections/ArraysKt__ArraysJVMKt\n*L\n1#1,748:1\n1#2:749\n37#3,2:750\n*S KotlinDebug\n*F\n+ 1 FaceInfoBundle.kt\ncom/exampleapps/face/follow/facepoint/FaceInfoBundle\n*L\n267#1:750,2\n*E\n"})
public final class FaceInfoBundle {
   // Bounds the enclosing triangle used by triangulateFace; addTrianglePoints treats any vertex
   // with a coordinate at or beyond plus or minus this value as part of that enclosing triangle,
   // so face and outline coordinates must stay strictly inside (-10000, 10000).
   public static final int MAX_COORD = 10000;
   @NotNull
   public static final FaceInfoBundle.Companion Companion = new FaceInfoBundle.Companion((DefaultConstructorMarker)null);
   public static final String TAG = FaceInfoBundle.class.getSimpleName();
   @NotNull
   public static final int[] outlineIndices = new int[]{39, 40, 63, 64, 65, 66, 66, 67, 68};
   // Read by the copy constructor, which rebuilds the fixed mesh only when this is true;
   // flipHorizontal does not change it.
   public boolean mirrored;
   public boolean initialized;
   @Nullable
   public float[] landmarkCoords;
   @NotNull
   public FacePair faceData;
   @NotNull
   public List<IndexGroup> pointIndexGroups;
   @NotNull
   public Rect faceRect;
   @NotNull
   public ArrayList<IndexGroup> outlineIndexGroups;
   @NotNull
   public ArrayList<Vector2> outlinePoints;
   public int imageWidth;
   public int imageHeight;

   // The collections must exist before initFromImage runs, since it writes into faceData and sets
   // faceRect; no mesh is built here.
   public FaceInfoBundle(int width, int height, @Nullable String faceFeat, int sourceWidth, int sourceHeight) {
      this.faceData = new FacePair();

      this.pointIndexGroups = new ArrayList<>();
      this.faceRect = new Rect(0, 0, 0, 0);

      this.outlineIndexGroups = new ArrayList<>();
      this.outlinePoints = new ArrayList<>();

      this.initFromImage(width, height, faceFeat, sourceWidth, sourceHeight);
   }

   // For each landmark and each outline point, records every position in mp whose coordinates
   // equal that point exactly; mp is the flattened triangle vertex list, so a point shared by five
   // triangles gets five indices. Matching is a full scan of points times vertices, and a point
   // with no exact match ends up with an empty group. Both group lists are cleared and rebuilt, so
   // earlier contents are lost.
   public final void mapPointsToIndices(ArrayList<PointF> mp) {
      this.pointIndexGroups.clear();
      FaceLandmarks first = this.faceData.getFirst();
      ArrayList<PointF> ll;
      IntRange range;
      if(first != null && (ll = first.landmarks) != null) {
         range = CollectionsKt.getIndices(ll);
      } else {
         range = null;
      }

      // Throws if there is no first shape or it has no landmark list; an empty list yields an
      // empty range and no groups.
      Intrinsics.checkNotNull(range);
      int idx = range.getFirst();

      // One empty group per landmark, so group j lines up with landmark number j + 1.
      for(int count = range.getLast() + 1; idx < count; ++idx) {
         IndexGroup ig = new IndexGroup();
         this.pointIndexGroups.add(ig);
      }

      first = this.faceData.getFirst();
      if(first != null && (ll = first.landmarks) != null) {
         range = CollectionsKt.getIndices(ll);
      } else {
         range = null;
      }

      Intrinsics.checkNotNull(range);
      int j = range.getFirst();

      for(int count = range.getLast(); j <= count; ++j) {
         FaceLandmarks shape = this.faceData.getFirst();
         PointF firstLD;
         if(shape != null) {
            // getLandmark takes 1-based numbers while j and the group list are 0-based.
            firstLD = shape.getLandmark(j + 1);
         } else {
            firstLD = null;
         }

         int size = mp.size();

         for(int it = 0; it < size; ++it) {
            Object p = mp.get(it);
            Intrinsics.checkNotNullExpressionValue(p, "mp[i2]");
            PointF v = (PointF)p;
            // Throws on the first inner pass if the landmark for this number is missing; with an
            // empty mp it is never reached.
            Intrinsics.checkNotNull(firstLD);
            // Exact float equality: a vertex counts only if both coordinates equal the landmark's,
            // so any rounding between landmark and vertex leaves the group without that vertex.
            if(firstLD.x == v.x && firstLD.y == v.y) {
               this.pointIndexGroups.get(j).getIndices().add(Integer.valueOf(it));
            }
         }
      }

      this.outlineIndexGroups.clear();
      // outlinePoints must already hold this call's outline, which is why triangulateFace rebuilds
      // it before calling here.
      int outlineCount = this.outlinePoints.size();

      for(int i = 0; i < outlineCount; ++i) {
         this.outlineIndexGroups.add(new IndexGroup());
      }

      int psz = this.outlinePoints.size();

      for(int i1 = 0; i1 < psz; ++i1) {
         Object o = this.outlinePoints.get(i1);
         Intrinsics.checkNotNullExpressionValue(o, "mOutline[i1]");
         Vector2 v1 = (Vector2)o;
         int plsz = mp.size();

         for(int i2 = 0; i2 < plsz; ++i2) {
            Object obj = mp.get(i2);
            Intrinsics.checkNotNullExpressionValue(obj, "mp[i2]");
            PointF p = (PointF)obj;
            double fx = v1.get(0);
            // The Vector2 coordinate is narrowed to float before comparing, the same narrowing
            // addTrianglePoints applies when it fills mp.
            if((float)fx == p.x) {
               double fy = v1.get(1);
               if((float)fy == p.y) {
                  obj = this.outlineIndexGroups.get(i1);
                  Intrinsics.checkNotNullExpressionValue(obj, "m_tiOutline[i1]");
                  ((IndexGroup)obj).getIndices().add(Integer.valueOf(i2));
               }
            }
         }
      }

      // Debug dump of the index tables; the text is built but not output
      int sz = mp.size();
      StringBuilder sb = new StringBuilder();
      sb.append(" total mppp size : ");
      sb.append(sz);
      sz = this.pointIndexGroups.size();
      sb = new StringBuilder();

      sb.append("  ===> total TI : ");
      sb.append(sz);
      String ss = "\n";

      // Each non-empty group becomes a line of the form addTI(m_ti, g, i1, ..., in) followed by a
      // newline; empty groups produce nothing.
      int groupCount = this.pointIndexGroups.size();

      for(int g = 0; g < groupCount; ++g) {
         IndexGroup ig = this.pointIndexGroups.get(g);
         if(ig.getIndices().size() > 0) {
            ss = ss + "addTI(m_ti, " + g + ", ";
            int indexCount = ig.getIndices().size();

            for(int k = 0; k < indexCount; ++k) {
               ss = ss + String.valueOf(ig.getIndices().get(k));
               String separator;
               if (k == ig.getIndices().size() - 1) {
                  separator = ")\n";
               } else {
                  separator = ", ";
               }

               ss = ss + separator;
            }
         }
      }

      // Resetting ss drops the landmark-table text before the outline table is formatted the same
      // way.
      ss = "\n";
      sz = this.outlineIndexGroups.size();
      sb = new StringBuilder();
      sb.append("  ===> total TIOutline : ");
      sb.append(sz);
      int outlineGroupCount = this.outlineIndexGroups.size();

      for(int g = 0; g < outlineGroupCount; ++g) {
         Object obj = this.outlineIndexGroups.get(g);
         Intrinsics.checkNotNullExpressionValue(obj, "m_tiOutline[i]");
         IndexGroup igo = (IndexGroup)obj;
         int groupSize = igo.getIndices().size();
         if(groupSize > 0) {
            ss = ss + "addTI(m_tiOutline, " + g + ", ";
            int indexCount = igo.getIndices().size();

            for(int k = 0; k < indexCount; ++k) {
               ss = ss + String.valueOf(igo.getIndices().get(k));
               String separator;
               if(k == igo.getIndices().size() - 1) {
                  separator = ")\n";
               } else {
                  separator = ", ";
               }

               ss = ss + separator;
            }
         }
      }

   }

   // Builds the mesh without triangulating: lays out the eight outline points, allocates the fixed
   // 840-float array, loads the fixed index tables and writes each outline point and each landmark
   // into its listed slots. Does nothing when there is no first shape. Slots named in neither
   // table stay 0, and where a slot is listed in both tables the landmark pass wins because it
   // runs second.
   public final void buildOutline() {
      if(this.faceData.getFirst() != null) {
         int w = this.getFaceRect().width();
         int h = this.getFaceRect().height();
         this.outlinePoints.clear();
         this.outlinePoints.add(new Vector2(0.0D, 0.0D));
         // Integer halves: a width of 201 puts the midpoints at x = 100 and the far edge at x =
         // 200.
         this.outlinePoints.add(new Vector2((double)(w / 2), 0.0D));
         this.outlinePoints.add(new Vector2((double)(w - 1), 0.0D));
         this.outlinePoints.add(new Vector2((double)(w - 1), (double)(h / 2)));
         this.outlinePoints.add(new Vector2((double)(w - 1), (double)(h - 1)));
         this.outlinePoints.add(new Vector2((double)(w / 2), (double)(h - 1)));
         this.outlinePoints.add(new Vector2(0.0D, (double)(h - 1)));
         this.outlinePoints.add(new Vector2(0.0D, (double)(h / 2)));
         // 840 floats hold 420 vertices, that is 140 triangles; the highest slot named in the
         // tables is 419, whose x and y sit at 838 and 839.
         this.setLandmarkCoords(new float[840]);
         // Must follow the outline list above, because the outline group count is taken from
         // outlinePoints.size() and the table fills groups 0 to 7.
         this.assignPointIndexGroups();
         int outlineCount = this.outlinePoints.size();

         for(int i = 0; i < outlineCount; ++i) {
            Object item = this.outlinePoints.get(i);
            Intrinsics.checkNotNullExpressionValue(item, "mOutline[i]");
            Vector2 pt = (Vector2)item;
            item = this.outlineIndexGroups.get(i);
            Intrinsics.checkNotNullExpressionValue(item, "m_tiOutline[i]");
            IndexGroup ig = (IndexGroup)item;
            int groupSize = ig.getIndices().size();

            for(int j = 0; j < groupSize; ++j) {
               int k = ((Number)ig.getIndices().get(j)).intValue();
               float[] coords = this.getLandmarkCoords();
               Intrinsics.checkNotNull(coords);
               coords[k * 2] = (float)pt.get(0);
               coords = this.getLandmarkCoords();
               Intrinsics.checkNotNull(coords);
               coords[k * 2 + 1] = (float)pt.get(1);
            }
         }

         FaceLandmarks first = this.faceData.getFirst();
         Intrinsics.checkNotNull(first);
         int sz = first.landmarks.size();

         for(int i = 0; i < sz; ++i) {
            FaceLandmarks shape = this.faceData.getFirst();
            Intrinsics.checkNotNull(shape);
            PointF landmark = shape.getLandmark(i + 1);
            IndexGroup ig = this.pointIndexGroups.get(i);
            int groupSize = ig.getIndices().size();

            for(int j = 0; j < groupSize; ++j) {
               int k = ((Number)ig.getIndices().get(j)).intValue();
               float[] coords = this.getLandmarkCoords();
               Intrinsics.checkNotNull(coords);
               coords[k * 2] = landmark.x;
               coords = this.getLandmarkCoords();
               Intrinsics.checkNotNull(coords);
               coords[k * 2 + 1] = landmark.y;
            }
         }

      }
   }

   // Writes point i into destination[2i] and destination[2i + 1]; destination must hold at least
   // twice as many floats as there are points, or the write throws ArrayIndexOutOfBoundsException.
   public final void copyPointsToArray(ArrayList<PointF> landmarks, float[] destination) {
      int count = landmarks.size();

      for(int i = 0; i < count; ++i) {
         Object item = landmarks.get(i);
         Intrinsics.checkNotNullExpressionValue(item, "mp[i]");
         PointF pt = (PointF)item;
         destination[i * 2] = pt.x;
         destination[i * 2 + 1] = pt.y;
      }

   }

   // Builds the mesh by triangulation: seeds a Triangulation with a large enclosing triangle,
   // inserts the eight outline points and then every landmark not listed in outlineIndices,
   // flattens each triangle that does not touch the enclosing triangle into a vertex list, derives
   // the index groups from that list, and copies it into a new landmarkCoords. Does nothing when
   // there is no first shape.
   public final void triangulateFace() {
      if(this.faceData.getFirst() != null) {
         // The enclosing triangle has corners (-10000, -10000), (10000, -10000) and (0, 10000);
         // every inserted point must lie inside it.
         double minX = (double)(-MAX_COORD);
         double minY = (double)(-MAX_COORD);
         double maxX = (double)MAX_COORD;
         double maxY = (double)(-MAX_COORD);
         double avgX = 0.0D;
         double avgY = (double)MAX_COORD;
         Vector2 v1 = new Vector2(minX, minY);
         Vector2 v2 = new Vector2(maxX, maxY);
         Vector2 v3 = new Vector2(avgX, avgY);
         Triangle superTriangle = new Triangle(v1, v2, v3);
         Triangulation triangulation = new Triangulation(superTriangle);
         int w = this.getFaceRect().width();
         int h = this.getFaceRect().height();
         // Same eight points as buildOutline; rebuilding them here keeps outlinePoints matched to
         // the vertices that mapPointsToIndices will search.
         this.outlinePoints.clear();
         this.outlinePoints.add(new Vector2(0.0D, 0.0D));
         this.outlinePoints.add(new Vector2((double)(w / 2), 0.0D));
         this.outlinePoints.add(new Vector2((double)(w - 1), 0.0D));
         this.outlinePoints.add(new Vector2((double)(w - 1), (double)(h / 2)));
         this.outlinePoints.add(new Vector2((double)(w - 1), (double)(h - 1)));
         this.outlinePoints.add(new Vector2((double)(w / 2), (double)(h - 1)));
         this.outlinePoints.add(new Vector2(0.0D, (double)(h - 1)));
         this.outlinePoints.add(new Vector2(0.0D, (double)(h / 2)));
         // Outline points are inserted before any landmark.
         Iterator<Vector2> outlineIterator = this.outlinePoints.iterator();

         while(outlineIterator.hasNext()) {
            Vector2 point = outlineIterator.next();
            triangulation.insertPoint(point);
         }

         FaceLandmarks first = this.faceData.getFirst();
         ArrayList<PointF> landmarks;
         IntRange range;
         if(first != null && (landmarks = first.landmarks) != null) {
            range = CollectionsKt.getIndices(landmarks);
         } else {
            range = null;
         }

         Intrinsics.checkNotNull(range);
         int index = range.getFirst();
         int last = range.getLast();
         if(index <= last) {
            while(true) {
               // Landmarks listed in outlineIndices are left out of the triangulation
               int count = outlineIndices.length;

               int j;
               // Linear scan; j ends equal to count only when index + 1 is not listed.
               for(j = 0; j < count && outlineIndices[j] != index + 1; ++j) {
                  ;
               }

               if(j >= count) {
                  FaceLandmarks shape = this.faceData.getFirst();
                  PointF landmark;
                  if(shape != null) {
                     // A missing landmark becomes null here and makes addPointToTriangulation
                     // throw.
                     landmark = shape.getLandmark(index + 1);
                  } else {
                     landmark = null;
                  }

                  this.addPointToTriangulation(triangulation, landmark);
               }

               // Testing before the increment ends the loop at last without stepping past it, and
               // handles a last index of Integer.MAX_VALUE without overflow.
               if(index == last) {
                  break;
               }

               ++index;
            }
         }

         ArrayList<PointF> points = new ArrayList<>();
         points.clear();
         Iterator<Triangle> triangles = triangulation.iterator();

         while(triangles.hasNext()) {
            Triangle triangle = triangles.next();
            Intrinsics.checkNotNullExpressionValue(triangle, "triangle");
            // Each kept triangle contributes its three vertices in the order toArray returns them,
            // so consecutive triples in points form one triangle.
            this.addTrianglePoints(points, (Vector2[])triangle.toArray(new Vector2[0]));
         }

         // Needs the finished vertex list and this call's outlinePoints.
         this.mapPointsToIndices(points);
         // Two floats per vertex: 100 kept triangles give 300 vertices and a 600-float array.
         this.setLandmarkCoords(new float[points.size() * 2]);
         float[] coords = this.getLandmarkCoords();
         Intrinsics.checkNotNull(coords);
         this.copyPointsToArray(points, coords);
      }
   }

   // Parses the first shape from faceFeat, rescales it from the source image size to width by
   // height, builds second from it, computes the padded face box from first, then offsets both
   // shapes by the box's left and top. The shapes are replaced, while landmarkCoords and the index
   // groups are not touched.
   public final void initFromImage(int width, int height, @Nullable String faceFeat, int sourceWidth, int sourceHeight) {
      this.imageWidth = width;
      this.imageHeight = height;
      this.setInitialized(true);
      this.faceData.setFirst((FaceShape)null);
      this.faceData.setSecond((FaceShape)null);
      this.faceData.setFirst(new FaceShape(faceFeat));
      // Per-axis scale factors: a 640 by 480 source drawn at 320 by 240 gives 0.5 and 0.5. A
      // source size of 0 yields Infinity or NaN rather than an exception, since this is float
      // division.
      float tempW = (float)width / (float)sourceWidth;
      float tempH = (float)height / (float)sourceHeight;
      FaceShape shape = this.faceData.getFirst();
      if(shape != null) {
         shape.scaleLandmarks(tempW, tempH);
      }

      shape = this.faceData.getFirst();
      Intrinsics.checkNotNull(shape);
      // second is built after scaling, so both shapes share the same coordinates before the offset
      // below.
      this.faceData.setSecond(new FaceShape(shape));
      // The box is computed from the scaled, not yet offset, first shape.
      this.setFaceRect(this.computeFaceRect(this.faceData, width, height));
      float left = (float)this.getFaceRect().left;
      float top = (float)this.getFaceRect().top;
      PointF offset = new PointF(left, top);
      FaceLandmarks f1 = this.faceData.getFirst();
      if(f1 != null) {
         f1.offsetAllLandmarks(offset);
      }

      f1 = this.faceData.getSecond();
      if(f1 != null) {
         f1.offsetAllLandmarks(offset);
      }

   }

   // Like initFromImage, but from an already measured point list with no rescaling; imageWidth,
   // imageHeight and initialized are left unchanged, and width and height go only to FaceShape and
   // to the face-box clamp.
   public final void initFromLandmarks(@NotNull ArrayList<PointF> landmarks, int width, int height) {
      Intrinsics.checkNotNullParameter(landmarks, "landmarks");
      this.faceData.setFirst(new FaceShape(landmarks, width, height));
      this.faceData.setSecond(new FaceShape(landmarks, width, height));
      this.setFaceRect(this.computeFaceRect(this.faceData, width, height));
      PointF offset = new PointF((float)this.getFaceRect().left, (float)this.getFaceRect().top);
      FaceLandmarks f1 = this.faceData.getFirst();
      if(f1 != null) {
         f1.offsetAllLandmarks(offset);
      }

      f1 = this.faceData.getSecond();
      if(f1 != null) {
         f1.offsetAllLandmarks(offset);
      }

   }

   // Copies fs into the working shape; a null fs or a missing second shape makes this a no-op.
   public final void applyFaceShape(@Nullable FaceShape fs) {
      if(fs != null) {
         FaceShape second = this.faceData.getSecond();
         if(second != null) {
            second.copyFrom(fs);
         }
      }

   }

   public final void setFaceData(@NotNull FacePair value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.faceData = value;
   }

   public final void setImageHeight(int value) {
      this.imageHeight = value;
   }

   public void setInitialized(boolean value) {
      this.initialized = value;
   }

   public void setMirrored(boolean value) {
      this.mirrored = value;
   }

   public final void setOutlinePoints(@NotNull ArrayList<Vector2> value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.outlinePoints = value;
   }

   public void setFaceRect(@NotNull Rect value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.faceRect = value;
   }

   public void setLandmarkCoords(@Nullable float[] value) {
      this.landmarkCoords = value;
   }

   public final void setImageWidth(int value) {
      this.imageWidth = value;
   }

   public final void setPointIndexGroups(@NotNull List<IndexGroup> value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.pointIndexGroups = value;
   }

   public final void setOutlineIndexGroups(@NotNull ArrayList<IndexGroup> value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.outlineIndexGroups = value;
   }

   // Throws if there is no first shape or its toLandmarkString gives null, so it never returns
   // null.
   @NotNull
   public final String getPrimaryFaceString() {
      FaceLandmarks first = this.faceData.getFirst();
      String result;
      if(first != null) {
         result = first.toLandmarkString();
      } else {
         result = null;
      }

      Intrinsics.checkNotNull(result);
      return result;
   }

   @NotNull
   public final String getSecondaryFaceString() {
      FaceLandmarks second = this.faceData.getSecond();
      String result;
      if(second != null) {
         result = second.toLandmarkString();
      } else {
         result = null;
      }

      Intrinsics.checkNotNull(result);
      return result;
   }

   public final void morphTo(@Nullable FacePair fp_target, double amount) {
      if(fp_target != null && fp_target.getFirst() != null && fp_target.getSecond() != null) {
         FacePair pair = this.faceData;
         if(pair != null) {
            FaceShape second = pair.getSecond();
            if(second != null) {
               FaceShape first = this.faceData.getFirst();
               Intrinsics.checkNotNull(first);
               second.copyFrom(first);
            }
         }

         FaceLandmarks current = this.faceData.getFirst();
         IntRange range = null;
         Double scale;
         if(current != null) {
            // Size ratio from landmarks 33 and 43: if they are 60 px apart here and 120 px apart
            // in the target, scale is 0.5, so a 10 px target move with amount 0.4 becomes 2 px. A
            // zero target distance gives Infinity or NaN, not an exception.
            double d1 = current.getDistance(33, 43);
            FaceLandmarks target = fp_target.getFirst();
            Double d2;
            if(target != null) {
               d2 = target.getDistance(33, 43);
            } else {
               d2 = null;
            }

            Intrinsics.checkNotNull(d2);
            scale = d1 / d2;
         } else {
            scale = null;
         }

         Matrix matRDel = new Matrix();
         Matrix matR = new Matrix();
         FaceLandmarks shape = this.faceData.getFirst();
         Double angle;
         if(shape != null) {
            angle = shape.faceAngle;
         } else {
            angle = null;
         }

         Intrinsics.checkNotNull(angle);
         float negAngle = (float)-angle;
         shape = this.faceData.getFirst();
         PointF center;
         if(shape != null) {
            center = shape.noseCenter;
         } else {
            center = null;
         }

         Intrinsics.checkNotNull(center);
         float centerX = center.x;
         shape = this.faceData.getFirst();
         if(shape != null) {
            center = shape.noseCenter;
         } else {
            center = null;
         }

         Intrinsics.checkNotNull(center);
         matRDel.postRotate(negAngle, centerX, center.y);
         shape = this.faceData.getFirst();
         if(shape != null) {
            angle = shape.faceAngle;
         } else {
            angle = null;
         }

         Intrinsics.checkNotNull(angle);
         float posAngle = (float)angle.doubleValue();
         shape = this.faceData.getFirst();
         if(shape != null) {
            center = shape.noseCenter;
         } else {
            center = null;
         }

         Intrinsics.checkNotNull(center);
         centerX = center.x;
         shape = this.faceData.getFirst();
         if(shape != null) {
            center = shape.noseCenter;
         } else {
            center = null;
         }

         Intrinsics.checkNotNull(center);
         matR.postRotate(posAngle, centerX, center.y);
         // Reused two-float buffer for Matrix.mapPoints, which transforms it in place.
         float[] fA = new float[2];
         FaceLandmarks secondShape = this.faceData.getSecond();
         if(secondShape != null) {
            ArrayList<PointF> landmarks = secondShape.landmarks;
            if(landmarks != null) {
               range = CollectionsKt.getIndices(landmarks);
            }
         }

         Intrinsics.checkNotNull(range);
         int i = range.getFirst();
         int last = range.getLast();
         // A working shape with no landmarks skips the loop entirely.
         if(i <= last) {
            while(true) {
               secondShape = this.faceData.getSecond();
               Intrinsics.checkNotNull(secondShape);
               int index = i + 1;
               PointF pt = secondShape.getLandmark(index);
               FaceLandmarks targetShape = fp_target.getFirst();
               Intrinsics.checkNotNull(targetShape);
               PointF from = targetShape.getLandmark(index);
               targetShape = fp_target.getSecond();
               Intrinsics.checkNotNull(targetShape);
               PointF to = targetShape.getLandmark(index);
               Intrinsics.checkNotNull(to);
               float toX = to.x;
               Intrinsics.checkNotNull(from);
               double tx_target_mm = (double)(toX - from.x);
               Intrinsics.checkNotNull(scale);
               double xDel_target_mm = tx_target_mm * scale * amount;
               double yDel_target_mm = (double)(to.y - from.y) * scale * amount;
               Intrinsics.checkNotNull(pt);
               fA[0] = pt.x;
               fA[1] = pt.y;
               matRDel.mapPoints(fA);
               // The displacement is added only in the untilted frame between the two rotations;
               // with amount 0 the point comes back to where it was, up to float rounding.
               fA[0] += (float)xDel_target_mm;
               fA[1] += (float)yDel_target_mm;
               matR.mapPoints(fA);
               // pt is updated in place, then copied into the landmark that getLandmark returns
               // for the same number.
               pt.x = fA[0];
               pt.y = fA[1];
               secondShape = this.faceData.getSecond();
               Intrinsics.checkNotNull(secondShape);
               PointF stored = secondShape.getLandmark(index);
               if(stored != null) {
                  stored.set(pt);
               }

               if(i == last) {
                  return;
               }

               i = index;
            }
         }

      }
   }

   // Returns a copy of landmarkCoords in which each landmark's slots hold the straight-line blend
   // between fic_start and faceShape: x = x0 + (x1 - x0) * amount, so 0 gives the start, 1 the
   // end, and 0.25 takes x from 100 to 105 when x1 is 120. Outline and ungrouped slots keep their
   // stored values, and landmarkCoords itself is not changed. Throws if there is no vertex array
   // or a landmark is missing in either shape.
   @NotNull
   public final float[] blendFaces(@NotNull FaceShape fic_start, @NotNull FaceShape faceShape, double amount) throws CloneNotSupportedException {
      Intrinsics.checkNotNullParameter(fic_start, "fic_start");
      Intrinsics.checkNotNullParameter(faceShape, "fic_end");
      float[] coords = this.getLandmarkCoords();
      Intrinsics.checkNotNull(coords);
      float[] retTriVertsf = (float[])coords.clone();
      int sz = fic_start.landmarks.size();

      for(int i = 0; i < sz; ++i) {
         PointF p0 = fic_start.getLandmark(i + 1);
         PointF p1 = faceShape.getLandmark(i + 1);
         Intrinsics.checkNotNull(p0);
         double x0 = (double)p0.x;
         Intrinsics.checkNotNull(p1);
         double xMorph = x0 + (double)(p1.x - p0.x) * amount;
         float y0 = p0.y;
         double yMorph = (double)y0 + (double)(p1.y - y0) * amount;
         // Group i belongs to landmark number i + 1; fic_start must not have more landmarks than
         // there are groups, or get throws.
         IndexGroup ig = this.pointIndexGroups.get(i);
         int groupSize = ig.getIndices().size();

         for(int j = 0; j < groupSize; ++j) {
            int k = ((Number)ig.getIndices().get(j)).intValue() * 2;
            retTriVertsf[k] = (float)xMorph;
            retTriVertsf[k + 1] = (float)yMorph;
         }
      }

      return retTriVertsf;
   }

   // Returns a copy of landmarkCoords warped toward the target pair without changing any shape.
   // For each landmark, the target's displacement is scaled by the size ratio and by
   // min_angle_diff and added to the reference landmark along the face's own axes, as in morphTo.
   // Each grouped slot is then set to the working shape's landmark and pulled toward that warped
   // point by the fraction alpha.
   @NotNull
   public final float[] warpToFace(@NotNull FacePair fis_target, double min_angle_diff, double alpha) {
      Intrinsics.checkNotNullParameter(fis_target, "fis_target");
      float[] coords = this.getLandmarkCoords();
      Intrinsics.checkNotNull(coords);
      float[] retTriVertsf = (float[])coords.clone();
      FaceLandmarks first = this.faceData.getFirst();
      FaceLandmarks second = this.faceData.getSecond();
      FaceLandmarks firstTarget = fis_target.getFirst();
      FaceLandmarks secondTarget = fis_target.getSecond();
      Double scale;
      if(first != null) {
         // Same size ratio as in morphTo, from landmarks 33 and 43.
         double d1 = first.getDistance(33, 43);
         Double d2;
         if(firstTarget != null) {
            d2 = firstTarget.getDistance(33, 43);
         } else {
            d2 = null;
         }

         Intrinsics.checkNotNull(d2);
         scale = d1 / d2;
      } else {
         scale = null;
      }

      Matrix unrotate = new Matrix();
      Matrix rotate = new Matrix();
      Double angle;
      if(first != null) {
         angle = first.faceAngle;
      } else {
         angle = null;
      }

      Intrinsics.checkNotNull(angle);
      float negAngle = (float)-angle;
      PointF center;
      if(first != null) {
         center = first.noseCenter;
      } else {
         center = null;
      }

      Intrinsics.checkNotNull(center);
      float centerX = center.x;
      if(first != null) {
         center = first.noseCenter;
      } else {
         center = null;
      }

      Intrinsics.checkNotNull(center);
      unrotate.postRotate(negAngle, centerX, center.y);
      // first is non-null here: had it been null, the checkNotNull on angle above would already
      // have thrown.
      float posAngle = (float)(double)first.faceAngle;
      center = first.noseCenter;
      Intrinsics.checkNotNull(center);
      centerX = center.x;
      center = first.noseCenter;
      Intrinsics.checkNotNull(center);
      rotate.postRotate(posAngle, centerX, center.y);
      float[] gpas = new float[2];
      ArrayList<PointF> lmp;
      IntRange controlPoints;
      if(second != null && (lmp = second.landmarks) != null) {
         controlPoints = CollectionsKt.getIndices(lmp);
      } else {
         controlPoints = null;
      }

      // Throws when the working shape or its list is missing, so second is non-null inside the
      // loop.
      Intrinsics.checkNotNull(controlPoints);
      int i = controlPoints.getFirst();
      int sz = controlPoints.getLast();
      if(i <= sz) {
         while(true) {
            int index = i + 1;
            PointF gp_stp = first.getLandmark(index);
            PointF gp_del_st = second.getLandmark(index);
            PointF gpft;
            if(firstTarget != null) {
               gpft = firstTarget.getLandmark(index);
            } else {
               gpft = null;
            }

            PointF gps_fst;
            if(secondTarget != null) {
               gps_fst = secondTarget.getLandmark(index);
            } else {
               gps_fst = null;
            }

            Intrinsics.checkNotNull(gps_fst);
            float tx_fst = gps_fst.x;
            Intrinsics.checkNotNull(gpft);
            float tx_target_mm = tx_fst - gpft.x;
            Intrinsics.checkNotNull(scale);
            // Worked case: a 10 px target move with scale 0.5 and min_angle_diff 0.4 gives 2 px,
            // added in the untilted frame.
            double xDel_target_mm = tx_target_mm * scale * min_angle_diff;
            double yDel_target_mm = (gps_fst.y - gpft.y) * scale * min_angle_diff;
            Intrinsics.checkNotNull(gp_stp);
            gpas[0] = gp_stp.x;
            gpas[1] = gp_stp.y;
            unrotate.mapPoints(gpas);
            gpas[0] += (float)xDel_target_mm;
            gpas[1] += (float)yDel_target_mm;
            rotate.mapPoints(gpas);
            IndexGroup ig = this.pointIndexGroups.get(i);
            int groupSize = ig.getIndices().size();

            for(int j = 0; j < groupSize; ++j) {
               int k = ((Number)ig.getIndices().get(j)).intValue() * 2;
               Intrinsics.checkNotNull(gp_del_st);
               retTriVertsf[k] = gp_del_st.x;
               int ky = k + 1;
               retTriVertsf[ky] = gp_del_st.y;
               // Move the vertex towards the warped point by alpha
               float cx = retTriVertsf[k];
               // With c = 100, warped point 110 and alpha 0.3 the slot becomes 103; alpha 0 keeps
               // the working position and alpha 1 lands on the warped point.
               retTriVertsf[k] = cx - (float)((double)(cx - gpas[0]) * alpha);
               float cy = retTriVertsf[ky];
               retTriVertsf[ky] = cy - (float)((double)(cy - gpas[1]) * alpha);
            }

            // Returning here at the last index yields the same array as the return after the loop.
            if(i == sz) {
               return retTriVertsf;
            }

            i = index;
         }
      }

      return retTriVertsf;
   }

   // Returns a copy of landmarkCoords with each landmark's slots set to the working shape's
   // position for that number; outline and ungrouped slots keep their stored values. Throws when
   // there is no vertex array, no working shape, a missing landmark in a non-empty group, or fewer
   // groups than landmarks.
   @NotNull
   public final float[] getSecondaryLandmarks() throws CloneNotSupportedException {
      float[] coords = this.getLandmarkCoords();
      Intrinsics.checkNotNull(coords);
      float[] retTriVertsf = (float[])coords.clone();
      FaceLandmarks second = this.faceData.getSecond();
      ArrayList<PointF> landmarks;
      IntRange range;
      if(second != null && (landmarks = second.landmarks) != null) {
         range = CollectionsKt.getIndices(landmarks);
      } else {
         range = null;
      }

      Intrinsics.checkNotNull(range);
      int index = range.getFirst();
      int last = range.getLast();

      if(index <= last) {
         while(true) {
            second = this.faceData.getSecond();
            PointF landmark;
            if(second != null) {
               landmark = second.getLandmark(index + 1);
            } else {
               landmark = null;
            }

            IndexGroup ig = this.pointIndexGroups.get(index);
            int groupSize = ig.getIndices().size();

            for(int i = 0; i < groupSize; ++i) {
               int k = ((Number)ig.getIndices().get(i)).intValue();
               Intrinsics.checkNotNull(landmark);
               retTriVertsf[k * 2] = landmark.x;
               retTriVertsf[k * 2 + 1] = landmark.y;
            }

            if(index == last) {
               break;
            }

            ++index;
         }
      }

      return retTriVertsf;
   }

   @NotNull
   public final Rect computeFaceRect(@NotNull FacePair fi, int fw, int fh) {
      Intrinsics.checkNotNullParameter(fi, "fi");
      FaceLandmarks first = fi.getFirst();
      Rect rect;
      if(first == null || (rect = first.getBoundingRect(1, 75)) == null) {
         rect = new Rect(0, 0, 0, 0);
      }

      // Grow the box by a quarter of its size on each side, then clamp it to the image
      float fracFw = 0.5F;
      float fracFh = 0.5F;
      float fracExpand = 2.0F;
      // Adding left and top turns right and bottom, taken here as width and height, into absolute
      // edges.
      rect.right += rect.left;
      rect.bottom += rect.top;
      // Truncated toward zero, so a height of 241 still pads by 60.
      int padY = (int)((float)rect.height() * fracFh / fracExpand);
      int padX = (int)((float)rect.width() * fracFw / fracExpand);
      rect.left -= padX;
      rect.top -= padY;
      rect.right += padX;
      rect.bottom += padY;
      if(rect.left < 0) {
         rect.left = 0;
      }

      // A left edge past the image moves to fw - 2 so the right edge can still fit one pixel
      // inside; top is handled the same way against fh.
      if(rect.left >= fw) {
         rect.left = fw - 2;
      }

      if(rect.top < 0) {
         rect.top = 0;
      }

      if(rect.top >= fh) {
         rect.top = fh - 2;
      }

      // Keeps the box at least one pixel wide before the right edge is capped at fw - 1; the
      // bottom edge below follows the same order.
      if(rect.right < rect.left) {
         rect.right = rect.left + 1;
      }

      if(rect.right >= fw) {
         rect.right = fw - 1;
      }

      if(rect.bottom < rect.top) {
         rect.bottom = rect.top + 1;
      }

      if(rect.bottom >= fh) {
         rect.bottom = fh - 1;
      }

      // The rectangle text built here is not returned; the method returns rect only.
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("mRectFace [");
      stringBuilder.append(rect.left);
      stringBuilder.append(", ");
      stringBuilder.append(rect.top);
      stringBuilder.append(", ");
      stringBuilder.append(rect.right);
      stringBuilder.append(", ");
      stringBuilder.append(rect.bottom);
      stringBuilder.append("]");
      return rect;
   }

   @NotNull
   public final FacePair getFaceData() {
      return this.faceData;
   }

   public final int getImageHeight() {
      return this.imageHeight;
   }

   public boolean isInitialized() {
      return this.initialized;
   }

   public boolean isMirrored() {
      return this.mirrored;
   }

   @NotNull
   public final ArrayList<Vector2> getOutlinePoints() {
      return this.outlinePoints;
   }

   @NotNull
   public Rect getFaceRect() {
      return this.faceRect;
   }

   @Nullable
   public float[] getLandmarkCoords() {
      return this.landmarkCoords;
   }

   public final int getImageWidth() {
      return this.imageWidth;
   }

   @NotNull
   public final List<IndexGroup> getPointIndexGroups() {
      return this.pointIndexGroups;
   }

   @NotNull
   public final ArrayList<IndexGroup> getOutlineIndexGroups() {
      return this.outlineIndexGroups;
   }

   @Nullable
   public final float[] getOffsetLandmarks(@NotNull FaceShape fi_target, double amount) throws CloneNotSupportedException {
      Intrinsics.checkNotNullParameter(fi_target, "fi_target");

      if(this.getLandmarkCoords() != null && this.faceData.getFirst() != null) {
         float[] coords = this.getLandmarkCoords();
         Intrinsics.checkNotNull(coords);
         float[] retTriVertsf = (float[])coords.clone();
         if(amount == 0.0D) {
            return retTriVertsf;
         } else {
            int sz = fi_target.landmarks.size();

            for(int i = 0; i < sz; ++i) {
               PointF p3 = fi_target.getLandmark(i + 1);
               FacePair pair = this.faceData;
               FaceLandmarks first;
               PointF p1;
               if(pair != null && (first = pair.getFirst()) != null) {
                  p1 = first.getLandmark(i + 1);
               } else {
                  p1 = null;
               }

               Intrinsics.checkNotNull(p3);
               float tx = p3.x;
               Intrinsics.checkNotNull(p1);
               int xDel = (int)((double)(tx - p1.x) * amount);
               int yDel = (int)((double)(p3.y - p1.y) * amount);
               // Groups are indexed by fi_target's landmark count, so it must not exceed the
               // number of groups.
               IndexGroup ig = this.pointIndexGroups.get(i);
               int count = ig.getIndices().size();

               for(int k = 0; k < count; ++k) {
                  int offset = ((Number)ig.getIndices().get(k)).intValue() * 2;
                  retTriVertsf[offset] += (float)xDel;
                  retTriVertsf[offset + 1] += (float)yDel;
               }
            }

            return retTriVertsf;
         }
      } else {
         return null;
      }
   }

   @Nullable
   public final float[] getSecondaryLandmarksSafe() {
      if(this.getLandmarkCoords() == null || this.faceData.getSecond() == null) {
         return null;
      }

      float[] coords = this.getLandmarkCoords();
      Intrinsics.checkNotNull(coords);
      float[] retTriVertsf = (float[])coords.clone();
      FaceLandmarks second = this.faceData.getSecond();
      ArrayList<PointF> landmarks;
      IntRange range;
      if(second != null && (landmarks = second.landmarks) != null) {
         range = CollectionsKt.getIndices(landmarks);
      } else {
         range = null;
      }

      Intrinsics.checkNotNull(range);
      int index = range.getFirst();
      int last = range.getLast();
      if(index <= last) {
         while(true) {
            second = this.faceData.getSecond();
            PointF landmark;
            if(second != null) {
               landmark = second.getLandmark(index + 1);
            } else {
               landmark = null;
            }

            IndexGroup ig = this.pointIndexGroups.get(index);
            int groupSize = ig.getIndices().size();

            for(int i = 0; i < groupSize; ++i) {
               int k = ((Number)ig.getIndices().get(i)).intValue();
               Intrinsics.checkNotNull(landmark);
               retTriVertsf[k * 2] = landmark.x;
               retTriVertsf[k * 2 + 1] = landmark.y;
            }

            if(index == last) {
               break;
            }

            ++index;
         }
      }

      return retTriVertsf;
   }

   // Appends the given vertex slots to group i, which must already exist or get throws; duplicates
   // are kept.
   public final void addIndices(List<IndexGroup> tiOutline, int i, int... indices) {
      int count = indices.length;

      for(int k = 0; k < count; ++k) {
         int index = indices[k];
         IndexGroup group = tiOutline.get(i);
         group.getIndices().add(Integer.valueOf(index));
      }

   }

   // Throws when point is null; otherwise inserts it widened to double.
   public final void addPointToTriangulation(Triangulation triangulation, PointF point) {
      double[] coords = new double[2];
      Intrinsics.checkNotNull(point);
      coords[0] = (double)point.x;
      coords[1] = (double)point.y;
      triangulation.insertPoint(new Vector2(coords));
   }

   // Keeps a triangle only if every vertex lies strictly inside (-MAX_COORD, MAX_COORD) on both
   // axes; one vertex at -10000 drops the whole triangle, so nothing of it reaches points and the
   // triples stay aligned.
   public final void addTrianglePoints(ArrayList<PointF> points, Vector2[] vertices) {
      int count = vertices.length;

      // Triangles that touch the enclosing super-triangle are skipped
      for(int i = 0; i < count; ++i) {
         float pt1 = (float)vertices[i].get(0);
         float pt2 = (float)vertices[i].get(1);
         if(pt1 >= (float)MAX_COORD || pt1 <= (float)(-MAX_COORD) || pt2 >= (float)MAX_COORD || pt2 <= (float)(-MAX_COORD)) {
            return;
         }
      }

      count = vertices.length;

      for(int i = 0; i < count; ++i) {
         this.addPoint(points, (float)vertices[i].get(0), (float)vertices[i].get(1));
      }

   }

   public final void addPoint(ArrayList<PointF> points, float x, float y) {
      PointF point = new PointF(x, y);
      points.add(point);
   }

   // Draws the reference landmarks, passing the face box's left and top to drawLandmarks; a null
   // canvas or missing first shape draws nothing.
   public final void drawFace(@Nullable Canvas canvas) {
      if(canvas != null) {
         FaceLandmarks first = this.faceData.getFirst();
         if(first != null) {
            first.drawLandmarks(canvas, -65536, (float)this.getFaceRect().left, (float)this.getFaceRect().top);
         }
      }

   }

   // Reads ltri six floats at a time as one triangle, drawing a radius-4 dot at each corner and
   // then its three edges. The count uses integer division, so an 842-float array draws 140
   // triangles and ignores the last two floats; null draws nothing.
   public final void drawLandmarks(@Nullable float[] ltri, @NotNull Canvas canvas, int color) {
      Intrinsics.checkNotNullParameter(canvas, "canvas");
      if(ltri != null) {
         Paint paint = new Paint();
         paint.setColor(color);
         paint.setStyle(Paint.Style.FILL_AND_STROKE);
         paint.setStrokeWidth(2.0F);
         Paint linePaint = new Paint();
         linePaint.setColor(-1);
         linePaint.setStyle(Paint.Style.STROKE);
         linePaint.setStrokeWidth(1.0F);
         int triangleCount = ltri.length / 6;

         for(int t = 0; t < triangleCount; ++t) {
            int base = t * 3 * 2;
            float x = ltri[base];
            float y = ltri[base + 1];
            canvas.drawCircle(x, y, (float)4, paint);
            x = ltri[base + 2];
            y = ltri[base + 3];
            canvas.drawCircle(x, y, (float)4, paint);
            x = ltri[base + 4];
            y = ltri[base + 5];
            canvas.drawCircle(x, y, (float)4, paint);
            canvas.drawLine(ltri[base], ltri[base + 1], ltri[base + 2], ltri[base + 3], linePaint);
            canvas.drawLine(ltri[base + 2], ltri[base + 3], ltri[base + 4], ltri[base + 5], linePaint);
            canvas.drawLine(ltri[base + 4], ltri[base + 5], ltri[base], ltri[base + 1], linePaint);
         }
      }
   }

   // Mirrors the face within a frame screenWidth wide: shifts both shapes by the negative box
   // origin, mirrors them with mirrorPoints using the stored image size, reflects the box, then
   // shifts both shapes by the new origin. Needs both shapes and initialized set, otherwise it
   // returns without change. landmarkCoords and mirrored are not touched.
   public final void flipHorizontal(int screenWidth) {
      FaceShape fs = this.faceData.getFirst();
      if(fs == null) {
         return;
      }

      FaceShape fsRen = this.faceData.getSecond();
      if(fsRen == null) {
         return;
      }

      if(!this.isInitialized()) {
         return;
      }

      PointF tempPoint = new PointF((float)(-this.getFaceRect().left), (float)(-this.getFaceRect().top));
      fs.offsetAllLandmarks(tempPoint);
      fsRen.offsetAllLandmarks(tempPoint);
      fs.mirrorPoints(this.imageWidth, this.imageHeight);
      fsRen.mirrorPoints(this.imageWidth, this.imageHeight);
      // Reflecting the box: with screenWidth 720 and box (100, 50, 300, 290) the new box is (420,
      // 50, 620, 290); top and bottom stay.
      Rect rectNew = new Rect(screenWidth - this.getFaceRect().left - this.getFaceRect().width(), this.getFaceRect().top, screenWidth - this.getFaceRect().left, this.getFaceRect().bottom);
      this.getFaceRect().set(rectNew);
      tempPoint.set((float)this.getFaceRect().left, (float)this.getFaceRect().top);
      fs.offsetAllLandmarks(tempPoint);
      fsRen.offsetAllLandmarks(tempPoint);
   }

   // Fixed tables of which triangle vertices each landmark and each outline point drives
   public final void assignPointIndexGroups() {
      // Needs a first shape, and outlinePoints already holding eight points, as buildOutline
      // arranges before calling here.
      this.pointIndexGroups.clear();
      FaceLandmarks first = this.faceData.getFirst();
      Intrinsics.checkNotNull(first);
      int size = first.landmarks.size();

      for(int i = 0; i < size; ++i) {
         IndexGroup ig = new IndexGroup();
         this.pointIndexGroups.add(ig);
      }

      // Groups 38, 39 and 62 to 67 get no entries; as 1-based numbers these are the landmarks
      // listed in outlineIndices. The table reaches group 74, so a shape with fewer than 75
      // landmarks makes get throw.
      this.addIndices(this.pointIndexGroups, 0, 56, 82, 144, 193, 264, 273);
      this.addIndices(this.pointIndexGroups, 1, 72, 83, 199, 274, 294, 297);
      this.addIndices(this.pointIndexGroups, 2, 16, 174, 200, 295);
      this.addIndices(this.pointIndexGroups, 3, 17, 59, 150, 175, 385, 390);
      this.addIndices(this.pointIndexGroups, 4, 78, 102, 208, 386, 391);
      this.addIndices(this.pointIndexGroups, 5, 87, 103, 209, 236, 252, 262);
      this.addIndices(this.pointIndexGroups, 6, 46, 231, 253, 263, 270, 399);
      this.addIndices(this.pointIndexGroups, 7, 47, 211, 271, 327, 348, 383);
      this.addIndices(this.pointIndexGroups, 8, 24, 37, 212, 276, 328, 377);
      this.addIndices(this.pointIndexGroups, 9, 38, 132, 277, 300, 355);
      this.addIndices(this.pointIndexGroups, 10, 60, 118, 133, 356);
      this.addIndices(this.pointIndexGroups, 11, 51, 61, 119, 120, 201, 331);
      this.addIndices(this.pointIndexGroups, 12, 115, 171, 180, 202, 251, 332);
      this.addIndices(this.pointIndexGroups, 13, 116, 181, 186, 312, 409);
      this.addIndices(this.pointIndexGroups, 14, 291, 313, 353, 357, 406, 410);
      this.addIndices(this.pointIndexGroups, 15, 9, 126, 279, 358, 364, 396, 407);
      this.addIndices(this.pointIndexGroups, 16, 97, 219, 280, 365, 380, 393);
      this.addIndices(this.pointIndexGroups, 17, 98, 123, 194, 265, 394);
      this.addIndices(this.pointIndexGroups, 18, 0, 220, 222, 258, 281, 397);
      this.addIndices(this.pointIndexGroups, 19, 12, 124, 221, 259, 395);
      this.addIndices(this.pointIndexGroups, 20, 13, 125, 135, 145, 266);
      this.addIndices(this.pointIndexGroups, 21, 14, 136, 223, 260, 282, 315);
      this.addIndices(this.pointIndexGroups, 22, 1, 162, 224, 288, 316, 372);
      this.addIndices(this.pointIndexGroups, 23, 2, 127, 141, 163, 342, 398);
      this.addIndices(this.pointIndexGroups, 24, 10, 111, 128, 129, 142, 177, 309);
      this.addIndices(this.pointIndexGroups, 25, 11, 153, 178, 292, 324, 359);
      this.addIndices(this.pointIndexGroups, 26, 187, 293, 314, 325, 339);
      this.addIndices(this.pointIndexGroups, 27, 172, 182, 188, 340, 414);
      this.addIndices(this.pointIndexGroups, 28, 90, 154, 195, 243, 326, 341, 415);
      this.addIndices(this.pointIndexGroups, 29, 18, 130, 155, 179, 196);
      this.addIndices(this.pointIndexGroups, 30, 105, 143, 147, 156, 310, 343);
      this.addIndices(this.pointIndexGroups, 31, 157, 164, 289, 333, 344);
      this.addIndices(this.pointIndexGroups, 32, 237, 290, 334, 373, 387);
      this.addIndices(this.pointIndexGroups, 33, 69, 228, 238, 283, 317, 374);
      this.addIndices(this.pointIndexGroups, 34, 70, 137, 146, 275, 284, 298);
      this.addIndices(this.pointIndexGroups, 35, 71, 73, 229, 299, 345);
      this.addIndices(this.pointIndexGroups, 36, 27, 230, 239, 346, 388, 411);
      this.addIndices(this.pointIndexGroups, 37, 28, 106, 158, 335, 389);
      this.addIndices(this.pointIndexGroups, 40, 66, 112, 138, 148, 285, 311);
      this.addIndices(this.pointIndexGroups, 41, 19, 113, 131, 139, 240);
      this.addIndices(this.pointIndexGroups, 42, 20, 99, 189, 197, 241, 244);
      this.addIndices(this.pointIndexGroups, 43, 91, 100, 216, 245, 360);
      this.addIndices(this.pointIndexGroups, 44, 92, 121, 173, 203, 217, 416);
      this.addIndices(this.pointIndexGroups, 45, 39, 52, 122, 218, 361);
      this.addIndices(this.pointIndexGroups, 46, 40, 101, 183, 190, 362, 366);
      this.addIndices(this.pointIndexGroups, 47, 140, 191, 242, 286, 367);
      this.addIndices(this.pointIndexGroups, 48, 67, 84, 184, 255, 287, 368, 402);
      this.addIndices(this.pointIndexGroups, 49, 6, 29, 68, 85, 107, 108, 149, 412);
      this.addIndices(this.pointIndexGroups, 50, 33, 256, 336, 403);
      this.addIndices(this.pointIndexGroups, 51, 34, 63, 75, 246, 337, 417);
      this.addIndices(this.pointIndexGroups, 52, 42, 64, 86, 109, 165, 213, 225, 338, 404);
      this.addIndices(this.pointIndexGroups, 53, 21, 30, 166, 226, 318, 321);
      this.addIndices(this.pointIndexGroups, 54, 7, 31, 110, 227);
      this.addIndices(this.pointIndexGroups, 55, 22, 48, 79, 151, 322, 392);
      this.addIndices(this.pointIndexGroups, 56, 49, 159, 306, 319, 323);
      this.addIndices(this.pointIndexGroups, 57, 167, 168, 214, 307, 320);
      this.addIndices(this.pointIndexGroups, 58, 43, 93, 169, 204, 215, 267);
      this.addIndices(this.pointIndexGroups, 59, 44, 65, 76, 94, 303);
      this.addIndices(this.pointIndexGroups, 60, 3, 77, 247, 304, 369);
      this.addIndices(this.pointIndexGroups, 61, 25, 248, 278, 301, 370, 418);
      this.addIndices(this.pointIndexGroups, 68, 4, 26, 329, 349, 371);
      this.addIndices(this.pointIndexGroups, 69, 5, 95, 205, 272, 305, 350, 400);
      this.addIndices(this.pointIndexGroups, 70, 206, 232, 268, 401);
      this.addIndices(this.pointIndexGroups, 71, 88, 160, 170, 233, 254, 269, 308);
      this.addIndices(this.pointIndexGroups, 72, 50, 80, 89, 104, 161);
      this.addIndices(this.pointIndexGroups, 73, 8, 23, 32, 74, 152, 176, 296, 347, 413);
      this.addIndices(this.pointIndexGroups, 74, 35, 41, 53, 62, 134, 185, 257, 302, 419);
      this.outlineIndexGroups.clear();
      int outlineCount = this.outlinePoints.size();

      for(int i = 0; i < outlineCount; ++i) {
         this.outlineIndexGroups.add(new IndexGroup());
      }

      // Outline groups 0 to 7 follow the order of outlinePoints: top-left, top middle, top-right,
      // right middle, bottom-right, bottom middle, bottom-left, left middle.
      this.addIndices(this.outlineIndexGroups, 0, 54, 96, 192, 378);
      this.addIndices(this.outlineIndexGroups, 1, 351, 363, 379, 405);
      this.addIndices(this.outlineIndexGroups, 2, 114, 249, 352, 408);
      this.addIndices(this.outlineIndexGroups, 3, 36, 117, 250, 330, 354, 375);
      this.addIndices(this.outlineIndexGroups, 4, 210, 376, 381);
      this.addIndices(this.outlineIndexGroups, 5, 45, 234, 261, 382);
      this.addIndices(this.outlineIndexGroups, 6, 57, 207, 235, 384);
      this.addIndices(this.outlineIndexGroups, 7, 15, 55, 58, 81, 198);
   }

   // Restores a bundle from two saved shape strings and a known face box; the box is taken as
   // given and no padding, offset or mesh is computed, so landmarkCoords stays null until
   // buildOutline or triangulateFace runs.
   public FaceInfoBundle(int width, int height, @Nullable String firstFaceString, @Nullable String secondFaceString, @NotNull Rect rectFace, boolean mirrored) {
      Intrinsics.checkNotNullParameter(rectFace, "rectFace");
      this.faceData = new FacePair();
      this.pointIndexGroups = new ArrayList<>();
      Rect emptyRect = new Rect(0, 0, 0, 0);

      this.faceRect = emptyRect;
      this.outlineIndexGroups = new ArrayList<>();
      this.outlinePoints = new ArrayList<>();

      this.setInitialized(true);
      this.setMirrored(mirrored);
      this.getFaceRect().set(rectFace);
      this.imageWidth = width;
      this.imageHeight = height;
      this.faceData.setFirst(new FaceShape(firstFaceString));
      this.faceData.setSecond(new FaceShape(secondFaceString));
   }

   // Copies shapes, rectangle, sizes and the mirrored flag, but not the index groups or vertex
   // array. The mesh is rebuilt only when mirrored is true. Otherwise getLandmarkCoords stays null.
   public FaceInfoBundle(@NotNull FaceInfoBundle faceInfoBundle) {
      Intrinsics.checkNotNullParameter(faceInfoBundle, "fib");
      this.faceData = new FacePair();
      this.pointIndexGroups = new ArrayList<>();
      Rect emptyRect = new Rect(0, 0, 0, 0);
      this.faceRect = emptyRect;
      this.outlineIndexGroups = new ArrayList<>();
      this.outlinePoints = new ArrayList<>();

      this.setInitialized(true);
      this.setMirrored(faceInfoBundle.isMirrored());
      // Rect.set copies the four edges, so later changes to the source box do not reach this one.
      this.getFaceRect().set(faceInfoBundle.getFaceRect());
      this.imageWidth = faceInfoBundle.imageWidth;
      this.imageHeight = faceInfoBundle.imageHeight;
      FacePair sourcePair = faceInfoBundle.faceData;
      if(sourcePair != null) {
         FaceShape first = sourcePair.getFirst();
         if(first != null) {
            this.faceData.setFirst(new FaceShape(first));
         }
      }

      sourcePair = faceInfoBundle.faceData;
      if(sourcePair != null) {
         FaceShape second = sourcePair.getSecond();
         if(second != null) {
            this.faceData.setSecond(new FaceShape(second));
         }
      }

      if(this.isMirrored()) {
         this.buildOutline();
      }

   }

   // Static accessors that Companion uses to read the two class constants.
   public static final int[] access$getOutlineIndices$cp() {
      return outlineIndices;
   }

   public static final String access$getTAG$cp() {
      return TAG;
   }

   // Static access point for outlineIndices and TAG.
   public static final class Companion {
      public Companion() {
      }

      @NotNull
      public final int[] getOutlineIndices() {
         return FaceInfoBundle.access$getOutlineIndices$cp();
      }

      public final String getTAG() {
         return FaceInfoBundle.access$getTAG$cp();
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }

   // A list of vertex slots; slot k refers to floats 2k and 2k + 1 of a vertex array.
   public static final class IndexGroup {
      @NotNull
      public List<Integer> indices;

      public IndexGroup() {
         this.indices = new ArrayList<>();
      }

      @NotNull
      public final List<Integer> getIndices() {
         return this.indices;
      }

      public final void setIndices(@NotNull List<Integer> value) {
         Intrinsics.checkNotNullParameter(value, "<set-?>");
         this.indices = value;
      }
   }
}
