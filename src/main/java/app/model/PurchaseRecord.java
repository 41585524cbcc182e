package app.model;

import android.text.TextUtils;

import app.ringtone.list.RingtoneListAdapter;

/**
 * Holds one billing order; matching goes by order id or alias.
 */
public class PurchaseRecord {

    private String orderId;

    private String sku;

    private String alias;

    public boolean acknowledged;

    public boolean renewing;

    private int state;

    public RingtoneListAdapter.RingtoneViewHolder detail;

    private long purchaseTime;

    /**
     * Matches when the id equals the order id or the alias. A null or empty id never matches, even
     * when both fields are null.
     */
    public boolean matches(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return false;
        }
        if (TextUtils.equals(deviceId, orderId) || TextUtils.equals(deviceId, alias)) {
            return true;
        }
        return false;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    public int getState() {
        return state;
    }

    public void ignoreTime(long billingTime) {
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }

}
