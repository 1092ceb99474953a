/*
 * Plain stand-in for the billing SDK's Screen, which is not served. Only the members that
 * unnamed.PayPoint and unnamed.GMIDlet call. It holds no pay codes or device ids, returns no pay
 * info, and nothing in it marks a purchase paid.
 */
package sms.billing.core;

import javax.microedition.midlet.MIDlet;

public class Screen {
    public Screen(MIDlet midlet) {
    }

    /** 1: PayPoint asks getPayInfo per point, which answers none. */
    public int getMode() {
        return 1;
    }

    public String[] getServiceInfo(int kind) {
        return new String[] {"", ""};
    }

    public String[] getPayInfo(int kind, int appCode) {
        return null;
    }

    public String getDeviceId() {
        return "";
    }

    public String getSimId() {
        return "";
    }

    public String getNetId() {
        return "";
    }

    public String getAreaCode() {
        return "";
    }

    public String getCarrierCode() {
        return "";
    }

    public String getUrl() {
        return null;
    }
}
