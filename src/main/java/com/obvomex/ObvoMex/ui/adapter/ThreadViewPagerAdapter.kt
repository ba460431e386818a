/*
 * Supplies the two pages of the create screen to a ViewPager2, each a CreateThreadFragment whose
 * flag is true only for the poll page at position 1.
 */
package com.obvomex.ObvoMex.ui.adapter

import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.obvomex.ObvoMex.ui.fragment.CreateThreadFragment

/** The pages of the create screen: a discussion (0) and a poll (1). */
class ThreadViewPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
    override fun getItemCount() = 2

    override fun createFragment(position: Int) = CreateThreadFragment.newInstance(position == 1)
}
