/*
 * Adapts many single-method callback interfaces onto one object that holds a target and an integer
 * kind. Each override casts target to the type it needs, then mostly forwards to a static helper
 * or to a method of that target. Methods shared by several uses switch on kind. attachCompleter
 * links futures to completers. Its kind 0 branch creates a second instance with kind 3, so the
 * repository's pending future stores its completer back in the repository under the same lock. A
 * target of the wrong type throws ClassCastException only when the callback runs.
 */
package app.callbacks

import B.E_2
import B.d0_2
import B.d_2
import B.p0_2

import J4.U0_2
import J4.Y0_2
import J4.d1_2

import android.graphics.Canvas
import android.net.Uri
import android.view.View

import androidx.media3.common.FlagSet
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.container.ReorderingBufferQueue
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.RandomTrackSelection
import androidx.media3.exoplayer.trackselection.TrackSelectionUtil
import androidx.media3.extractor.BinarySearchSeeker
import androidx.media3.extractor.FlacStreamMetadata
import androidx.media3.extractor.mp4.FragmentedMp4Extractor
import androidx.media3.extractor.text.CuesWithTiming

import com.alipay.sdk.app.H5PayActivity
import com.google.android.material.bottomsheet.BottomSheetDragHandleView
import com.google.android.material.carousel.MaskableFrameLayout
import com.google.android.material.navigation.NavigationView
import com.google.android.material.search.SearchBar
import com.lanreto.ralvovel.utils.DownloadApkUtil
import com.lanreto.ralvovel.utils.SafeDialogFragment
import com.lanreto.ralvovel.utils.StoragePermissionHelper

/**
 * The constructor checks nothing. The pairing of target, kind and the interface a caller invokes
 * through decides which cast and branch run.
 */
class MultiCallback(@JvmField val target: Any?, @JvmField val kind: Int) : o1.j_2, H.t0_2, Y0_2,
    K5.q_2, M1.C_2, U.e_2, ListenerSet.IterationFinishedEvent<Player.Listener>, ByteArrayDataSource.UriResolver,
    DefaultTrackSelector.TrackInfo.Factory,
    TrackSelectionUtil.AdaptiveTrackSelectionFactory, BinarySearchSeeker.SeekTimestampConverter,
    ReorderingBufferQueue.OutputConsumer, Consumer<CuesWithTiming>, g4.a<MutableMap<String, Boolean>>, N1.c_2,
    SafeDialogFragment.OnDialogButtonClickListener, f.a, N1.t_2 {

    override fun create(call: K5.e_2): K5.r_2 {
        return target as K5.r_2
    }

    override fun create(trackGroupIndex: Int, group: TrackGroup, formatsToSelect: IntArray): List<*> {
        val params = target as DefaultTrackSelector.Parameters
        return DefaultTrackSelector.b(params, trackGroupIndex, group, formatsToSelect)
    }

    override fun a(result: MutableMap<String, Boolean>?) {
        StoragePermissionHelper.handlePermissionResult(target as StoragePermissionHelper, result)
    }

    override fun accept(cues: CuesWithTiming) {
        (target as J4.a0_2).c(cues)
    }

    /**
     * Stores or forwards the completer for the target and returns a label string. Kinds other than
     * 0, 3, 9, 10 and 12 fall through to the last branch.
     */
    override fun attachCompleter(completer: o1.i_2): Any? {
        return when (kind) {
            0 -> {
                val cameraX = target as E_2
                cameraX.n.e()
                val repository = cameraX.a

                // Under the repository lock: with no cameras registered, it hands back the pending
                // future if one exists, else K.m_2.c. Otherwise it reuses or creates one pending
                // future, so repeated shutdowns share it.
                val future = synchronized(repository.a) {
                    if (repository.b.isEmpty()) {
                        repository.d ?: K.m_2.c
                    } else {
                        var pending = repository.d
                        if (pending == null) {
                            // The kind 3 instance stores this future's completer in repository.e.
                            pending = o1.m_2.getFuture(MultiCallback(repository, 3))
                            repository.d = pending
                        }

                        // Cameras are copied into c before b is cleared, so each one stays
                        // recorded while its release runs. Each release gets a listener built from
                        // the repository and that camera.
                        repository.c.addAll(repository.b.values)
                        for (camera in repository.b.values as Collection<H.K_2>) {
                            camera.release().addListener(d_2(12, repository, camera), j3.d_2.s())
                        }
                        repository.b.clear()
                        pending
                    }
                }
                // Runs on cameraX.d once the shared future completes, carrying this call's
                // completer so the outer future follows the repository's.
                future.addListener(d_2(1, cameraX, completer), cameraX.d)
                "CameraX shutdownInternal"
            }

            3 -> {
                val repository = target as H.Q_2
                // Uses the same lock as the kind 0 branch, so storing the completer is ordered
                // with creating the pending future.
                synchronized(repository.a) {
                    repository.e = completer
                }
                "CameraRepository-deinit"
            }

            9 -> {
                val settable = target as Q.q_2
                settable.p = completer
                "SettableFuture hashCode: " + settable.hashCode()
            }

            10 -> {
                (target as Q.s_2).m = completer
                "SurfaceOutputImpl close future complete"
            }

            12 -> {
                (target as W.y_2).k.set(completer)
                "textureViewImpl_waitForNextFrame"
            }

            else -> {
                // Hands the completer to preCapture.a.h, then sets preCapture.b.b.
                val preCapture = target as u.E_2
                preCapture.a.h.c(completer)
                preCapture.b.b = true
                "AePreCapture"
            }
        }
    }

    override fun b(reader: H.u0_2) {
        when (kind) {
            1 -> {
                val proxy = target as p0_2
                // The counter is raised under proxy.a before the reader is passed to proxy.e.
                synchronized(proxy.a) {
                    proxy.c++
                }
                proxy.e(reader)
            }

            else -> {
                val pipeline = target as G.p_2
                // A failed acquisition, whether a null image or an IllegalStateException, becomes
                // a capture error for the current request. With no current request the failure is
                // dropped.
                try {
                    val image = reader.c()
                    if (image != null) {
                        pipeline.onImageProxyAvailable(image)
                    } else {
                        val request = pipeline.a_5
                        if (request != null) {
                            val requestId = request.a_5
                            val error = d0_2("Failed to acquire latest image", null)
                            pipeline.sendCaptureError(G.g_2(requestId, error))
                        }
                    }
                } catch (e: IllegalStateException) {
                    val request = pipeline.a_5
                    if (request != null) {
                        val error = d0_2("Failed to acquire latest image", e)
                        pipeline.sendCaptureError(G.g_2(request.a_5, error))
                    }
                }
            }
        }
    }

    // Removes the first registration of the wrapped observer.
    fun c() {
        val observer = target as s5.e_2
        // The list is rebuilt under t0.m_2.c and then published. The old list object is not
        // modified here, so a reference taken earlier keeps its contents. Example: [a, b, a]
        // without a becomes [b, a].
        synchronized(t0.m_2.c) {
            val observers = t0.m_2.h as List<*>
            val remaining = ArrayList<Any?>(g5.m_2.u(observers))
            var removed = false
            for (item in observers) {
                var keep = true
                // removed limits removal to one match; later equal entries are kept.
                if (!removed && item == observer) {
                    removed = true
                    keep = false
                }
                if (keep) {
                    remaining.add(item)
                }
            }
            t0.m_2.h = remaining
        }
    }

    override fun consume(presentationTimeUs: Long, data: ParsableByteArray) {
        FragmentedMp4Extractor.c(target as FragmentedMp4Extractor, presentationTimeUs, data)
    }

    override fun createAdaptiveTrackSelection(definition: ExoTrackSelection.Definition): ExoTrackSelection {
        return RandomTrackSelection.Factory.a(target as RandomTrackSelection.Factory, definition)
    }

    override fun d(key: Any?, value: Any?): Any? {
        val list = value as List<*>
        val transformedMap = target as d1_2
        return J4.v_2.A(list, U0_2(transformedMap.f, key))
    }

    override fun invoke(listener: Player.Listener, flags: FlagSet) {
        SimpleBasePlayer.x(target as SimpleBasePlayer, listener, flags)
    }

    override fun jpegSnapshot(captureId: Int, jpegQuality: Int): O4.D_2 {
        val imagePipeline = (target as U.f_2).x
        // Without an image pipeline this returns a K.m_2 value built from an exception instead of
        // throwing.
        if (imagePipeline != null) {
            return imagePipeline.a_5.snapshot(captureId, jpegQuality)
        }
        val error = Exception("Failed to take picture: pipeline is not ready.")
        return K.m_2(error, 1)
    }

    override fun onApplyWindowInsets(view: View, insets: M1.Q0_2): M1.Q0_2 {
        when (kind) {
            // Pads the view at top and bottom from the insets, with zero side padding, and returns
            // the insets unchanged.
            6 -> {
                H5PayActivity.j
                val top = insets.d()
                val bottom = insets.a()
                (target as View).setPadding(0, top, 0, bottom)
                return insets
            }

            else -> {
                val tracker = target as P1.d_2
                val visibleInsets = insets.a.g(519)
                val impl = insets.a
                val systemInsets = E1.b_2.b(visibleInsets, impl.g(64))
                val stableInsets = E1.b_2.b(impl.h(519), impl.h(64))
                // Work happens only when either combined value differs from what tracker cached in
                // c and d. The cache is updated first, then callbacks are visited from last to
                // first.
                if (systemInsets != tracker.c || stableInsets != tracker.d) {
                    tracker.c = systemInsets
                    tracker.d = stableInsets
                    val callbacks = tracker.b
                    for (i in callbacks.size - 1 downTo 0) {
                        val listeners = (callbacks[i] as P1.a).a
                        val last = listeners.size - 1
                        if (last >= 0) {
                            throw H.v_2.d(last, listeners)
                        }
                    }
                }
                return insets
            }
        }
    }

    override fun onButtonClick(button: SafeDialogFragment.DialogButton?) {
        DownloadApkUtil.handleDialogButtonClick(target as java.util.function.Consumer<*>, button)
    }

    override fun onTouchExplorationStateChanged(enabled: Boolean) {
        when (kind) {
            21 -> {
                SearchBar.w0
                (target as SearchBar).setFocusableInTouchMode(enabled)
            }

            else -> {
                val endIcon = target as com.google.android.material.textfield.g_2
                val editText = endIcon.h
                // The end icon's accessibility importance changes only while the edit text exists
                // and is not editable; otherwise the state change is ignored.
                if (editText != null && !com.google.android.material.textfield.h_2.isEditable(editText)) {
                    M1.j0.setImportantForAccessibility(endIcon.d, if (enabled) 2 else 1)
                }
            }
        }
    }

    override fun perform(view: View?, arguments: N1.l_2?): Boolean {
        BottomSheetDragHandleView.m
        return (target as BottomSheetDragHandleView).c()
    }

    override fun resolve(uri: Uri): ByteArray {
        return ByteArrayDataSource.b(target as ByteArray, uri)
    }

    /**
     * Kind 20 draws through NavigationView; every other kind treats the target as a
     * MaskableFrameLayout.
     */
    override fun run(canvas: Canvas) {
        when (kind) {
            20 -> NavigationView.c(target as NavigationView, canvas)
            else -> MaskableFrameLayout.a(target as MaskableFrameLayout, canvas)
        }
    }

    /**
     * The seeker's target time here is a sample number taken from the FLAC stream metadata.
     */
    override fun timeUsToTargetTime(timeUs: Long): Long {
        return (target as FlacStreamMetadata).getSampleNumber(timeUs)
    }
}
