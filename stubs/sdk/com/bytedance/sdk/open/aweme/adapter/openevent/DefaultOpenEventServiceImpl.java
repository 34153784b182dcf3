// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the default event service.
package com.bytedance.sdk.open.aweme.adapter.openevent;

import com.bytedance.sdk.open.aweme.core.OpenEventService;

public class DefaultOpenEventServiceImpl implements OpenEventService {
    public DefaultOpenEventServiceImpl() {}
}
