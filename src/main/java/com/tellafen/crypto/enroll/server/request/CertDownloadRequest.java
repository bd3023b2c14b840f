package com.tellafen.crypto.enroll.server.request;

/**
 * 证书下载（已不使用）的参数
 */
public class CertDownloadRequest extends BasicUrlParam {
}
