/*
 * Callback contract for a signing operation: a start notice, then either the result string or a
 * message with its cause.
 */
package com.quasadex.yizhengqian.interf;

/**
 * 签名结果回调
 */
public interface ISignSourceListener {

    void onSignPre();

    void onSignSuccess(String result);

    void onSignFailed(String msg, Exception e);
}
