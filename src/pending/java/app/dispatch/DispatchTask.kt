package app.dispatch

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import android.view.Surface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lordedex.app.R
import com.lordedex.app.ui.main.MainActivity
import com.lordedex.app.ui.main.TvMainActivity
import com.lordedex.app.ui.search.SearchActivity
import com.google.android.material.card.MaterialCardView
import io.github.peerless2012.ass.AssRender
import io.github.peerless2012.ass.media.AssHandler
import io.github.peerless2012.ass.media.render.AssOverlayManager
import common.HandlerHolder
import common.NetworkSink
import common.ScrollTask
import common.TelephonyCallbackSink
import db.l_2
import events.KeyNavWrapper
import app.work2.ListenerWrapper
import media.TransformHolder
import receiver.NetworkReceiver
import s1.a2_2
import scan.ScanHolder
import state.ScrollTarget
import surface.TextureHolder
import app.tv.ui.AnimatedRevealTask
import app.tv.ui.FocusRequestRunnable
import app.binding.FocusRootBinding
import ui.HomeFragment
import app.tv.ui.HomeHeaderViewHolder
import app.tv.ui.VideoAdapter
import app.tv.ui.VideoCardViewHolder
import x9.o_2
import xa.a_2
import xa.h
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class DispatchTask(val target: Any?, val kind: Int, val payload: Any?) : Runnable {

    override fun run() {
        val tgt: Any? = target
        val store: Any? = payload
        when (kind) {
            0 -> ((tgt as KeyNavWrapper).listener as VideoListenerHolder).sink.onVideoSizeChanged(store as a2_2)
            1 -> (tgt as SourceListener).onVideoSizeChanged(store as a2_2)
            2 -> {
                val holder = tgt as ListenerWrapper
                (holder.listener as VideoEventListener).onVideoSizeChanged(store as a2_2)
            }

            3 -> {
                val holder = tgt as ListenerWrapper
                (holder.listener as VideoEventListener).onError(store as Exception)
            }

            4 -> {
                val holder = tgt as ListenerWrapper
                (holder.listener as VideoEventListener).onEvent(store as String)
            }

            5 -> {
                val binding = tgt as FocusRootBinding
                val manager = store as LinearLayoutManager
                // The last scrolled position is cleared before focus moves.
                binding.lastScrolledPosition = RecyclerView.NO_POSITION
                val holder = manager.s(1)
                var handled = false
                // Focus goes to contentLayout inside the view for index 1 if it can take it, then
                // to that view itself. Nothing happens when there is no such view.
                val page = holder?.findViewById<View>(R.id.contentLayout)
                if (page != null) {
                    handled = page.requestFocus()
                }
                if (!handled) {
                    if (holder != null) {
                        handled = holder.requestFocus()
                    }
                }
            }

            6 -> {
                val binding = tgt as HomeFragment
                val host = store as View
                val root = binding.binding
                if (root != null) {
                    host.visibility = View.GONE
                }
            }

            7 -> {
                val result = tgt as ArrayList<*>
                val noItems = store as TextView
                // When l_2.D0 yields no view, focus falls to noItems.
                val e = l_2.D0(result) as View?
                if (e != null) {
                    e.requestFocus()
                } else {
                    noItems.requestFocus()
                }
            }

            8 -> {
                val binding = tgt as HomeFragment
                val card = store as MaterialCardView
                val root = binding.binding
                if (root != null) {
                    // The card starts one card-width to the right and slides to 0 over 190 ms. The
                    // floor of 1 still gives a visible start offset when the width is 0, as it is
                    // before layout.
                    card.translationX = maxOf(1f, card.width.toFloat())
                    card.animate().translationX(0.0f).setDuration(190L).start()
                    val rv = root.recyclerView
                    val contentTypeAdapter = binding.contentTypeAdapter
                    if (contentTypeAdapter != null) {
                        val current = contentTypeAdapter.indexOfSource(binding.selectedSourceFilter)
                        // A negative index, meaning the selected filter is not in the adapter,
                        // falls back to position 0. For example, -1 becomes 0.
                        val target = current.takeIf { current >= 0 } ?: 0
                        if (target >= 0) {
                            rv.k0(target)
                            // The focus request is posted rather than run inline, so it runs after
                            // the k0 call has been handled.
                            rv.post(FocusRequestRunnable(rv, target, 0))
                        }
                    }
                }
            }

            9 -> {
                val binding = tgt as Function0<*>
                val host = store as HomeHeaderViewHolder
                // The callback runs before the reveal is posted to the header's list.
                binding.invoke()
                host.binding.recyclerView.post(AnimatedRevealTask(host, 0))
            }

            10 -> {
                val binding = tgt as MainActivity
                val uri = store as String
                binding.handleUri(uri)
                return
            }

            11 -> {
                val binding = tgt as TvMainActivity
                val view = store as View
                if (!binding.isTvLayout) {
                    view.visibility = 8
                }
                return
            }

            12 -> {
                val binding = tgt as VideoCardViewHolder
                val slots = store as VideoAdapter
                val widget = binding.binding
                val w = widget.card.width
                // A width of 0 means the card has not been laid out yet, so the label is left
                // unchanged.
                if (w > 0) {
                    val density =
                        widget.root.resources.displayMetrics.density
                    // The label may grow to the card width minus 16dp, but never shrinks below
                    // 76dp. At density 2, a 300px card gives max(152, 268) = 268, and a 150px card
                    // gives max(152, 118) = 152.
                    val m = 76 * density
                    val minWidth = m.toInt()
                    val margin = 16 * density
                    val available = w - margin.toInt()
                    widget.label.maxWidth = maxOf(minWidth, available)
                }
                return
            }

            13 -> {
                val handle = tgt as ScrollTarget
                // The transformed value is stored even when the post below is skipped.
                handle.value = (store as TransformHolder).apply(handle.value)
                val handler = ScrollTask(handle, handle.value, 1)
                val dispatcher = handle.dispatcher as HandlerHolder
                // Posting to a handler whose looper thread has died would never run, so the
                // ScrollTask is dropped in that case.
                if (dispatcher.handler.looper.thread.isAlive) {
                    dispatcher.post(handler)
                }
            }

            14 -> {
                val listener = tgt as NetworkSink
                val context = store as Context
                val filter = IntentFilter()
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
                context.registerReceiver(NetworkReceiver(5, listener), filter)
            }

            15 -> {
                val harvestElement = (tgt as NetworkReceiver).observer as NetworkSink
                val ctx = store as Context
                val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                // Maps the active network's type and subtype to a network type code
                var phase = 0
                if (manager != null) {
                    var network: NetworkInfo? = null
                    // A SecurityException from reading the active network leaves phase at 0, the
                    // same code as having no ConnectivityManager.
                    var denied = false
                    try {
                        network = manager.activeNetworkInfo
                    } catch (e: SecurityException) {
                        denied = true
                    }
                    if (!denied) {
                        // No active network, or one that is not connected, reports 1 before any
                        // type or subtype is examined.
                        phase = if (network == null || !network.isConnected) {
                            1
                        } else when (network.type) {
                            0, 4, 5 -> when (network.subtype) {
                                1, 2 -> 3
                                3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 15, 17 -> 4
                                13 -> 5
                                18 -> 2
                                // Subtype 20 maps to 9 only on API 29 and later, and to 0 below
                                // that.
                                20 -> if (Build.VERSION.SDK_INT >= 29) 9 else 0
                                else -> 6
                            }

                            1 -> 2
                            6 -> 5
                            9 -> 7
                            else -> 8
                        }
                    }
                }
                // On API 31 and later, a phase of 5 is not reported directly: a telephony callback
                // is registered and then unregistered at once. Only a RuntimeException from that
                // attempt falls back to reporting 5.
                if (Build.VERSION.SDK_INT >= 31 && phase == 5) {
                    try {
                        val phone = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                        val n = TelephonyCallbackSink(harvestElement)
                        phone.registerTelephonyCallback(harvestElement.executor, n)
                        phone.unregisterTelephonyCallback(n)
                    } catch (e: RuntimeException) {
                        harvestElement.updateNetworkType(5)
                    }
                } else {
                    harvestElement.updateNetworkType(phase)
                }
            }

            16 -> {
                val holder = tgt as TextureHolder
                val first = store as SurfaceTexture
                val surfaceTexture = holder.surfaceTexture
                // The old texture and surface are captured here so they can be released after the
                // swap. The new surface is stored in the holder and handed to every listener
                // before the old pair is released, so no listener is left pointing at a released
                // surface.
                val surface = holder.surface
                val a = Surface(first)
                holder.surfaceTexture = first
                holder.surface = a
                val iterator = holder.listeners.iterator()
                while (iterator.hasNext()) {
                    iterator.next().owner.setSurface(a)
                }
                if (surfaceTexture != null) {
                    surfaceTexture.release()
                }
                if (surface != null) {
                    surface.release()
                }
            }

            17 -> {
                val second = tgt as EditText?
                val context = store as SearchActivity
                if (second != null) {
                    second.requestFocus()
                }
                context.updateSearchStroke(true)
            }

            18 -> {
                val listener = tgt as ScanHolder
                val `object` = store as a_2
                val result = `object`.a
                val host = listener.target as h
                val activity = host.a
                var barcodeResultFile: String? = null

                // An image is captured only when host.d is set. The frame is compressed to JPEG at
                // quality 90, then decoded at half width and height (for example, 1280x720 becomes
                // 640x360), then rotated.
                if (host.d) {
                    val source = `object`.b
                    val image = source.a
                    val rotation = source.c
                    val area = Rect(0, 0, image.b, image.c)
                    val yuvImage = YuvImage(image.a, source.b, image.b, image.c, null)
                    val boundingRect = ByteArrayOutputStream()
                    yuvImage.compressToJpeg(area, 90, boundingRect)
                    val bytes = boundingRect.toByteArray()
                    val options = BitmapFactory.Options()
                    options.inSampleSize = 2
                    var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)

                    if (rotation != 0) {
                        val rotateMatrix = Matrix()
                        rotateMatrix.postRotate(rotation.toFloat())
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, rotateMatrix, false)
                    }

                    // A failure to write the image is only logged. The result is still returned,
                    // just without SCAN_RESULT_IMAGE_PATH.
                    try {
                        val path = File.createTempFile("barcodeimage", ".jpg", activity.cacheDir)
                        val fos = FileOutputStream(path)
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                        fos.close()
                        barcodeResultFile = path.absolutePath
                    } catch (e: IOException) {
                        Log.w("h", "Unable to create temporary file and store bitmap! $e")
                    }
                }

                val intent = Intent("com.google.zxing.client.android.SCAN")
                intent.addFlags(524288)
                intent.putExtra("SCAN_RESULT", result.a)
                intent.putExtra("SCAN_RESULT_FORMAT", result.d.toString())
                val bytes = result.b
                // Raw bytes are attached only when non-empty.
                if (bytes != null && bytes.isNotEmpty()) {
                    intent.putExtra("SCAN_RESULT_BYTES", bytes)
                }

                val metadata = result.e
                if (metadata != null) {
                    if (metadata.containsKey(o_2.UPC_EAN_EXTENSION)) {
                        intent.putExtra(
                            "SCAN_RESULT_UPC_EAN_EXTENSION",
                            metadata[o_2.UPC_EAN_EXTENSION].toString()
                        )
                    }

                    val orientation = metadata[o_2.ORIENTATION] as Number?
                    if (orientation != null) {
                        intent.putExtra("SCAN_RESULT_ORIENTATION", orientation.toInt())
                    }

                    val e = metadata[o_2.ERROR_CORRECTION_LEVEL] as String?
                    if (e != null) {
                        intent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", e)
                    }

                    val plane = metadata[o_2.BYTE_SEGMENTS] as Iterable<ByteArray?>?
                    if (plane != null) {
                        // Segments are numbered from 0 in iteration order, so two segments become
                        // _0 and _1. A null segment is still given its own index.
                        var m = 0

                        for (segment in plane) {
                            intent.putExtra("SCAN_RESULT_BYTE_SEGMENTS_$m", segment)
                            ++m
                        }
                    }
                }

                if (barcodeResultFile != null) {
                    intent.putExtra("SCAN_RESULT_IMAGE_PATH", barcodeResultFile)
                }

                // The result is set before host.a() is called.
                activity.setResult(-1, intent)
                host.a()
            }

            else -> AssHandler.a(tgt as AssOverlayManager, store as AssRender)
        }
    }
}
