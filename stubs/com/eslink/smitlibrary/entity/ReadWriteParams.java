/* Stand-in for the reader vendor's entities (not served): the parameters of a gas read or write. */
package com.eslink.smitlibrary.entity;

public class ReadWriteParams {
    private String dllType;
    private boolean checkCardNoFlag;
    private String cardNo;
    private String orderAmount;
    private String orderCnt;
    private String orderTotal;
    private String priceInfo;

    public String getDllType() { return dllType; }
    public void setDllType(String dllType) { this.dllType = dllType; }
    public boolean isCheckCardNoFlag() { return checkCardNoFlag; }
    public void setCheckCardNoFlag(boolean checkCardNoFlag) { this.checkCardNoFlag = checkCardNoFlag; }
    public String getCardNo() { return cardNo; }
    public void setCardNo(String cardNo) { this.cardNo = cardNo; }
    public String getOrderAmount() { return orderAmount; }
    public void setOrderAmount(String orderAmount) { this.orderAmount = orderAmount; }
    public String getOrderCnt() { return orderCnt; }
    public void setOrderCnt(String orderCnt) { this.orderCnt = orderCnt; }
    public String getOrderTotal() { return orderTotal; }
    public void setOrderTotal(String orderTotal) { this.orderTotal = orderTotal; }
    public String getPriceInfo() { return priceInfo; }
    public void setPriceInfo(String priceInfo) { this.priceInfo = priceInfo; }
}
