/*
 * Routes one callback value to one of three actions chosen by kind: resetting a shared counter,
 * forwarding video analysis progress, or storing a default table filter. Each instance holds that
 * action's receiver in target, and accept casts both target and value to the types that kind
 * expects.
 */
package app.callbacks2;

import com.lanreto.ralvovel.traker.VideoAnalysisProgress;
import com.lanreto.ralvovel.utils.AudioProcessingHelper;
import com.lanreto.ralvovel.view.table.TableActivity;
import com.lanreto.ralvovel.view.table.TableFilters;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public final class DispatchConsumer implements Consumer {
    public final int kind;
    public final Object target;

    public DispatchConsumer(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object value) {
        switch (kind) {
            // Kind 0 serves the crash upload wait: setting the counter to 10 ends the waiting loop
            // at once, whatever the Boolean says.
            case 0: {
                Boolean success = (Boolean) value;
                AtomicInteger remainingWaitCycles = (AtomicInteger) target;
                remainingWaitCycles.set(10);
                success.booleanValue();
                return;
            }
            case 1:
                ((AudioProcessingHelper.ProgressCallback) target).onProgressUpdate(((VideoAnalysisProgress) value).getCurrent(),
                        null, ((VideoAnalysisProgress) value).getMessage());
                return;
            // Any kind other than 0 or 1 lands here; a target or value of the wrong type throws
            // ClassCastException.
            default:
                ((TableActivity) target).putDefaultFilterValue((TableFilters.TableFilter) value);
                return;
        }
    }
}
