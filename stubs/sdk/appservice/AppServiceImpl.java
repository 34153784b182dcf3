// Stand-in for an R8-renamed class of the Douyin OpenSDK: the Douyin app service implementation.
package appservice;

import com.bytedance.sdk.open.aweme.core.service.OpenDouYinAppService;

public class AppServiceImpl implements OpenDouYinAppService {
    public AppServiceImpl() {}
}
