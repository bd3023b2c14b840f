package com.tellafen.identity.config;

/**
 * 认证接口配置
 */
public class HbTxConfig {
    // 返回数据MAC的摘要类型
    public static String codeType = "SHA256";
}
