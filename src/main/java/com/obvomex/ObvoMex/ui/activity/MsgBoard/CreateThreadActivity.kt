/*
 * Shows a thread-creation screen with a two-tab pager, one tab for discussion and one for poll,
 * under a toolbar themed from stored theme info. onCreate binds the views and sets the pager
 * adapter, themes the toolbar, and then links the tab strip to the pager. Each tab's view is
 * inflated by createTabView. The up button closes the screen through back handling.
 */
package com.obvomex.ObvoMex.ui.activity.MsgBoard

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.api.model.response.obvomex.FeaturedFeeds
import com.obvomex.ObvoMex.ui.activity.BaseActivity
import com.obvomex.ObvoMex.ui.adapter.ThreadViewPagerAdapter
import com.obvomex.ObvoMex.utils.ActionBarUtils
import com.obvomex.ObvoMex.utils.AppUtils
import com.obvomex.ObvoMex.utils.SharedPref
import com.obvomex.ObvoMex.utils.StringUtils

class CreateThreadActivity : BaseActivity() {
    private var myToolbar: Toolbar? = null
    private lateinit var viewPager: ViewPager2
    private lateinit var tabLayout: TabLayout
    private lateinit var toolbarTitle: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_thread)
        // initViews must run before listeners, because listeners reads the lateinit views, and
        // TabLayoutMediator.attach throws if the pager has no adapter yet.
        initViews()
        initToolbarTheme()
        listeners()
    }

    private fun listeners() {
        // The mediator makes one tab per adapter page and keeps tab selection and page swipes in
        // step, asking onConfigureTab for each tab's view.
        TabLayoutMediator(tabLayout, viewPager,
            object : TabLayoutMediator.TabConfigurationStrategy {
                override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
                    // Inflate your custom layout to be the tab's view
                    val customView = createTabView(tabLayout, position)
                    tab.customView = customView
                }
            }).attach()

        // Besides the mediator's own syncing, selecting a tab scrolls the pager to that page with
        // animation. Unselect and reselect are ignored.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let {
                    viewPager.setCurrentItem(it.position, true)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })
    }

    private fun initToolbarTheme() {
        myToolbar = AppUtils.addToolBar(this)
        // The default title is hidden, and onResume sets the centred header title instead. The up
        // arrow is replaced by the close icon.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.close_btn)
        val featuredFeeds: FeaturedFeeds? =
            SharedPref.getInstance(this).mainThemeInfoObject
        // With no stored theme info, the toolbar keeps its default colours. A blank
        // header_theme_color falls back to makeActionBarThemeColored; otherwise that colour string
        // is applied.
        if (featuredFeeds != null) {
            if (StringUtils.isBlank(featuredFeeds.header_theme_color)) {
                ActionBarUtils.makeActionBarThemeColored(this)
            } else {
                ActionBarUtils.setColor(this, featuredFeeds.header_theme_color)
            }
        }
    }

    private fun initViews(){
        viewPager = findViewById(R.id.thread_view_pager)
        tabLayout = findViewById(R.id.tabLayout)
        toolbarTitle = findViewById(R.id.custom_header_center_title)
        viewPager.adapter = ThreadViewPagerAdapter(this)
    }

    /**
     * Inflated with attachToRoot false, so the view is not added to tabLayout here; the mediator
     * installs it as the tab's custom view.
     */
    private fun createTabView(tabLayout: TabLayout, position: Int): View {
        // Inflate the custom tab layout
        val tabView = layoutInflater
            .inflate(R.layout.custom_thread_tabs, tabLayout, false)

        // Find the views within the custom layout
        val tabIcon = tabView.findViewById<ImageView>(R.id.tabIcon)
        val tabText = tabView.findViewById<TextView>(R.id.tabText)

        // Set the icon and text for each tab
        when (position) {
            // Position 0 is the discussion tab and position 1 is the poll tab. Any other position
            // keeps the layout's default icon and text.
            0 -> {
                tabIcon.setImageResource(R.drawable.ic_discussion_icon)
                tabText.text = getString(R.string.discussion_title)
            }
            1 -> {
                tabIcon.setImageResource(R.drawable.ic_poll_icon)
                tabText.text = getString(R.string.poll)
            }
        }

        return tabView
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the centred title is applied again whenever the screen returns
        // to the foreground.
        ActionBarUtils.setCustomHeaderCenterTitle(this, getString(R.string.create_thread), true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The home button, drawn as the close icon, leaves the screen through the normal back
            // handling and reports the click as consumed.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
