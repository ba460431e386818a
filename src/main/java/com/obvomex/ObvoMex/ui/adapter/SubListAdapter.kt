/*
 * Shows the options of one filter section and marks each one whose name equals the value stored
 * under its parent key in selectedItemsMap. updateOptions swaps both the list and the map and then
 * rebinds everything. A tap only reports the name and parent through onSelect and rebinds, so the
 * mark follows whatever the map holds by then.
 */
package com.obvomex.ObvoMex.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.obvomex.ObvoMex.api.model.response.FilterDataList
import com.obvomex.ObvoMex.api.model.response.UserResponse

/**
 * The options of one filter section: FilterDataList options and header labels, or the author
 * search's UserResponse rows. The option chosen for its parent in the map is marked; a tap on an
 * option calls onSelect(name, parent).
 */
class SubListAdapter(
    private var options: ArrayList<Any>,
    private val context: Context,
    private var selectedItemsMap: Map<String, String>,
    private val onSelect: (String, String) -> Unit
) : RecyclerView.Adapter<FilterViewHolder>() {

    fun updateOptions(options: ArrayList<Any>, selectedItemsMap: Map<String, String>) {
        this.options = options
        this.selectedItemsMap = selectedItemsMap
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = FilterViewHolder(parent)

    override fun getItemCount() = options.size

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        val option = options[position]
        val name = if (option is UserResponse) option.username ?: "" else (option as FilterDataList).name
        // Author rows all share the fixed parent key "Thread Author", so at most one author is
        // marked at a time.
        val parent = if (option is FilterDataList) option.parent else "Thread Author"
        val isHeader = option is FilterDataList && option.isHeader
        holder.show(name, !isHeader && selectedItemsMap[parent] == name, isHeader)
        // Headers get a null listener, which also clears any listener left on a recycled option
        // row.
        holder.itemView.setOnClickListener(if (isHeader) null else View.OnClickListener {
            onSelect(name, parent)
            notifyDataSetChanged()
        })
    }
}
