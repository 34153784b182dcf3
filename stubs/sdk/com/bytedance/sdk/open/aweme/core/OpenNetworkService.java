// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): a service interface (marker).
package com.bytedance.sdk.open.aweme.core;

public interface OpenNetworkService {
}
