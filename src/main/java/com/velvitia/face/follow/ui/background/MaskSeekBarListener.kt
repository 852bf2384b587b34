/*
 * Connects the mask brush-size seek bar to the background editor. Each progress change stores the
 * new brush size and passes it to the surface, and starting and stopping a drag turn a surface
 * flag on and off.
 */
package com.velvitia.face.follow.ui.background

import android.widget.SeekBar
import app.editor.MainViewModel

class MaskSeekBarListener(
    private val viewModel: MainViewModel,
    private val fragment: BackgroundFragment
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(
        seekbar: SeekBar?,
        progress: Int,
        fromUser: Boolean
    ) {
        // All three callbacks act only while isBusy() is false.
        if (!viewModel.isBusy()) {
            // The size is stored even without a surface, since only the surface update is
            // null-checked; fromUser is ignored, so programmatic changes apply too.
            fragment.maskUndoManager.setBrushSize(fragment.requireContext(), progress)
            val surfaceBackground = fragment.surfaceBackground
            if (surfaceBackground != null) {
                surfaceBackground.onDataChanged(progress)
            }
        }
    }

    override fun onStartTrackingTouch(seekbar: SeekBar?) {
        if (!viewModel.isBusy()) {
            val surfaceBackground = fragment.surfaceBackground
            if (surfaceBackground != null) {
                surfaceBackground.setFlag(true)
            }
        }
    }

    override fun onStopTrackingTouch(seekbar: SeekBar?) {
        if (!viewModel.isBusy()) {
            val surfaceBackground = fragment.surfaceBackground
            if (surfaceBackground != null) {
                surfaceBackground.setFlag(false)
            }
        }
    }
}
