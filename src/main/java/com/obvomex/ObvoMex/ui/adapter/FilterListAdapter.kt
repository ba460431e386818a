/*
 * Lists the filter sections and keeps one of them marked through the isSelected flag on the shared
 * FilterDataList objects. A tap sets that flag on every section, reports the tapped position
 * through onClick and rebinds all rows. FilterViewHolder, which SubListAdapter uses as well, sets
 * each row's colour, weight and background from the flags it is given.
 */
package com.obvomex.ObvoMex.ui.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.api.model.response.FilterDataList

/** The filter sections; the selected one is marked, and a tap selects it and calls onClick. */
class FilterListAdapter(
    private val sections: ArrayList<FilterDataList>,
    private val context: Context,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<FilterViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = FilterViewHolder(parent)

    override fun getItemCount() = sections.size

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        val section = sections[position]
        holder.show(section.name, section.isSelected)
        holder.itemView.setOnClickListener {
            // An identity comparison, so only the tapped object is selected even if two sections
            // share a name.
            sections.forEach { it.isSelected = it === section }
            // The position is read when the tap happens rather than taken from the bind.
            onClick(holder.adapterPosition)
            notifyDataSetChanged()
        }
    }
}

/** One row of the filter lists: a name, in the primary colour and bold while selected. */
class FilterViewHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_filter, parent, false)) {
    private val name: TextView = itemView.findViewById(R.id.tv_filter_name)

    fun show(text: String, selected: Boolean, header: Boolean = false) {
        name.text = text
        // A header takes precedence over selection for the colour, while bold and the background
        // still follow selected; SubListAdapter always passes selected false for headers.
        val color = if (header) R.color.grey_color else if (selected) R.color.primary_color else R.color.black_color
        name.setTextColor(ContextCompat.getColor(itemView.context, color))
        name.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
        itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, if (selected) R.color.light_grey else R.color.white))
    }
}
