/*
 * Runs the fine-tune editing step. It inflates its layout around a SurfaceViewFineTune canvas,
 * wires the cancel and OK buttons, a touchpad and a touchpad-mode checkbox, and passes face-point
 * hits and touchpad drags to the canvas. The touchpad is shown only while a face point is
 * selected. OK resets face data, saves an undo step, releases the mask tool and returns to Home.
 * Cancel goes through initViews, which applies face data before returning. Both buttons do nothing
 * while viewModel.isBusy is true.
 */
package app.finetune

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import app.consent.AlertDialogHelper
import app.consent.PrefStore
import app.editor.BaseFragment
import app.alrilin.FacePointCallback
import app.touchpad.DragCallback
import com.velvitia.face.follow.ProcessActivity
import com.velvitia.face.follow.R
import com.velvitia.face.follow.facepoint.TouchPadView
import com.velvitia.face.follow.ui.finetune.SurfaceViewFineTune
import com.velvitia.face.follow.util.AppSettings

/**
 * 編集ツールボックス、「微調整」の編集を担当します。
 */
class FragmentFineTune : BaseFragment(), View.OnClickListener, DragCallback, FacePointCallback {

    val logTag: String = AppSettings.buildTag(FragmentFineTune::class.java)
    /**
     * Mirrors the checkbox state. It is loaded from PrefStore key "use_touchpad" in onCreateView
     * and updated in onTouchpadModeChanged.
     */
    var useTouchpad = false
    /**
     * Null when surfaceView is absent or is another view type, so every caller must handle null.
     */
    val fineTuneView: SurfaceViewFineTune?
        get() {
            val view = surfaceView
            return if (view is SurfaceViewFineTune) view else null
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = createView(
            inflater, container,
            R.layout.fragment_finetune,
            R.id.surface_finetune,
            null
        )

        // Lets the canvas report face-point selection to onFacePointHit, which shows or hides the
        // touchpad.
        fineTuneView?.setCallbackFacePointHit(this)

        view?.run {
            findViewById<View>(R.id.finetune_linbtn_cancel).setOnClickListener(this@FragmentFineTune)
            findViewById<View>(R.id.finetune_linbtn_ok).setOnClickListener(this@FragmentFineTune)
            findViewById<TouchPadView>(R.id.finetune_touchpad).setCallbackOnDrag(this@FragmentFineTune)

            requireActivity().applicationContext.run {
                val prefStore = PrefStore(this)

                findViewById<CheckBox>(R.id.finetune_check_pad_mode).run {
                    // The stored value is applied before the listener is attached, so this
                    // setChecked does not call onTouchpadModeChanged or write the preference back.
                    useTouchpad = prefStore.getBoolean("use_touchpad")
                    setChecked(useTouchpad)
                    setOnCheckedChangeListener { buttonView, isChecked ->
                        onTouchpadModeChanged(buttonView, isChecked)
                    }
                }
            }
        }

        resetFaceData()

        fineTuneView?.updateShaderBitmap()

        setBusy(false, false)

        return view
    }

    /**
     * タッチパッドと直接移動変更のイベント通知
     */
    private fun onTouchpadModeChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        requireActivity().applicationContext.run {
            PrefStore(this).putBoolean("use_touchpad", isChecked)
        }
        useTouchpad = isChecked
        // Passing -1 hides the touchpad, and resetFacePoint clears the selection, so each mode
        // switch starts with no point selected.
        onFacePointHit(-1)
        fineTuneView?.resetFacePoint()
    }

    override fun onFacePointHit(selectedFacePoint: Int) {
        // タッチパッドの表示/非表示切り替え
        if (selectedFacePoint < 0) {
            rootView?.findViewById<View?>(R.id.finetune_touchpad)?.visibility = View.GONE
        } else {
            rootView?.findViewById<View?>(R.id.finetune_touchpad)?.visibility = View.VISIBLE
        }
    }

    /**
     * @param v 押されたボタンオブジェクト
     */
    override fun onClick(v: View?) {
        // キャンバスを持たない場合は抜ける
        val fineTuneView = fineTuneView ?: return

        // Both buttons do nothing while viewModel.isBusy is true.
        if (viewModel.isBusy) return

        when (v?.id) {
            R.id.finetune_linbtn_cancel -> { // キャンセルボタン
                initViews()
            }

            R.id.finetune_linbtn_ok -> { // OKボタン
                // 反映
                resetFaceData()
                fineTuneView?.run {
                    drawFaceLine = false
                    resetFacePoint()
                }

                // If either bitmap is missing, this returns after face data has already been
                // reset, so no undo step is saved and the toolbox stays on fine-tune.
                val mBase = fineTuneView.mBitmapBase ?: return
                val mDraw = fineTuneView.mBitmapDraw ?: return
                viewModel.saveUndoStep(
                    requireContext(),
                    resources.getString(R.string.tb_finetuning),
                    mBase,
                    mDraw
                )
                // Runs only after the undo step has captured both bitmaps.
                viewModel.releaseMaskTool()
                requestChangeToolBox(
                    R.id.toolbox_finetune,
                    ProcessActivity.FragmentName.Home
                )
            }

            else -> return
        }
    }

    /**
     * ホームのツールボックスに戻る
     */
    override fun initViews() {
        // Nothing is applied and the toolbox is not switched while viewModel.isBusy is
        // true.
        if (viewModel.isBusy) return

        // キャンバスを持たない場合は抜ける
        val fineTuneView = fineTuneView ?: return

        // 反映
        applyFaceData()
        fineTuneView.run {
            drawFaceLine = false
            resetFacePoint()
        }
        requestChangeToolBox(
            R.id.toolbox_finetune,
            ProcessActivity.FragmentName.Home
        )
    }

    /**
     * タッチパッドのドラッグイベント通知
     */
    override fun onTouchpadDrag(x: Float, y: Float) {
        // Drag values are passed unchanged to the canvas.
        fineTuneView?.moveBy(x, y)
    }

    override fun onEditCleared() {
        fineTuneView?.finishEdit()
    }

    override fun onFirstStart() {
        fineTuneView?.resetFacePoint()
        requireActivity().applicationContext.run {
            val prefStore = PrefStore(this)
            // The flag is set before the dialog is shown, so the expert-mode notice appears once
            // per install, even if it is dismissed at once.
            if (prefStore.getBoolean("help_finetune").not()) {
                prefStore.putBoolean("help_finetune", true)
                AlertDialogHelper.instance.showAlertDialog(
                    this@FragmentFineTune.context,
                    R.string.notice,
                    R.string.expert_mode,
                    android.R.string.ok
                )
            }
        }
    }
}
