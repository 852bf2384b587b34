package app.gallery3;

import il.l_2;

import wi.l0_2;

/**
 * Fields cannot be reassigned, but points is the caller's array stored as given, so later changes
 * to it show through getPoints.
 */
public final class PropTemplate {
   public final int id;
   @l_2
   public final String name;
   public final int kind;
   @l_2
   public final float[] points;

   @l_2
   public final float[] getPoints() {
      return this.points;
   }

   @l_2
   public final String getName() {
      return this.name;
   }

   public final int getKind() {
      return this.kind;
   }

   public final int getId() {
      return this.id;
   }

   public PropTemplate(int id, @l_2 String mName, int mKind, @l_2 float[] mData) {
      l0_2.p(mName, "mName");
      l0_2.p(mData, "mData");

      this.id = id;
      this.name = mName;
      this.kind = mKind;
      this.points = mData;
   }
}
