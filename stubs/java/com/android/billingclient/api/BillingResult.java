// Stand-in for Play Billing (billing service, not rebuilt): a response code.
package com.android.billingclient.api;

public final class BillingResult {
    private final int code;

    private BillingResult(int code) { this.code = code; }

    public int getResponseCode() { return code; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private int code;
        public Builder setResponseCode(int code) { this.code = code; return this; }
        public BillingResult build() { return new BillingResult(code); }
    }
}
