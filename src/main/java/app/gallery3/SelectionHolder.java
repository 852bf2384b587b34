package app.gallery3;

import il.l_2;

import wi.l0_2;

/**
 * Mutable selection record. value starts as an empty string and group and index start at 0 until
 * set.
 */
public final class SelectionHolder {
   @l_2
   public String value = "";
   public int group;
   public int index;

   @l_2
   public final String getValue() {
      return this.value;
   }

   public final int getGroup() {
      return this.group;
   }

   public final int getIndex() {
      return this.index;
   }

   public final void setValue(@l_2 String value) {
      l0_2.p(value, "<set-?>");
      this.value = value;
   }

   public final void setGroup(int group) {
      this.group = group;
   }

   public final void setIndex(int index) {
      this.index = index;
   }
}
