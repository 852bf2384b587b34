/*
 * Shows simple AlertDialogs with a single OK button, taking the title and message either as string
 * resource ids or as plain strings. The brand methods supply a fixed title and delegate to the
 * matching title-plus-message variant. Every dialog is built and shown in one call, and no
 * reference to it is kept.
 */
package app.consent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DialogHelper {
   @NotNull
   public static final DialogHelper INSTANCE = new DialogHelper();

   /**
    * The given listener runs when OK is pressed; a null listener makes OK simply dismiss the
    * dialog.
    */
   public final void showResAlertWithListener(@Nullable Context context, int titleResId, int messageResId, @Nullable DialogInterface.OnClickListener listener) {
      (new AlertDialog.Builder(context)).setTitle(titleResId).setMessage(messageResId).setPositiveButton("OK", listener).show();
   }

   /**
    * Uses the fixed brand title as a string and the message as a resource id, through
    * showTitleResMessage.
    */
   public final void showBrandResMessage(@Nullable Context context, int messageResId) {
      this.showTitleResMessage(context, "Lumora", messageResId);
   }

   public final void showBrandMessage(@Nullable Context context, @Nullable String message) {
      this.showTitleMessage(context, "Lumora", message);
   }

   public final void showTitleMessage(@Nullable Context context, @Nullable String title, @Nullable String message) {
      (new AlertDialog.Builder(context)).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
   }

   public final void showResAlert(@Nullable Context context, int titleResId, int messageResId) {
      (new AlertDialog.Builder(context)).setTitle(titleResId).setMessage(messageResId).setPositiveButton("OK", null).show();
   }

   public final void showResTitleMessage(@Nullable Context context, int titleResId, @Nullable String message) {
      (new AlertDialog.Builder(context)).setTitle(titleResId).setMessage(message).setPositiveButton("OK", null).show();
   }

   public final void showTitleResMessage(@Nullable Context context, @Nullable String title, int messageResId) {
      (new AlertDialog.Builder(context)).setTitle(title).setMessage(messageResId).setPositiveButton("OK", null).show();
   }

   /**
    * context must be an Activity because the OK handler casts it; any other Context throws
    * ClassCastException when the button is clicked.
    */
   public final void showMessageDialog(@NotNull final Context context, @Nullable String title, @Nullable String message) {

      (new AlertDialog.Builder(context))
              .setTitle(title)
              .setMessage(message)
              .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                    // Đóng app khi bấm OK
                    ((Activity) context).finish();
                 }
              })
              .show();
   }
}
