/*
 * Wraps one of many unrelated objects behind a single class, with an integer kind fixed at
 * construction and a mutable delegate that each interface method casts to the type it needs. The
 * constructors pick the delegate: an accessibility collection info, a handler on a new thread, a
 * camera quirk, a connection pool, a composition value store, a region, a depth-ordered node set,
 * a reflected field, a content-info builder, or whatever object the caller passes in. Most methods
 * only forward to that delegate, so calling one on a holder built for another kind fails with a
 * ClassCastException. The kind steers branches in construct, onFailure, onSuccess and toString,
 * while put and runAndWatch may replace the delegate itself.
 */
package app.callbacks

import actions.PendingAction
import android.content.ClipData
import android.graphics.Region
import android.media.Image
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.ContentInfo
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import androidx.recyclerview.widget.RecyclerView
import camera.QuirkRegistry
import channels.WatchChannel
import checks.Conditions
import collections.CompactEntrySet
import collections.CompactMap
import collections.EmptyFrozenMultimap
import collections.EntryChecks
import collections.FrozenCollection
import collections.FrozenCollectionBuilder
import collections.FrozenListBuilder
import collections.FrozenMapBuilder
import collections.FrozenMultimap
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.OSSLog
import com.alibaba.sdk.android.oss.model.OSSRequest
import com.alibaba.sdk.android.oss.model.OSSResult
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.alipay.sdk.app.AuthTask
import com.google.gson.JsonIOException
import completion.CompleterResolver
import completion.ResultCompleter
import concurrent.FutureResult
import upload.UploadTask
import connection.IdleConnectionPool
import construction.InstanceAllocator
import construction.ObjectFactory
import contentinfo.ContentPayload
import contentinfo.PayloadBuilder
import contentinfo.PlatformContentCalls
import events.ClientEvent
import failures.Failures
import functions.Mapper
import futures.AsyncTransform
import futures.DeferredTask
import futures.FutureUtils
import futures.ListResultFuture
import geometry.IntBounds
import jobs.UploadJob
import logging.LoggerRegistry
import nodes.DepthComparator
import nodes.DepthOrderedNodes
import nodes.UiNode
import platform.InfoHolder
import reflection.ReflectionUtil
import retain.ManagedValues
import retain.ValueStore
import snapshots.StateView
import snapshots.StateViews
import strings.StringChecks
import tasks.TaskScheduler
import text.SplitIterator
import text.SplitStrategy
import text.TextSplitter
import uifailures.UiFailures
import upload.JobReportTask
import upload.ReportTask
import upload.UploadSession
import uploadclient.UploadClient
import uploadmodel.Credentials
import uploadmodel.FileEntry
import watch.WatchManager
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.nio.ByteBuffer
import java.util.AbstractCollection
import java.util.EnumMap

/**
 * Shared holder whose behaviour depends on [kind]; each kind wraps a different [delegate].
 */
class ValueHolder : PlaneSource, SplitStrategy, AsyncTransform, CompleterResolver,
    OSSCompletedCallback<OSSRequest, OSSResult>, PayloadBuilder, PendingAction, ObjectFactory, ValueStore,
    androidx.appcompat.app.z_2, androidx.appcompat.widget.s_2, androidx.recyclerview.widget.F0_2 {
    /**
     * Set once by a constructor. construct branches on 18 and 19, the upload callbacks on 7
     * against everything else, and toString on 17. Every other method ignores it and relies on the
     * delegate's runtime type.
     */
    val kind: Int
    /**
     * Nullable and mutable: the kind-and-flag constructor leaves it null, put creates a map here
     * on first use, and runAndWatch may swap in a new manager.
     */
    var delegate: Any? = null

    companion object{
        @JvmField
        var instance:ValueHolder?=null

        /**
         * Obtains a platform CollectionInfo with the four values as given and stores it under kind
         * 11; none of the kind-driven branches here treat 11 specially.
         */
        @JvmStatic
        fun obtainCollectionInfo(rowCount: Int, columnCount: Int, hierarchical: Boolean, selectionMode: Int) =
            ValueHolder(AccessibilityNodeInfo.CollectionInfo.obtain(rowCount, columnCount, hierarchical, selectionMode), 11)

    }
    /**
     * Records only the kind and leaves delegate null, which is the state that put and
     * buildMultimap expect before the first entry.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }
    constructor(delegate: Any?, kind: Int) {
        this.kind = kind
        this.delegate = delegate
    }
    /**
     * Starts a new HandlerThread with the given name and keeps only a Handler on its looper.
     * Runnables passed to post therefore run on that thread one after another, in posting order;
     * the thread itself is not stored.
     */
    constructor(name: String) {
        this.kind = 13
        val handlerThread = HandlerThread(name).apply { start() }
        this.delegate = Handler(handlerThread.looper)
    }
    /**
     * The registry lookup may yield null when the quirk is absent, and the nullable cast keeps
     * that null in delegate instead of failing.
     */
    constructor(action: QuirkRegistry) {
        this.kind = 14
        this.delegate = action.get(IncorrectJpegMetadataQuirk::class.java) as IncorrectJpegMetadataQuirk?
    }
    /**
     * Creates a connection pool on the shared TaskScheduler instance with the given keep-alive
     * value and tags it as kind 9.
     */
    constructor(keepAlive: Long) {
        this.kind = 9
        delegate = IdleConnectionPool(TaskScheduler.INSTANCE, keepAlive)
    }
    /**
     * Kind 21 builds and enters a value store, kind 23 an empty Region, and every other kind, 17
     * included, a node set ordered by DepthComparator.
     */
    constructor(kind: Int) {
        this.kind = kind
        when(kind){
            21 -> {
                val state = ManagedValues()
                delegate = state
                // A store already marked finished is left as is. Otherwise a second entry is
                // reported through Failures.raise before onEnter runs, and entered is set only
                // after onEnter returns, so a throwing onEnter leaves the store not entered.
                if (!state.finished) {
                    if (state.entered) {
                        Failures.raise("ManagedValuesStore tried to enter composition twice. Did you attempt to install the same store multiple times or into two compositions?")
                    }
                    state.onEnter()
                    state.entered = true
                }
            }
            23 -> delegate = Region()
            else -> delegate = DepthOrderedNodes(DepthComparator.INSTANCE)
        }
    }
    /**
     * Kind 4 wraps a reflected field. setAccessible(true) is applied once here, so this Field
     * object skips Java access checks on later reads and writes.
     */
    constructor(field: Field) {
        this.kind = 4
        this.delegate = field
        field.setAccessible(true)
    }

    /**
     * Starts a ContentInfo builder from the clip and flags. The setters below and build all cast
     * delegate back to ContentInfo.Builder, so they only work on a kind-10 holder.
     */
    constructor(cd: ClipData?, flags: Int) {
        this.kind = 10
        this.delegate = PlatformContentCalls.newBuilder(cd, flags)
    }

    /**
     * The delegate must be an AuthTask; it is handed to AuthTask.a.
     */
    override fun execute() {
        AuthTask.a(this.delegate as AuthTask)
    }

    override fun setExtras(i1: Bundle?) {
        PlatformContentCalls.setExtras(this.delegate as ContentInfo.Builder, i1)
    }

    /**
     * The mapper runs right away on the caller's thread and its result is wrapped in an
     * already-completed future. An exception from map therefore reaches the caller directly
     * instead of being held in the returned future.
     */
    override fun apply(obj: Any?): FutureResult =
        FutureUtils.immediateFuture((this.delegate as Mapper).map(obj))

    /**
     * The completer may be attached only once: a second call finds resultCompleter already set and
     * fails the state check before anything is overwritten. The returned label embeds this
     * holder's toString, which for kinds other than 17 is the default class name and hash.
     */
    override fun attachCompleter(completer: ResultCompleter): Any? {
        val value = this.delegate as ListResultFuture
        Conditions.checkState("The result can only set once!", value.resultCompleter == null)
        value.resultCompleter = completer
        return "ListFuture[" + this + "]"
    }

    /**
     * Gives the top edge including the child's top margin; for example, a decorated top of 120
     * with a margin of 8 gives 112. The view must carry RecyclerView.LayoutParams.
     */
    override fun b(view: View): Int {
        return (this.delegate as RecyclerView.LayoutManager).getDecoratedTop(view) - (view.layoutParams as RecyclerView.LayoutParams).topMargin
    }

    override fun build(): ContentPayload =
        ContentPayload(InfoHolder((this.delegate as ContentInfo.Builder).build()))

    /**
     * Top padding of the wrapped layout manager, which is where the usable area starts.
     */
    override fun c(): Int = (this.delegate as RecyclerView.LayoutManager).paddingTop

    override fun setLinkUri(uri: Uri?) {
        PlatformContentCalls.setLinkUri(this.delegate as ContentInfo.Builder, uri)
    }

    /**
     * Each call returns a fresh iterator over the whole sequence, starting at offset 0 and using
     * this holder as the split strategy.
     */
    override fun iterator(v: TextSplitter, sequence: CharSequence): Iterator<*> =
        SplitIterator(this, v, sequence, 0)

    override fun setFlags(i1: Int) {
        PlatformContentCalls.setFlags(this.delegate as ContentInfo.Builder, i1)
    }

    /**
     * End of the usable area, computed as height minus bottom padding; for example, 1000 - 24
     * gives 976.
     */
    override fun g(): Int {
        val value = this.delegate as RecyclerView.LayoutManager
        val bottom = value.height
        val paddingBottom = value.paddingBottom
        return bottom - paddingBottom
    }

    /**
     * Returns null when no child exists at that index.
     */
    override fun h(index: Int): View? =
        (this.delegate as RecyclerView.LayoutManager).getChildAt(index)

    /**
     * Gives the bottom edge including the bottom margin, mirroring b; for example, a decorated
     * bottom of 300 plus a margin of 8 gives 308.
     */
    override fun i(view: View): Int =
        (this.delegate as RecyclerView.LayoutManager).getDecoratedBottom(view) + (view.layoutParams as RecyclerView.LayoutParams).bottomMargin

    /**
     * The three plane accessors require an Image.Plane delegate and read it live, so they must not
     * be used after the owning Image is closed.
     */
    override fun buffer(): ByteBuffer =
        (this.delegate as Image.Plane).buffer

    override fun rowStride(): Int =
        (this.delegate as Image.Plane).rowStride

    override fun pixelStride(): Int =
        (this.delegate as Image.Plane).pixelStride

    /**
     * Only attached nodes may enter the set. An unattached one is reported through
     * UiFailures.raise before the add is attempted.
     */
    fun add(node: UiNode){
        if (!node.isAttached()){
            UiFailures.raise("DepthSortedSet.add called on an unattached node")
        }

        (delegate as DepthOrderedNodes).add(node)
    }

    /**
     * Kind 18 asks InstanceAllocator for an instance of the stored class and wraps any failure
     * with a hint. Kind 19 builds an empty EnumMap from a parameterized type. Any other kind
     * invokes a stored no-argument Constructor.
     */
    @Suppress("UNCHECKED_CAST")
    override fun construct(): Any? {
        when(kind){
            18 -> {
                val type = delegate as Class<*>
                try {
                    return InstanceAllocator.INSTANCE.newInstance(type)
                } catch (e: Exception) {
                    throw RuntimeException("Unable to create instance of $type. Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.", e)
                }
            }
            19 -> {
                val type = delegate as Type
                // The type must be parameterized, as in EnumMap<K, V>, and its first argument must
                // be a plain Class. A raw EnumMap or a wildcard key fails with JsonIOException.
                if (type !is ParameterizedType) {
                    throw JsonIOException("Invalid EnumMap type: $type")
                }
                val elementType = type.actualTypeArguments[0]
                if (elementType !is Class<*>) {
                    throw JsonIOException("Invalid EnumMap type: $type")
                }
                // Only the runtime key class matters; the type argument is erased.
                return EnumMap<Thread.State, Any?>(elementType as Class<Thread.State>) as Any?
            }
            else -> {
                var constructor = delegate as Constructor<*>
                try {
                    return constructor.newInstance() as Any?
                } catch (e: InstantiationException) {
                    throw RuntimeException("Failed to invoke constructor '" + ReflectionUtil.describeConstructor(constructor) + "' with no args", e)
                } catch (e: InvocationTargetException) {
                    throw RuntimeException("Failed to invoke constructor '" + ReflectionUtil.describeConstructor(constructor) + "' with no args", e.cause)
                } catch (e: IllegalAccessException) {
                    throw RuntimeException("Unexpected IllegalAccessException occurred (Gson "+ "2.10.1" + "). " + "Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", e)
                }
            }

        }
    }

    /**
     * Freezes the map that put fills. A null or empty map yields the shared empty multimap.
     * Otherwise each key's builder is built into a list and the value counts are summed; for
     * example, key a with 2 values and key b with 3 give a multimap of size 5.
     */
    @Suppress("UNCHECKED_CAST")
    fun buildMultimap(): FrozenMultimap {
        val headerMap = this.delegate as CompactMap?
        return if (headerMap == null) EmptyFrozenMultimap.INSTANCE else {
            val entrySet = headerMap.entries
            if ((entrySet as AbstractCollection<*>).isEmpty()) {
                EmptyFrozenMultimap.INSTANCE
            } else {
                // The capacity comes from the number of keys, not the number of values.
                val builder = FrozenMapBuilder((entrySet as CompactEntrySet).map.size)
                var size = 0
                for (entry in entrySet as Iterable<Map.Entry<*, *>>) {
                    val key: Any? = entry.key
                    val listBuilder = (entry.value as FrozenListBuilder).build()
                    builder.put(key, listBuilder)
                    size += listBuilder.size
                }
                FrozenMultimap(builder.build(true), size)
            }
        }
    }

    /**
     * Only feature id 0 gets a panel view, which is a new, empty View on the context reached
     * through the delegate; any other id returns null.
     */
    override fun onCreatePanelView(featureId: Int): View? {
        return if(featureId == 0) View((this.delegate as androidx.appcompat.app.Y_2).a_5.a_5.context) else null
    }

    /**
     * Kind 7 handles an UploadJob and every other kind an UploadSession, with the same steps. A
     * cancelled client request sets file status 7 unless the status is already 5. Any other client
     * error sets status 4, reports the failure to the client and posts two report tasks. A service
     * error either marks the token expired or reports the failure, then posts two report tasks.
     * When both exceptions are null, nothing happens.
     */
    override fun onFailure(request: OSSRequest?, clientException: ClientException?, serviceException: ServiceException?) {
        when(kind){
            7 -> {
                val state = this.delegate as UploadJob
                if (clientException != null) {
                    // Cancellation is recognised here only by this exact message text. Any other
                    // message, even one about a cancel, is treated as a failure.
                    if (clientException.message!! == "multipart cancel\n[ErrorMessage]: multipart cancel\n[ErrorMessage]: com.alibaba.sdk.android.oss.ClientException: multipart cancel\n[ErrorMessage]: multipart cancel") {
                        val fileEntry = state.fileEntry as FileEntry
                        if (fileEntry.status != 5) {
                            fileEntry.status = 7
                        }
                    } else {
                        OSSLog.logDebug("[OSSUploader] - onFailure..." + clientException.message)
                        (state.fileEntry as FileEntry).status = 4
                        (state.client as UploadClient).reportFailure("ClientException", clientException.toString())
                        val message = clientException.toString()
                        // Each report is posted only when a logger is registered under the
                        // UploadClient class name. The two tasks differ only in their last
                        // argument, 0 then 1.
                        val element = LoggerRegistry.find(UploadClient::class.java.name)
                        if (element != null) {
                            element.executor.post(JobReportTask(state, "ClientException", message, element, 0))
                        }
                        val message2 = clientException.toString()
                        val element2 = LoggerRegistry.find(UploadClient::class.java.name)
                        if (element2 != null) {
                            element2.executor.post(JobReportTask(state, "ClientException", message2, element2, 1))
                        }
                    }
                } else if (serviceException != null) {
                    // A 403 with a non-empty security token is read as an expired token. Instead
                    // of a failure callback, the client status becomes 5 and a ClientEvent with
                    // code 2 is posted to its handler.
                    if (serviceException.statusCode == 403 && !StringChecks.isEmpty((state.credentials as Credentials).securityToken)) {
                        val client = state.client as UploadClient
                        OSSLog.logDebug("[VODUploadClientImpl] - onUploadTokenExpired")
                        client.status = 5
                        client.handler.post(ClientEvent(client, 2))
                    } else {
                        OSSLog.logDebug("[OSSUploader] - onFailure..." + serviceException.errorCode + serviceException.message)
                        (state.client as UploadClient).reportFailure(serviceException.errorCode, serviceException.message)
                    }
                    // Both service-error reports are posted whichever branch ran above. Their last
                    // arguments come 1 before 0, the reverse of the client-error order.
                    val errorCode = serviceException.errorCode
                    val message3 = serviceException.toString()
                    val element3 = LoggerRegistry.find(UploadClient::class.java.name)
                    if (element3 != null) {
                        element3.executor.post(JobReportTask(state, errorCode, message3, element3, 1))
                    }
                    val errorCode2 = serviceException.errorCode
                    val message4 = serviceException.toString()
                    val element4 = LoggerRegistry.find(UploadClient::class.java.name)
                    if (element4 != null) {
                        element4.executor.post(JobReportTask(state, errorCode2, message4, element4, 0))
                    }
                }
            }
            else ->{
                OSSLog.logDebug("[OSSUploader] - onFailure Enter")
                val state = this.delegate as UploadSession
                if (clientException != null) {
                    OSSLog.logDebug("[OSSUploader] - onFailure ClientException")
                    // This branch detects cancellation with isCanceledException rather than by
                    // comparing the message.
                    if (clientException.isCanceledException()) {
                        OSSLog.logDebug("[OSSUploader] - onFailure ClientException isCanceledException")
                        val fileEntry = state.fileEntry
                        if (fileEntry.status != 5) {
                            fileEntry.status = 7
                        }
                    } else {
                        OSSLog.logDebug("[OSSUploader] - onFailure..." + clientException.message)
                        state.fileEntry.status = 4
                        state.client.reportFailure("ClientException", clientException.toString())
                        val message = clientException.toString()
                        val element5 = LoggerRegistry.find(UploadClient::class.java.name)
                        if (element5 != null) {
                            element5.executor.post(ReportTask(state, "ClientException", message, element5, 0))
                        }
                        val message2 = clientException.toString()
                        val element6 = LoggerRegistry.find(UploadClient::class.java.name)
                        if (element6 != null) {
                            element6.executor.post(ReportTask(state, "ClientException", message2, element6, 1))
                        }
                    }
                } else if (serviceException != null) {
                    OSSLog.logDebug("[OSSUploader] - onFailure ServiceException " + serviceException.statusCode)
                    // The token and secret are logged only as presence, either "***" or "null".
                    if (state.credentials != null) {
                        OSSLog.logDebug("[OSSUploader] - onFailure ServiceException token" + (if (state.credentials.securityToken != null) "***" else "null"))
                        OSSLog.logDebug("[OSSUploader] - onFailure ServiceException id" + state.credentials.accessKeyId)
                        OSSLog.logDebug("[OSSUploader] - onFailure ServiceException secret" + (if (state.credentials.accessKeySecret != null) "***" else "null"))
                    }
                    if (serviceException.statusCode == 403 && !StringChecks.isEmpty(state.credentials.securityToken)) {
                        OSSLog.logDebug("[OSSUploader] - onFailure ServiceException onUploadTokenExpired")
                        val token = state.client
                        OSSLog.logDebug("[VODUploadClientImpl] - onUploadTokenExpired")
                        token.status = 5
                        token.handler.post(ClientEvent(token, 2))
                    } else {
                        OSSLog.logDebug("[OSSUploader] - onFailure ServiceException onUploadFailed")
                        OSSLog.logDebug("[OSSUploader] - onFailure..." + serviceException.errorCode + serviceException.message)
                        state.client.reportFailure(serviceException.errorCode, serviceException.message)
                    }

                    OSSLog.logDebug("[OSSUploader] - onFailure ServiceException Done")
                    val errorCode3 = serviceException.errorCode
                    val message5 = serviceException.toString()
                    val element7 = LoggerRegistry.find(UploadClient::class.java.name)
                    if (element7 != null) {
                        element7.executor.post(ReportTask(state, errorCode3, message5, element7, 1))
                    }
                    val errorCode4 = serviceException.errorCode
                    val message6 = serviceException.toString()
                    val element8 = LoggerRegistry.find(UploadClient::class.java.name)
                    if (element8 != null) {
                        element8.executor.post(ReportTask(state, errorCode4, message6, element8, 0))
                    }
                }
            }
        }

    }

    /**
     * On success, both kinds write status 3 and notify the callback with the current file and
     * result. When both records and a current file exist, the file's path is dropped from records.
     * The client then finishes the current file, and a follow-up task with code 6 is posted.
     */
    override fun onSuccess(request: OSSRequest?, result: OSSResult?) {
        when(kind){
            7 -> {
                val putResult = result as PutObjectResult?
                val state = this.delegate as UploadJob
                (state.fileEntry as FileEntry).status = 3
                val token = state.client as UploadClient
                val callback = token.callback
                callback?.onUploadSucceed(token.currentFile, token.uploadResult)
                val records = token.records
                if (records != null) {
                    val file = token.currentFile
                    if (file != null) {
                        records.remove(file.path)
                    }
                }
                token.onCurrentFinished()
                val element = LoggerRegistry.find(UploadClient::class.java.name)
                if (element != null) {
                    element.executor.post(
                        DeferredTask(
                            6,
                            state,
                            element,
                            false
                        )
                    )
                }
                OSSLog.logDebug("PutObject", "UploadSuccess")
                // Kind 7 requires the result to be a PutObjectResult. Its ETag and request id are
                // logged only after the client has already moved on.
                OSSLog.logDebug("ETag", putResult!!.eTag)
                OSSLog.logDebug("RequestId", putResult.requestId)
            }
            else ->{
                val state = this.delegate as UploadSession
                state.task.isCompleted()
                state.fileEntry.status = 3
                val token = state.client
                val callback = token.callback
                callback?.onUploadSucceed(token.currentFile, token.uploadResult)
                val records = token.records
                if (records != null) {
                    val file = token.currentFile
                    if (file != null) {
                        records.remove(file.path)
                    }
                }
                token.onCurrentFinished()
                val element = LoggerRegistry.find(UploadClient::class.java.name)
                if (element != null) {
                    element.executor.post(
                        UploadTask(
                            6,
                            state,
                            element,
                            false
                        )
                    )
                }
            }
        }
    }

    /**
     * Needs a kind-13 holder; the runnable runs later on that holder's own thread.
     */
    fun post(runnable: Runnable){
        (delegate as Handler).post(runnable)
    }

    /**
     * A not-found video error with records present drops the current file's record and continues
     * the queue, with no failure callback or status change. Any other error, or a null records,
     * sets status 7 and calls onUploadFailed.
     */
    fun onUploadError(token: String?, msg: String?){
        val notFound = "InvalidVideo.NotFound" == token
        val client = delegate as UploadClient
        if (notFound) {
            val records = client.records
            if (records != null) {
                records.remove(client.currentFile.path)
                client.continueQueue()
                return
            }
        }
        client.status = 7
        client.callback.onUploadFailed(client.currentFile, token, msg)
    }

    /**
     * Both key and value must pass the null check. The map and each key's builder are created
     * lazily, the builder with capacity 4. For example, put(a, 1) then put(a, 2) leaves one
     * builder holding 1 and 2, which buildMultimap later freezes into a size of 2.
     */
    fun put(key: Any?, value: Any?){
        EntryChecks.checkNotNull(key, value)
        var multimap = this.delegate as CompactMap?
        if (multimap == null) {
            multimap = CompactMap.create()
            this.delegate = multimap
        }
        var collection = multimap.get(key) as FrozenCollectionBuilder?
        if (collection == null) {
            collection = FrozenCollection.builderWithCapacity(4)
            var current = this.delegate as CompactMap?
            if (current == null) {
                current = CompactMap.create()
                this.delegate = current
            }
            current.put(key, collection)
        }
        collection.add(value)
    }

    /**
     * Returns whatever the node set reports for the removal. As in add, an unattached node is
     * reported first.
     */
    fun remove(node: UiNode): Boolean {
        if (!node.isAttached()) {
            UiFailures.raise("DepthSortedSet.remove called on an unattached node")
        }
        return (delegate as DepthOrderedNodes).remove(node)
    }

    /**
     * Only kind 17 shows the node set's contents; every other kind prints the default object form.
     */
    override fun toString(): String {
        return when(kind){
            17 -> (delegate as DepthOrderedNodes).toString()
            else -> super.toString()
        }
    }

    /**
     * Runs [content] while reads are observed for [key]. A manager that is bound to another
     * channel is first replaced by one that keeps watching everything it already tracked.
     */
    fun runAndWatch(key: WatchChannel, content: androidx.media3.ui.compose.lifecycle.c_2): Any? {
        // A null delegate is the disposed state, and it is reported through o0_2.b before anything
        // else runs.
        if (delegate as WatchManager? == null) {
            androidx.compose.runtime.o0_2.b("Called runAndWatch on a manager that has been disposed of")
        }
        val tag = delegate as WatchManager?
        if (tag is androidx.compose.runtime.H0_2) {
            val lastKey = tag.f
            if (lastKey != null && lastKey != key) {
                val buffer = androidx.compose.runtime.b0_2()
                val lastManager = tag.f
                if (lastManager == null) {
                    androidx.compose.runtime.o0_2.b("promote must only be called when a manager is managing subscriptions for one channel and needs to start managing them for a second");
                }
                // When d is null, the single element in b is paired with tag.f. Otherwise every
                // element of the set in d is paired with tag.f.
                val keys = tag.d
                val subscriptions = buffer.c
                if (keys == null) {
                    val single = tag.b!!
                    subscriptions.add(androidx.compose.runtime.Y_2(single, lastManager))
                } else {
                    // Walk the occupied slots of the set, eight metadata bytes per group.
                    val elements = keys.b
                    val metadata = keys.a_5
                    val lastIndex = metadata.size - 2
                    if (lastIndex >= 0) {
                        var i = 0
                        while (true) {
                            var slot = metadata[i]
                            // A group is skipped when every one of its bytes has the top bit set
                            // and the bit below it clear. Otherwise its bytes are scanned from the
                            // low end, one byte per slot.
                            if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                                // count is 8 for every group before lastIndex and 7 for the group
                                // at lastIndex, because (i - lastIndex).inv() is negative only
                                // when i equals lastIndex. For example, i = 2 with lastIndex = 2
                                // gives -1 ushr 31 = 1, so count is 7.
                                val count = 8 - ((i - lastIndex).inv() ushr 31)
                                for (j in 0 until count) {
                                    // A byte below 128 marks a filled slot, whose element sits at
                                    // index i * 8 + j.
                                    if ((slot and 0xffL) < 128L) {
                                        val element = elements[(i shl 3) + j]
                                        subscriptions.add(androidx.compose.runtime.Y_2(element, lastManager))
                                    }
                                    slot = slot shr 8
                                }
                                // A short group can only be the one at lastIndex, so the walk
                                // stops there.
                                if (count != 8) {
                                    break
                                }
                            }
                            if (i == lastIndex) {
                                break
                            }
                            i++
                        }
                    }
                }
                // The new buffer replaces the old manager in delegate only after every pair has
                // been copied into it.
                buffer.d()
                tag.e()
                delegate = buffer
            }
        }
        val manager = (delegate as WatchManager?)!!
        // The observer for the key drives a nested state view taken from the current one, and
        // content runs inside that view.
        val observer = manager.observerFor(key)
        val composition = StateViews.current().takeNested(observer)
        manager.c(key)
        // enter returns the previous view, which the inner finally restores even when content
        // throws. The outer finally then disposes the nested view. manager.end runs only when
        // content returns normally, and content's result is passed back unchanged.
        val obj = try {
            val previous = composition.enter()
            try {
                content.invoke()
            } finally {
                StateView.restore(previous)
            }
        } finally {
            composition.dispose()
        }
        manager.end()
        return obj
    }

    /**
     * Sets the wrapped region to the given bounds.
     */
    fun setRect(rect: IntBounds) {
        (delegate as Region).set(
            rect.left,
            rect.top,
            rect.right,
            rect.bottom
        )
    }
}
