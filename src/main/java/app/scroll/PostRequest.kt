package app.scroll

/** A RecyclerView scroll listener, under the name the search grid's paging listener extends. */
typealias PostRequest = androidx.recyclerview.widget.RecyclerView.OnScrollListener
