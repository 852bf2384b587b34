/*
 * Shows a swipeable series of intro pages with a dot indicator and a next button, and decides
 * where to go when the series is left. onCreate reads whether it was opened from settings, builds
 * the pager through IntroPagerAdapter and registers a back handler. Page changes update the six
 * dots and the button label. When fromInfor is set, leaving just closes the activity; otherwise it
 * may record "view_intro" in PrefStore and starts MainActivity.
 */
package com.velvitia.face.follow.cover

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.consent.PrefStore
import app.cover.CoverFragment
import com.velvitia.face.follow.MainActivity
import com.velvitia.face.follow.R
import com.velvitia.face.follow.util.AppSettings

class CoverActivity : AppCompatActivity(), View.OnClickListener {
    private var pagerAdapter: PagerAdapter? = null
    private var viewPager: ViewPager? = null
    /**
     * Set from the intent in onCreate before initViews; read by finishOnboarding and onClick.
     */
    var fromInfor = false

    private fun initViews() {
        findViewById<View>(R.id.cover_tv_next).setOnClickListener(this)
        viewPager = findViewById(R.id.cover_pager)
        pagerAdapter = IntroPagerAdapter(supportFragmentManager)
        viewPager?.adapter = pagerAdapter
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit
            override fun onPageSelected(position: Int) {
                updatePageIndicator(position)
            }
            override fun onPageScrollStateChanged(state: Int) = Unit
        })
    }

    private fun finishOnboarding() {
        if (fromInfor) {
            finish()
        } else {
            // Back marks the intro as viewed only from page 3 on (1-based), e.g. back on page 2
            // starts MainActivity without saving the flag.
            if(getCurrentPageNumber() >= 3) {
                PrefStore(applicationContext).putBoolean("view_intro", true)
            }
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.cover_tv_next) {
            val page = getCurrentPageNumber()
            // getCurrentPageNumber is one past the zero-based item, so passing it to
            // setCurrentItem moves forward: item 2 gives page 3, which shows item 3. On item 5 the
            // page is 6, equal to pageCount, so the intro ends instead.
            if (page < pageCount) {
                viewPager!!.setCurrentItem(page, true)
            } else if (page >= pageCount) {
                if (fromInfor) {
                    finish()
                } else {
                    PrefStore(applicationContext).putBoolean("view_intro", true)
                    val intent = Intent(this, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // requestWindowFeature must come before setContentView, which is why it precedes it here.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_cover)
        fromInfor = intent.getBooleanExtra(fromInforKey, false)
        initViews()
        // Back is routed to finishOnboarding, so leaving by back follows the same exit rules as
        // the last page.
        onBackPressedDispatcher.addCallback(this) {
            finishOnboarding()
        }
    }

    /**
     * 1-based page number; gives 1 while the pager is not yet set.
     */
    fun getCurrentPageNumber(): Int = (this.viewPager?.currentItem ?: 0) + 1

    fun updatePageIndicator(current: Int) {
        // All dots are reset first so only one stays highlighted; the when then marks the dot for
        // the zero-based position, falling back to the first dot.
        findViewById<View>(R.id.cover_iv_pg1).setBackgroundResource(R.drawable.shape_circle_cover_d)
        findViewById<View>(R.id.cover_iv_pg2).setBackgroundResource(R.drawable.shape_circle_cover_d)
        findViewById<View>(R.id.cover_iv_pg3).setBackgroundResource(R.drawable.shape_circle_cover_d)
        findViewById<View>(R.id.cover_iv_pg4).setBackgroundResource(R.drawable.shape_circle_cover_d)
        findViewById<View>(R.id.cover_iv_pg5).setBackgroundResource(R.drawable.shape_circle_cover_d)
        findViewById<View>(R.id.cover_iv_pg6).setBackgroundResource(R.drawable.shape_circle_cover_d)
        when (current) {
            0 -> findViewById<View>(R.id.cover_iv_pg1).setBackgroundResource(R.drawable.shape_circle_cover_s)
            1 -> findViewById<View>(R.id.cover_iv_pg2).setBackgroundResource(R.drawable.shape_circle_cover_s)
            2 -> findViewById<View>(R.id.cover_iv_pg3).setBackgroundResource(R.drawable.shape_circle_cover_s)
            3 -> findViewById<View>(R.id.cover_iv_pg4).setBackgroundResource(R.drawable.shape_circle_cover_s)
            4 -> findViewById<View>(R.id.cover_iv_pg5).setBackgroundResource(R.drawable.shape_circle_cover_s)
            5 -> findViewById<View>(R.id.cover_iv_pg6).setBackgroundResource(R.drawable.shape_circle_cover_s)
            else -> findViewById<View>(R.id.cover_iv_pg1).setBackgroundResource(R.drawable.shape_circle_cover_s)
        }

        val tv = findViewById<TextView>(R.id.cover_tv_next)
        // The button reads OK on the last item (5) and Next on the others.
        if (current == pageCount-1)
            tv.setText(android.R.string.ok)
        else
            tv.setText(R.string.next)

    }

    companion object AppCompatContext {
        var logTag: String = AppSettings.buildTag(CoverActivity::class.java)
        /**
         * Must match the six dot views and the when branches in updatePageIndicator.
         */
        const val pageCount = 6
        const val fromInforKey = "from_infor"
    }

    class IntroPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int = pageCount
        override fun getItem(position: Int): Fragment {
            val fragment = CoverFragment()
            // Cover indexes are 1-based: position 0 gives index 1.
            fragment.setCoverIndex(position + 1)
            return fragment
        }
    }
}
