/*
 * Login request body built from phone, SMS code and recommend code in the constructor; scene
 * starts as LOGIN and terminal stays null unless setTerminal is called.
 */
package com.lanreto.ralvovel.api.req;

public class LoginRequest {


    /**
     * The constructor takes no terminal, so it must be set afterwards if the server needs one;
     * none of the arguments are checked for null.
     */
    public LoginRequest(String phone, String smsCode, String recommendCode) {
        this.phone = phone;
        this.smsCode = smsCode;
        this.recommendCode = recommendCode;
    }

    /**
     * 手机号
     */
    private String phone;

    private String recommendCode;

    /**
     * 业务id，登录为 LOGIN
     */
    private String scene = "LOGIN";

    /**
     * 验证码
     */
    private String smsCode;

    /**
     * 终端
     */
    private String terminal;

    public String getPhone() {
        return phone;
    }

    public String getRecommendCode() {
        return recommendCode;
    }

    public String getScene() {
        return scene;
    }

    public String getSmsCode() {
        return smsCode;
    }

    public String getTerminal() {
        return terminal;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setRecommendCode(String recommendCode) {
        this.recommendCode = recommendCode;
    }

    /**
     * Overwrites the LOGIN default, so the same body can carry a different scene value.
     */
    public void setScene(String scene) {
        this.scene = scene;
    }

    public void setSmsCode(String smsCode) {
        this.smsCode = smsCode;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }
}
