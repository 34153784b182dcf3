/*
 * Request body that names a model asset by assetName and keyName; the fields are package-private,
 * so code in the same package can set them directly as well as through the setters.
 */
package com.lanreto.ralvovel.api.req;

public class ModelDownloadReq {

    String assetName;

    String keyName;

    public ModelDownloadReq() {
    }

    public String getAssetName() {
        return assetName;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }
}
