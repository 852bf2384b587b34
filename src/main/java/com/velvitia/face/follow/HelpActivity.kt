/*
 * Shows a one-page how-to for the face-point type or a three-step how-to for the blemish type,
 * chosen by the helptype int extra. onCreate reads the type into helpType before setupViews fills
 * the title, text and image from it. For the blemish type, setupViews sets step to 1 and relabels
 * the OK button. Each OK tap then calls showNextStep, which cross-fades to the next image and
 * advances step until a tap at step 3 finishes the activity.
 */
package com.velvitia.face.follow

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * HelpActivity displays how-to images and instructions.
 */
class HelpActivity : AppCompatActivity(), View.OnClickListener {

    companion object {
        const val TYPE_FACEPOINT = 0
        const val TYPE_BLEMISH = 1

        const val EXTRA_HELP_TYPE = "helptype"
    }

    var helpType = 0

    override fun onClick(v: View) {
        when (v.id) {
            R.id.help_tv_ok -> {
                if (helpType == TYPE_BLEMISH) {
                    showNextStep()
                } else {
                    finish()
                }
            }
            R.id.help_iv_top_close -> finish()
            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)

        // The literal key equals EXTRA_HELP_TYPE; a missing extra gives 0, which is the face-point
        // type.
        helpType = intent.getIntExtra("helptype", 0)
        setupViews()
    }

    private fun setupViews() {
        findViewById<View>(R.id.help_tv_ok).setOnClickListener(this)
        findViewById<View>(R.id.help_iv_top_close).setOnClickListener(this)

        val title = findViewById<View>(R.id.help_tv_title) as TextView
        val desc = findViewById<View>(R.id.help_tv_desc) as TextView
        val image = findViewById<View>(R.id.help_iv_image) as ImageView

        when (helpType) {
            TYPE_FACEPOINT -> {
                desc.setText(R.string.howto_facepoint_eye)
                image.setImageResource(R.drawable.help_facepoint_eyemouth)
            }
            TYPE_BLEMISH -> {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

                title.setText(R.string.howto_blemish)
                desc.setText(R.string.howto_blemish_desc1)

                image.setImageResource(R.drawable.howto_stamp1)

                (findViewById<View>(R.id.help_tv_ok) as TextView).setText(R.string.next)
                // Step 1 means the first image is showing, so the first OK tap fades from image
                // index 0 to index 1.
                step = 1
            }
            else -> {
            }
        }
    }

    /**
     * The index of the image showNextStep fades in next; it is only set for the blemish type,
     * because other types finish on OK.
     */
    var step: Int = 0

    fun showNextStep() {
        val images = intArrayOf(
            R.drawable.howto_stamp1,
            R.drawable.howto_stamp2,
            R.drawable.howto_stamp3
        )
        val imageIds = intArrayOf(0, 0)
        val descs = intArrayOf(
            R.string.howto_blemish_desc1,
            R.string.howto_blemish_desc2,
            R.string.howto_blemish_desc3
        )

        if (step == 3) {
            finish()
            return
        }

        // At step 2 this tap shows the last image, so the button becomes OK; the next tap reaches
        // step 3 and finishes.
        if (step == 2) {
            (findViewById<View>(R.id.help_tv_ok) as TextView).setText(android.R.string.ok)
        }

        val image = findViewById<View>(R.id.help_iv_image) as ImageView
        // For example, at step 1 the fade runs from howto_stamp1 to howto_stamp2, and at step 2
        // from howto_stamp2 to howto_stamp3.
        imageIds[0] = images[step - 1]
        imageIds[1] = images[step]

        val drawables: Array<Drawable>
        drawables = arrayOf(
            BitmapDrawable(resources, BitmapFactory.decodeResource(resources, imageIds[0])),
            BitmapDrawable(resources, BitmapFactory.decodeResource(resources, imageIds[1]))
        )

        val transitionDrawable = TransitionDrawable(drawables)

        image.setImageDrawable(transitionDrawable)
        // Fades from the first layer to the second over 500 ms.
        transitionDrawable.startTransition(500)

        val desc = findViewById<View>(R.id.help_tv_desc) as TextView
        // descs[step] matches the image being faded in, for example desc2 at step 1.
        desc.setText(descs[step])

        step++
    }
}
