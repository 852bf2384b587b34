/*
 * Shows the bundled credit.txt asset as text in credit_tv, with an up arrow that closes the
 * screen. onCreate sets the layout before calling loadCredits, because loadCredits looks up
 * credit_tv in that layout. loadCredits gets its stream from openCreditStream, which returns null
 * when the asset cannot be opened; in that case nothing is shown.
 */
package com.velvitia.face.follow

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import java.io.InputStream

/**
 * CreditActivity shows the credits text bundled in the credit.txt asset.
 */
class CreditActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credit)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        loadCredits()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home id is the action bar's up arrow that onCreate enables; it finishes the
            // activity, and the call still passes on to the superclass.
            android.R.id.home -> finish()
            else -> {}
        }
        return super.onOptionsItemSelected(item)
    }

    fun openCreditStream(): InputStream? {
        var ins: InputStream? = null
        try {
            ins = assets.open("credit.txt")
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return ins
    }

    fun loadCredits() {
        val ins = openCreditStream() ?: return
        try {
            // The buffer is sized from available() and filled by a single read; Kotlin's
            // String(ByteArray) then decodes the bytes as UTF-8.
            val data = ByteArray(ins.available())
            ins.read(data)
            ins.close()
            val str = String(data)
            (findViewById<View>(R.id.credit_tv) as TextView).text = str
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
