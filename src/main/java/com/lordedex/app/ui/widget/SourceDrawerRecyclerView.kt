package com.lordedex.app.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView of the search screen's source drawer list (rv_search_source_drawer_list).
 */
class SourceDrawerRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs)
