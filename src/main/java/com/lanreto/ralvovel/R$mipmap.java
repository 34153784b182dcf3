/*
 * Holds int identifiers of mipmap image resources, one field per image, in name order with rising
 * values. An image-loading call takes one of these ints, not the image itself.
 */
package com.lanreto.ralvovel;

public final class R$mipmap {
    /**
     * app_logo2 and ic_logo are separate entries, so neither id stands in for the other.
     */
    public static int app_logo2 = 0x7f100000;
    public static int capture = 0x7f100001;
    public static int clip = 0x7f100002;
    public static int ic_alert = 0x7f100003;
    public static int ic_back = 0x7f100004;
    public static int ic_close = 0x7f100005;
    public static int ic_cloudupload = 0x7f100006;
    public static int ic_delete_x = 0x7f100007;
    /**
     * ic_export and ic_export2, like ic_info and ic_info2, are separate images with adjacent ids.
     */
    public static int ic_export = 0x7f100008;
    public static int ic_export2 = 0x7f100009;
    public static int ic_info = 0x7f10000a;
    public static int ic_info2 = 0x7f10000b;
    /**
     * ic_launcher and ic_launcher_round are separate resources, 0x7f10000c and 0x7f10000d, so
     * choosing one never yields the other.
     */
    public static int ic_launcher = 0x7f10000c;
    public static int ic_launcher_round = 0x7f10000d;
    public static int ic_logo = 0x7f10000e;
    public static int ic_mark = 0x7f10000f;
    public static int ic_permissions = 0x7f100010;
    public static int ic_right = 0x7f100011;
    public static int ic_upload = 0x7f100012;
    public static int ic_wechat = 0x7f100013;
    public static int ic_xhs = 0x7f100014;
    public static int image_upload = 0x7f100015;
    public static int left_drag = 0x7f100016;
    public static int login_backend = 0x7f100017;
    public static int member_bg = 0x7f100018;
    public static int men = 0x7f100019;
    public static int more = 0x7f10001a;
    public static int person = 0x7f10001b;
    public static int placeholder_video = 0x7f10001c;
    public static int play = 0x7f10001d;
    public static int recording = 0x7f10001e;
    public static int reset = 0x7f10001f;
    public static int right_arrow = 0x7f100020;
    public static int right_drag = 0x7f100021;
    public static int setting = 0x7f100022;
    public static int start = 0x7f100023;
    public static int subtract = 0x7f100024;
    public static int video_export = 0x7f100025;
    public static int video_pause = 0x7f100026;
    public static int watermark = 0x7f100027;
    public static int women = 0x7f100028;
}
