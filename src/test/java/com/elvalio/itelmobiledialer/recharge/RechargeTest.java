/*
 * Exercises the recharge paths for a SignedIn user, 5550001, who starts with 12.5. The paths are
 * the balance on the title bar, vouchers, in-app purchases, the recharge report, shared credit and
 * the billing report pages. The root, host and standIns used here, and the text, alert, balance
 * and drawer helpers, come from SignedIn. Purchases are recorded in DataHelper's in-app log until
 * they are credited, and the tests use an empty log as the sign that nothing is pending.
 */
package com.elvalio.itelmobiledialer.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import appstore.AppStoreBilling;

import com.elvalio.itelmobiledialer.AndroidHost;
import com.elvalio.itelmobiledialer.SignedIn;
import com.elvalio.itelmobiledialer.dialer.MorePageActivity;
import com.elvalio.itelmobiledialer.dialer.RechargeOptionActivity;
import com.elvalio.itelmobiledialer.dialer.RechargeOptionMoreActivity;
import com.elvalio.itelmobiledialer.dialer.RechargeShareCreditActivity;
import com.elvalio.itelmobiledialer.dialer.RechargeVoucherActivity;
import com.elvalio.itelmobiledialer.dialer.RechargeWEBActivity;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import com.elvalio.itelmobiledialer.recharge.report.RechargeReportActivity;
import com.elvalio.itelmobiledialer.recharge.report.ReportObject;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RechargeTest extends SignedIn {

    /**
     * Starts the screen from root and runs the host for 500 ms. It returns whatever is then in
     * front.
     */
    private Activity open(Class<? extends Activity> screen) {
        root.startActivity(new Intent(root, screen));
        host.run(500);
        return host.front();
    }

    /**
     * Types the card number and confirms. The outcome is read afterwards through alert().
     */
    private void voucher(Activity screen, String card) {
        ((EditText) screen.findViewById(R.id.cardNumber)).setText(card);
        screen.findViewById(R.id.confirm).performClick();
    }

    @Test
    public void theBalanceIsOnTheTitleBarAndATapOffersCredit() {
        assertEquals("$12.50", text(root, R.id.info));
        root.findViewById(R.id.info).performClick();
        host.run(500);
        assertTrue(host.front() instanceof RechargeOptionMoreActivity);
        // On this screen the recharge_cashu_button id opens the web recharge. On
        // RechargeOptionActivity the same id opens the voucher screen.
        host.front().findViewById(R.id.recharge_cashu_button).performClick();
        host.run(500);
        assertTrue(host.front() instanceof RechargeWEBActivity);
    }

    @Test
    public void aVoucherAddsItsValueOnce() {
        open(RechargeOptionActivity.class).findViewById(R.id.recharge_cashu_button).performClick();
        host.run(500);
        Activity screen = host.front();
        assertTrue(screen instanceof RechargeVoucherActivity);

        // The first use adds 5, taking 12.5 to 17.5. Reusing the same card is refused and the
        // balance stays at 17.5.
        voucher(screen, "1111222233334444");
        assertEquals("Recharge successful", alert());
        assertEquals(17.5, balance("5550001"), 1e-9);
        voucher(screen, "1111222233334444");
        assertEquals("Invalid serial number", alert());
        assertEquals(17.5, balance("5550001"), 1e-9);
    }

    @Test
    public void aPurchaseIsCreditedOnlyWhenPaid() {
        root.findViewById(R.id.info).performClick();
        host.runUntil(() -> host.front().findViewById(R.id.in_app_purchase_button) != null, 20000);
        host.front().findViewById(R.id.in_app_purchase_button).performClick();
        host.runUntil(() -> host.front().findViewById(R.id.in_app_product_list) != null, 20000);
        Activity store = host.front();
        ListView products = store.findViewById(R.id.in_app_product_list);
        // Clicks the first product with no view. With no purchase queued, the store reports a
        // cancellation and nothing is credited.
        products.performItemClick(null, 0, 0);
        host.run(1000);
        assertEquals("Purchase cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(12.5, balance("5550001"), 1e-9);

        // Queues credit_5 with token-1 as the next purchase. The loop then polls for up to 200 ×
        // 100 ms until the balance moves, and the extra second lets the in-app log be cleared.
        AppStoreBilling.setNextPurchase("credit_5", "token-1");
        products.performItemClick(null, 0, 0);
        for (int i = 0; i < 200 && balance("5550001") == 12.5; i++) {
            host.run(100);
        }
        host.run(1000);
        assertEquals(17.5, balance("5550001"), 1e-9);
        assertEquals(0, DataHelper.getInstance(store).getInAppLogs().getCount());
    }

    @Test
    public void anUncreditedPurchaseIsCreditedOnceAtTheNextStart() throws Exception {
        // With billing stopped, the purchase goes through but cannot be credited, so the balance
        // stays at 12.5 and one in-app log entry is left.
        standIns.billing.stop();
        AppStoreBilling.setNextPurchase("credit_5", "token-2");
        root.findViewById(R.id.info).performClick();
        host.runUntil(() -> host.front().findViewById(R.id.in_app_purchase_button) != null, 20000);
        host.front().findViewById(R.id.in_app_purchase_button).performClick();
        host.runUntil(() -> host.front().findViewById(R.id.in_app_product_list) != null, 20000);
        ((ListView) host.front().findViewById(R.id.in_app_product_list)).performItemClick(null, 0, 0);
        host.run(2000);
        assertEquals(12.5, balance("5550001"), 1e-9);
        assertEquals(1, DataHelper.getInstance(root).getInAppLogs().getCount());

        // Shuts down the first host and lets it settle for 3000 ms. Billing is then restarted and
        // its URL given to the servers before a new host signs in and retries the logged purchase.
        host.shutdown();
        host.run(3000);
        standIns.billing.start();
        standIns.servers.setBillingUrl(standIns.billing.getUrl());
        host = new AndroidHost(true);
        root = host.launchSignedIn("5550001", "secret");
        // Waits up to 20 s for the log to empty. After one more second the balance is 17.5, which
        // shows the purchase was credited once.
        host.runUntil(() -> DataHelper.getInstance(root).getInAppLogs().getCount() == 0, 20000);
        host.run(1000);
        assertEquals(17.5, balance("5550001"), 1e-9);
        assertEquals(0, DataHelper.getInstance(root).getInAppLogs().getCount());
    }

    @Test
    public void theHistoryListsARecharge() {
        Activity screen = open(RechargeVoucherActivity.class);
        voucher(screen, "5555666677778888");
        alert();
        host.runUntil(() -> balance("5550001") > 12.5, 20000);
        drawer("Reports");
        Activity report = host.front();
        assertTrue(report instanceof RechargeReportActivity);
        ListView rows = report.findViewById(android.R.id.list);
        // Polls for up to 200 × 100 ms until the report rows load. Exactly one row, with an amount
        // of 10.0, is expected.
        for (int i = 0; i < 200 && rows.getAdapter().getCount() == 0; i++) {
            host.run(100);
        }
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("10.0", String.valueOf(((ReportObject) rows.getAdapter().getItem(0)).getAmount()));
    }

    @Test
    public void sharedCreditGoesToTheTarget() {
        // Moves 1.5 from 5550001 to 5550002. The sender goes from 12.5 to 11.0, and the target's
        // 2.5 means it held 1.0 before.
        Activity screen = open(RechargeShareCreditActivity.class);
        ((EditText) screen.findViewById(R.id.pin)).setText("5550002");
        ((EditText) screen.findViewById(R.id.amount)).setText("1.5");
        ((EditText) screen.findViewById(R.id.pass)).setText("secret");
        screen.findViewById(R.id.confirm).performClick();

        assertEquals("Balance transferred successfully", alert());
        assertEquals(11.0, balance("5550001"), 1e-9);
        assertEquals(2.5, balance("5550002"), 1e-9);
    }

    @Test
    public void theReportPagesAreTheAccountsOnTheProvisionedBillingServer() {
        MorePageActivity more = (MorePageActivity) open(MorePageActivity.class);
        // Builds a GridAdapter holding only the reports item and clicks that item's icon, instead
        // of using the More page's own grid.
        more.new GridAdapter(more, new MorePageActivity.MenuItem[]{more.new MenuItem(R.string.menu_reports,
                R.drawable.more_reports_selector, MorePageActivity.REPORTS_ACTION)}).getView(0, null, null)
                .findViewById(R.id.menu_icon).performClick();
        host.run(500);
        // The page loaded into the web view must hold a form posting to the billing URL plus
        // payment/paymentView.jsp, with the username and password as field values.
        String page = shadowOf((WebView) more.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
        String billing = standIns.billing.getUrl();
        assertTrue(page, page.contains("action=\"" + billing + "payment/paymentView.jsp\"")
                && page.contains("value=\"5550001\"") && page.contains("value=\"secret\""));

        more.findViewById(R.id.recharge_report).performClick();
        host.run(500);
        // The recharge report button loads the same path with the credentials in the query string.
        assertEquals(billing + "payment/paymentView.jsp?username=5550001&&password=secret",
                shadowOf((WebView) host.front().findViewById(R.id.webView1)).getLastLoadedUrl());
    }
}
