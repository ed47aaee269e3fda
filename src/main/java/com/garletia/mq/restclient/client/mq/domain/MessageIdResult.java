/*
 * Status report for one message id. isSuccess treats the SUCCESSFUL text as success, and a status
 * code can be attached later.
 */
package com.garletia.mq.restclient.client.mq.domain;

public interface MessageIdResult {

  String SUCCESSFUL = "successful";

  String getMessageId();

  String getStatus();

  String getStatusMessage();

  boolean isSuccess();

  void setStatusCode(Integer statusCode);

  Integer getStatusCode();
}
