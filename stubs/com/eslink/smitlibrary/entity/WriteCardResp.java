/* Stand-in for the reader vendor's entities (not served): the card server's writeCard reply. */
package com.eslink.smitlibrary.entity;

public class WriteCardResp {
    private String responseCode;
    private String message;
    private WriteCardBean result;

    public String getResponseCode() { return responseCode; }
    public void setResponseCode(String responseCode) { this.responseCode = responseCode; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public WriteCardBean getResult() { return result; }
    public void setResult(WriteCardBean result) { this.result = result; }
}
