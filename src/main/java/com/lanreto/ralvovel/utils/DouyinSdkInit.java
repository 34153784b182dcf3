/*
 * Initializes the Douyin open SDK, but only after the user has accepted the privacy policy. init
 * reads the client key from resources and passes the application context to initWithReflection.
 * That method builds a DouYinOpenSDKConfig, copies its values into the DouYinSdkContext singleton,
 * registers host and optional module services with OpenServiceManager, and then starts the
 * tracker. The static InitState.initialized flag is the shared state: it is set only at the very
 * end, so later calls after a success skip registration and only call OpenTrackerManager.start.
 * Two factory methods at the bottom supply the log service and the host info service that go into
 * the config.
 */
package com.lanreto.ralvovel.utils;

import token.TokenSource;

import app.session.UserCache;

import holder.TokenHolder;

import state.InitState;

import appservice.AppServiceImpl;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lanreto.ralvovel.R;

import com.bytedance.sdk.open.aweme.adapter.image.picasso.PicassoOpenImageServiceImpl;
import com.bytedance.sdk.open.aweme.adapter.okhttp.OpenNetworkOkHttpServiceImpl;
import com.bytedance.sdk.open.aweme.adapter.openevent.DefaultOpenEventServiceImpl;
import com.bytedance.sdk.open.aweme.adapter.openevent.OpenTrackerIniConfig;
import com.bytedance.sdk.open.aweme.adapter.openevent.OpenTrackerManager;
import com.bytedance.sdk.open.aweme.commonbase.settings.OpenSettings;
import com.bytedance.sdk.open.aweme.core.OpenEventService;
import com.bytedance.sdk.open.aweme.core.OpenHostInfoService;
import com.bytedance.sdk.open.aweme.core.OpenHostSettingService;
import com.bytedance.sdk.open.aweme.core.OpenHostTicketService;
import com.bytedance.sdk.open.aweme.core.OpenImageService;
import com.bytedance.sdk.open.aweme.core.OpenLogService;
import com.bytedance.sdk.open.aweme.core.OpenNetworkService;
import com.bytedance.sdk.open.aweme.core.OpenOptionService;
import com.bytedance.sdk.open.aweme.core.OpenSdkTicketService;
import com.bytedance.sdk.open.aweme.core.OpenServiceManager;
import com.bytedance.sdk.open.aweme.core.impl.SystemOpenLogServiceImpl;
import com.bytedance.sdk.open.aweme.core.service.OpenDouYinAppService;
import com.bytedance.sdk.open.aweme.core.service.OpenHostMobileAuthService;
import com.bytedance.sdk.open.aweme.core.service.OpenSdkFollowService;
import com.bytedance.sdk.open.aweme.core.service.OpenSdkMobileService;
import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig;
import com.bytedance.sdk.open.aweme.init.DouYinSdkContext;
import com.bytedance.sdk.open.aweme.utils.LogUtils;

import java.lang.reflect.Method;

public final class DouyinSdkInit {
    private static final String[] PACKAGE_PREFIXES = {
            "com.bytedance.ies.ugc.aweme.opensdk.",
            "com.bytedance.ies.ugc.aweme.opensdk.api.",
            "com.bytedance.ies.ugc.aweme.opensdk.impl."
    };

    private DouyinSdkInit() {}

    /**
     * Entry point. It returns without doing anything for a null context or when privacyAgreed is
     * false, so the setup happens on a later call made after consent. Any Throwable thrown during
     * setup is logged, not propagated. InitState.initialized then stays false, and a later call
     * can retry the whole sequence.
     */
    public static void init(Context context, boolean privacyAgreed) {
        if (context == null) return;

        if (!privacyAgreed) {
            Logger.d("DouyinSdkInit", "User not agree privacy policy, skip Douyin SDK init.");
            return;
        }

        try {
            // Only the application context is passed on, so the SDK never keeps the caller's
            // Context, which may be an Activity.
            initWithReflection(context.getApplicationContext(), context.getString(R.string.douyin_client_key));
        } catch (Throwable t) {
            Logger.e("DouyinSdkInit", "Douyin SDK init failed", t);
        }
    }

    private static void initWithReflection(Context context, String clientKey) throws Exception {
        // The builder gets the log and host info services created below, OkHttp networking,
        // Picasso image loading and tracker auto-start. No event service is passed to it, which
        // matters for the default event service step further down.
        DouYinOpenSDKConfig config = new DouYinOpenSDKConfig.Builder()
                .context(context)
                .clientKey(clientKey)
                .logService(createLogService())
                .hostInfoService(createHostInfoService(context))
                .networkService(new com.bytedance.sdk.open.aweme.adapter.okhttp.OpenNetworkOkHttpServiceImpl())
                .imageService(new com.bytedance.sdk.open.aweme.adapter.image.picasso.PicassoOpenImageServiceImpl())
                .autoStartTracker(true)
                .build();

        // After a completed setup, repeat calls only restart the tracker, and the config built
        // above is discarded.
        if (InitState.initialized) {
            LogUtils.i("DouYinOpenSDKInit", "initOpenSdkConfig has init");
            OpenTrackerManager.start();
            return;
        }
        if (config == null) {
            throw new IllegalArgumentException("config不能为空");
        }

        // The SDK context is given the application context of whatever context the config holds.
        Context appContext = config.getContext().getApplicationContext();
        DouYinSdkContext.inst().setContext(appContext);
        String clientKeyFromConfig = config.getClientKey();
        // The token carries the client key, but it is published to TokenHolder only when that key
        // is non-empty. With an empty key, TokenHolder keeps whatever source it held before.
        TokenSource token = new TokenSource(3);
        token.key = clientKeyFromConfig;
        if (!TextUtils.isEmpty(clientKeyFromConfig)) {
            TokenHolder.source = token;
            DouYinSdkContext.inst().setClientKey(clientKeyFromConfig);
        }

        // These lines copy the config flags into the shared SDK context. Both ticket flags set
        // here are overwritten with true later in this method.
        DouYinSdkContext.inst().setClientKey(config.getClientKey());
        DouYinSdkContext.inst().setUseClientTicket(config.isUseClientTicket());
        DouYinSdkContext.inst().setUseAccessTicket(config.isUseSdkAccessTicket());
        DouYinSdkContext.inst().setDebug(config.isDebug());

        // The app service is registered unconditionally and first, so it is present even if a
        // later step throws before the initialized flag is set.
        OpenServiceManager.getInst().registerService(OpenDouYinAppService.class, new AppServiceImpl());

        // The system log implementation is only a fallback. Here createLogService always provides
        // a log service to the builder.
        if (config.getLogService() != null) {
            OpenServiceManager.getInst().registerService(OpenLogService.class, config.getLogService());
        } else {
            OpenServiceManager.getInst().registerService(OpenLogService.class, new SystemOpenLogServiceImpl());
        }

        // Each host service from here on is registered only when the config supplies it. Absent
        // ones are left unregistered, and no error is logged for them.
        if (config.getHostInfoService() != null) {
            OpenServiceManager.getInst().registerService(OpenHostInfoService.class, config.getHostInfoService());
            LogUtils.d("DouYinOpenSDKInit", "registerService=" + "OpenHostInfoService");
        }

        if (config.getNetworkService() != null) {
            OpenServiceManager.getInst().registerService(OpenNetworkService.class, config.getNetworkService());
            LogUtils.d("DouYinOpenSDKInit", "registerService=" + "OpenNetworkService");
        }

        if (config.getEventService() != null) {
            OpenServiceManager.getInst().registerService(OpenEventService.class, config.getEventService());
            LogUtils.d("DouYinOpenSDKInit", "registerService=" + "OpenEventService");
        }

        if (config.getImageService() != null) {
            OpenServiceManager.getInst().registerService(OpenImageService.class, config.getImageService());
            LogUtils.d("DouYinOpenSDKInit", "registerService=" + "OpenImageService");
        }

        if (config.getOpenOptionService() != null) {
            OpenServiceManager.getInst().registerService(OpenOptionService.class, config.getOpenOptionService());
            LogUtils.d("DouYinOpenSDKInit", "registerService=" + "OpenOptionService");
        }

        // The mobile service is initialized right after registration, using the context held by
        // the config.
        if (config.getOpenSdkMobileService() != null) {
            OpenServiceManager.getInst().registerService(OpenSdkMobileService.class, config.getOpenSdkMobileService());
            LogUtils.d("DouYinOpenSDKInit", "registerService=" + "OpenSdkMobileService");
            config.getOpenSdkMobileService().init(config.getContext());
        }

        if (config.getOpenHostMobileAuthService() != null) {
            OpenServiceManager.getInst().registerService(OpenHostMobileAuthService.class, config.getOpenHostMobileAuthService());
            LogUtils.d("DouYinOpenSDKInit", "registerService=" + "OpenHostMobileAuthService");
        }

        // Optional SDK modules are looked up by name; missing ones are skipped.
        Class<?> ticketServiceClass = null;
        // Any lookup failure is swallowed and leaves ticketServiceClass null. A found class is
        // created through its no-argument constructor and cast, so an instantiation or cast
        // failure is caught by the second try and only logged.
        try {
            ticketServiceClass = Class.forName("com.bytedance.sdk.open.aweme.openticket.OpenSdkTicketServiceImpl");
        } catch (Exception e) {
        }

        if (ticketServiceClass == null) {
            LogUtils.i("DouYinOpenSDKInit", "can't find open-ticket");
        } else {
            try {
                Object impl = ticketServiceClass.newInstance();
                OpenSdkTicketService openTicketService = (OpenSdkTicketService) impl;
                OpenServiceManager.getInst().registerService(OpenSdkTicketService.class, openTicketService);
                LogUtils.d("DouYinOpenSDKInit", "registerService=" + "OpenSdkTicketService");
            } catch (Exception e) {
                LogUtils.e("DouYinOpenSDKInit", e);
            }
        }

        // A missing host ticket service is reported only when LogUtils.sDebuggable is set and the
        // config asks for client tickets. Otherwise it is skipped silently.
        if (config.getHostTicketService() != null) {
            OpenServiceManager.getInst().registerService(OpenHostTicketService.class, config.getHostTicketService());
        } else if (LogUtils.sDebuggable && config.isUseClientTicket()) {
            LogUtils.e("DouYinOpenSDKInit", "please implement OpenHostTicketService");
        }

        if (config.getHostSettingService() != null) {
            OpenServiceManager.getInst().registerService(OpenHostSettingService.class, config.getHostSettingService());
            LogUtils.d("DouYinOpenSDKInit", "registerService=" + "OpenHostSettingService");
        }

        // The profile module is started by calling its public init method with a null receiver, so
        // init must be static. Any failure, including a missing method, is only logged.
        Class<?> profileInitClass = null;
        try {
            profileInitClass = Class.forName("com.bytedance.sdk.open.aweme.openprofile.init.OpenProfileInit");
        } catch (Exception e) {
        }

        if (profileInitClass == null) {
            LogUtils.i("DouYinOpenSDKInit", "can't find open-profile");
        } else {
            try {
                Method initMethod = profileInitClass.getMethod("init");
                initMethod.invoke(null);
            } catch (Exception e) {
                LogUtils.e("DouYinOpenSDKInit", e);
            }
        }

        // This is the context held by the config, which here is the application context passed
        // down from init.
        Context appContext2 = config.getContext();

        Class<?> followServiceClass = null;
        try {
            followServiceClass = Class.forName("com.bytedance.sdk.open.aweme.openfollow.OpenSdkFollowServiceImpl");
        } catch (Exception e) {
        }

        if (followServiceClass == null) {
            LogUtils.i("DouYinOpenSDKInit", "can't find open-follow");
        } else {
            try {
                // The follow service is registered before its init call, so it stays registered
                // even if init throws and the exception is logged.
                Object impl = followServiceClass.newInstance();
                OpenSdkFollowService followService = (OpenSdkFollowService) impl;
                OpenServiceManager.getInst().registerService(OpenSdkFollowService.class, followService);
                followService.init(appContext2);
                LogUtils.d("DouYinOpenSDKInit", "registerService=" + "OpenSdkFollowService");
            } catch (Exception e) {
                LogUtils.e("DouYinOpenSDKInit", e);
            }
        }

        LogUtils.i("DouYinOpenSDKInit", "initTicketSDK");
        // The ticket service is read back from the manager, so ticket setup depends on the
        // open-ticket registration above. If that registration failed, this step only logs an
        // error.
        OpenSdkTicketService ticketService = OpenServiceManager.getInst().getService(OpenSdkTicketService.class);
        if (ticketService == null) {
            LogUtils.e("DouYinOpenSDKInit", "please implement OpenTicketService");
        } else {
            ticketService.initTicketGuard(config.getContext());
            // The default ticket guard is enabled only after initTicketGuard has run, and only
            // when the config enables it.
            if (config.getEnableDefaultTicketGuard()) {
                LogUtils.i("DouYinOpenSDKInit", "getEnableDefaultTicketGuard");
                OpenSdkTicketService ticketService2 = OpenServiceManager.getInst().getService(OpenSdkTicketService.class);
                if (ticketService2 == null) {
                    LogUtils.e("DouYinOpenSDKInit", "please implement OpenTicketService");
                } else {
                    ticketService2.enableDefaultTicketGuard();
                }
            }
        }

        // From here on, both ticket flags are true regardless of the config values copied earlier.
        DouYinSdkContext.inst().setUseAccessTicket(true);
        DouYinSdkContext.inst().setUseClientTicket(true);

        // A default event service is registered whenever the config supplies none. This fills the
        // gap left by the conditional event registration above.
        if (config.getEventService() == null) {
            OpenServiceManager.getInst().registerService(OpenEventService.class, new DefaultOpenEventServiceImpl());
        }

        // Tracker initialization runs only when the registered event service is the default
        // implementation, so a custom event service from the config skips OpenTrackerManager.init.
        // Errors are logged, so the settings update and the initialized flag still follow.
        if (OpenServiceManager.getInst().getService(OpenEventService.class) instanceof DefaultOpenEventServiceImpl) {
            try {
                OpenTrackerIniConfig trackerIniConfig = new OpenTrackerIniConfig.Builder()
                        .autoStart(config.isAutoStartTracker())
                        .build();
                OpenTrackerManager.init(config.getContext(), trackerIniConfig);
                LogUtils.d("DouYinOpenSDKInit", "registerService=" + "DefaultOpenEventServiceImpl");
            } catch (Exception e) {
                LogUtils.e("DouYinOpenSDKInit", "registerService=" + "DefaultOpenEventServiceImpl error", e);
            }
        }

        // Settings are refreshed before the flag is set. The flag marks the whole sequence as
        // finished, and an exception anywhere above leaves it false.
        OpenSettings.get().updateSettings(true, "initConfig");
        InitState.initialized = true;

        // The first-time path and the repeat-call path both end with a tracker start.
        OpenTrackerManager.start();
    }

    /**
     * Info and debug messages from the SDK are dropped. Only warnings and errors are forwarded to
     * the app's Logger.
     */
    private static OpenLogService createLogService() {
        return new OpenLogService() {
            @Override public void i(String tag, String content) {}
            @Override public void d(String tag, String content) {}
            @Override public void w(String tag, String content) {
                Logger.w(tag, content);
            }
            @Override public void e(String tag, String content) {
                Logger.e(tag, content);
            }
        };
    }

    /**
     * Builds the host details reported to the SDK. Most getters return fixed values, the app name
     * comes from the application label of the captured context, and extraInfo depends on the
     * cached user.
     */
    private static OpenHostInfoService createHostInfoService(final Context context) {
        return new OpenHostInfoService() {
            @Override
            public String getInstallId() {
                return "";
            }

            @Override
            public String getDeviceId() {
                return "";
            }

            @Override
            public String getVersionName() {
                return "1.2.6";
            }

            @Override
            public String getVersionCode() {
                return String.valueOf(5);
            }

            @Override
            public String getUpdateVersionCode() {
                return "";
            }

            @Override
            public String getAppName() {
                return context.getApplicationInfo()
                        .loadLabel(context.getPackageManager()).toString();
            }

            @Override
            public String getAppId() {
                return "";
            }

            @Override
            public String getChannel() {
                return "";
            }

            @Override
            public SparseArray<String> extraInfo() {
                // With a cached user, this returns a one-entry array that maps key 0 to that
                // user's id. With no cached user it returns null, not an empty array.
                if (UserCache.getCachedUser() != null) {
                    SparseArray<String> extra = new SparseArray<>();
                    extra.put(0, UserCache.getCachedUser().getUserId());
                    return extra;
                }
                return null;
            }
        };
    }
}
