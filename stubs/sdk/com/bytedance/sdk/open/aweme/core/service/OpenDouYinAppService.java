// Stand-in for the Douyin OpenSDK (com.bytedance.sdk.open.*, no registry serves it): the Douyin app service (marker).
package com.bytedance.sdk.open.aweme.core.service;

public interface OpenDouYinAppService {
}
