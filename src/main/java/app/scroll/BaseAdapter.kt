package app.scroll

import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter base of the lists whose holders all extend BaseViewHolder.
 */
abstract class BaseAdapter : RecyclerView.Adapter<BaseViewHolder>()
