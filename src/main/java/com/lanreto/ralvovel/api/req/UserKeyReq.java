/*
 * Request body that sends a named public key with a newKey flag; the fields are package-private,
 * so code in the same package can set them without the setters.
 */
package com.lanreto.ralvovel.api.req;

public class UserKeyReq {

    /**
     * 密钥名
     */
    String name;

    /**
     * 是否为新钥匙
     */
    boolean newKey;

    /**
     * 公钥
     */
    String publicKey;

    public String getName() {
        return name;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public boolean isNewKey() {
        return newKey;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * newKey is a primitive boolean, so it stays false unless this is called with true.
     */
    public void setNewKey(boolean newKey) {
        this.newKey = newKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

}
