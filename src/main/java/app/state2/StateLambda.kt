/*
 * Packs many unrelated one-argument callbacks into one function class, chosen by an integer code.
 * Each arity casts target and p1 to the types that branch expects, so a mismatched pair fails with
 * ClassCastException when invoked, not when built. Most branches return Unit; the toString
 * branches return a String and the last branch returns a Boolean.
 */
package app.state2

import androidx.collection.G_2
import androidx.collection.J_2
import androidx.collection.T_2
import androidx.compose.runtime.B0_2
import androidx.compose.runtime.H0_2
import androidx.compose.runtime.o0_2
import androidx.compose.runtime.v0_2
import androidx.media3.common.Player
import androidx.media3.ui.compose.state.CurrentMediaItemState
import androidx.media3.ui.compose.state.ErrorState
import androidx.media3.ui.compose.state.MuteButtonState
import androidx.media3.ui.compose.state.NextButtonState
import androidx.media3.ui.compose.state.PlayPauseButtonState
import androidx.media3.ui.compose.state.PlaybackSpeedState
import androidx.media3.ui.compose.state.PlaylistState
import androidx.media3.ui.compose.state.PreviousButtonState
import androidx.media3.ui.compose.state.ProgressStateJob
import androidx.media3.ui.compose.state.RepeatButtonState
import androidx.media3.ui.compose.state.SeekBackButtonState
import androidx.media3.ui.compose.state.SeekForwardButtonState
import androidx.media3.ui.compose.state.ShuffleButtonState

import app.callbacks.StateValue
import app.collections.BaseCollection
import app.collections.BaseMap
import app.collections.IndexedEntry
import app.handlers.CompletionCallback
import app.snapshot.ReadObserver

import java.util.concurrent.CancellationException

/** Bundles several one-argument callbacks; [arity] picks the one that [invoke] runs on [target]. */
class StateLambda(
    @JvmField val target: Any?,
    @JvmField val arity: Int
) : (Any?) -> Any? {

    /**
     * Wraps a no-argument action under code 20, so invoking it runs the action and ignores the
     * argument.
     */
    constructor(action: () -> Any?) : this(action, 20)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        return when (arity) {
            // Pushes the argument into a SwitchableLiveData; SwitchableLiveData.attachSource uses
            // this code to forward each source change.
            0  -> { (target as SwitchableLiveData).setValue(p1 as StateValue?); Unit }
            1  -> { (target as androidx.compose.runtime.p_2).t(p1); Unit }
            // Handles the end of the recomposer's effect job: the cause is chained under a
            // CancellationException, and all state changes happen under the lock in recomposer.c.
            2  -> {
                    val recomposer = target as B0_2
                    val cause = p1 as Throwable?
                    val cancellation = CancellationException("Recomposer effect job completed")
                    cancellation.initCause(cause)
                    synchronized(recomposer.c) {
                        val job = recomposer.d
                        // With a job present the recomposer passes through ShuttingDown, the job
                        // is cancelled and a completion callback carries the original cause; with
                        // no job it stores the cancellation in e and goes straight to ShutDown.
                        if (job != null) {
                            recomposer.u.updateState(null, v0_2.ShuttingDown)
                            job.cancel(cancellation)
                            recomposer.r = null
                            job.invokeOnCompletion(CompletionCallback(4, recomposer, cause))
                        } else {
                            recomposer.e = cancellation
                            recomposer.u.updateState(null, v0_2.ShutDown)
                        }
                    }
                    Unit
                }
            // Records each object read by a single snapshot-flow subscription without allocating a
            // set for the common one-object case.
            3  -> {
                    val manager = target as H0_2
                    val flow = manager.f!!
                    if (manager.f != flow) {
                        o0_2.b("Requested a SingleSubscriptionSnapshotFlowManager to manage multiple subscriptions")
                    }
                    val watchSet = manager.e
                    val soleObject = manager.c
                    // Example: reads of A, B, C leave c=A; then e={A,B} with c=null; then
                    // e={A,B,C}. The rule is that c is null whenever e is non-null.
                    if (watchSet == null) {
                        if (soleObject == null) {
                            manager.c = p1
                        } else {
                            T_2.a
                            val set = J_2<Any?>()
                            set.d(soleObject)
                            set.d(p1)
                            manager.e = set
                            manager.c = null
                        }
                    } else {
                        if (soleObject != null) {
                            o0_2.b("workingSoleWatchedObject must be null when workingWatchSet is non-null")
                        }
                        watchSet.d(p1)
                    }
                    Unit
                }
            // Codes 4 to 16 each hand the Player to the static a method of the matching media
            // state class.
            4  -> CurrentMediaItemState.a(target as CurrentMediaItemState, p1 as Player)
            5  -> ErrorState.a(target as ErrorState, p1 as Player)
            6  -> MuteButtonState.a(target as MuteButtonState, p1 as Player)
            7  -> NextButtonState.a(target as NextButtonState, p1 as Player)
            8  -> PlayPauseButtonState.a(target as PlayPauseButtonState, p1 as Player)
            9  -> PlaybackSpeedState.a(target as PlaybackSpeedState, p1 as Player)
            10 -> PlaylistState.a(target as PlaylistState, p1 as Player)
            11 -> PreviousButtonState.a(target as PreviousButtonState, p1 as Player)
            12 -> ProgressStateJob.a(target as ProgressStateJob, p1 as Player)
            13 -> RepeatButtonState.a(target as RepeatButtonState, p1 as Player)
            14 -> SeekBackButtonState.a(target as SeekBackButtonState, p1 as Player)
            15 -> SeekForwardButtonState.a(target as SeekForwardButtonState, p1 as Player)
            16 -> ShuffleButtonState.a(target as ShuffleButtonState, p1 as Player)
            // element toString() — the element may be the collection itself
            17 -> if (p1 === (target as BaseCollection)) "(this Collection)" else p1.toString()
            // map entry toString() — key or value may be the map itself
            18 -> {
                    // Builds "key=value" for a map entry; a key or value that is the map itself
                    // prints as "(this Map)", e.g. "k=(this Map)", so printing a self-containing
                    // map does not recurse forever. Code 17 applies the same guard to collection
                    // elements.
                    val entry = p1 as Map.Entry<*, *>
                    val map = target as BaseMap
                    val builder = StringBuilder()
                    val key = entry.key
                    val keyPart = builder.append(if (key === map) "(this Map)" else key.toString()).append('=')
                    val value = entry.value
                    keyPart.append(if (value !== map) value.toString() else "(this Map)").toString()
                }
            // Records a read for the observer's active scope under observer.lock; activeMap and
            // its scope must be set, or the !! throws.
            19 -> {
                    val observer = target as ReadObserver
                    synchronized(observer.lock) {
                        val map = observer.activeMap!!
                        val scope = map.scope!!
                        val token = map.token
                        var reads = map.reads
                        // The per-scope reads container is created lazily and registered in
                        // readsByScope before the first read is recorded, so later reads reuse it.
                        if (reads == null) {
                            reads = G_2()
                            map.reads = reads
                            map.readsByScope.m(scope, reads)
                        }
                        map.recordRead(p1, token, scope, reads)
                    }
                    Unit
                }
            20 -> (target as () -> Any?).invoke()
            else -> { val entry = p1 as IndexedEntry
                    // p1 must be an IndexedEntry; its index and value feed a two-argument
                    // predicate, and the result is returned as a Boolean.
                    val index = entry.index
                    val value = entry.value
                    val result = (target as (Any?, Any?) -> Any?).invoke(index, value) as Boolean
                    result }
        }
    }

}
