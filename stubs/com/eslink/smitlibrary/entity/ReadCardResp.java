/* Stand-in for the reader vendor's entities (not served): the card server's readCard reply. */
package com.eslink.smitlibrary.entity;

public class ReadCardResp {
    private String responseCode;
    private String message;
    private ReadCardBean result;

    public String getResponseCode() { return responseCode; }
    public void setResponseCode(String responseCode) { this.responseCode = responseCode; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public ReadCardBean getResult() { return result; }
    public void setResult(ReadCardBean result) { this.result = result; }
}
