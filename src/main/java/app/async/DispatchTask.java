/*
 * Runnable that carries one of several unrelated deferred jobs, chosen by an integer kind and
 * given two untyped slots, context and payload, whose types depend on that kind. run() switches on
 * kind, casts both slots and performs the job: completing a future's result callback, attaching a
 * child handle, running a task and then releasing a latch, draining a bounded dispatcher's queue,
 * feeding a consumer, starting an object upload, reporting upload status, delivering a network
 * response, unregistering a network callback, updating a menu presenter, or, for any other kind,
 * making a report RPC. Each kind must be built with the matching object types, or the casts in
 * run() throw ClassCastException. Kind 3 rewrites payload as it drains queued tasks and may
 * resubmit this same instance.
 */
package app.async;

import app.cache.RequestTags;
import app.callbacks.RallyDetector;
import app.callbacks.ValueHolder;
import app.concurrent.FutureWaits;
import app.config.BuildFlags;
import app.connectivity.NetworkMonitor;
import app.context.EmptyContext;
import app.coroutines.Dispatcher;
import app.coroutines.ExceptionHandling;
import app.coroutines.ParentHandle;
import app.dispatch.BoundedDispatcher;
import app.functions.ValueConsumer;
import app.http.Headers;
import app.internal.FailureAccess;
import app.jobs.ChildHandle;
import app.network.RequestCall;
import app.network.Response;
import app.network.ResponseCallback;
import app.oss.CredentialSource;
import app.oss.Request;
import app.report.Slot;
import upload.UploadSession;
import app.stats.StatsReporter;
import app.support.AppLog;
import app.support.CallbackAdapter;
import app.tasks.Task;
import app.text.StringChecks;
import app.upload.TokenHolder;
import app.util.Preconditions;

import android.content.Context;
import android.net.Uri;
import android.os.ConditionVariable;
import android.view.View;
import android.webkit.URLUtil;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alipay.tscenter.biz.rpc.report.general.DataReportService;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

public final class DispatchTask implements Runnable {


    /**
     * Selects the branch of run(); values 0 to 9 have their own branches, and every other value,
     * including negatives, falls through to the report RPC.
     */
    public final int kind;

    /**
     * Second operand of the job; its type depends on kind, for example the result callback for
     * kind 0 or the bounded dispatcher for kind 3.
     */
    public final Object context;

    /**
     * First operand of the job; not final because kind 3 replaces it with each task polled from
     * the dispatcher.
     */
    public Object payload;

    public DispatchTask(int kind, Object payload, Object context) {
        this.kind = kind;
        this.payload = payload;
        this.context = context;
    }

    /**
     * Takes context before payload, the reverse of the three-argument constructor, so callers must
     * match the order to the overload they use.
     */
    public DispatchTask(int kind, Object context, Object payload, boolean swap) {
        this.kind = kind;
        this.context = context;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                VersionCallback vcb = (VersionCallback) this.payload;
                ResultCallback cb = (ResultCallback) this.context;
                // Fast path: when the future exposes failure access and already holds a
                // FailureValue, its cause goes straight to onFailure without calling get.
                if (vcb instanceof FailureAccess) {
                    BaseFuture base = (BaseFuture) vcb;
                    Throwable failure;
                    Object val;
                    if (base instanceof InternalFuture && (val = base.value) instanceof FailureValue) {
                        failure = ((FailureValue) val).cause;
                    } else {
                        failure = null;
                    }
                    if (failure != null) {
                        cb.onFailure(failure);
                        return;
                    }
                }

                Object result;
                try {
                    // The future must already be done; a failing check throws inside this try, so
                    // it reaches onFailure like any other throwable.
                    Preconditions.checkState(vcb, "Future was expected to be done: %s",
                            vcb.isDone());
                    result = FutureWaits.getUninterruptibly(vcb);
                } catch (ExecutionException e) {
                    // ExecutionException is unwrapped so the callback sees the original cause
                    // rather than the wrapper.
                    cb.onFailure(e.getCause());
                    return;
                } catch (Throwable t) {
                    cb.onFailure(t);
                    return;
                }
                // onSuccess runs outside the try, so an exception thrown by the callback itself is
                // not turned into an onFailure call.
                cb.onSuccess(result);
                break;
            }
            case 1: {
                ParentHandle parent = (ParentHandle)this.payload;
                ChildHandle child = (ChildHandle)this.context;
                parent.attach(child);
                break;
            }
            case 2: {
                ConditionVariable latch = (ConditionVariable)this.context;

                try {
                    Task r = (Task)this.payload;
                    r.run();
                }
                finally {
                    // Opening the latch in finally releases any thread waiting on it even when the
                    // task throws; the exception still propagates after the latch opens.
                    latch.open();
                }
                break;
            }
            case 3: {
                // Counts tasks polled in this loop; it is never reset, so once it reaches 16 the
                // delegate is asked on every later task.
                int fairness = 0;
                BoundedDispatcher dispatcher;
                Dispatcher target;

                while(true) {
                    try {
                        ((Runnable)this.payload).run();
                    }
                    catch (Throwable cause) {
                        // Each task's failure goes to the global handler, so one failing task does
                        // not stop the drain loop.
                        ExceptionHandling.handle(EmptyContext.INSTANCE, cause);
                    }
                    dispatcher = (BoundedDispatcher)this.context;
                    Runnable blockingTask = dispatcher.pollTask();
                    if (blockingTask == null) {
                        // An empty queue ends the drain with nothing rescheduled.
                        return;
                    }

                    // The polled task becomes the payload so that a resubmitted instance starts
                    // with it rather than rerunning the previous task.
                    this.payload = blockingTask;
                    // After 16 tasks in a row, hand back to the dispatcher if it wants to dispatch.
                    if (++fairness < 16) {
                        continue;
                    }
                    // Example: the first task plus 15 polled ones run while fairness climbs from 1
                    // to 15; the next poll sets it to 16, so if the delegate says dispatch is
                    // needed the loop breaks and this runnable, now holding the 17th task, is
                    // resubmitted to the delegate instead of running it here.
                    target = dispatcher.delegate;
                    if (target.isDispatchNeeded(dispatcher)) {
                        break;
                    }
                }
                target.dispatch(dispatcher, this);
                return;
            }
            case 4: {
                ValueConsumer consumer = (ValueConsumer) this.payload;
                // Passes the context object, as the value, to the consumer held in payload.
                consumer.accept(this.context);
                break;
            }
            case 5: {
                TokenHolder holder = (TokenHolder)this.context;
                // The Android context is held weakly by the holder and resolved only when this
                // task runs.
                Context ctx = (Context) ((WeakReference) holder.contextRef).get();
                // The endpoint is taken from this task's payload, whereas bucket, key and source
                // are read from holder.request below.
                String endPoint = ((Request) this.payload).endpoint;
                OSSCredentialProvider stsCredentialProvider = ((CredentialSource) holder.credentials).createProvider();
                ClientConfiguration conf = (ClientConfiguration) holder.configuration;

                // 构造OSSClient
                holder.client = new OSSClient(ctx, endPoint, stsCredentialProvider, conf);

                Request request = (Request)holder.request;
                PutObjectRequest put;
                // A source that URLUtil accepts as a URL is parsed into a Uri; anything else is
                // passed to PutObjectRequest as a plain string.
                if (URLUtil.isValidUrl(request.source)) {
                    Uri uri = Uri.parse(request.source);
                    put = new PutObjectRequest(request.bucketName, request.objectKey, uri);
                } else {
                    put = new PutObjectRequest(request.bucketName, request.objectKey, request.source);
                }
                // Progress updates go to a CallbackAdapter and completion to a ValueHolder, both
                // built around the same holder; the request state is written only after
                // asyncPutObject has been issued.
                put.setProgressCallback(new CallbackAdapter(holder, 8));

                ((OSSClient) holder.client).asyncPutObject(put, new ValueHolder(holder, 7));
                ((Request) holder.request).state = 2;
                break;
            }
            case 6: {
                StatsReporter sr = ((StatsReporter) this.payload);
                UploadSession session = (UploadSession) this.context;
                // The session status is rendered to text and reported under the "upload" category
                // with a fixed code and a null first argument.
                String msg = session.status.describe();
                sr.report(null, "upload", 20003, msg);
                break;
            }
            case 7: {

                RequestCall rc = (RequestCall) this.context;
                Response resp = (Response) this.payload;
                // Lazily creates a shared ValueHolder backed by a ConcurrentHashMap, then removes
                // the finished request's url from that map; an empty url skips the removal.
                if (ValueHolder.instance == null) {
                    ValueHolder holder = new ValueHolder(16, false);
                    holder.delegate = new ConcurrentHashMap();
                    ValueHolder.instance = holder;
                }
                ValueHolder holder = ValueHolder.instance;
                String url = rc.url;
                if (!StringChecks.isEmpty(url)) {
                    ((ConcurrentHashMap) holder.delegate).remove(url);
                }

                // Same lazy creation for the tag registry; the containsKey and remove pair runs
                // under the registry's lock so the tag is dropped as one step.
                if (RequestTags.instance == null) {
                    RequestTags created = new RequestTags(14);
                    RequestTags.tags = new ConcurrentHashMap();
                    RequestTags.instance = created;
                }
                RequestTags registry = RequestTags.instance;
                String tag = rc.tag;
                synchronized (registry) {
                    if (RequestTags.tags.containsKey(tag)) {
                        RequestTags.tags.remove(tag);
                    }
                }
                // When a callback is set, onResponse always gets the raw response, body and
                // headers first, before the outcome callback below.
                ResponseCallback callback = rc.callback;
                if (callback != null) {
                    callback.onResponse(resp.rawResponse, resp.body, resp.headers);
                }
                int code = resp.code;
                String message = resp.message;
                // Three outcomes: failed, successful, or neither; failed and neither both pass
                // code and message to onFailure, after a level 3 log when debug builds are on.
                if (resp.failed) {
                    if (BuildFlags.debug) {
                        String text = "url=" + rc.url + "\n response failure code=" + code + " msg=" + message;
                        AppLog.ensureInitialized();
                        AppLog.logger.log(3, text, new Object[0]);
                    }
                    ResponseCallback failureCallback = rc.callback;
                    if (failureCallback != null) {
                        failureCallback.onFailure(code, message);
                    }
                } else if (resp.successful) {
                    if (BuildFlags.debug) {
                        Headers headers = resp.headers;
                        if (headers != null) {
                            headers.toString();
                        }
                    }

                    ResponseCallback successCallback = rc.callback;
                    if (successCallback != null) {
                        String body = resp.body;
                        StringChecks.isEmpty(body);
                        // Only a String or Object response type accepts the raw body; any other
                        // declared type is reported without parsing, e.g. a callback typed for a
                        // model class gets onFailure(1002, "Data parse exception").
                        Class rcls = (Class) successCallback.responseType;
                        if (rcls != String.class && rcls != Object.class) {
                            successCallback.onFailure(1002, "Data parse exception");
                        } else {
                            successCallback.onSuccess(body, resp.headers);
                        }
                    }
                } else {
                    if (BuildFlags.debug) {
                        String text = "url=" + rc.url + "\n response failure code=" + code + " msg=" + message;
                        AppLog.ensureInitialized();
                        AppLog.logger.log(3, text, new Object[0]);
                    }

                    ResponseCallback failureCallback = rc.callback;
                    if (failureCallback != null) {
                        failureCallback.onFailure(code, message);
                    }
                }

                return;
            }
            case 8: {
                NetworkMonitor monitor = (NetworkMonitor)this.context;
                NetworkMonitor caller = (NetworkMonitor)this.payload;
                // Unregisters the network callback passed as payload from the connectivity manager
                // of the monitor passed as context.
                monitor.connectivityManager.unregisterNetworkCallback(caller);
                break;
            }
            case 9: {
                // Notifies the menu's callback when both are present; the popup is stored in the
                // presenter only while the presenter's view has a window token, with c(0, 0,
                // false, false) called first when a() is false and f is set, and v is cleared in
                // every case.
                androidx.appcompat.widget.n_2 presenter = (androidx.appcompat.widget.n_2)this.context;
                o.l_2 menu = presenter.c;
                if (menu != null) {
                    o.j_2 menuCallback = menu.e;
                    if (menuCallback != null) {
                        menuCallback.onMenuModeChange(menu);
                    }
                }

                View menuView = (View) presenter.h;
                if (menuView != null && menuView.getWindowToken() != null) {
                    androidx.appcompat.widget.h_2 popup = (androidx.appcompat.widget.h_2) this.payload;
                    if (!popup.a()) {
                        if (popup.f != null) {
                            popup.c(0, 0, false, false);
                            presenter.t = popup;
                        }
                    } else {
                        presenter.t = popup;
                    }
                }

                presenter.v = null;
                break;
            }
            default: {
                try {
                    // The report result is left in the static Slot.result rather than returned,
                    // since run() returns nothing.
                    Slot obj = (Slot)this.context;
                    DataReportRequest rpc = (DataReportRequest)this.payload;
                    DataReportService service = (DataReportService)obj.ref;
                    Slot.result = service.reportData(rpc);
                } catch (Throwable t) {
                    // Any throwable, including a failed cast, yields a failed result whose
                    // resultCode holds a fixed prefix plus the full stack trace.
                    DataReportResult result = new DataReportResult();
                    Slot.result = result;
                    result.success = false;
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    t.printStackTrace(pw);
                    result.resultCode = "static data rpc upload error, " + sw.toString();
                    sw = new StringWriter();
                    pw = new PrintWriter(sw);
                    t.printStackTrace(pw);
                    sw.toString();
                }
            }
        }
    }

    @Override
    public String toString() {
        // For kind 0 the string is built from this class's simple name with the result callback
        // appended as a value; other kinds fall back to Object.toString.
        switch (kind) {
            case 0:
                RallyDetector me = new RallyDetector(DispatchTask.class.getSimpleName());
                Slot pro = new Slot(4);
                ((Slot) me.tail).ref = pro;
                me.tail = pro;
                pro.value = (ResultCallback) context;
                return me.toString();
            default:
                return super.toString();
        }
    }
}
