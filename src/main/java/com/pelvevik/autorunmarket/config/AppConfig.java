package com.pelvevik.autorunmarket.config;

/**
 * 应用配置
 */
public class AppConfig {

    /**
     * 应用id，请求参数 sid
     */
    public static String sid = "autorun";

    /**
     * 终端，请求参数 plat
     */
    public static String platform = "android";

    /**
     * 上传申请地址，以 ? 结尾
     */
    public static String uploadRequestUrl = "http://localhost:8090/upload/request?";

    /**
     * 上传结果汇报地址，以 ? 结尾
     */
    public static String uploadReportUrl = "http://localhost:8090/upload/report?";
}
