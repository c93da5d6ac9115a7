/*
 * Stand-in for the device maker's metrics client (com.amazon.client.metrics), which the device's
 * firmware provides and these machines lack: what a click-stream event describes.
 */
package com.amazon.client.metrics.clickstream;

/**
 * The page and hit of a click-stream event, and who made it.
 */
public class UsageInfo {
    private final String mPageType;
    private final String mHitType;
    private final String mProgram;
    private final String mSiteVariant;
    private boolean mIsCustomerHit;
    private boolean mIsPrimeCustomer;
    private String mPageTypeId;
    private String mPageAction;
    private String mSubPageType;

    public UsageInfo(String pageType, String hitType, String program, String siteVariant) {
        mPageType = pageType;
        mHitType = hitType;
        mProgram = program;
        mSiteVariant = siteVariant;
    }

    public void setIsCustomerHit(boolean isCustomerHit) {
        mIsCustomerHit = isCustomerHit;
    }

    public void setIsPrimeCustomer(boolean isPrimeCustomer) {
        mIsPrimeCustomer = isPrimeCustomer;
    }

    public void setPageTypeID(String pageTypeId) {
        mPageTypeId = pageTypeId;
    }

    public void setPageAction(String pageAction) {
        mPageAction = pageAction;
    }

    public void setSubPageType(String subPageType) {
        mSubPageType = subPageType;
    }

    @Override
    public String toString() {
        return "{pageType=" + mPageType + ", hitType=" + mHitType + ", program=" + mProgram
                + ", siteVariant=" + mSiteVariant + ", customerHit=" + mIsCustomerHit
                + ", prime=" + mIsPrimeCustomer + ", pageTypeId=" + mPageTypeId
                + ", pageAction=" + mPageAction + ", subPageType=" + mSubPageType + "}";
    }
}
