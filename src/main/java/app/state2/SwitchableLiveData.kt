/*
 * Keeps one swappable source and exposes its value, falling back to initialValue while no source
 * is set. Public addSource is disabled, so sources arrive only through setSource or attachSource;
 * attachSource subscribes through the superclass with a StateLambda that copies each change into
 * this object.
 */
package app.state2

import app.callbacks.DispatchAdapter
import app.callbacks.PendingAction
import app.callbacks.StateValue
import app.common.ObserverAdapter
import app.threads.TaskRunner

import androidx.lifecycle.D_2
import androidx.lifecycle.F_2
import androidx.lifecycle.G_2
import androidx.lifecycle.H_2

/** Mirrors a source that can be swapped; holds [initialValue] until a source is set. */
class SwitchableLiveData(
    @JvmField val initialValue: StateValue?
) : F_2<StateValue>() {

    @JvmField
    val valueHolder = DispatchAdapter(8)
    @JvmField
    var currentSource: G_2<StateValue>? = null

    /**
     * Reaches the superclass addSource, which the override below blocks for outside callers.
     */
    private fun <S> superAddSource(source: D_2<S>, onChanged: H_2<in S>) = super.addSource(source, onChanged)

    override fun <S> addSource(source: D_2<S>, onChanged: H_2<in S>): Unit = throw UnsupportedOperationException()

    override fun d(): StateValue? {
        // Reads the source's current value directly, so the result matches the source even before
        // any change has been forwarded.
        val source = currentSource ?: return initialValue
        return source.d()
    }

    fun setSource(liveDataSource: G_2<StateValue>) {
        val prev = currentSource
        // The previous source is removed first so it stops pushing values into this object after
        // the swap.
        if (prev != null) super.removeSource(prev)
        currentSource = liveDataSource
        TaskRunner.run(PendingAction(15, this, liveDataSource))
    }

    companion object {
        @JvmStatic
        fun attachSource(liveData: SwitchableLiveData, source: G_2<StateValue>) {
            // Arity 0 makes the lambda call setValue on liveData with every value the source
            // emits.
            val setter = StateLambda(liveData, 0)
            liveData.superAddSource(source, ObserverAdapter(setter, 2))
        }
    }

}
