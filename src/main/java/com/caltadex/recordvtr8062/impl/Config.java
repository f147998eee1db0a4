package com.caltadex.recordvtr8062.impl;

/**
 * 云知声识别的 appKey 和 secret, 由服务器下发
 */
public class Config {
    public static String appKey = "YOUR_USC_APP_KEY";
    public static String secret = "YOUR_USC_SECRET";
}
