/*
 * Declares the server endpoints as a Retrofit interface. Retrofit.create supplies the
 * implementation, and each method only builds a Call, so nothing is sent until the caller executes
 * or enqueues it. Relative paths resolve against the base URL set in RetrofitClient, and JSON
 * bodies go through its Gson converter. Every response is wrapped in BaseResult, whose type
 * argument is the payload, with Void where none is expected. File uploads use multipart parts.
 */
package com.lanreto.ralvovel.api;

import com.lanreto.ralvovel.api.req.AiAnalysisVideoReq;
import com.lanreto.ralvovel.api.req.BindRecommendReq;
import com.lanreto.ralvovel.api.req.CreateOrderReq;
import com.lanreto.ralvovel.api.req.EventLog;
import com.lanreto.ralvovel.api.req.GameEventInfoAddReq;
import com.lanreto.ralvovel.api.req.GameEventInfoDeleteReq;
import com.lanreto.ralvovel.api.req.InitVideo4ClientReq;
import com.lanreto.ralvovel.api.req.LoginRequest;
import com.lanreto.ralvovel.api.req.ModelDownloadReq;
import com.lanreto.ralvovel.api.req.OpsFeedbackHandleReq;
import com.lanreto.ralvovel.api.req.PreCheckExistsVideoReq;
import com.lanreto.ralvovel.api.req.PreUploadReq;
import com.lanreto.ralvovel.api.req.RallyUploadReq;
import com.lanreto.ralvovel.api.req.SummaryVideoCreateOrUpdateReq;
import com.lanreto.ralvovel.api.req.UpdateCoverReq;
import com.lanreto.ralvovel.api.req.UpdateUserProfileReq;
import com.lanreto.ralvovel.api.req.UpdateVideoBasicReq;
import com.lanreto.ralvovel.api.req.UpdateVideoUriReq;
import com.lanreto.ralvovel.api.req.UserKeyReq;
import com.lanreto.ralvovel.api.req.VideoFeedbackReq;
import com.lanreto.ralvovel.api.resp.AdsResp;
import com.lanreto.ralvovel.api.resp.AudioRallyResult;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.EncryptedModelPackage;
import com.lanreto.ralvovel.api.resp.GameEventInfoResp;
import com.lanreto.ralvovel.api.resp.GameRallyResp;
import com.lanreto.ralvovel.api.resp.InitVideo4ClientResp;
import com.lanreto.ralvovel.api.resp.MemberPrivilegeDetailResp;
import com.lanreto.ralvovel.api.resp.MemberResp;
import com.lanreto.ralvovel.api.resp.OpsFeedbackResp;
import com.lanreto.ralvovel.api.resp.OpsPaymentResp;
import com.lanreto.ralvovel.api.resp.OpsStatisticsResp;
import com.lanreto.ralvovel.api.resp.OrderCreateResp;
import com.lanreto.ralvovel.api.resp.OrderResp;
import com.lanreto.ralvovel.api.resp.PageResult;
import com.lanreto.ralvovel.api.resp.PreUploadResp;
import com.lanreto.ralvovel.api.resp.PriceCalculationResult;
import com.lanreto.ralvovel.api.resp.RecommendDataResp;
import com.lanreto.ralvovel.api.resp.ShareResp;
import com.lanreto.ralvovel.api.resp.Tuple2;
import com.lanreto.ralvovel.api.resp.UserProfileResp;
import com.lanreto.ralvovel.api.resp.UserRecommendDetailResp;
import com.lanreto.ralvovel.api.resp.VideoResp;
import com.lanreto.ralvovel.bo.SmartHighlightClipData;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ServerApi {
    /**
     * The request object is sent as the JSON body, and the profile arrives inside the BaseResult
     * envelope.
     */
    @POST("user/login")
    Call<BaseResult<UserProfileResp>> login(@Body LoginRequest request);

    @POST("user/keys/upload")
    Call<BaseResult<Boolean>> uploadUserPublicKey(@Body UserKeyReq userKey);

    /**
     * Sends a JSON PreUploadReq and gets a PreUploadResp; no file bytes travel in this call.
     */
    @POST("video/upload/pre")
    Call<BaseResult<PreUploadResp>> uploadVideo(@Body PreUploadReq preUploadReq);

    /**
     * videoId is a named text part. The file Part carries its own name, as
     * MultipartBody.Part.createFormData builds it, because Retrofit rejects a name in the
     * annotation for that type.
     */
    @Multipart
    @POST("video/point/upload")
    Call<BaseResult<List<Integer[]>>> uploadPointFile(
            @Part("videoId") RequestBody videoId,
            @Part MultipartBody.Part file
    );
    @GET("user/recommend/list/yearly")
    Call<BaseResult<List<UserRecommendDetailResp>>> getRecommendList();

    /**
     * Page 2 with 20 per page yields video/list?page=2&pageSize=20 under the base path.
     */
    @GET("video/list")
    Call<BaseResult<PageResult<VideoResp>>> getVideoRecords(@Query("page") int page, @Query("pageSize") int pageSize);

    @GET("video/detail")
    Call<BaseResult<VideoResp>> getVideoDetail(@Query("videoId") String videoId);

    /**
     * The videoId value replaces the path segment and is percent-encoded, so an id with a slash
     * stays one segment.
     */
    @POST("video/delete/{videoId}")
    Call<BaseResult<Boolean>> deleteVideo(@Path("videoId") String videoId);

    /**
     * The boolean is sent as the text true or false.
     */
    @GET("video/event/list")
    Call<BaseResult<List<GameEventInfoResp>>> videoEventList(@Query("videoId") String videoId, @Query("merge") boolean merge);

    @POST("video/rally/modify")
    Call<BaseResult<Boolean>> modifyRally(@Body GameRallyResp gameRallyResp);

    /**
     * Void as the payload type means only the BaseResult envelope is read.
     */
    @POST("video/event/add")
    Call<BaseResult<Void>> addEvent(@Body GameEventInfoAddReq addEventReq);

    @POST("video/event/delete")
    Call<BaseResult<Void>> deleteEvent(@Body GameEventInfoDeleteReq deleteEventReq);

    @Multipart
    @POST("audio/upload")
    Call<BaseResult<String>> uploadAudio(
            @Part("videoId") RequestBody videoId,
            @Part MultipartBody.Part file
    );
    /**
     * Each call carries a single chunk; its index and the total count are separate text parts that
     * the caller builds as RequestBody values.
     */
    @Multipart
    @POST("audio/upload-chunk")
    Call<BaseResult<String>> uploadAudioChunk(
            @Part("videoId") RequestBody videoId,
            @Part("chunkIndex") RequestBody chunkIndex,
            @Part("totalChunks") RequestBody totalChunks,
            @Part MultipartBody.Part file
    );
    /**
     * A null model is left out of the query string, since Retrofit omits null query values.
     */
    @GET("audio/rally")
    Call<BaseResult<AudioRallyResult>> getRally(@Query("model") Integer model, @Query("taskId") String taskId);

    @POST("video/init/for-client")
    Call<BaseResult<InitVideo4ClientResp>> initVideoForClient(@Body InitVideo4ClientReq req);


    @Multipart
    @POST("upload/tmp/video")
    Call<BaseResult<Tuple2<String,String>>> uploadTmpVideo(@Part("videoId") RequestBody videoId, @Part MultipartBody.Part file);

    @GET("video/desc/clear")
    Call<BaseResult<Void>> clearVideoDesc(@Query("videoId") String videoId);

    @GET("user/profile")
    Call<BaseResult<UserProfileResp>> getUser();

    /**
     * Both methods post to the same path. With Object as the declared type, Gson serializes the
     * body by its runtime class, while the next method fixes the body type.
     */
    @POST("user/profile/update")
    Call<BaseResult<UserProfileResp>> updateProfile(@Body Object obj);
    @POST("user/profile/update")
    Call<BaseResult<UserProfileResp>> updateUserProfile(@Body UpdateUserProfileReq obj);

    @GET("video/share/info")
    Call<BaseResult<List<ShareResp>>> getShareInfo();

    @POST("video/cover/update")
    Call<BaseResult<Boolean>> updateVideoCover(@Body UpdateCoverReq obj);

    @POST("video/update/basic")
    Call<BaseResult<Boolean>> updateVideo(@Body UpdateVideoBasicReq obj);

    /**
     * The Java parameter originalVideo is sent under the query name od.
     */
    @GET("video/remote/playurl")
    Call<BaseResult<String>> getRemoteVideoUrl(@Query("videoId") String videoId,@Query("od") boolean originalVideo);

    /**
     * groupName is a text part beside the file, and the reply pairs two strings in a Tuple2.
     */
    @Multipart
    @POST("upload/img")
    Call<BaseResult<Tuple2<String,String>>> uploadImg(@Part("groupName") RequestBody groupName, @Part MultipartBody.Part file);

    @GET("video/desc")
    Call<BaseResult<String>> getVideoDesc(@Query("videoId") String videoId);

    /**
     * The device text part and the file travel in one multipart request; logCrashFeedback below
     * uses the same shape on its own path.
     */
    @Multipart
    @POST("log/feedback")
    Call<BaseResult<String>> logFeedback(@Part("device") RequestBody content, @Part MultipartBody.Part file);

    @GET("user/recommend/data")
    Call<BaseResult<RecommendDataResp>> getRecommendData();

    @POST("video/rally/upload")
    Call<BaseResult<GameRallyResp>> uploadRally(@Body RallyUploadReq req);

    @GET("ads")
    Call<BaseResult<List<AdsResp>>> ads(@Query("type") String type);

    @POST("video/summary-video/upsert")
    Call<BaseResult<InitVideo4ClientResp>> createOrModifySummaryVideo(@Body SummaryVideoCreateOrUpdateReq req);

    /**
     * Each null filter is omitted, so a call with only page 1 and pageSize 10 produces
     * order/list?page=1&pageSize=10.
     */
    @GET("order/list")
    Call<BaseResult<PageResult<OrderResp>>> getOrderList(@Query("page") int page, @Query("pageSize") int pageSize,
                                                          @Query("orderId") String orderId,
                                                          @Query("orderName") String orderName,
                                                          @Query("status") String status,
                                                          @Query("productId") String productId,
                                                          @Query("productType") String productType,
                                                          @Query("payType") String payType);

    /**
     * This POST sends no body or parameters, as do logout and cancelAccount.
     */
    @POST("user/delete")
    Call<BaseResult<Boolean>> deleteUser();

    @POST("user/logout")
    Call<BaseResult<Boolean>> logout();

    @POST("video/feedback/submit")
    Call<BaseResult<String>> submitFeedback(@Body VideoFeedbackReq req);

    @GET("video/smart/highlight")
    Call<BaseResult<SmartHighlightClipData>> getSmartHighlight(@Query("videoId") String videoId);

    @POST("video/uri/update")
    Call<BaseResult<Boolean>> updateVideoUri(@Body UpdateVideoUriReq req);

    @GET("member/detail")
    Call<BaseResult<MemberResp>> getMemberDetail();

    @GET("product/vip/list")
    Call<BaseResult<List<PriceCalculationResult>>> getVipProducts();
    /**
     * The request is a JSON body and the reply an EncryptedModelPackage inside BaseResult; no
     * decryption happens at this layer.
     */
    @POST("model/download")
    Call<BaseResult<EncryptedModelPackage>> downloadModel(@Body ModelDownloadReq req);

    /**
     * The parameter t is sent as keyName; getResource below sends its t as type.
     */
    @GET("user/keys/get")
    Call<BaseResult<String>> getKey(@Query("keyName")String t);

    @GET("resources")
    Call<BaseResult<String>> getResource(@Query("type")String t);

    @POST("user/bind/recommend")
    Call<BaseResult<String>> bindRecommend(@Body BindRecommendReq req);

    @GET("ops/statistics/overview")
    Call<BaseResult<OpsStatisticsResp>> getOpsStatistics();

    @GET("ops/statistics/feedbacks")
    Call<BaseResult<List<OpsFeedbackResp>>> getOpsFeedbacks();

    @POST("ops/statistics/feedbacks/handle")
    Call<BaseResult<Boolean>> handleOpsFeedback(@Body OpsFeedbackHandleReq req);

    /**
     * month is passed through as text, with no format check at this layer.
     */
    @GET("ops/statistics/payments")
    Call<BaseResult<List<OpsPaymentResp>>> getOpsPayments(@Query("month")String month);
    @POST("user/cancel-account")
    Call<BaseResult<Boolean>> cancelAccount();

    /**
     * Paged like getVideoRecords, with page and pageSize as required int query values.
     */
    @GET("member/privilege/list")
    Call<BaseResult<PageResult<MemberPrivilegeDetailResp>>> memberPrivilegeList(@Query("page")int page, @Query("pageSize") int pageSize);

    @Multipart
    @POST("log/feedback/crash")
    Call<BaseResult<String>> logCrashFeedback(@Part("device") RequestBody content, @Part MultipartBody.Part file);


    @POST("video/pre-check")
    Call<BaseResult<String>> preCheckVideoExists(@Body PreCheckExistsVideoReq req);


    @POST("video/summary-video/ai-analysis")
    Call<BaseResult<Void>> aiAnalysisSummaryVideo(@Body AiAnalysisVideoReq req);


    /**
     * The only DELETE here; a null id fails while Retrofit builds the request instead of reaching
     * the server.
     */
    @DELETE("video/rally/delete/{id}")
    Call<BaseResult<Boolean>> deleteRally(@Path("id") Long id);

    /**
     * The events are sent together as one JSON array.
     */
    @POST("event/log")
    Call<BaseResult<Boolean>> batchLogEvents(@Body List<EventLog> req);

    @POST("order/create")
    Call<BaseResult<OrderCreateResp>> createOrder(@Body CreateOrderReq req);

    /**
     * Takes no parameters and expects no payload; only the BaseResult envelope comes back.
     */
    @GET("ok")
    Call<BaseResult<Void>> ok();

    /**
     * LOGIN is a fixed path segment, and only the phone number is substituted.
     */
    @POST("login/sms/LOGIN/{phone}")
    Call<BaseResult<Boolean>> sendSms(@Path("phone")String phone);

}
