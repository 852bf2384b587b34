package app.consent;

import android.content.Context;
import android.content.DialogInterface;

import com.velvitia.face.follow.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import androidx.appcompat.app.AlertDialog;

import java.util.Objects;

/** AlertDialogHelper is a class that provides methods for showing alert dialogs. */
public final class AlertDialogHelper {

    public final static @NotNull AlertDialogHelper instance = new AlertDialogHelper();

    /**
     * Shows an alert dialog with an OK button.
     *
     * @param context the context of the alert dialog
     * @param titleResId the resource id of the title
     * @param messageResId the resource id of the message
     * @param positiveButtonResId the resource id of the text in an OK button
     */
    public void showAlertDialog(
            @Nullable Context context,
            int titleResId,
            int messageResId,
            int positiveButtonResId) {
        // There is no Cancel button and the listener is null, so OK only closes the dialog.
        showAlertDialogWithOptions(context, titleResId, messageResId, positiveButtonResId, false, null);
    }

    /**
     * Shows an alert dialog with an OK button and optionally a Cancel button.
     * A negative title or message resource id leaves that part out.
     *
     * @param showCancelButton if true this will show a Cancel button in the dialog
     * @param okListener the onClickListener of the OK button
     */
    public void showAlertDialogWithOptions(
            @Nullable Context context,
            int titleResId,
            int messageResId,
            int positiveButtonResId,
            boolean showCancelButton,
            @Nullable DialogInterface.OnClickListener okListener) {
        // A null context fails here with a NullPointerException before any dialog is built.
        AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(
                        Objects.requireNonNull(context),
                        R.style.AppCompatAlertDialogStyle);

        if (titleResId >= 0) {
            dialogBuilder.setTitle(titleResId);
        }
        if (messageResId >= 0) {
            dialogBuilder.setMessage(messageResId);
        }

        dialogBuilder.setPositiveButton(positiveButtonResId, okListener);

        if (showCancelButton) {
            // With a null listener, Cancel only dismisses the dialog.
            dialogBuilder.setNegativeButton(android.R.string.cancel, null);
        }

        // show() creates and displays the dialog in one step. The dialog is not returned, so
        // callers cannot dismiss it themselves.
        dialogBuilder.show();
    }

}
