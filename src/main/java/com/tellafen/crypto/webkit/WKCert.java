package com.tellafen.crypto.webkit;

/**
 * 网页端使用的证书（证书更新的参数）
 */
public class WKCert {
}
