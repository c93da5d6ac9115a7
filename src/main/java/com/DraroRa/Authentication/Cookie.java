package com.DraroRa.Authentication;

/**
 * A cookie of a web service response: the URL it is for and its value, as the Set-Cookie text.
 */
public class Cookie {
    private String mUrl;
    private String mValue;

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
