// Stand-in for the app store's billing service, which no registry here serves and which is not
// rebuilt: every purchase answers unpaid. Only a test's own call to setPaidForTest changes that.
package billing;

import android.app.Activity;

public final class Billing {

    public interface Listener {
        void onResult(boolean paid);
    }

    private static boolean paid = false;

    private Billing() {
    }

    public static void purchase(Activity activity, String productId, Listener listener) {
        listener.onResult(paid);
    }

    public static void setPaidForTest(boolean value) {
        paid = value;
    }
}
