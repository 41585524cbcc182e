package app.billing;

import c.a.a.a.h;

import org.json.JSONException;

/**
 * A purchase that keeps its developer payload and whether it has been acknowledged since.
 */
public class TrackedPurchase extends h {

    public String developerPayload;

    public boolean acknowledged;

    public TrackedPurchase(h purchase, String developerPayload) throws JSONException {
        super(purchase.b(), purchase.e());
        this.developerPayload = developerPayload;
        // Taken from the wrapped purchase once; later only setAcknowledged changes it.
        this.acknowledged = purchase.g();
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    @Override
    public boolean g() {
        return acknowledged;
    }
}
