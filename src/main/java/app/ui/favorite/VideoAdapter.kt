/*
 * Binds Video lists into RecyclerView rows in one of two fixed modes chosen by the constructor: a
 * favorite grid (viewType 0) with multi-selection, or a banner row (viewType 1). The mode lives in
 * the viewType field, and holder creation and both bind overloads switch on it instead of on
 * per-position view types, so one adapter never mixes row kinds. Selection is kept in selectedKeys
 * as id_kategori strings, so it survives replacing items. The selection methods report the new
 * count through onBannerClick and refresh affected rows with the "payload_selection" payload.
 * ItemDiffCallback type 0 reads items and selectedKeys from this adapter and emits that same
 * payload.
 */
package app.ui.favorite

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import app.auth.ClickActionListener
import app.auth.UrlEncoder
import app.binding.CardItemBinding
import app.tv.ui.AnchorPredicate
import app.tv.ui.ContentViewHolder
import app.tv.ui.DpadKeyListener
import app.ui.listeners2.TaggedFocusChangeListener
import com.lordedex.app.R
import com.lordedex.app.data.model.Video
import com.google.android.material.card.MaterialCardView
import banner.BannerBinding
import coil.Coil
import coil.request.ImageRequest
import java.util.Locale
import app.ui.favorite.KeyListener as ItemKeyListener

// ─────────────────────────────────────────────
// VideoAdapter — Favorite & Banner
//
// Constructor A → Favorite (viewType 0, dengan mode pilih)
// Constructor B → Banner   (viewType 1)
// ─────────────────────────────────────────────
class VideoAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // ── Properti dasar ────────────────────────
    val viewType: Int
    /**
     * Holds the current rows. setVideos replaces them wholesale, and ItemDiffCallback reads them
     * as the old list, so the new list must be assigned only after a diff has been computed.
     */
    var items: List<Video> = emptyList()
    /**
     * In favorite mode this turns on per-row focus and key handling. The banner constructor stores
     * its shuffle argument here, and banner bind uses it to decide whether rows take focus and
     * D-pad keys.
     */
    val selectable: Boolean
    /**
     * Holds either the favorite click function or the banner's AnchorPredicate, so it is typed
     * loosely as Function1<*, *>?.
     */
    @JvmField
    val onItemClick: Function1<*, *>?
    val onBannerClick: (Any) -> Any?
    @set:JvmName("changeSelectAllActive")
    var selectAllActive = false  // Favorite — mode pilih aktif; Banner — item bisa difokus
    /**
     * Set by onAttachedToRecyclerView in banner mode only; favorite mode never stores it.
     */
    var attachedRecyclerView: RecyclerView? = null

    // ── Selection state (persistent) ─────────
    val selectedKeys = LinkedHashSet<String>()

    // ── Constructor A — Favorite ──────────────
    constructor(
        onItemClick: (Video) -> Any?,
        onBannerClick: (Any) -> Any?,
        selectable: Boolean
    ) {
        // Favorite mode starts empty with selection mode off; rows arrive through setVideos.
        this.viewType    = 0
        this.onItemClick = onItemClick
        this.onBannerClick = onBannerClick
        this.selectable  = selectable
        this.items       = emptyList()
    }

    // ── Constructor B — Banner ────────────────
    constructor(
        videos: List<Video>,
        shuffle: Boolean,
        onItemClick: AnchorPredicate?,
        onBannerClick: (Any) -> Any?
    ) {
        // Banner mode takes its rows up front and sets selectAllActive to true, which banner bind
        // uses as the rows' focusability.
        this.viewType      = 1
        this.onItemClick   = onItemClick
        this.onBannerClick = onBannerClick
        this.selectable    = shuffle
        this.items         = videos
        this.selectAllActive = true
    }

    /**
     * Does nothing when newVideos equals the current list element by element (List equality).
     * Otherwise it rebinds every row through notifyDataSetChanged without diffing, and leaves
     * selectedKeys untouched.
     */
    fun setVideos(newVideos: List<Video>) {
        if (items == newVideos) return
        items = newVideos
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        when (viewType) {
            1 -> attachedRecyclerView = recyclerView
        }
    }

    /**
     * Ignores the viewType parameter and switches on the adapter's own mode. Views are looked up
     * one by one, and missingId is moved forward before each lookup, so when a lookup returns null
     * the exception names that exact view. Example: if item_favorite has card_thumbnail but no
     * img_check, the chain stops at img_check and the message carries its resource name.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (this.viewType) {
            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_favorite, parent, false)
                var missingId = R.id.card_thumbnail
                val cardThumbnail = ViewBindings.findChildViewById<View>(view, R.id.card_thumbnail) as MaterialCardView?
                if (cardThumbnail != null) {
                    missingId = R.id.img_check
                    val imgCheck = ViewBindings.findChildViewById<View>(view, R.id.img_check) as ImageView?
                    if (imgCheck != null) {
                        missingId = R.id.img_thumbnail
                        val imgThumbnail = ViewBindings.findChildViewById<View>(view, R.id.img_thumbnail) as ImageView?
                        if (imgThumbnail != null) {
                            missingId = R.id.layout_meta_row
                            val layoutMetaRow = ViewBindings.findChildViewById<View>(view, R.id.layout_meta_row) as LinearLayout?
                            if (layoutMetaRow != null) {
                                missingId = R.id.tv_episode_meta
                                val tvEpisodeMeta = ViewBindings.findChildViewById<View>(view, R.id.tv_episode_meta) as TextView?
                                if (tvEpisodeMeta != null) {
                                    missingId = R.id.tv_status_meta
                                    val tvStatusMeta = ViewBindings.findChildViewById<View>(view, R.id.tv_status_meta) as TextView?
                                    if (tvStatusMeta != null) {
                                        missingId = R.id.tv_title
                                        val tvTitle = ViewBindings.findChildViewById<View>(view, R.id.tv_title) as TextView?
                                        if (tvTitle != null) {
                                            missingId = R.id.view_overlay
                                            val viewOverlay = ViewBindings.findChildViewById<View>(view, R.id.view_overlay)
                                            if (viewOverlay != null) {
                                                // Reached only when all eight child views were
                                                // found.
                                                val binding = CardItemBinding(
                                                    view as ConstraintLayout, cardThumbnail, imgCheck, imgThumbnail,
                                                    layoutMetaRow, tvEpisodeMeta, tvStatusMeta, tvTitle, viewOverlay
                                                )
                                                return FavoriteViewHolder(this, binding)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Reached when any lookup above returned null; getResourceName turns missingId
                // into its resource name for the message.
                val resourceName = view.resources.getResourceName(missingId)
                throw NullPointerException("Missing required view with ID: $resourceName")
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_banner, parent, false)
                val layout = view as ConstraintLayout
                var missingId = R.id.card_poster
                // card_poster must exist, but it is not kept in BannerBinding; this check only
                // guards the layout.
                if (ViewBindings.findChildViewById<View>(view, R.id.card_poster) as MaterialCardView? != null) {
                    missingId = R.id.img_banner
                    val imgBanner = ViewBindings.findChildViewById<View>(view, R.id.img_banner) as ImageView?
                    if (imgBanner != null) {
                        missingId = R.id.img_banner_bg
                        val imgBannerBg = ViewBindings.findChildViewById<View>(view, R.id.img_banner_bg) as ImageView?
                        if (imgBannerBg != null) {
                            missingId = R.id.tv_banner_desc
                            val tvBannerDesc = ViewBindings.findChildViewById<View>(view, R.id.tv_banner_desc) as TextView?
                            if (tvBannerDesc != null) {
                                missingId = R.id.tv_banner_kicker
                                val tvBannerKicker = ViewBindings.findChildViewById<View>(view, R.id.tv_banner_kicker) as TextView?
                                if (tvBannerKicker != null) {
                                    missingId = R.id.tv_banner_title
                                    val tvBannerTitle = ViewBindings.findChildViewById<View>(view, R.id.tv_banner_title) as TextView?
                                    if (tvBannerTitle != null) {
                                        val binding = BannerBinding(
                                            layout, imgBanner, imgBannerBg, tvBannerDesc, tvBannerKicker, tvBannerTitle
                                        )
                                        return ContentViewHolder(this, binding)
                                    }
                                }
                            }
                        }
                    }
                }
                val resourceName = view.resources.getResourceName(missingId)
                throw NullPointerException("Missing required view with ID: $resourceName")
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        when (viewType) {
            // Clears the reference only when the RecyclerView being detached is the one that was
            // stored.
            1 -> if (attachedRecyclerView === recyclerView) attachedRecyclerView = null
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (viewType) {
            0 -> {
                val vh = holder as FavoriteViewHolder
                val video = items[position]
                val binding = vh.binding
                val tvTitle = binding.tvTitle as TextView
                val tvStatus = binding.tvStatusMeta
                val tvEpisode = binding.tvEpisodeMeta
                val root: View = binding.root as ConstraintLayout
                tvTitle.text = video.judul

                // Rasio cover mengikuti orientasi thumbnail
                val card: View = binding.cardThumbnail as MaterialCardView
                // Landscape covers get 16:9 cards and all others 3:4. The params are written back
                // and laid out again only when the ratio differs, so rebinding a holder with the
                // same orientation triggers no layout request.
                val coverIsLandscape = video.coverIsLandscape
                val cardParams = card.layoutParams as? ConstraintLayout.LayoutParams
                if (cardParams != null) {
                    val ratio = if (coverIsLandscape) "16:9" else "3:4"
                    if (cardParams.dimensionRatio != ratio) {
                        cardParams.dimensionRatio = ratio
                        card.layoutParams = cardParams
                        card.requestLayout()
                    }
                }

                val imgThumbnail = binding.imgThumbnail as ImageView
                val urlThumbnail = video.urlThumbnail
                val imageLoader = Coil.imageLoader(imgThumbnail.context)
                // Each bind enqueues a Coil request straight into imgThumbnail, showing dark gray
                // while loading and on failure.
                val requestBuilder = ImageRequest.Builder(imgThumbnail.context)
                    .data(urlThumbnail)
                    .target(imgThumbnail)
                    .crossfade(true)
                    .placeholder(android.R.color.darker_gray)
                    .error(android.R.color.darker_gray)
                    .build()
                imageLoader.enqueue(requestBuilder)

                val episodeCount = video.episodeCount
                // A null, zero or negative count hides the episode label; a count of 12 becomes
                // "12 Ep".
                val episodeText = if (episodeCount != null && episodeCount > 0) "$episodeCount Ep" else null
                // Status is trimmed, then hidden when blank or "N/A" in any letter case, so " n/a
                // " hides it too.
                val statusText = video.seriesStatus?.trim()
                    ?.takeIf { it.isNotEmpty() && !it.equals("N/A", ignoreCase = true) }

                // Hidden labels get empty text, so a recycled holder never shows the previous
                // row's value. The meta row itself hides only when both labels are hidden.
                tvEpisode.visibility = if (episodeText != null) View.VISIBLE else View.GONE
                tvEpisode.text = episodeText ?: ""
                tvStatus.visibility = if (statusText != null) View.VISIBLE else View.GONE
                tvStatus.text = statusText ?: ""
                (binding.layoutMetaRow as LinearLayout).visibility =
                    if (episodeText != null || statusText != null) View.VISIBLE else View.GONE

                // Focus and key listeners are set or cleared on every bind because holders are
                // recycled between rows. Without the else branch, a row could keep listeners from
                // an earlier bind.
                if (vh.adapter.selectable) {
                    root.isFocusable = true
                    root.isFocusableInTouchMode = false
                    root.onFocusChangeListener = TaggedFocusChangeListener(2, vh)
                    root.setOnKeyListener(ItemKeyListener(0, vh))
                } else {
                    root.isFocusable = false
                    root.onFocusChangeListener = null
                    root.setOnKeyListener(null)
                }
                vh.bindSelection(video)

                // Forces the root width to MATCH_PARENT on each bind, whatever the inflated layout
                // params held.
                val rootParams = root.layoutParams
                rootParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                root.layoutParams = rootParams
            }
            else -> {
                val vh = holder as ContentViewHolder
                val itemView = vh.itemView
                val video = items[position]
                val adapter = vh.adapter
                val binding = vh.binding
                val root: View = binding.root as ConstraintLayout
                (binding.tvBannerTitle as TextView).text = video.judul

                // Kicker: sumber video, atau kategori jika sumber kosong
                val source = video.source?.takeUnless { it.isBlank() } ?: video.kategori
                (binding.tvBannerKicker as TextView).text = source.uppercase(Locale.getDefault())

                // A blank description falls back to a fixed line, so the description view is never
                // empty.
                val deskripsi = video.deskripsi
                (binding.tvBannerDesc as TextView).text =
                    if (!deskripsi.isBlank()) deskripsi else "Tonton sekarang dan lanjutkan judul pilihan yang lagi ramai dibuka."

                val imgBanner = binding.imgBanner as ImageView
                // The banner and its background both load the same encoded thumbnail URL, each
                // into its own view.
                val bannerUrl = UrlEncoder.encode(video.urlThumbnail)
                val bannerLoader = Coil.imageLoader(imgBanner.context)
                val bannerRequest = ImageRequest.Builder(imgBanner.context)
                    .data(bannerUrl)
                    .target(imgBanner)
                    .crossfade(true)
                    .build()
                bannerLoader.enqueue(bannerRequest)

                val imgBannerBg = binding.imgBannerBg as ImageView
                val backgroundUrl = UrlEncoder.encode(video.urlThumbnail)
                val backgroundLoader = Coil.imageLoader(imgBannerBg.context)
                val backgroundRequest = ImageRequest.Builder(imgBannerBg.context)
                    .data(backgroundUrl)
                    .target(imgBannerBg)
                    .crossfade(true)
                    .build()
                backgroundLoader.enqueue(backgroundRequest)

                // The click listener is rebuilt on each bind with this row's video.
                root.setOnClickListener(ClickActionListener(adapter, 4, video))
                // Here selectable holds the banner constructor's shuffle argument. When it is set:
                // focusability follows selectAllActive, up focus stays on the row itself, left
                // focus falls back to default search, and the key listener receives this bind's
                // position.
                if (adapter.selectable) {
                    root.isFocusable = adapter.selectAllActive
                    root.isFocusableInTouchMode = false
                    root.nextFocusUpId = root.id
                    root.nextFocusLeftId = View.NO_ID
                    root.setOnKeyListener(DpadKeyListener(adapter, position, 0))
                } else {
                    root.isFocusable = false
                    root.isFocusableInTouchMode = false
                }

                // Item terakhir menahan fokus ke kanan
                if (position == items.size - 1) {
                    itemView.nextFocusRightId = itemView.id
                } else {
                    // This reset is needed because a recycled holder may have been bound as the
                    // last row before.
                    itemView.nextFocusRightId = View.NO_ID
                }
            }
        }
    }

    /**
     * Favorite rows carrying "payload_selection" (from the selection methods or ItemDiffCallback)
     * refresh only their selection; any other payload list, including an empty one, does a full
     * bind. Banner rows go to the default, which also does a full bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        when (viewType) {
            0 -> {
                val vh = holder as FavoriteViewHolder
                if (payloads.contains("payload_selection")) {
                    vh.bindSelection(items[position])
                } else {
                    onBindViewHolder(vh, position)
                }
            }
            else -> {
                super.onBindViewHolder(holder, position, payloads)
            }
        }
    }

    // ── Favorite helpers ──────────────────────
    fun setSelectAllEnabled(active: Boolean) = setSelectAllActive(active)

    /**
     * Does nothing when the state is unchanged. Turning selection mode off clears every selected
     * key. In both directions all rows get a selection rebind and onBannerClick receives the
     * selected count, which is 0 after turning off. The property setter has a different JVM name
     * because its default name would clash with this method.
     */
    fun setSelectAllActive(active: Boolean) {
        if (selectAllActive == active) return

        selectAllActive = active
        if (!active) selectedKeys.clear()

        notifyItemRangeChanged(0, items.size, "payload_selection")
        onBannerClick.invoke(selectedKeys.size)
    }

    /**
     * Flips one key and refreshes only the first row with that key. A key with no row in items
     * still flips and still counts. This works whether or not selection mode is on.
     */
    fun toggleSelection(video: Video) {
        val key = selectionKey(video)
        if (key in selectedKeys) selectedKeys.remove(key) else selectedKeys.add(key)

        val index = items.indexOfFirst { selectionKey(it) == key }

        if (index != -1) {
            notifyItemRangeChanged(index, 1, "payload_selection")
        }
        onBannerClick.invoke(selectedKeys.size)
    }

    /**
     * Ignored unless selection mode is on. Rebuilds the set from items, so rows sharing id and
     * kategori count once: items with keys "1_a", "1_a" and "2_b" report 2.
     */
    fun selectAll() {
        if (!selectAllActive) return

        selectedKeys.clear()
        items.forEach { selectedKeys.add(selectionKey(it)) }

        notifyItemRangeChanged(0, items.size, "payload_selection")
        onBannerClick.invoke(selectedKeys.size)
    }

    /**
     * Gets the JVM name selectedVideoList so that its getter does not clash with
     * getSelectedVideos.
     */
    @get:JvmName("selectedVideoList")
    val selectedVideos: ArrayList<Video>
        get() = getSelectedVideos()

    /**
     * Returns a new list in items order, not selection order. Keys with no matching row are left
     * out, and every row whose key is selected is included, duplicates too.
     */
    fun getSelectedVideos(): ArrayList<Video> =
        ArrayList(items.filter { selectionKey(it) in selectedKeys })

    companion object {
        // Joins id and kategori with an underscore: id "12" in "drama" gives "12_drama". The same
        // two fields decide row identity in ItemDiffCallback type 0.
        @JvmStatic
        fun selectionKey(video: Video): String = video.id + "_" + video.kategori
    }
}

// The favorite card's names (its layout ids) for the views CardItemBinding holds
private val CardItemBinding.root get() = thumbnailBox
private val CardItemBinding.cardThumbnail get() = infoBox
private val CardItemBinding.imgThumbnail get() = badgeView
private val CardItemBinding.layoutMetaRow get() = headerBar
/**
 * The !! makes access throw NullPointerException when the binding holds null for this view.
 */
private val CardItemBinding.tvEpisodeMeta get() = titleText!!
private val CardItemBinding.tvStatusMeta get() = subtitleText!!
private val CardItemBinding.tvTitle get() = progressView

/**
 * Banner holders expose the adapter through presenter; banner bind reads selectable and
 * selectAllActive from it.
 */
private val ContentViewHolder.adapter get() = presenter

/**
 * Banner and background URLs go through encodeUrl before loading.
 */
private fun UrlEncoder.encode(url: String?) = encodeUrl(url)
