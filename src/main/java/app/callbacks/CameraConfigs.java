/*
 * Builds one shared default use-case configuration when the class loads. It creates a preview
 * builder, writes aspect ratio, resolution selector and dynamic range options into its mutable
 * config, then reads the finished use-case config into DEFAULT_CONFIG.
 */
package app.callbacks;

import config.ImageOutputKeys;
import config.InputFormatKeys;
import config.OptionBundle;
import config.UseCaseSettings;
import resolution.SelectionStrategy;
import resolution.Selector;

public final class CameraConfigs {
    public static final UseCaseSettings DEFAULT_CONFIG;

    static {
        Selector selector = new Selector(SelectionStrategy.PREFERRED, SelectionStrategy.FALLBACK);
        OutputRange range = OutputRange.DEFAULT;
        PreviewBuilder builder = new PreviewBuilder().setSurfaceOccupancyPriority_2(2);
        ((OptionBundle) builder.getMutableConfig()).insertOption(ImageOutputKeys.TARGET_ASPECT_RATIO, 0);
        ((OptionBundle) builder.getMutableConfig()).insertOption(ImageOutputKeys.RESOLUTION_SELECTOR, selector);
        // The dynamic range option below goes into the builder returned here, so the chained
        // result is used from this point on.
        PreviewBuilder configured = builder.setHighResolutionDisabled_2(true);
        ((OptionBundle) configured.getMutableConfig()).insertOption(InputFormatKeys.DYNAMIC_RANGE, range);
        DEFAULT_CONFIG = configured.getUseCaseConfig();
    }
}
