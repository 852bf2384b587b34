/*
 * Builds "more apps" promotional item views into a caller-supplied LinearLayout, as a three-column
 * grid from an inflated layout, a three-column row built in code, or a full-width list. Each
 * item's icon goes through loadImage, which shapes the Glide request from the current shape, keys
 * the cache by the day, and hands the bitmap to ImageTarget for bordering and rounding. A click on
 * any item first reports SOURCE, the title and the link to the optional ClickTracker, then opens
 * the link through IntentHelper. shape, borderColor and borderWidth are shared by the request
 * setup, ImageTarget and roundBitmap, so they should be set before images are loaded.
 */
package app.moreapp

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.StateSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.signature.ObjectKey
import com.velvitia.face.follow.R

import app.consent.DensityUtil
import app.consent.IntentHelper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One instance can fill several containers, since each add method appends new views to lin_root
 * and keeps no record of them.
 */
class MoreAppView {
    val logTag: String = " [ MoreApp ] "

    /**
     * Used to open links and, in addList, to read the screen density.
     */
    var activity: Activity

    /**
     * Used for dp conversion and as the base of the themed wrappers that new views are created
     * with.
     */
    private var context: Context
    /**
     * Optional; when null, clicks still open the link but nothing is tracked.
     */
    var listener: ClickTracker? = null
    /**
     * One of SHAPE_RECT, SHAPE_CIRCLE or SHAPE_ROUNDED; any other value is handled like SHAPE_RECT
     * in loadImage and takes the rounded-rect branch of roundBitmap.
     */
    var shape: Int = SHAPE_RECT
    var borderColor: Int = Color.WHITE
    /**
     * Both the border thickness and the corner radius passed to roundBitmap; with the default of
     * 1f, every loaded bitmap is framed even for SHAPE_RECT.
     */
    var borderWidth: Float = 1.0f

    /**
     * Keeps the default rect shape, white border and 1f border width.
     */
    constructor(activity: Activity, context: Context) {
        this.context = context
        this.activity = activity
    }

    constructor(activity: Activity, context: Context, shape: Int, borderColor: Int, borderWidth: Float) {
        this.context = context
        this.activity = activity
        this.shape = shape
        this.borderColor = borderColor
        this.borderWidth = borderWidth
    }

    // Shows the loaded bitmap, bordered and rounded according to the current shape
    class ImageTarget(view: ImageView, moreApp: MoreAppView) : BitmapImageViewTarget(view) {
        private val imageView: ImageView = view
        private val moreApp: MoreAppView = moreApp

        /**
         * The shape and border fields are read from moreApp when the bitmap arrives, not when the
         * request is made, so changing them in between changes the result; a null bitmap clears
         * the view.
         */
        override fun setResource(resource: Bitmap?) {
            val v = imageView

            val drawable = if (resource != null) {
                // With borderWidth 0 or less, the bitmap goes on unframed, and only the circular
                // flag below can still clip it.
                val src = if (moreApp.borderWidth > 0f) {
                    moreApp.roundBitmap(resource, moreApp.borderWidth, moreApp.borderColor)
                } else {
                    resource
                }

                // For SHAPE_CIRCLE, the drawable is clipped to a circle a second time on top of
                // Glide's circle crop and roundBitmap's circle mask.
                RoundedBitmapDrawableFactory.create(v.resources, src).apply {
                    if (moreApp.shape == SHAPE_CIRCLE) {
                        setCircular(true)
                    }
                }
            } else {
                null
            }

            v.setImageDrawable(drawable)
        }
    }

    /**
     * T is anything Glide's load accepts; loadImageOrSkip passes a URL string. The load is
     * asynchronous, and the result is set through ImageTarget rather than straight into the view.
     */
    fun <T> loadImage(imageView: ImageView, resource: T) {
        val ctx = imageView.context
        val gb: RequestBuilder<Bitmap> = Glide.with(ctx).asBitmap().load(resource)

        // Circle uses Glide's circle crop; rounded center-crops and then rounds the corners by 6
        // dp; any other shape is loaded as is.
        val req: RequestBuilder<Bitmap> = when (shape) {
            SHAPE_CIRCLE -> gb.apply(RequestOptions.circleCropTransform())

            SHAPE_ROUNDED -> {
                val dp = 6
                val options = RequestOptions().transform(
                    CenterCrop(),
                    RoundedCorners(DensityUtil.dpToPx(ctx, dp))
                )
                gb.apply(options)
            }

            else -> gb
        }

        // The signature changes once a day, so cached images are reloaded daily
        val day = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
            .format(Date())

        // The key is the current date formatted as yyyyMMdd in the default locale; the fallback is
        // the count of whole days since the epoch. Either way the key stays the same all day, so
        // Glide's cached copy is used until the date changes.
        val key = day ?: (System.currentTimeMillis() / 86_400_000L).toString()
        val sig = ObjectKey(key)

        val rb: RequestBuilder<Bitmap> = req.signature(sig)

        val target = ImageTarget(imageView, this)

        rb.into(target)
    }

    /**
     * Items without an icon URL start no request, and their ImageView keeps whatever it already
     * shows.
     */
    private fun loadImageOrSkip(imageUrl: String?, iv: ImageView) {
        if (imageUrl == null) return
        loadImage(iv, imageUrl)
    }

    // Create a drawable with a solid color and rounded corners for pressed/normal states
    private fun setPressableBackground(layout: LinearLayout, color: Int) {
        // The normal and pressed drawables share a 6 dp corner radius, so only the alpha differs
        // between the two states.
        val ctx = context ?: return
        val normal = GradientDrawable().apply {
            setColor(color)
            cornerRadius = DensityUtil.dpToPx(ctx, 6).toFloat()
        }
        val pressed = GradientDrawable().apply {
            // Only alpha is scaled and then truncated, so an alpha of 200 gives 140 while the RGB
            // channels stay the same.
            val alpha = (Color.alpha(color) * 0.7f).toInt()
            val r = Color.red(color)
            val g = Color.green(color)
            val b = Color.blue(color)
            setColor(Color.argb(alpha, r, g, b))
            cornerRadius = DensityUtil.dpToPx(ctx, 6).toFloat()
        }

        // StateListDrawable uses the first state that matches, and WILD_CARD matches every state,
        // so the pressed entry has to be added first or it would never show.
        val states = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), pressed)
            addState(StateSet.WILD_CARD, normal)
        }
        layout.background = states
    }

    companion object {
        /**
         * Passed to ClickTracker.track as the first argument on every item click.
         */
        const val SOURCE: String = "moreapp"

        // Image shapes
        const val SHAPE_RECT: Int = 0
        const val SHAPE_CIRCLE: Int = 1
        const val SHAPE_ROUNDED: Int = 2
    }

    /**
     * A null link is skipped without a call to IntentHelper, but the click has already been
     * tracked by then.
     */
    private fun openLink(link: String?) {
        val ctx = activity ?: return
        if (link == null) return
        IntentHelper.instance.openInPlayStore(ctx, link)
    }

    fun setEventListener(listener: ClickTracker?) {
        this.listener = listener
    }

    /**
     * The three click handlers act the same way; each receives the owning instance explicitly and
     * ignores the clicked view.
     */
    private fun onGridItemClick(moreApp: MoreAppView, app: AppItem, v: View) {
        moreApp.listener?.track(
            SOURCE,
            app.title(), app.link()
        )
        moreApp.openLink(app.link())
    }

    private fun onRowItemClick(moreApp: MoreAppView, app: AppItem, v: View) {
        moreApp.listener?.track(
            SOURCE,
            app.title(), app.link()
        )
        moreApp.openLink(app.link())
    }

    private fun onListItemClick(moreApp: MoreAppView, app: AppItem, v: View) {
        moreApp.listener?.track(
            SOURCE,
            app.title(), app.link()
        )
        moreApp.openLink(app.link())
    }

    /**
     * textSize is in the TextView's default unit, and a negative value keeps the layout's own
     * size; textColor is applied only when colorFlag is true. Each row holds three cells inflated
     * from list_item_moreapp.
     */
    @JvmOverloads
    fun addGridStyled(
        inflater: LayoutInflater, lin_root: LinearLayout, list_more: MutableList<AppItem>, textSize: Int = -1, colorFlag: Boolean = false, textColor: Int = -1,
    ) {
        val COUNT_OF_ROW: Int = 3
        // Integer division rounds down, and the remainder check below adds one row for a partial
        // last row: 7 items give 7 / 3 = 2, plus 1 for the remainder, so 3 rows.
        var rowSize: Int = list_more.size / COUNT_OF_ROW
        val padding = DensityUtil.dpToPx(context, 7)

        // define colors for rotation
        val colors = ArrayList<Int>()
        colors.add(Color.parseColor("#ddf0647b"))
        colors.add(Color.parseColor("#dd87ddfe"))
        colors.add(Color.parseColor("#ddfdd385"))
        colors.add(Color.parseColor("#dd4b46a6"))
        colors.add(Color.parseColor("#dd4ed0c0"))
        colors.add(Color.parseColor("#dd3162a2"))
        if (list_more.size % COUNT_OF_ROW != 0) {
            rowSize++
        }
        for (i in 0 until rowSize) {
            val layout =
                LinearLayout( ContextThemeWrapper( context, R.style.AppTheme ) )
            layout.setLayoutParams(
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            layout.setOrientation(LinearLayout.HORIZONTAL)
            for (j in 0 until COUNT_OF_ROW) {
                val position = i * COUNT_OF_ROW + j
                val view: View = inflater.inflate( R.layout.list_item_moreapp, layout, false )
                // Cells past the end of the list are still inflated and added unfilled, so the
                // last row keeps three slots; with 7 items, positions 7 and 8 stay blank.
                if (position < list_more.size) {
                    val app = list_more[position]
                    val applayout: LinearLayout = view as LinearLayout
                    // Colors cycle by overall position, not by row, so items 0 and 6 share the
                    // first color.
                    val color: Int = colors[position % colors.size]
                    setPressableBackground(applayout, color)
                    view.setOnClickListener { v: View -> onGridItemClick(this, app, v) }
                    val iv: ImageView = view.findViewById( R.id.listmoreapp_iv )
                    val imageUrl: String? = app.iconUrl()
                    loadImageOrSkip(imageUrl, iv)
                    val tv: TextView = view.findViewById( R.id.listmoreapp_tv )
                    if (textSize >= 0) {
                        tv.setTextSize(textSize.toFloat())
                    }
                    if (colorFlag) {
                        tv.setTextColor(textColor)
                    }
                    // Each "- " in the title becomes a line break: "Photo - Editor" shows as
                    // "Photo " over "Editor". A null title sets null text.
                    val txtTitle: String? = app.title()?.replace("- ", "\n")
                    tv.setText(txtTitle)
                    tv.setShadowLayer(1.6f, 2.0f, 2.0f, Color.parseColor("#66444444"))
                }
                layout.addView(view)
            }
            lin_root.addView(layout)
        }
    }

    /**
     * Same layout rules as addGridStyled, but each cell is a vertical LinearLayout holding a 64 dp
     * icon over a two-line title, all built in code.
     */
    @JvmOverloads
    fun addRowStyled(
        lin_root: LinearLayout,
        list_more: MutableList<AppItem>,
        textSize: Int = -1,
        colorFlag: Boolean = false,
        textColor: Int = -1,
    ) {
        val COUNT_OF_ROW: Int = 3
        // Rounds up in one step: 7 items give (7 + 2) / 3 = 3 rows.
        val rowSize: Int = (list_more.size + COUNT_OF_ROW - 1) / COUNT_OF_ROW
        val padding: Int = DensityUtil.dpToPx(context, 7)

        // define colors for rotation
        val colors = ArrayList<Int>()
        colors.add(Color.parseColor("#ddf0647b"))
        colors.add(Color.parseColor("#dd87ddfe"))
        colors.add(Color.parseColor("#ddfdd385"))
        colors.add(Color.parseColor("#dd4b46a6"))
        colors.add(Color.parseColor("#dd4ed0c0"))
        colors.add(Color.parseColor("#dd3162a2"))
        for (i in 0 until rowSize) {
            val layout =
                LinearLayout(ContextThemeWrapper(context, R.style.AppTheme))
            layout.setLayoutParams(
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            layout.setOrientation(LinearLayout.HORIZONTAL)
            for (j in 0 until COUNT_OF_ROW) {
                val position = i * COUNT_OF_ROW + j
                if (position < list_more.size) {
                    val app: AppItem = list_more[position]
                    val applayout =
                        LinearLayout(ContextThemeWrapper(context, R.style.AppTheme))
                    // Zero width with weight 1 splits the row evenly among its three cells,
                    // including the empty spacers added below.
                    val layoutParam = LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1.0f
                    )

                    layoutParam.setMargins(
                        padding, padding, padding, padding
                    )
                    applayout.setLayoutParams(layoutParam)
                    // These padding values are raw pixels and are not scaled by DensityUtil,
                    // unlike the margins above.
                    applayout.setPadding(15, 10, 10, 10)
                    applayout.setGravity(Gravity.LEFT)
                    applayout.setOrientation(LinearLayout.VERTICAL)
                    val color = colors[position % colors.size]
                    setPressableBackground(applayout, color)

                    applayout.setClickable(true)
                    applayout.setOnClickListener { v: View -> onRowItemClick(this, app, v) }

                    val iv = ImageView(ContextThemeWrapper(context, R.style.AppTheme))
                    val _64dp = DensityUtil.dpToPx(context, 64)
                    val ivParam = LinearLayout.LayoutParams(_64dp, _64dp)
                    ivParam.setMargins(0, padding, 0, padding)
                    iv.setLayoutParams(ivParam)

                    val imageUrl = app.iconUrl()
                    loadImageOrSkip(imageUrl, iv)

                    val tv = TextView(ContextThemeWrapper(context, R.style.AppTheme))
                    val tvParam = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    tvParam.setMargins(
                        0,
                        (padding * 1.5f).toInt(),
                        0,
                        (padding * 1.2f).toInt()
                    )
                    tv.setLayoutParams(tvParam)
                    tv.setGravity(Gravity.LEFT)
                    if (textSize >= 0) {
                        tv.setTextSize(textSize.toFloat())
                    }
                    if (colorFlag) {
                        tv.setTextColor(textColor)
                    }
                    tv.setPadding(5, 5, 5, 5)
                    // Minimum and maximum lines are both 2, so one-line titles reserve the same
                    // height and the cells in a row line up.
                    tv.setMaxLines(2)
                    tv.setMinLines(2)

                    val txtTitle = app.title()?.replace("- ", "\n")
                    tv.setText(txtTitle)
                    tv.setShadowLayer(1.6f, 2.0f, 2.0f, Color.parseColor("#66444444"))

                    applayout.addView(iv)
                    applayout.addView(tv)

                    layout.addView(applayout)
                } else {
                    // A weighted empty cell keeps the last row's items at one-third width instead
                    // of stretching them across the row.
                    val applayout =
                        LinearLayout(ContextThemeWrapper(context, R.style.AppTheme))
                    applayout.setLayoutParams(
                        LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1.0f
                        )
                    )
                    applayout.setPadding(7, 7, 7, 7)
                    applayout.setGravity(Gravity.CENTER)
                    applayout.setOrientation(LinearLayout.VERTICAL)

                    layout.addView(applayout)
                }
            }

            lin_root.addView(layout)
        }
    }

    /**
     * Adds one full-width block per item, title above image, on a semi-transparent dark
     * background; text size and color are fixed here.
     */
    fun addList(
        lin_root: LinearLayout,
        list_more: MutableList<AppItem>
    ) {
        // The value is density × 160 × 0.225 and is then passed to dpToPx as a dp count: at
        // density 2.0 it is 72.0, so 72 dp is requested.
        val height =
            ((1 * activity.resources.displayMetrics.density * 160) * 0.225f).toFloat()
        val iv_height = DensityUtil.dpToPx(context, height.toInt())
        val padding = DensityUtil.dpToPx(context, 5)

        for (app in list_more) {
            val applayout = LinearLayout(context)
            val layoutParam =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            layoutParam.setMargins(0, padding, 0, padding)
            applayout.setLayoutParams(layoutParam)
            applayout.setOrientation(LinearLayout.VERTICAL)
            applayout.setBackgroundColor(Color.argb(180, 30, 30, 30))
            applayout.setClickable(true)
            applayout.setOnClickListener { v: View -> onListItemClick( this, app, v ) }

            val tv = TextView(context)
            val tv_params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            tv.setLayoutParams(tv_params)
            tv.setText(app.title())
            tv.setPadding(padding / 2, padding / 2, padding / 2, padding / 2)
            tv.setTextSize(16.0f)

            val iv = ImageView(context)
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                iv_height
            )
            iv.setLayoutParams(params)
            // FIT_XY stretches the icon to the full width and fixed height, without keeping its
            // aspect ratio.
            iv.setScaleType(ImageView.ScaleType.FIT_XY)

            val imageUrl = app.iconUrl()
            loadImageOrSkip(imageUrl, iv)

            applayout.addView(tv)
            applayout.addView(iv)

            lin_root.addView(applayout)
        }
    }

    /**
     * Returns a new bitmap larger than the source by 2 × radius on each axis, with the source
     * drawn at offset (radius, radius). For SHAPE_CIRCLE it is masked to a circle and outlined in
     * bgColor; otherwise it is masked to a rounded rect covering the whole output. Here radius is
     * the border width passed by ImageTarget.
     */
    fun roundBitmap(bitmap: Bitmap, radius: Float, bgColor: Int = Color.WHITE): Bitmap {
        // The padding added to each axis: radius 4 on a 100×80 source gives a 108×88 output.
        val corner = (radius * 2).toInt()

        val width = bitmap.width
        val height = bitmap.height

        val left = width / 2
        val top = height / 2
        // The circle's radius is half the shorter side: 40 for a 100×80 source, whatever the
        // border.
        val r = Math.min(left.toFloat(), top.toFloat())

        val dstBitmap = Bitmap.createBitmap(
            bitmap.width + corner,
            bitmap.height + corner,
            Bitmap.Config.ARGB_8888
        )

        // Centers the circle on the source once it is shifted by radius: (54, 44) in the 100×80,
        // radius 4 example.
        val cx = left + radius
        val cy = top + radius

        val paint = Paint()
        val canvas = Canvas(dstBitmap)

        // Background transparent
        canvas.drawARGB(0, 0, 0, 0)
        paint.setAntiAlias(true)
        paint.setStyle(Paint.Style.FILL)

        // This fill is the mask: SRC_IN below keeps source pixels only where this shape was drawn.
        if (shape == SHAPE_CIRCLE) {
            canvas.drawCircle(cx, cy, r, paint)
        } else {
            val rect = RectF()
            rect.set(0f, 0f, dstBitmap.getWidth().toFloat(), dstBitmap.getHeight().toFloat())
            canvas.drawRoundRect(rect, radius, radius, paint)
        }
        // With SRC_IN, the bitmap shows only inside the filled shape; in the circle case
        // everything outside the circle stays transparent.
        paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))

        canvas.drawBitmap(bitmap, radius, radius, paint)
        // The transfer mode is cleared so the outline below is drawn normally and is not masked.
        paint.setXfermode(null)
        // The stroke is centered on the circle's edge, so a width of 4 covers 2 px inside and 2 px
        // outside it; bgColor is used only here.
        if (shape == SHAPE_CIRCLE && radius > 0) {
            paint.setStyle(Paint.Style.STROKE)
            paint.setColor(bgColor)
            paint.setStrokeWidth(radius)
            canvas.drawCircle(cx, cy, r, paint)
        }
        return dstBitmap
    }
}
