/*
 * Single shared client for the enrollment server's actions. getManager stores a context and base
 * URL into the one instance. Each call then joins that base with an action path, sends the request
 * through a lazily created HttpHandler, and most calls pass the result's data to a response type's
 * parse method. GET calls take their query string from a UrlParam request, and POST calls send a
 * multipart form. Because the instance is shared, each getManager call changes the base URL for
 * every later request, while the handler keeps whatever context it was created with.
 */
package com.tellafen.crypto.enroll.server;

import android.content.Context;
import android.util.Log;

import com.tellafen.crypto.enroll.OnlineException;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryBySerialRequest;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryRequest;
import com.tellafen.crypto.enroll.server.request.AlipayCallBackRequest;
import com.tellafen.crypto.enroll.server.request.ApplyChargePlanRequest;
import com.tellafen.crypto.enroll.server.request.CertDownloadRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallCallBackRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallCheckRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallRequest;
import com.tellafen.crypto.enroll.server.request.CertListQueryRequest;
import com.tellafen.crypto.enroll.server.request.CertStatusQueryRequest;
import com.tellafen.crypto.enroll.server.request.GetApplyDataAllRequest;
import com.tellafen.crypto.enroll.server.request.GetApplyDataRequest;
import com.tellafen.crypto.enroll.server.request.GetApplyFormRequest;
import com.tellafen.crypto.enroll.server.request.UrlParam;
import com.tellafen.crypto.enroll.server.response.AcceptNoQueryBySerialResponse;
import com.tellafen.crypto.enroll.server.response.AcceptNoQueryResponse;
import com.tellafen.crypto.enroll.server.response.ApplyDataResponse;
import com.tellafen.crypto.enroll.server.response.ApplyFormResponse;
import com.tellafen.crypto.enroll.server.response.CertApplyResponse;
import com.tellafen.crypto.enroll.server.response.CertInstallResponse;
import com.tellafen.crypto.enroll.server.response.CertListQueryResponse;
import com.tellafen.crypto.enroll.server.response.CertStatusQueryResponse;
import com.tellafen.crypto.enroll.server.response.ChargePlanResponse;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;

public class ServerManager {
  /**
   * Created eagerly; the private constructor leaves getManager as the only way to reach it.
   */
  private static ServerManager manager = new ServerManager();

  private Context context;
  private String baseURL;

  /**
   * Built on first use by getHandler with the context current at that moment, then reused for all
   * later calls.
   */
  private HttpHandler handler;

  private ServerManager() {
  }

  public Context getContext() {
    return context;
  }

  public void setContext(Context context) {
    this.context = context;
  }

  public String getBaseUrl() {
    return baseURL;
  }

  public void setBaseUrl(String baseURL) {
    this.baseURL = baseURL;
  }

  private HttpHandler getHandler() {
    if (handler == null) {
      handler = new HttpHandler(getContext());
    }
    return handler;
  }

  private String getAbsoluteUrl(String path) {
    StringBuilder builder = new StringBuilder(String.valueOf(getBaseUrl()));
    builder.append(path);
    return builder.toString();
  }

  /**
   * Same join, followed by the request's query text, which from BasicUrlParam is either empty or
   * starts with "?".
   */
  private String getAbsoluteUrl(String path, UrlParam param)
      throws UnsupportedEncodingException {
    StringBuilder builder = new StringBuilder(String.valueOf(getBaseUrl()));
    builder.append(path);
    builder.append(param.getParam());
    return builder.toString();
  }

  private void debug(String msg) {
    Log.d("ServerManager", msg);
  }

  // 直接获取短信验证码
  public void getCheckCode(String acceptNo) throws OnlineException, HttpException,
      ServerResponseException, ResponseDataException, JSONException {
    // acceptNo is appended to the query as given, so it must already be URL-safe. The response is
    // discarded; only thrown exceptions report a problem.
    getHandler().doGet(getAbsoluteUrl("/getCheckCode.action?acceptNo=" + acceptNo));
  }

  // 从服务器端获取申请单
  public ApplyFormResponse getApplyForm(GetApplyFormRequest request)
      throws ResponseDataException, HttpException, ServerResponseException,
      UnsupportedEncodingException, OnlineException {
    // The handler's result exposes the body through getData, and the matching response class
    // parses it; every GET lookup below follows this pattern.
    return ApplyFormResponse.parse(getHandler().doGet(
        getAbsoluteUrl("/getApplyForm.action", request)).getData());
  }

  // 获取某阶段申请表上的资料
  public ApplyDataResponse getApplyData(GetApplyDataRequest request)
      throws UnsupportedEncodingException, ResponseDataException,
      HttpException, ServerResponseException, OnlineException {
    // Same GET-and-parse pattern, sent to getApplyData.action with the request's parameters.
    return ApplyDataResponse.parse(getHandler().doGet(
        getAbsoluteUrl("/getApplyData.action", request)).getData());
  }

  /**
   * Certificate status is read by GET, with the request rendered as URL parameters.
   */
  public CertStatusQueryResponse getCertStatus(CertStatusQueryRequest request)
      throws UnsupportedEncodingException, ResponseDataException,
      HttpException, ServerResponseException, OnlineException {
    return CertStatusQueryResponse.parse(getHandler().doGet(
        getAbsoluteUrl("/certStatusQuery.action", request)).getData());
  }

  /**
   * Sent as a POST with the request's multipart form rather than a query string; building that
   * form can throw org.apache.http.HttpException, so it is declared beside this package's
   * HttpException.
   */
  public AcceptNoQueryResponse acceptNoQuery(AcceptNoQueryRequest request)
      throws UnsupportedEncodingException, ResponseDataException,
      HttpException, ServerResponseException, OnlineException, org.apache.http.HttpException {
    return AcceptNoQueryResponse.parse(getHandler().doPost(
        getAbsoluteUrl("/acceptNoQuery.action"), request.getForm()).getData());
  }

  /**
   * Looks up the accept number by serial, using GET with the request's URL parameters.
   */
  public AcceptNoQueryBySerialResponse acceptNoQueryBySerial(
      AcceptNoQueryBySerialRequest request) throws OnlineException,
      UnsupportedEncodingException, ResponseDataException, HttpException,
      ServerResponseException {
    return AcceptNoQueryBySerialResponse.parse(getHandler().doGet(
        getAbsoluteUrl("/acceptNoQueryBySerial.action", request)).getData());
  }

  // 目前来说返回空
  public void certInstallCallBack(CertInstallCallBackRequest request)
      throws UnsupportedEncodingException, ResponseDataException,
      HttpException, ServerResponseException, OnlineException {
    // The handler's result is ignored, so a caller learns of a problem only through a thrown
    // exception.
    getHandler().doGet(
        getAbsoluteUrl("/certInstallCallBack.action", request));
  }

  // 目前来说返回空
  public void certInstallCheck(CertInstallCheckRequest request)
      throws UnsupportedEncodingException, ResponseDataException,
      HttpException, ServerResponseException, OnlineException {
    // Result ignored as in certInstallCallBack; only exceptions report a failure.
    getHandler().doGet(
        getAbsoluteUrl("/certInstallCheck.action", request));
  }

  // 获取某账号下所有申请表的所有资料
  public ApplyDataResponse getApplyDataAll(GetApplyDataAllRequest request)
      throws UnsupportedEncodingException, ResponseDataException,
      HttpException, ServerResponseException, OnlineException {
    // Reuses ApplyDataResponse, so single-stage and all-stage data come back in one parsed shape.
    return ApplyDataResponse.parse(getHandler().doGet(
        getAbsoluteUrl("/getApplyDataAll.action", request)).getData());
  }

  // 获得某个证书可以买的套餐列表
  public ChargePlanResponse getChargePlan(String acceptNo)
      throws UnsupportedEncodingException, ResponseDataException,
      HttpException, ServerResponseException, OnlineException {
    // acceptNo goes into the query unencoded, like getCheckCode.
    return ChargePlanResponse.parse(getHandler().doGet(
        getAbsoluteUrl("/getChargePlan.action?acceptNo=" + acceptNo)).getData());
  }

  /**
   * Install data is fetched by GET and parsed as CertInstallResponse.
   */
  public CertInstallResponse certInstall(CertInstallRequest request)
      throws UnsupportedEncodingException, ResponseDataException,
      HttpException, ServerResponseException, OnlineException {
    return CertInstallResponse.parse(getHandler().doGet(
        getAbsoluteUrl("/certInstall.action", request)).getData());
  }

  /**
   * Returns the same CertInstallResponse shape as certInstall but calls the path spelled
   * certDownLoad.action.
   */
  public CertInstallResponse certDownload(CertDownloadRequest request)
      throws UnsupportedEncodingException, ResponseDataException,
      HttpException, ServerResponseException, OnlineException {
    return CertInstallResponse.parse(getHandler().doGet(
        getAbsoluteUrl("/certDownLoad.action", request)).getData());
  }

  /**
   * Takes a form the caller has already built, so text and file parts are assembled outside this
   * class. NotRetryHttpException has no import, so it belongs to this package.
   */
  public CertApplyResponse certApply(MultipartEntity form)
      throws NotRetryHttpException, ResponseDataException, HttpException,
      ServerResponseException, OnlineException {
  return CertApplyResponse.parse(getHandler().doPost(
        getAbsoluteUrl("/certApply.action"), form).getData());
  }

  /**
   * Applies a charge plan by GET and discards the result.
   */
  public void applyChargePlan(ApplyChargePlanRequest request)
      throws OnlineException, UnsupportedEncodingException, HttpException,
      ServerResponseException, ResponseDataException {
    getHandler()
        .doGet(getAbsoluteUrl("/chargeplanApply.action", request));
  }

  /**
   * Posts the form built by requst and discards the result; form building can throw
   * org.apache.http.HttpException.
   */
  public void alipayCallBack(AlipayCallBackRequest requst)
      throws OnlineException, UnsupportedEncodingException, HttpException,
      ServerResponseException, ResponseDataException, org.apache.http.HttpException {
    getHandler()
        .doPost(getAbsoluteUrl("/alipayCallBack.action"), requst.getForm());
  }

  /**
   * Certificate list is fetched by GET and parsed as CertListQueryResponse.
   */
  public CertListQueryResponse getCertList(CertListQueryRequest request)
      throws UnsupportedEncodingException, ResponseDataException,
      HttpException, ServerResponseException, OnlineException {
    return CertListQueryResponse.parse(getHandler().doGet(
        getAbsoluteUrl("/certListQuery.action", request)).getData());
  }

  /**
   * Both shutdown and closeClient go through getHandler, so calling either before any request
   * creates a handler just to close it.
   */
  public void shutdown() {
    getHandler().shutdownHttp();
  }

  public void closeClient() {
    getHandler().closeClient();
  }

  /**
   * Overwrites the context and base URL on the shared instance before returning it, so a call with
   * a different base URL redirects later requests made by every holder of the manager.
   */
  public static ServerManager getManager(Context context, String baseURL) {
    manager.setContext(context);
    manager.setBaseUrl(baseURL);
    return manager;
  }

  /**
   * Package-private callback that maps a request to a response and may throw any exception.
   */
  interface AutoLoginAction<Request, Response> {
    Response doAction(Request request) throws Exception;
  }

}
