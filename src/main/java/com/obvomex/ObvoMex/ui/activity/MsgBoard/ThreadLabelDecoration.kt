/*
 * Draws the pinned and other section headings of a thread list as a RecyclerView decoration.
 * getItemOffsets reserves labelSpace above the first row of each labelled section. onDraw paints
 * the heading into that gap below the row content, centred by drawLabel. Both read the same two
 * thread lists the adapter uses, so a section loses its heading and its gap once its list is
 * empty. updateLabels swaps the heading texts in place.
 */
package com.obvomex.ObvoMex.ui.activity.MsgBoard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.api.model.response.OtherThreads
import com.obvomex.ObvoMex.api.model.response.PinnedThreads

/**
 * Draws section headings for pinned rows (view type 1) and other rows (view type 3). A heading
 * appears only while its list is non-empty.
 */
class ThreadLabelDecoration(context: Context, private var pinnedLabel : String, private var otherLabel : String, private val pinnedThread : ArrayList<PinnedThreads>, private val otherThread : ArrayList<OtherThreads>) : RecyclerView.ItemDecoration() {

    /**
     * Set up the same way as otherLabelPaint; onDraw picks between the two by view type, and
     * labelSpace is taken from this one's text size (35 gives 70).
     */
    private val pinnedLabelPaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.transparent_black_back_button) // Color for the labels
        textSize = 35f // Text size for the labels
        isAntiAlias = true
        typeface = ResourcesCompat.getFont(context, R.font.roboto_regular)
    }

    private val otherLabelPaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.transparent_black_back_button) // Color for the labels
        textSize = 35f // Text size for the labels
        isAntiAlias = true
        typeface = ResourcesCompat.getFont(context, R.font.roboto_regular)
    }

    /** Room left above the first row of each section for its heading: twice the text size. */
    private val labelSpace = 2 * pinnedLabelPaint.textSize

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val adapter = parent.adapter ?: return
        val position = parent.getChildAdapterPosition(view)
        // A view being removed or not yet bound has no adapter position and gets no offset.
        if (position == RecyclerView.NO_POSITION) return
        val type = adapter.getItemViewType(position)
        val labelled = (type == 1 && pinnedThread.isNotEmpty()) || (type == 3 && otherThread.isNotEmpty())
        // Only the first row of a run gets the gap: position 0, or a row whose predecessor has
        // another view type; with two pinned rows then other rows, positions 0 and 2 get it.
        if (labelled && (position == 0 || adapter.getItemViewType(position - 1) != type)) {
            outRect.top = labelSpace.toInt()
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)

        // Nothing is drawn while the adapter is missing or empty.
        if ((parent.adapter?.itemCount ?: 0) == 0) return
        // Headings are centred between the list's inner edges, inside its padding.
        val left = parent.paddingLeft.toFloat()
        val right = parent.width - parent.paddingRight.toFloat()

        var previousLabel = ""
        // Only attached children are walked, in layout order, so the first visible labelled row of
        // each section is the one that draws its heading.
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val viewHolder = parent.getChildViewHolder(child)

            val label = when (viewHolder.itemViewType) {
                1 -> if (pinnedThread.isNotEmpty()) pinnedLabel else null
                3 -> if (otherThread.isNotEmpty()) otherLabel else null
                else -> null
            }

            label?.let {
                // previousLabel starts empty, so the first labelled child always draws.
                // Consecutive children with the same non-empty label draw it once, while an empty
                // label draws on every child.
                if (previousLabel != it || previousLabel.isEmpty()) {
                    // Fall back to a default title when the label is empty
                    val heading = it.ifEmpty { if (viewHolder.itemViewType == 3) "Other Threads" else "Pinned Threads" }
                    // Each heading is centred in the room above its row, in its section's paint.
                    val paint = if (viewHolder.itemViewType == 3) otherLabelPaint else pinnedLabelPaint
                    // The heading's centre sits half of labelSpace below the row's decorated top,
                    // which is the middle of the gap from getItemOffsets; with labelSpace 70 that
                    // is 35 pixels down.
                    drawLabel(c, heading, left, right, paint, parent.layoutManager!!.getDecoratedTop(child) + labelSpace / 2)
                    previousLabel = label
                }
            }
        }
    }

    /**
     * The text is centred horizontally between left and right, with its vertical centre on top.
     * For example, ascent -10 and descent 3 give height 13, so drawY = 60 + 6.5 - 3 = 63.5.
     */
    private fun drawLabel(canvas: Canvas, label: String, left: Float, right: Float, paint: Paint, top: Float = 60f) {
        // Calculate the position for drawText
        val textHeight = paint.descent() - paint.ascent()
        // measureText gives the label's width, so equal margins are left on both sides; left 0,
        // right 300 and width 100 give drawX 100.
        val drawX = left + (right - left - paint.measureText(label)) / 2
        val drawY = top + textHeight / 2 - paint.descent()

        canvas.drawText(label, drawX, drawY, paint)
    }

    /**
     * New labels take effect on the next onDraw, because no redraw is requested here.
     */
    fun updateLabels(pinnedLabel: String, otherLabel: String) {
        this.pinnedLabel = pinnedLabel
        this.otherLabel = otherLabel
    }
}
