package com.caltadex.tranlibrary.net;

public class NetConstant {
    //翻译口令
    public static String tk = "979037.979037";

    /**
     * 翻译类型
     * type = 0 谷歌 1 自己服务器
     */
    public static int type = 1;

}
