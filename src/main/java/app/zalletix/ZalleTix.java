/*
 * Wraps one face mesh result and offers landmark lookups by index and by facial region. The
 * constructor tags every mesh point with its position, rebuilds each triangle from its three index
 * values into those tagged points, and resolves the static REGION_INDICES table into per-region
 * landmark lists. Because both of those lookups read landmarks, landmarks must be built first. All
 * three collections are immutable, and getRegionLandmarks returns a new empty list for unknown ids
 * or for meshes with no points.
 */
package app.zalletix;

import android.graphics.Rect;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import androidx.annotation.NonNull;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.mlkit.vision.common.PointF3D;
import com.google.mlkit.vision.common.Triangle;
import com.google.mlkit.vision.facemesh.internal.FaceMeshResult;

public class ZalleTix {
    public static final int REGION_ID_1 = 1;
    public static final int REGION_ID_2 = 2;
    public static final int REGION_ID_3 = 3;
    public static final int REGION_ID_4 = 4;
    public static final int REGION_ID_5 = 5;
    public static final int REGION_ID_6 = 6;
    public static final int REGION_ID_7 = 7;
    public static final int REGION_ID_8 = 8;
    public static final int REGION_ID_9 = 9;
    public static final int REGION_ID_10 = 10;
    public static final int REGION_ID_11 = 11;
    public static final int REGION_ID_12 = 12;
    /**
     * Maps each region id to an ordered list of landmark indices.
     */
    public static final ImmutableMap<Integer, List<Integer>> REGION_INDICES;
    public final Rect boundingRect;
    public final ImmutableList<Triangle<IndexedLandmark>> connections;
    public final ImmutableList<IndexedLandmark> landmarks;
    public final ImmutableMap<Integer, List<IndexedLandmark>> regionLandmarks;

    static {
        ImmutableMap.Builder<Integer, List<Integer>> builder;
        builder = new ImmutableMap.Builder<>();
        Integer regionId1 = REGION_ID_1;

        // Also used as landmark index 10 of region 1
        Integer regionId10 = REGION_ID_10;
        Integer[] region1Indices = {397, 365, 379, 378, 400, 377, 152, 148, 176, 149, 150, 136, 172, 58, 132, 93, 234, 127, 162, 21, 54, 103, 67, 109};
        // Guava's ImmutableList.of takes twelve fixed elements plus a varargs array, so region 1
        // holds 36 indices, the first being 10.
        builder.put(regionId1, ImmutableList.of(regionId10, 338, 297, 332, 284, 251, 389, 356, 454, 323, 361, 288, region1Indices));
        // Regions 2 to 5 each list five indices.
        builder.put(REGION_ID_2, ImmutableList.of(70, 63, 105, 66, 107));
        builder.put(REGION_ID_3, ImmutableList.of(46, 53, 52, 65, 55));
        builder.put(REGION_ID_4, ImmutableList.of(300, 293, 334, 296, 336));
        builder.put(REGION_ID_5, ImmutableList.of(276, 283, 282, 295, 285));

        Integer regionId6 = REGION_ID_6;
        Integer pointIndex33 = 33;
        Integer pointIndex246 = 246;
        Integer pointIndex161 = 161;
        Integer pointIndex160 = 160;
        Integer pointIndex159 = 159;
        Integer pointIndex158 = 158;
        Integer pointIndex157 = 157;
        Integer pointIndex173 = 173;
        Integer pointIndex133 = 133;
        Integer pointIndex155 = 155;
        Integer pointIndex154 = 154;
        Integer pointIndex153 = 153;
        Integer pointIndex145 = 145;
        Integer pointIndex144 = 144;

        Integer pointIndex163 = 163;
        Integer pointIndex7 = 7;

        Integer[] region6Indices = {pointIndex145, pointIndex144, pointIndex163, pointIndex7};
        // Region 6 lists 16 indices, the last four passed through the varargs array; region 7
        // below has the same shape.
        builder.put(regionId6, ImmutableList.of(pointIndex33, pointIndex246, pointIndex161, pointIndex160, pointIndex159, pointIndex158, pointIndex157, pointIndex173, pointIndex133, pointIndex155, pointIndex154, pointIndex153, region6Indices));
        List<Integer> region7Indices = ImmutableList.of(362, 398, 384, 385, 386, 387, 388, 466, 263, 249, 390, 373, new Integer[]{374, 380, 381, 382});

        Integer regionId7 = REGION_ID_7;
        builder.put(regionId7, region7Indices);
        Integer regionId8 = REGION_ID_8;
        Integer pointIndex61 = 61;
        Integer pointIndex291 = 291;
        // Regions 8 and 11 share the end indices 61 and 291, and regions 9 and 10 share 62, 78,
        // 308 and 292, so each pair meets at the same points.
        List<Integer> region8Indices = ImmutableList.of(pointIndex61, 185, 40, 39, 37, 0, 267, 269, 270, 409, pointIndex291);

        builder.put(regionId8, region8Indices);
        Integer regionId9 = REGION_ID_9;
        Integer pointIndex62 = 62;
        Integer pointIndex78 = 78;
        Integer pointIndex191 = 191;
        Integer pointIndex80 = 80;
        Integer pointIndex81 = 81;
        Integer pointIndex82 = 82;
        Integer pointIndex13 = 13;
        Integer pointIndex312 = 312;
        Integer pointIndex311 = 311;
        Integer pointIndex310 = 310;
        Integer pointIndex415 = 415;
        Integer pointIndex308 = 308;
        Integer pointIndex292 = 292;
        Integer[] region9Indices = {pointIndex292};
        builder.put(regionId9, ImmutableList.of(pointIndex62, pointIndex78, pointIndex191, pointIndex80, pointIndex81, pointIndex82, pointIndex13, pointIndex312, pointIndex311, pointIndex310, pointIndex415, pointIndex308, region9Indices));

        builder.put(regionId10, ImmutableList.of(pointIndex62, pointIndex78, 95, 88, 178, 87, 14, 317, 402, 318, 324, pointIndex308, new Integer[]{pointIndex292}));
        builder.put(REGION_ID_11, ImmutableList.of(pointIndex61, 146, 91, 181, 84, 17, 314, 405, 321, 375, pointIndex291));
        // Besides 168, 197 and 195, region 12 lists REGION_ID_6, REGION_ID_5, REGION_ID_4 and
        // REGION_ID_1, whose values 6, 5, 4 and 1 serve here as landmark indices.
        builder.put(REGION_ID_12, ImmutableList.of(168, regionId6, 197, 195, REGION_ID_5, REGION_ID_4, regionId1));
        REGION_INDICES = builder.build();

    }

    public ZalleTix(FaceMeshResult data) {
        this.boundingRect = data.getBoundingBox();
        List<PointF3D> points = data.getPoints();

        ImmutableList.Builder<IndexedLandmark> indexedContourPointBuilder = new ImmutableList.Builder<>();
        // A landmark's index equals its list position, the numbering that both the triangles and
        // REGION_INDICES use.
        for (int i = 0; i < points.size(); i++) {
            indexedContourPointBuilder.add(new IndexedLandmark(i, points.get(i)));
        }
        this.landmarks = indexedContourPointBuilder.build();

        ImmutableList.Builder<Triangle<IndexedLandmark>> indexedTriangleBuilder = new ImmutableList.Builder<>();
        for (int[] indices : data.getTriangles()) {
            // Each int[] holds three landmark positions; an index at or beyond the point count
            // makes get throw.
            indexedTriangleBuilder.add(new Triangle<>((IndexedLandmark) this.landmarks.get(indices[0]), (IndexedLandmark) this.landmarks.get(indices[1]), (IndexedLandmark) this.landmarks.get(indices[2])));
        }
        this.connections = indexedTriangleBuilder.build();

        ImmutableMap.Builder<Integer, List<IndexedLandmark>> regionLandmarksBuilder = new ImmutableMap.Builder<>();
        // With no points, no region is resolved and regionLandmarks stays empty.
        if (!this.landmarks.isEmpty()) {
            Iterator iterator = REGION_INDICES.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                int regionId = (Integer) entry.getKey();
                ImmutableList.Builder<IndexedLandmark> regionLandmarks = new ImmutableList.Builder<>();
                for (Integer index : (List<Integer>) entry.getValue()) {
                    // The table reaches index 466, so this throws for any mesh with 466 or fewer
                    // points.
                    regionLandmarks.add(this.landmarks.get(index));
                }
                regionLandmarksBuilder.put(regionId, regionLandmarks.build());
            }
        }
        this.regionLandmarks = regionLandmarksBuilder.build();
    }

    public List<IndexedLandmark> getLandmarks() {
        return this.landmarks;
    }

    public List<Triangle<IndexedLandmark>> getConnections() {
        return this.connections;
    }

    @NonNull
    public Rect getBoundingRect() {
        return this.boundingRect;
    }

    public List<IndexedLandmark> getRegionLandmarks(@RegionType int regionId) {
        // A region id with no entry gives null from the map, so a new mutable empty list is
        // returned in place of a stored immutable one.
        List<IndexedLandmark> regionPoints = (List<IndexedLandmark>) this.regionLandmarks.get(regionId);
        if (regionPoints != null) {
            return regionPoints;
        }
        return new ArrayList<>();
    }

    /**
     * Retained in class files only; here it just marks which ints getRegionLandmarks expects.
     */
    @Retention(RetentionPolicy.CLASS)
    public @interface RegionType {
    }
}
