/*
 * Holds the five text fields of an accept-number lookup and turns them into a multipart form,
 * which ServerManager.acceptNoQuery posts. Setters can be called in any order. getForm reads the
 * fields only when it is called, so a value set after a form is built does not appear in that
 * form.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.HttpException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * All five fields are sent on every call, each as a UTF-8 text part. Any field not set goes out empty.
 */
public class AcceptNoQueryRequest implements MultipartForm {
  /**
   * Charset passed to every StringBody, so non-ASCII names and numbers reach the server as UTF-8
   * bytes.
   */
  private static final Charset ENCODING = Charset.forName("UTF-8");

  private String operatorName;
  private String operatorPhone;
  private String businessType;
  private String projectID;
  private String identityCard;

  public String getOperatorName() {
    return operatorName;
  }

  public void setOperatorName(String operatorName) {
    this.operatorName = operatorName;
  }

  public String getOperatorPhone() {
    return operatorPhone;
  }

  public void setOperatorPhone(String operatorPhone) {
    this.operatorPhone = operatorPhone;
  }

  public String getBusinessType() {
    return businessType;
  }

  public void setBusinessType(String businessType) {
    this.businessType = businessType;
  }

  public String getProjectID() {
    return projectID;
  }

  public void setProjectID(String projectID) {
    this.projectID = projectID;
  }

  public String getIdentityCard() {
    return identityCard;
  }

  public void setIdentityCard(String identityCard) {
    this.identityCard = identityCard;
  }

  @Override
  public MultipartEntity getForm() throws HttpException,
      UnsupportedEncodingException {
    // A new entity is built on each call, so each call gives an independent form built from the
    // current field values.
    MultipartEntity form = new MultipartEntity();
    // Part names are lower-case server keys that differ from the field names (projectID is sent as
    // projectid), and a null field is replaced by "" before StringBody receives it.
    form.addPart("projectid", new StringBody(projectID == null ? "" : projectID, ENCODING));
    form.addPart("operatorname", new StringBody(operatorName == null ? "" : operatorName, ENCODING));
    form.addPart("operatorphone", new StringBody(operatorPhone == null ? "" : operatorPhone, ENCODING));
    form.addPart("identitycard", new StringBody(identityCard == null ? "" : identityCard, ENCODING));
    form.addPart("businesstype", new StringBody(businessType == null ? "" : businessType, ENCODING));

    return form;
  }
}
