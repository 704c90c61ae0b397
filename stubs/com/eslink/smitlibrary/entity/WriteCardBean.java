/* Stand-in for the reader vendor's entities (not served): what the card server says to write. */
package com.eslink.smitlibrary.entity;

public class WriteCardBean {
    private String data;
    private String offset;

    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public String getOffset() { return offset; }
    public void setOffset(String offset) { this.offset = offset; }
}
