/*
 * Stand-in for the payment services behind recharge (Alipay, WeChat Pay, UnionPay SDKs).
 * No payment can be made here, so every payment answers unpaid. Only a test's own call
 * PayService.setPaidForTest(true) makes it answer paid.
 */
package payment;

public final class PayService {

    /** Receives the outcome of one payment. */
    public interface Callback {
        void onResult(boolean paid);
    }

    private static volatile boolean paidForTest = false;

    private PayService() {
    }

    /** For tests only: makes the following payments answer paid (true) or unpaid (false). */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    /**
     * Asks for a payment of {@code money} by {@code method} ("alipay", "wechat" or "unionpay").
     * The answer is given at once, on the caller's thread: unpaid, unless a test said otherwise.
     */
    public static void pay(String method, String money, Callback cb) {
        if (cb == null) {
            throw new IllegalArgumentException("callback is null");
        }
        boolean paid = paidForTest && method != null && money != null;
        System.out.println("PayService: " + method + " " + money + " -> " + (paid ? "paid" : "unpaid"));
        cb.onResult(paid);
    }
}
