/*
 * Loads pay point definitions from a text resource, completes each one through the billing Screen,
 * and runs the confirm, sending and result dialog for one selected point. The constructor reads
 * the Screen's mode once, and that mode decides how initPoint fills each point's label and short
 * code. requestPay stores the chosen point in the static currentPoint and switches the canvas
 * state; render and handleKey then both work from currentPoint and the static sendState. Per-point
 * data sits in parallel static arrays indexed by point number, shared by every instance and read
 * by the static hasSent and autoFillSent.
 */
package unnamed;

import sms.billing.core.Screen;
import java.util.Timer;

public class PayPoint {

    /**
     * Built from the midlet instance; supplies the mode, service info, device and network
     * identifiers and pay info used below.
     */
    Screen sender;
    static String serviceCode;
    static String appCode = "83";
    static String channelCode = "158";
    static String productCode = "Z600";
    static String deviceId;
    static String simId;
    static String netId;
    static String areaCode;
    static String carrierCode;
    static String payCode;
    static String pointIndex;    // pay point index, two digits
    static String shortCode;
    int currentState;

    static byte[] pointTypes;        // pay point type
    static byte[] sentCount;          // messages still to send
    static String[] featureNames;
    static String[] confirmTexts;
    static byte[] totalPrice;      // total price
    static byte[] unitPrice;      // price per message
    static String[] pointLabels;
    static String[] shortCodes;
    static byte[] autoSendFlags;     // non-zero: the message count is refilled by autoFillSent
    public static int currentPoint;
    private int retryLimit = 10;
    private int retryDelay = 11;
    /**
     * Dialog phase as render shows it: 0 confirm prompt, 1 sending, 2 success, 3 failure; static,
     * so one phase is shared by every instance.
     */
    static int sendState = 0;

    public PayPoint() {
        // The mode must be read before loadPayPoints, because initPoint switches on it for every
        // point; a mode other than 0 or 1 leaves labels and short codes as the file gave them.
        sender = new Screen(GMIDlet.instance);
        currentState = sender.getMode();
        loadPayPoints();
    }

    private void initPoint(int index) {
        switch (currentState) {
            case 0:
                setupPoint(index);
                break;
            case 1:
                queryPoint(index);
                break;
        }
    }

    /**
     * Maps the point type to a two-character pay code, with types 4, 80 and 82 sharing one code,
     * 10 and 11 sharing another, and unlisted types falling to the default; then builds the label
     * as twelve space-separated fields: service, app, channel and product codes, device, SIM,
     * network, area and carrier identifiers, pay code, two-digit index, and the product code
     * again.
     */
    void setupPoint(int index) {
        switch (pointTypes[index]) {
            case 0:
                payCode = "13";
                break;
            case 1:
                payCode = "14";
                break;
            case 6:
                payCode = "06";
                break;
            case 2:
                payCode = "02";
                break;
            case 5:
                payCode = "15";
                break;
            case 3:
                payCode = "09";
                break;
            case 4:
                payCode = "10";
                break;
            case 80:
            case 82:
                payCode = "10";
                break;
            case 20:
                payCode = "11";
                break;
            case 30:
                payCode = "04";
                break;
            case 10:
            case 11:
                payCode = "01";
                break;
            default:
                payCode = "17";
                break;
        }

        // Element 0 of the reply is taken as the service code and element 1 as the short code.
        String[] service = sender.getServiceInfo(2);

        serviceCode = service[0];
        shortCode = service[1];
        deviceId = sender.getDeviceId();
        simId = sender.getSimId();
        netId = sender.getNetId();
        areaCode = sender.getAreaCode();
        carrierCode = sender.getCarrierCode();
        // Pads to two digits, e.g. 7 becomes "07" and 12 stays "12"; an index of 100 or more gives
        // three digits.
        if (index < 10) {
            pointIndex = "0".concat(Integer.toString(index));
        } else {
            pointIndex = Integer.toString(index);
        }
        shortCodes[index] = shortCode;
        pointLabels[index] = new StringBuffer().append(serviceCode).append(" ").append(appCode).append(" ").append(channelCode).append(" ").append(productCode).append(" ").append(deviceId).append(" ").append(simId).append(" ").append(netId).append(" ").append(areaCode).append(" ").append(carrierCode).append(" ").append(payCode).append(" ").append(pointIndex).append(" ").append(productCode).toString();
    }

    /**
     * Bills the point as one message: the unit price becomes the total and the count becomes 1.
     * Type 10 asks for pay info kind 1, type 6 kind 2, type 40 kind 4 and every other type kind 3,
     * each with appCode parsed to an int; a null reply clears the label and short code to empty
     * strings.
     */
    void queryPoint(int index) {
        String[] pay;
        unitPrice[index] = totalPrice[index];
        sentCount[index] = 1;
        switch (pointTypes[index]) {
            case 10:
                pay = sender.getPayInfo(1, Integer.parseInt(appCode));
                break;
            case 6:
                pay = sender.getPayInfo(2, Integer.parseInt(appCode));
                break;
            case 40:
                pay = sender.getPayInfo(4, Integer.parseInt(appCode));
                break;
            default:
                pay = sender.getPayInfo(3, Integer.parseInt(appCode));
        }

        if (pay == null) {
            pointLabels[index] = "";
            shortCodes[index] = "";
            return;
        }
        pointLabels[index] = pay[0];
        shortCodes[index] = pay[1];
    }

    /**
     * The first two lines of the resource are skipped, so N lines give N-2 points; each later line
     * is split on '#' into unit price, label, short code, type, total price, auto-send flag,
     * feature name and a prompt prefix. Prices, type and flag go through Byte.parseByte, so each
     * must lie in -128..127.
     */
    private void loadPayPoints() {
        String file = SceneLoader.readResourceText("/payPoint.txt");
        String[] lines = ScriptExpr.splitTokens(file, "\n");
        int payPointCount = lines.length - 2;
        sentCount = new byte[payPointCount];
        unitPrice = new byte[payPointCount];
        pointLabels = new String[payPointCount];
        shortCodes = new String[payPointCount];
        pointTypes = new byte[payPointCount];
        totalPrice = new byte[payPointCount];
        autoSendFlags = new byte[payPointCount];
        featureNames = new String[payPointCount];
        confirmTexts = new String[payPointCount];
        for (int i = 0; i < payPointCount; i++) {
            String[] split = ScriptExpr.splitTokens(lines[i + 2], "#");
            unitPrice[i] = Byte.parseByte(split[0]);
            pointLabels[i] = split[1];
            shortCodes[i] = split[2];
            pointTypes[i] = Byte.parseByte(split[3]);
            totalPrice[i] = Byte.parseByte(split[4]);
            autoSendFlags[i] = Byte.parseByte(split[5]);
            featureNames[i] = split[6];
            // Integer division, e.g. total 6 and unit 2 give 3 messages; a unit price of 0 throws
            // ArithmeticException.
            sentCount[i] = (byte) (totalPrice[i] / unitPrice[i]);
            // Runs after the count is set, so in mode 1 queryPoint overwrites unit price and
            // count, and the prompt built next uses those final values.
            initPoint(i);
            // The prompt states the total fee, message count and unit price (communication fee
            // excluded) and asks whether to send; the line's eighth field is put in front of it.
            String msg = "需支付信息费" + totalPrice[i] + "元，需发送" + sentCount[i] + "条短信，" + unitPrice[i] + "元/条（不含通信费），是否发送？";
            confirmTexts[i] = new StringBuffer().append(split[7]).append(msg).toString();
        }
    }

    /**
     * Returns false without touching any state when verifyChecksumA reports true or the index is
     * negative; an index past the arrays is not checked here.
     */
    public boolean requestPay(int pointIndex) {
        if (BattleState.verifyChecksumA()) {
            return false;
        }
        if (pointIndex < 0) {
            return false;
        }
        GameCanvas.setState((byte) 99);
        currentPoint = pointIndex;
        return true;
    }

    /**
     * True while the remaining count still equals the full count, meaning no message of this round
     * has succeeded yet, so render shows the plain prompt.
     */
    private boolean isFullySent() {
        return sentCount[currentPoint] == totalPrice[currentPoint] / unitPrice[currentPoint];
    }

    /**
     * Acts on currentPoint only; points with a zero flag keep their current count.
     */
    static void autoFillSent() {
        if (autoSendFlags[currentPoint] != 0) {
            sentCount[currentPoint] = (byte) (totalPrice[currentPoint] / unitPrice[currentPoint]);
        }
    }

    static boolean hasSent(int pointIndex) {
        // While DatabaseReaders.dialogActive is set, every point reports false.
        if (DatabaseReaders.dialogActive) {
            return false;
        }
        // handleKey counts this down on each success, so a point reads false after its last
        // message until something refills it, as autoFillSent does for flagged points.
        return sentCount[pointIndex] > 0;
    }

    /**
     * sendState is set first so the next render shows the sending text; the ResetTask gets this
     * instance and runs with no delay on a new Timer thread, apart from key handling.
     */
    private void startSending() {
        sendState = 1;
        new Timer().schedule(new ResetTask(this), 0L);
    }

    /**
     * Draws nothing when verifyChecksumB reports true; otherwise an orange 208x208 panel with a
     * blue 208x148 band starting 30 pixels down, then the text for the current sendState, and a
     * phase outside 0..3 shows only the panel.
     */
    public void render(int x, int y, int clipW) {
        String msg = null;
        if (BattleState.verifyChecksumB()) {
            return;
        }
        SpriteRenderer.addRect(x, y, 208, 208, true, (byte) 0, 0xff6600, clipW);
        SpriteRenderer.addRect(x, y + 30, 208, 148, true, (byte) 0, 0x4380bc, clipW);
        switch (sendState) {
            case 0:
                msg = confirmTexts[currentPoint];
                // After some messages have succeeded the prompt reports progress instead: with
                // total 6, unit 2 and a remaining count of 1, total is 3, it says 2 were sent and
                // asks to send number 3.
                if (!isFullySent()) {
                    int total = totalPrice[currentPoint] / unitPrice[currentPoint];
                    msg = new StringBuffer().append("您选择了[").append(featureNames[currentPoint]).append("]功能，需要花费").append(totalPrice[currentPoint]).append("元，发送").append(total).append("条短信, ").append(unitPrice[currentPoint]).append("元/条（不含通信费）。您已经发送了").append(total - sentCount[currentPoint]).append("条短信，是否继续发送第").append(total - sentCount[currentPoint] + 1).append("条？").toString();
                }
                BattleState.drawWrappedText(msg, x + 104, y + 40, 24, 0xffffff, clipW, 14, (byte) 3);
                GameCanvas.instance.drawCornerLabels("订购", "确定", "返回", clipW);
                break;

            case 1:
                msg = "正在发送";
                // frameCount % 8 / 2 runs 0,0,1,1,2,2,3,3, so zero to three dots are shown, each
                // count held for two frames.
                int dots = GMIDlet.frameCount % 8 / 2;
                for (int i = 1; i <= dots; i++) {
                    msg = msg.concat(".");
                }

                BattleState.drawWrappedText(msg, x + 104, y + 104, 25, 0xffffff, clipW, 14, (byte) 4);
                break;

            case 2:
                BattleState.drawWrappedText("发送成功！", x + 104, y + 104, 25, 0xffffff, clipW, 14, (byte) 4);
                GameCanvas instance = GameCanvas.instance;
                GameCanvas.drawSoftKeys("确定", "", clipW);
                break;

            case 3:
                BattleState.drawWrappedText("发送失败", x + 104, y + 104, 25, 0xffffff, clipW, 14, (byte) 4);
                instance = GameCanvas.instance;
                GameCanvas.drawSoftKeys("确定", "", clipW);
                break;

            default:
                break;
        }
    }

    /**
     * In phase 0, key -6 starts sending and key -7 cancels; other keys are ignored there and every
     * key is ignored in phase 1. In phases 2 and 3 any key closes the result and returns to phase
     * 0.
     */
    public void handleKey(int key) {
        switch (sendState) {
            case 0:
                switch (key) {
                    case -6:
                        startSending();
                        return;

                    case -7:
                        GameCanvas.onPurchaseCancelled(pointTypes[currentPoint]);
                        return;
                }
                return;

            case 3:
                GameCanvas.onPurchaseCancelled(pointTypes[currentPoint]);
                sendState = 0;
                break;

            case 2:
                // Each success lowers the remaining count, and only the success that reaches zero
                // grants the purchase, so a three-message point takes three confirmed rounds;
                // settings are saved after every success.
                if (--sentCount[currentPoint] == 0) {
                    GameCanvas.onPurchaseSuccess(pointTypes[currentPoint]);
                }
                sendState = 0;
                SaveStore.saveSettings();
                break;
        }
    }
}
