/*
 * Implements one two-argument function whose kind picks among unrelated jobs: a character search,
 * a coroutine-context check for flow emissions, Compose runtime bookkeeping and change
 * notifications, a player event hook and an offset calculation. Several kinds take the lock of the
 * object in target and update its sets or pending work. Any channel send or continuation resume in
 * those kinds happens after the lock is released. Kinds 4, 5 and 6 walk scatter-set storage word
 * by word instead of using an iterator. Every kind outside 0 to 10 reaches the last branch, a
 * lock-free merge of change sets.
 */
package app.state

import A5.g_2
import B5.X_2
import B5.f0_2
import B5.u_2

import H5.q_2

import R0.b0_2

import androidx.collection.J_2
import androidx.collection.T_2
import androidx.compose.runtime.B0_2
import androidx.compose.runtime.D0_2
import androidx.compose.runtime.H0_2
import androidx.compose.runtime.s0_2
import androidx.compose.runtime.v0_2
import androidx.media3.common.Player
import androidx.media3.ui.compose.state.PlayerStateObserver

import f5.p_2

import t0.s_2
import t0.v_2

class SwitchingFunction(@JvmField val target: Any?, @JvmField val kind: Int) : s5.e_2 {
    // Always selects kind 9; the second argument is ignored.
    constructor(target: v0.k_2, @Suppress("UNUSED_PARAMETER") signature: Int)
            : this(target as Any?, 9)

    /**
     * p1 and p2 are cast per kind. Kinds 0, 1, 8 and 10 return a computed value; the others return
     * p_2.a.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (kind) {
            0 -> {
                val sequence = p1 as CharSequence
                val startIndex = p2 as Int
                // Searches sequence from startIndex for any character in target. A hit is returned
                // as f5.h_2 of the index and 1, a miss as null.
                val index = g_2.B(sequence, target as CharArray, startIndex, false)
                if (index >= 0) {
                    f5.h_2(index, 1)
                } else {
                    null
                }
            }

            // Folds over coroutine context elements. count rises once per element that matches the
            // collector's context. It becomes Int.MIN_VALUE on a mismatch, so it stays negative
            // through the remaining increments.
            1 -> {
                var count = p1 as Int
                val element = p2 as j5.g_2
                val key = element.key
                val collectElement = (target as F5.f_2).b.i(key)

                if (key === u_2.b) {
                    val collectJob = collectElement as X_2?
                    var emissionParent: Any? = null
                    // A job element is checked by walking its parents rather than by identity, so
                    // emissions from scoped children of the collecting job still pass.
                    var job: X_2? = element as X_2

                    // Walks up the parents of scoped coroutines until a non-scoped job or the collecting job is reached.
                    while (job != null) {
                        // Stops at the collecting job or at the first job that is not a q_2. A q_2
                        // job with no parent handle ends the walk with null.
                        if (job === collectJob || job !is q_2) {
                            emissionParent = job
                            break
                        }
                        val handle = f0_2.b.get(job) as B5.j_2?
                        if (handle != null) {
                            job = handle.getParent()
                            continue
                        }
                        job = null
                    }

                    // Passes only when the walk ended exactly at collectJob. With no collecting
                    // job, it passes only if the walk ran out of parents.
                    check(emissionParent === collectJob) { "Flow invariant is violated:\n" +
                            "\t\tEmission from another coroutine is detected.\n" +
                            "\t\tChild of $emissionParent, expected child of $collectJob.\n" +
                            "\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n" +
                            "\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'" }
                    // The job element counts as a match only when the collector's context also
                    // holds a job.
                    if (collectJob != null) {
                        count++
                    }
                } else if (element !== collectElement) {
                    // Any other element must be the same instance as the collector's, not merely
                    // equal to it.
                    count = Int.MIN_VALUE
                } else {
                    count++
                }
                count
            }

            2 -> {
                val manager = target as b0_2

                // An object of several of these types goes through every matching step, in this
                // order.
                if (p2 is androidx.compose.runtime.h_2) {
                    // The invalidation set is allocated on first use and kept in manager.i.
                    var invalidations = manager.i as J_2?
                    if (invalidations == null) {
                        T_2.a
                        invalidations = J_2()
                        manager.i = invalidations
                    }
                    invalidations.k(p2)
                    manager.d.b(p2)
                }
                if (p2 is D0_2) {
                    manager.g(p2)
                }
                // s0_2 objects have d() called at once instead of being recorded.
                if (p2 is s0_2) {
                    p2.d()
                }
                p_2.a
            }

            3 -> {
                val composer = p1 as androidx.compose.runtime.k_2
                val changed = p2 as Int
                // Bits 0 and 1 of changed decide this. The value 2 gives false; 0, 1 or 3 give
                // true. Only bit 0 is passed on to J.
                val shouldCompose = (changed and 3) != 2
                val composerImpl = composer as androidx.compose.runtime.J_2
                if (composerImpl.J(changed and 1, shouldCompose)) {
                    throw NullPointerException()
                }
                composerImpl.M()
                p_2.a
            }

            4 -> {
                val owner = target as androidx.compose.runtime.b0_2
                val changed = p1 as Set<Any?>
                // Everything here, including the channel sends, runs under owner.a_5. action
                // receives each key, along with the changed set and owner.
                synchronized(owner.a_5) {
                    val keys = owner.b
                    val action = C5.d_2(2, changed, owner)
                    val keyElements = keys.b
                    val keyMetadata = keys.a_5
                    // Scans the metadata words of a scatter container; a byte below 0x80 marks a full slot.
                    val keyLastIndex = keyMetadata.size - 2
                    if (keyLastIndex >= 0) {
                        var index = 0
                        while (true) {
                            var slot = keyMetadata[index]
                            // A word is skipped when every byte has its high bit set and its low
                            // bit clear, which no full byte below 0x80 can have.
                            if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                                // count is 8 for every word but the last, where the shifted term
                                // is 1 and only 7 bytes are read. Example: metadata of size 3
                                // gives lastIndex 1, and byte 2 of word 1 maps to element (1 shl
                                // 3) + 2 = 10.
                                val count = 8 - ((index - keyLastIndex).inv() ushr 31)
                                for (j in 0 until count) {
                                    if ((slot and 0xffL) < 0x80L) {
                                        action.invoke(keyElements[(index shl 3) + j])
                                    }
                                    slot = slot shr 8
                                }
                                if (count != 8) {
                                    break
                                }
                            }
                            if (index == keyLastIndex) {
                                break
                            }
                            index++
                        }
                    }

                    // The same scan runs over the channels, sending p_2.a to each. owner.d.f()
                    // runs after the loop.
                    val channels = owner.d
                    val channelElements = channels.b
                    val channelMetadata = channels.a_5
                    val channelLastIndex = channelMetadata.size - 2
                    if (channelLastIndex >= 0) {
                        var index = 0
                        while (true) {
                            var slot = channelMetadata[index]
                            if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                                val count = 8 - ((index - channelLastIndex).inv() ushr 31)
                                for (j in 0 until count) {
                                    if ((slot and 0xffL) < 0x80L) {
                                        (channelElements[(index shl 3) + j] as D5.p_2).e(p_2.a)
                                    }
                                    slot = slot shr 8
                                }
                                if (count != 8) {
                                    break
                                }
                            }
                            if (index == channelLastIndex) {
                                break
                            }
                            index++
                        }
                    }
                    owner.d.f()
                }
                p_2.a
            }

            5 -> {
                val recomposer = target as B0_2
                val changed = p1 as Set<Any?>

                // Changes are recorded under recomposer.c only while the state is at least Idle by
                // enum order. Below that, they are dropped and nothing is resumed.
                val continuation = synchronized(recomposer.c) {
                    if ((recomposer.u.b() as v0_2) >= v0_2.Idle) {
                        val pending = recomposer.h
                        // An f0.h_2 exposes its scatter set, which is scanned directly; any other
                        // set is iterated. Both paths skip a v_2 whose h(1) is false.
                        if (changed is f0.h_2) {
                            val scatterSet = changed.a
                            val elements = scatterSet.b
                            val metadata = scatterSet.a_5
                            val lastIndex = metadata.size - 2
                            if (lastIndex >= 0) {
                                var index = 0
                                while (true) {
                                    var slot = metadata[index]
                                    if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                                        val count = 8 - ((index - lastIndex).inv() ushr 31)
                                        for (j in 0 until count) {
                                            if ((slot and 0xffL) < 0x80L) {
                                                val element = elements[(index shl 3) + j]
                                                if (element !is v_2 || element.h(1)) {
                                                    pending.d(element)
                                                }
                                            }
                                            slot = slot shr 8
                                        }
                                        if (count != 8) {
                                            break
                                        }
                                    }
                                    if (index == lastIndex) {
                                        break
                                    }
                                    index++
                                }
                            }
                        } else {
                            for (element in changed) {
                                if (element is v_2 && !element.h(1)) {
                                    continue
                                }
                                pending.d(element)
                            }
                        }
                        // x() yields a continuation or null. The continuation is resumed after the
                        // synchronized block, once recomposer.c is released.
                        recomposer.x()
                    } else {
                        null
                    }
                }

                if (continuation != null) {
                    (continuation as B5.g_2<p_2>).resumeWith(p_2.a)
                }
                p_2.a
            }

            6 -> {
                val flow = target as H0_2
                val changed = p1 as Set<Any?>

                // The test runs under flow.a_5 and the send happens after release. At most one
                // send to flow.f occurs per call.
                val channel = synchronized(flow.a_5) {
                    var found = false
                    val readSet = flow.d
                    // Without a read set, changed is checked against flow.b through g5.l_2.A. With
                    // one, the scan stops at the first read element found in changed.
                    if (readSet == null) {
                        if (g5.l_2.A(changed, flow.b)) {
                            found = true
                        }
                    } else {
                        val elements = readSet.b
                        val metadata = readSet.a_5
                        val lastIndex = metadata.size - 2
                        if (lastIndex >= 0) {
                            var index = 0
                            scan@ while (true) {
                                var slot = metadata[index]
                                if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                                    val count = 8 - ((index - lastIndex).inv() ushr 31)
                                    for (j in 0 until count) {
                                        if ((slot and 0xffL) < 0x80L && changed.contains(elements[(index shl 3) + j])) {
                                            found = true
                                            break@scan
                                        }
                                        slot = slot shr 8
                                    }
                                    if (count != 8) {
                                        break
                                    }
                                }
                                if (index == lastIndex) {
                                    break
                                }
                                index++
                            }
                        }
                    }
                    if (found) flow.f else null
                }
                channel?.e(p_2.a)

                p_2.a
            }

            7 -> {
                (target as R0.d_2).invoke(p1)
                p_2.a
            }

            8 -> {
                PlayerStateObserver.a(target as PlayerStateObserver, p1 as Player, p2 as Player.Events)
            }

            9 -> {
                val composer = p1 as androidx.compose.runtime.k_2
                // p2 is not read; the changed value passed on comes from g_2.u(7).
                val changed = androidx.compose.runtime.g_2.u(7)
                e0.b_2.a(target as v0.k_2, composer, changed)
                p_2.a
            }

            10 -> {
                val size = p1 as j1.i_2
                val direction = p2 as j1.j_2
                // The offset is computed from zero for size.a in the given direction, then wrapped
                // in j1.g_2.
                val offset = (target as v0.d_2).a(0L, size.a, direction)
                j1.g_2(offset)
            }

            else -> {
                val changed = p1 as Set<Any?>
                // Lock-free merge into observer.b. The value built from old is stored only by a
                // compareAndSet against that same old.
                while (true) {
                    val observer = target as s_2
                    val pending = observer.b
                    val old = pending.get()

                    // A null slot takes changed as is. A Set held there is combined with changed
                    // through Y3.a.p. A List is combined with Y3.a.o(changed) through g5.l_2.K.
                    // Any other type aborts.
                    val updated = when (old) {
                        null -> changed
                        is Set<*> -> Y3.a.p(arrayOf<Set<*>>(old, changed))
                        is List<*> -> g5.l_2.K(old, Y3.a.o(changed))
                        else -> {
                            androidx.compose.runtime.l_2.b("Unexpected notification")
                            throw B5.p_2(2)
                        }
                    }

                    // The inner loop retries while the slot still holds old. Once another writer
                    // replaces it, the outer loop rebuilds updated from the new value, so that
                    // writer's changes are kept.
                    do {
                        if (pending.compareAndSet(old, updated)) {
                            // After a successful store, observer.a_5 is invoked with D.a(observer,
                            // 4), but only when observer.a() returns true.
                            if (observer.a()) {
                                observer.a_5.invoke(D.a(observer, 4))
                            }
                            return p_2.a
                        }
                    } while (pending.get() === old)
                }
            }
        }
    }
}
