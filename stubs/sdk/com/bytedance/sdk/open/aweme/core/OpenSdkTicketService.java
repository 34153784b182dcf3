// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the ticket guard service.
package com.bytedance.sdk.open.aweme.core;

import android.content.Context;

public interface OpenSdkTicketService {
    void initTicketGuard(Context context);
    void enableDefaultTicketGuard();
}
