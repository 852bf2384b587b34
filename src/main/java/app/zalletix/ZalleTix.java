package app.zalletix;

import android.graphics.Rect;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jg.t_2;
import jg.w_2;
import jg.y_2;
import jg.z_2;

import vf.b_2;
import vf.d_2;

/**
 * Holds landmarks in input order, triangles built from index triples, and fixed landmark-index
 * lists for region ids 1 to 12.
 */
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
     * Maps each region id to ordered landmark indices. The highest index used is 466, so a
     * non-empty mesh needs at least 467 landmarks or the region lookup fails.
     */
    public static final z_2 REGION_INDICES;
    public final Rect boundingRect;
    public final w_2 connections;
    public final w_2 landmarks;
    public final z_2 regionLandmarks;

    static {
        y_2 builder;
        builder = new y_2();
        Integer regionId1 = REGION_ID_1;

        // Also used as landmark index 10 of region 1
        Integer regionId10 = REGION_ID_10;
        Integer[] region1Indices = {397, 365, 379, 378, 400, 377, 152, 148, 176, 149, 150, 136, 172, 58, 132, 93, 234, 127, 162, 21, 54, 103, 67, 109};
        builder.a(regionId1, w_2.C(regionId10, 338, 297, 332, 284, 251, 389, 356, 454, 323, 361, 288, region1Indices));
        builder.a(REGION_ID_2, w_2.v(70, 63, 105, 66, 107));
        builder.a(REGION_ID_3, w_2.v(46, 53, 52, 65, 55));
        builder.a(REGION_ID_4, w_2.v(300, 293, 334, 296, 336));
        builder.a(REGION_ID_5, w_2.v(276, 283, 282, 295, 285));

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
        builder.a(regionId6, w_2.C(pointIndex33, pointIndex246, pointIndex161, pointIndex160, pointIndex159, pointIndex158, pointIndex157, pointIndex173, pointIndex133, pointIndex155, pointIndex154, pointIndex153, region6Indices));
        List<Integer> region7Indices = w_2.C(362, 398, 384, 385, 386, 387, 388, 466, 263, 249, 390, 373, new Integer[]{374, 380, 381, 382});

        Integer regionId7 = REGION_ID_7;
        builder.a(regionId7, region7Indices);
        Integer regionId8 = REGION_ID_8;
        Integer pointIndex61 = 61;
        Integer pointIndex291 = 291;
        List<Integer> region8Indices = w_2.B(pointIndex61, 185, 40, 39, 37, 0, 267, 269, 270, 409, pointIndex291);

        builder.a(regionId8, region8Indices);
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
        builder.a(regionId9, w_2.C(pointIndex62, pointIndex78, pointIndex191, pointIndex80, pointIndex81, pointIndex82, pointIndex13, pointIndex312, pointIndex311, pointIndex310, pointIndex415, pointIndex308, region9Indices));

        // Regions 9 and 10 both start at 62, 78 and end at 308, 292, so they share their corner
        // points.
        builder.a(regionId10, w_2.C(pointIndex62, pointIndex78, 95, 88, 178, 87, 14, 317, 402, 318, 324, pointIndex308, new Integer[]{pointIndex292}));
        // Regions 8 and 11 both start at 61 and end at 291.
        builder.a(REGION_ID_11, w_2.B(pointIndex61, 146, 91, 181, 84, 17, 314, 405, 321, 375, pointIndex291));
        // REGION_ID_6, REGION_ID_5, REGION_ID_4 and REGION_ID_1 serve here as landmark indices 6,
        // 5, 4 and 1, so renumbering those constants moves region 12's points.
        builder.a(REGION_ID_12, w_2.A(168, regionId6, 197, 195, REGION_ID_5, REGION_ID_4, regionId1));
        REGION_INDICES = builder.b();

    }

    public ZalleTix(dg.c_2.a_2 data) {
        this.boundingRect = data.a();
        List<b_2> points = data.b();

        t_2 indexedContourPointBuilder = new t_2();
        // Position i is also the landmark's index, so landmarks.get(n) is the point whose
        // getIndex() is n. The triangle and region lookups rely on this.
        for (int i = 0; i < points.size(); i++) {
            indexedContourPointBuilder.b(new IndexedLandmark(i, points.get(i)));
        }
        this.landmarks = indexedContourPointBuilder.c();

        t_2 indexedTriangleBuilder = new t_2();
        // Each triple must hold at least three indices, each below the landmark count.
        for (int[] indices : data.c()) {
            indexedTriangleBuilder.b(new d_2<>((IndexedLandmark) this.landmarks.get(indices[0]), (IndexedLandmark) this.landmarks.get(indices[1]), (IndexedLandmark) this.landmarks.get(indices[2])));
        }
        this.connections = indexedTriangleBuilder.c();

        y_2 regionLandmarksBuilder = new y_2();
        // With no landmarks no region is filled, so getRegionLandmarks then returns an empty list
        // for every id.
        if (!this.landmarks.isEmpty()) {
            Iterator iterator = REGION_INDICES.entrySet().l_5();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                int regionId = (Integer) entry.getKey();
                t_2 regionLandmarks = new t_2();
                for (Integer index : (List<Integer>) entry.getValue()) {
                    regionLandmarks.b(this.landmarks.get(index));
                }
                regionLandmarksBuilder.a(regionId, regionLandmarks.c());
            }
        }
        this.regionLandmarks = regionLandmarksBuilder.b();
    }

    public List<IndexedLandmark> getLandmarks() {
        return this.landmarks;
    }

    public List<d_2<IndexedLandmark>> getConnections() {
        return this.connections;
    }

    @j.o0_2
    public Rect getBoundingRect() {
        return this.boundingRect;
    }

    /**
     * An id with no entry gives a new empty list on each call, never null.
     */
    public List<IndexedLandmark> getRegionLandmarks(@RegionType int regionId) {
        List<IndexedLandmark> regionPoints = (List<IndexedLandmark>) this.regionLandmarks.get(regionId);
        if (regionPoints != null) {
            return regionPoints;
        }
        return new ArrayList<>();
    }

    @Retention(RetentionPolicy.CLASS)
    public @interface RegionType {
    }
}
