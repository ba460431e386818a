/*
 * A TextView subclass with no added behaviour; its (Context, AttributeSet) constructor lets
 * layouts inflate it.
 */
package com.obvomex.ObvoMex.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class RobotoMediumTextView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs)
