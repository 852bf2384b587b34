/*
 * Dialog listener that calls initViews on the fragment for any button, because which is ignored.
 */
package com.velvitia.face.follow.ui.background

import android.content.DialogInterface

internal class ConfirmDialogClickListener(
    private val fragment: BackgroundFragment
)  : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        fragment.initViews()
    }
}
