/*
 * Holds a message id with a status text and message, plus a status code that stays null until
 * setStatusCode is called.
 */
package com.garletia.mq.restclient.client.mq.domain;

public class DefaultMessageIdResult implements MessageIdResult {
  private String messageId;
  private String status;
  private String statusMessage;
  private Integer statusCode = null;

  public DefaultMessageIdResult() { }

  public DefaultMessageIdResult(String messageId, String status, String statusMessage) {
    this.messageId = messageId;
    this.status = status;
    this.statusMessage = statusMessage;
  }

  public String getMessageId() {
    return messageId;
  }

  public String getStatus(){
    return  status;
  }

  public String getStatusMessage() {
    return statusMessage;
  }

  public boolean isSuccess() {
    // Compares with SUCCESSFUL while ignoring case and surrounding spaces, so " Successful "
    // counts. A null status, as the no-argument constructor leaves it, gives false.
    return status != null && SUCCESSFUL.equals(status.trim().toLowerCase());
  }

  public void setStatusCode(Integer statusCode) {
    this.statusCode = statusCode;
  }

  public Integer getStatusCode() {
    return statusCode;
  }

}
