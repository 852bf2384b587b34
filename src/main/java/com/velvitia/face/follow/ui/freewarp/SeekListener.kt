/*
 * Passes seek bar events to the fragment's free-warp surface: progress goes to onDataChanged, and
 * touch start and stop set and clear its flag.
 */
package com.velvitia.face.follow.ui.freewarp

import android.widget.SeekBar
import app.editor.MainViewModel

/**
 * Every callback is ignored while isBusy is set.
 */
class SeekListener(private val viewModel: MainViewModel, private val fragment:FragmentFreeWarp) : SeekBar.OnSeekBarChangeListener
{
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean)
    {
        // Progress changes made from code and by the user are both forwarded, since fromUser is
        // not checked.
        if (viewModel.isBusy) return
        val warp = fragment.warp
        warp?.onDataChanged(progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?)
    {
        if (viewModel.isBusy) return
        val warp = fragment.warp
        warp?.setFlag(true)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?)
    {
        if (viewModel.isBusy) return
        val warp = fragment.warp
        warp?.setFlag(false)
    }
}
