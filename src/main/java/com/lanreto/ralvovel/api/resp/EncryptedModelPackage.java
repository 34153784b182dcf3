/*
 * Bundles a model id with its encrypted model data and encrypted AES key as three public strings.
 */
package com.lanreto.ralvovel.api.resp;

/**
 * 加密模型包
 */
public class EncryptedModelPackage {
  public String encryptedAesKey;  // 加密的 AES 密钥
  public String encryptedModel;   // 加密的模型数据
  public String modelId;          // 模型 ID

  // 构造函数
  public EncryptedModelPackage(String modelId, String encryptedModel, String encryptedAesKey) {
    // The constructor takes modelId, model and key in that order. The fields stay public and can
    // be reassigned later.
    this.modelId = modelId;
    this.encryptedModel = encryptedModel;
    this.encryptedAesKey = encryptedAesKey;
  }
}
