// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the mobile auth service (marker).
package com.bytedance.sdk.open.aweme.core.service;

public interface OpenHostMobileAuthService {
}
