/*
 * Holds the app-target configuration as a lazily created singleton. The first getInstance call
 * reads it from settings under open_douyin_config, repairs a missing store or list, and seeds
 * three built-in targets when the list is empty. Later calls return the same instance without
 * rereading settings. findTargetByName searches that instance, and fillDefaults completes a
 * target's protocol entries.
 */
package open.aweme.launcher;

import android.text.TextUtils;

import com.bytedance.sdk.open.aweme.commonbase.settings.OpenSettingsManager;

import java.util.ArrayList;

public final class OpenConfigStore {
    public int version;
    public ArrayList entries;

    /**
     * Volatile, so the double-checked lock publishes a fully built store to other threads.
     */
    public static volatile OpenConfigStore instance;

    public static OpenConfigStore getInstance() {
        if (instance == null) {
            synchronized (OpenConfigStore.class) {
                if (instance == null) {
                    OpenConfigStore config = OpenSettingsManager.inst()
                            .getValueSafely("open_douyin_config", OpenConfigStore.class);
                    if (config == null) {
                        config = new OpenConfigStore();
                        config.entries = new ArrayList<>();
                        config.version = 1;
                    }
                    if (config.entries == null) {
                        config.entries = new ArrayList<>();
                    }
                    // Seeding happens only when no targets came from settings; loaded targets are
                    // used as they are and are not passed to fillDefaults.
                    if (config.entries.size() == 0) {
                        AppTarget douyin = new AppTarget();
                        douyin.status = 1;
                        douyin.appName = "douyin";
                        douyin.priority = 1;
                        douyin.packageName = "com.ss.android.ugc.aweme";
                        fillDefaults(douyin);
                        config.entries.add(douyin);

                        AppTarget lite = new AppTarget();
                        lite.status = 1;
                        lite.appName = "douyinLite";
                        lite.priority = 2;
                        lite.packageName = "com.ss.android.ugc.aweme.lite";
                        fillDefaults(lite);
                        // Set after fillDefaults has created the entry with minimum 1, so lite
                        // needs version 10 for type 1.
                        lite.findEntry(1).minVersion = 10;
                        config.entries.add(lite);

                        AppTarget hotsoon = new AppTarget();
                        hotsoon.status = 1;
                        hotsoon.appName = "dyhts";
                        hotsoon.priority = 3;
                        hotsoon.packageName = "com.ss.android.ugc.live";
                        fillDefaults(hotsoon);
                        // Disables type 1 for this target, so isSupported(1, ...) returns false
                        // for it.
                        hotsoon.findEntry(1).state = 0;
                        config.entries.add(hotsoon);
                    }
                    instance = config;
                }
            }
        }
        return instance;
    }

    /**
     * Adds any missing entry for types 1 to 5 as enabled with minimum 1, and fills a null activity
     * name with the default. Existing state and minimum values are left alone. An empty activity
     * name is kept, and resolveActivity falls back to the default for it.
     */
    public static void fillDefaults(AppTarget target) {
        for (int type = 1; type <= 5; type++) {
            ProtocolEntry entry = target.findEntry(type);
            if (entry == null) {
                entry = new ProtocolEntry();
                entry.state = 1;
                entry.minVersion = 1;
                entry.type = type;
                target.entries.add(entry);
            }
            if (entry.activityName == null) {
                entry.activityName = AppTargetChecker.getActivityName(type);
            }
        }
    }

    public static AppTarget findTargetByName(String name) {
        OpenConfigStore store = getInstance();
        for (AppTarget target : (ArrayList<AppTarget>) store.entries) {
            if (TextUtils.equals(target.appName, name)) return target;
        }
        return null;
    }
}
