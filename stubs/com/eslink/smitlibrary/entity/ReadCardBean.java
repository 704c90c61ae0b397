/* Stand-in for the reader vendor's entities (not served): the card server's reading of a card. */
package com.eslink.smitlibrary.entity;

public class ReadCardBean {
    private String cardNo;
    private String cardInfo;

    public String getCardNo() { return cardNo; }
    public void setCardNo(String cardNo) { this.cardNo = cardNo; }
    public String getCardInfo() { return cardInfo; }
    public void setCardInfo(String cardInfo) { this.cardInfo = cardInfo; }
}
