/*
 * Styles the support action bar and the custom centre title of an AppCompat screen. Each call does
 * nothing when the screen has no support action bar or no custom_header_center_title view, so
 * calling them before setSupportActionBar has no effect.
 */
package com.obvomex.ObvoMex.utils

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obvomex.ObvoMex.R

object ActionBarUtils {
    fun setDisplayHomeAsUpEnabled(activity: AppCompatActivity, enabled: Boolean) {
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(enabled)
    }

    /** Paints the action bar with the app's primary colour. */
    fun makeActionBarThemeColored(activity: AppCompatActivity) {
        activity.supportActionBar?.setBackgroundDrawable(ColorDrawable(AppUtils.getObvomexPrimaryColorCms(activity)))
    }

    fun setColor(activity: AppCompatActivity, color: String) {
        // The string must be one Color.parseColor reads, such as #RRGGBB, or it throws
        // IllegalArgumentException.
        activity.supportActionBar?.setBackgroundDrawable(ColorDrawable(Color.parseColor(color)))
    }

    fun setCustomHeaderCenterTitle(activity: AppCompatActivity, title: String, show: Boolean) {
        val titleView = activity.findViewById<TextView>(R.id.custom_header_center_title) ?: return
        titleView.text = title
        titleView.visibility = if (show) View.VISIBLE else View.GONE
    }
}
