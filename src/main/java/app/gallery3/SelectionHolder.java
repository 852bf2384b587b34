/*
 * Mutable holder for a selection made of a string value plus group and index numbers. The value
 * starts empty and setValue rejects null through the Intrinsics check. Group and index start at 0
 * and accept any int.
 */
package app.gallery3;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class SelectionHolder {
   @NotNull
   public String value = "";
   public int group;
   public int index;

   @NotNull
   public final String getValue() {
      return this.value;
   }

   public final int getGroup() {
      return this.group;
   }

   public final int getIndex() {
      return this.index;
   }

   public final void setValue(@NotNull String value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.value = value;
   }

   public final void setGroup(int group) {
      this.group = group;
   }

   public final void setIndex(int index) {
      this.index = index;
   }
}
