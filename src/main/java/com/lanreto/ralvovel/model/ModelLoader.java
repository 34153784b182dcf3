/*
 * Gets an AES-GCM encrypted model to the caller as decrypted bytes through a Consumer of
 * BaseResult. loadModelFromServer first runs initKey, which sets up the user key and uploads it to
 * the server. It then takes one of two paths. If the cached file is fresh it asks the server for
 * that key's AES key with a blocking call and decrypts the file. Otherwise it downloads the
 * encrypted package in the background, saves its encrypted bytes to the cache, and decrypts them
 * with the AES key that came in the package.
 */
package com.lanreto.ralvovel.model;

import android.content.Context;
import android.util.Base64;

import com.lanreto.ralvovel.api.RetrofitClient;
import com.lanreto.ralvovel.api.ServerApi;
import com.lanreto.ralvovel.api.req.ModelDownloadReq;
import com.lanreto.ralvovel.api.req.UserKeyReq;
import com.lanreto.ralvovel.api.resp.BaseResult;
import com.lanreto.ralvovel.api.resp.EncryptedModelPackage;
import com.lanreto.ralvovel.utils.Logger;
import com.lanreto.ralvovel.utils.SecretKeyUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ModelLoader {

    private static final String TAG = "ModelLoader";

    // 不声明受检异常的解密入口，异常原样抛出
    public static byte[] decryptModelUnchecked(byte[] encryptedModel, byte[] aesKey) {
        // The checked exceptions from the cipher pass through unwrapped, so a wrong key or a
        // changed file ends with the caller seeing the original GCM tag exception.
        try {
            return decryptModel(encryptedModel, aesKey);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // AES-GCM 解密：前12字节为IV，其余为密文
    private static byte[] decryptModel(byte[] encryptedModel, byte[] aesKey) throws Exception {
        // A null key returns null instead of throwing, and callers take null as a failed
        // decryption.
        if (aesKey == null) return null;

        // The input layout is a 12-byte IV followed by ciphertext with a 16-byte tag at its end.
        // For example, a 1,000-byte file gives a 12-byte IV and 988 bytes of ciphertext, which
        // decrypt to 972 bytes. An input shorter than 12 bytes throws here.
        byte[] iv = Arrays.copyOfRange(encryptedModel, 0, 12);
        byte[] cipherText = Arrays.copyOfRange(encryptedModel, 12, encryptedModel.length);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The value 128 is the GCM tag length in bits. doFinal checks the tag before it returns
        // any plaintext.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
        return cipher.doFinal(cipherText);
    }

    /**
     * 解密模型文件
     */
    private static byte[] decryptModelFile(File modelFile, String currentKeyName) {
        // execute() blocks the calling thread until the key request finishes. Every failure,
        // whether an HTTP error, a server-side rejection or a decryption exception, is logged and
        // then rethrown as one RuntimeException with a fixed message. This means the caller never
        // gets null back from this method.
        String modelFilePath = modelFile.getAbsolutePath();
        try {
            // 请求获取密钥
            ServerApi api = RetrofitClient.getClient().create(ServerApi.class);
            Response<BaseResult<String>> encryptedUserPrivateKeyResponse = api.getKey(currentKeyName).execute();
            if (encryptedUserPrivateKeyResponse.isSuccessful() && encryptedUserPrivateKeyResponse.body() != null) {
                if (!encryptedUserPrivateKeyResponse.body().ifSuccess()) {
                    throw new RuntimeException("解密模型失败：" + encryptedUserPrivateKeyResponse.body().getMsg());
                }
                Logger.i(TAG, "用户密钥获取成功");
                // 解密得到 AES 密钥
                byte[] keyBytes = SecretKeyUtil.decryptAesKey(encryptedUserPrivateKeyResponse.body().getData());

                // 执行解密逻辑
                Logger.i(TAG, "Attempting to load model from: " + modelFilePath + "，Model file size: " + modelFile.length() + " bytes");
                byte[] fileModelData = readFileToByteArray(modelFile);
                return decryptModel(fileModelData, keyBytes);
            } else {
                throw new RuntimeException("解密模型失败：" + encryptedUserPrivateKeyResponse.message());
            }
        } catch (Exception e) {
            Logger.e(TAG, "decryptModel error", e);
            throw new RuntimeException("模型解密异常");
        }
    }

    // 辅助方法：读取文件内容到字节数组
    private static byte[] readFileToByteArray(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = fis.read(buffer)) != -1) {
            bos.write(buffer, 0, length);
        }
        fis.close();
        return bos.toByteArray();
    }

    /**
     * Returns 1 when a newly created key was uploaded, 0 when an existing key was uploaded, and -1
     * when the upload or key setup fails. The upload call blocks the thread.
     */
    private static int initKey(Context context){
        try {
            // 检查用户密钥是否存在
            SecretKeyUtil.initKeyName(context);

            //用户密钥(已加密)
            UserKeyReq userKeyReq = SecretKeyUtil.getOrCreateKey();

            // 上传密钥到服务端
            ServerApi api = RetrofitClient.getClient().create(ServerApi.class);
            Response<BaseResult<Boolean>> baseResultResponse = api.uploadUserPublicKey(userKeyReq).execute();
            if (baseResultResponse.isSuccessful() && baseResultResponse.body()!= null) {
                if (baseResultResponse.body().ifSuccess()) {
                    Logger.i(TAG, "用户密钥上传服务端成功");
                    // The caller deletes the cached model when this returns 1, because a new key
                    // means the file on disk was tied to the old key.
                    return userKeyReq.isNewKey() ? 1 :0;
                } else {
                    Logger.e(TAG, "用户密钥上传服务端失败：" + baseResultResponse.body().getMsg());
                }
            }else {
                Logger.e(TAG, "用户密钥上传服务端失败：" + baseResultResponse.message());
            }
        } catch (Exception e) {
            Logger.e(TAG, "初始化创建密钥异常，", e);
        }
        // A -1 result does not stop loadModelFromServer. It carries on as if the key were not new.
        return -1;
    }

    /**
     * 从服务器下载模型
     */
    public static void loadModelFromServer(Context context, String assetName, boolean forceDownload, Consumer<BaseResult<byte[]>> consumer) {
        // 检查用户密钥是否存在
        int grantRes = initKey(context);

        // The cache file is named after the asset, so each asset has one cached copy.
        final File modelFile = new File(context.getCacheDir(), assetName);
        // For example, grantRes 0 with forceDownload false keeps the cache, while grantRes 1
        // always deletes it. A -1 result with forceDownload false also keeps it.
        if (grantRes == 1 || forceDownload) {
            // 如果是新生成的密钥，或者强制更新模型，需要重新下载模型
            modelFile.delete();
            Logger.i(TAG, "模型更新加载，模型文件已经存在，删除模型文件");
        }

        try {
            String currentKeyName = SecretKeyUtil.getKeyName();
            // The cache counts as fresh for 7 days, which is 604,800,000 ms and still fits in an
            // int. A file exactly 7 days old is still used, and anything older falls through to a
            // new download.
            if (modelFile.exists() && (System.currentTimeMillis() - modelFile.lastModified()) <= 7 * 24 * 60 * 60 * 1000) {
                Logger.i(TAG, "本地存在模型");
                // 文件存在, 需要验证
                byte[] decryptedModel = decryptModelFile(modelFile, currentKeyName);
                // The consumer runs on the calling thread here. If decryption throws, control goes
                // to the outer catch, and the consumer gets the message "模型解密异常" instead of the
                // "-1" failure result.
                Logger.i(TAG, decryptedModel != null ? "模型解密成功" : "模型解密失败");
                if (decryptedModel != null) {
                    consumer.accept(new BaseResult<>(decryptedModel));
                } else {
                    consumer.accept(new BaseResult<>(0, "加载模型失败：解密模型失败-1"));
                }
                return;
            }

            // 删除本地模型
            if (modelFile.delete()) {
                // This removes a stale file older than 7 days. When the file is missing, delete
                // returns false and nothing is logged.
                Logger.i(TAG, "模型文件已经存在，删除老的模型文件");
            }

            Logger.i(TAG, "开始下载新模型文件");
            // 本地文件不存在，需要从服务器下载
            ModelDownloadReq modelDownloadReq = new ModelDownloadReq();
            // The server gets both the asset name and the current key name. The key name is what
            // ties the download to the AES key sent back in the package.
            modelDownloadReq.setAssetName(assetName);
            modelDownloadReq.setKeyName(currentKeyName);
            ServerApi serverApi = RetrofitClient.getClient().create(ServerApi.class);
            // 请求下载模型
            serverApi.downloadModel(modelDownloadReq).enqueue(new Callback<BaseResult<EncryptedModelPackage>>() {
                // The consumer is called once from Retrofit's callback thread on every path. A
                // null body, a server failure flag or missing data all report the server message,
                // or the HTTP code when the body is empty.
                @Override
                public void onResponse(Call<BaseResult<EncryptedModelPackage>> call, Response<BaseResult<EncryptedModelPackage>> response) {
                    BaseResult<EncryptedModelPackage> resultBaseResult = response.body();
                    if (resultBaseResult == null || !resultBaseResult.ifSuccess() || resultBaseResult.getData() == null) {
                        String msg;
                        if (resultBaseResult != null) {
                            msg = resultBaseResult.getMsg();
                        } else {
                            msg = "empty body, http " + response.code();
                        }
                        Logger.e(TAG, "模型加载失败:" + msg);
                        consumer.accept(new BaseResult<>(0, "模型加载失败：" + msg));
                        return;
                    }
                    Logger.i(TAG, "模型文件下载模型成功，本地处理中");

                    EncryptedModelPackage dataPackage = resultBaseResult.getData();
                    try {
                        try (FileOutputStream fos = new FileOutputStream(modelFile)) {
                            // The saved file holds the encrypted bytes, not the plaintext, so on a
                            // later call the local path can decrypt it again with the key fetched
                            // from the server.
                            byte[] data = Base64.decode(dataPackage.encryptedModel, Base64.DEFAULT);
                            fos.write(data, 0, data.length);
                            Logger.i(TAG, "模型文件本地保存成功");
                            //解密模型
                            byte[] decryptedModel = decryptModelUnchecked(data, SecretKeyUtil.decryptAesKey(dataPackage.encryptedAesKey));
                            Logger.i(TAG, decryptedModel != null ? "模型解密成功" : "模型解密失败");
                            if (decryptedModel != null) {
                                consumer.accept(new BaseResult<>(decryptedModel));
                            } else {
                                // The file is deleted when decryption fails so that a later call
                                // downloads it again and does not reuse bytes that can't be read.
                                modelFile.delete();
                                consumer.accept(new BaseResult<>(0, "加载模型失败，解密模型失败"));
                            }
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, "Error save model file", e);
                        modelFile.delete();
                        consumer.accept(new BaseResult<>(0, "模型保存失败-E"));
                    }
                }

                @Override
                public void onFailure(Call<BaseResult<EncryptedModelPackage>> call, Throwable t) {
                    // onFailure covers network and transport errors, where no response body
                    // exists.
                    Logger.e(TAG, "模型加载失败[证书加载失败]", t);
                    consumer.accept(new BaseResult<>(0, "模型加载失败[证书加载失败-E]"));
                }
            });
        } catch (Exception e) {
            Logger.e(TAG, assetName + "模型加载失败: ", e);
            consumer.accept(new BaseResult<>(0, e.getMessage()));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // Erasure turns the cast to T into a no-op, so t is rethrown as it is. The declared
        // RuntimeException return type lets the caller write "throw sneakyThrow(t)".
        throw (T) t;
    }
}
