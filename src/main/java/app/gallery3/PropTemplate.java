/*
 * Immutable record of one prop template: an id, a display name, a kind code that PropListAdapter
 * uses to choose the icon and text style, and a float array of points. The array reference is
 * stored as passed, so later writes to the caller's array show through getPoints.
 */
package app.gallery3;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class PropTemplate {
   public final int id;
   @NotNull
   public final String name;
   public final int kind;
   @NotNull
   public final float[] points;

   @NotNull
   public final float[] getPoints() {
      return this.points;
   }

   @NotNull
   public final String getName() {
      return this.name;
   }

   public final int getKind() {
      return this.kind;
   }

   public final int getId() {
      return this.id;
   }

   public PropTemplate(int id, @NotNull String mName, int mKind, @NotNull float[] mData) {
      Intrinsics.checkNotNullParameter(mName, "mName");
      Intrinsics.checkNotNullParameter(mData, "mData");

      this.id = id;
      this.name = mName;
      this.kind = mKind;
      this.points = mData;
   }
}
