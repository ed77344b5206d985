package company.service.society;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.HashMap;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Each job from LoginActivity's login through to its result, against stubs/SocietyServer.java. */
@RunWith(RobolectricTestRunner.class)
public class CollectionJobsTest {
    private final PausedExecutorService tasks = new PausedExecutorService();
    private Process server;

    @Before
    public void startServer() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/SocietyServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        // The server prints its first line once it listens.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        Contants.path = "http://localhost:" + port + "/society_erp/api/";
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    @After
    public void stopServer() {
        server.destroy();
    }

    @Test
    public void loginSavesTheUserAndOpensHome() {
        // This password holds &, = and a space, so it matches only if it reaches the server intact.
        LoginActivity login = login("meena", "pass& word=1");
        SharedPreferences saved = login.getSharedPreferences("login", 0);
        assertEquals("102", saved.getString("name", null));
        assertEquals("Meena Shah", saved.getString("staffname", null));
        assertEquals("2", saved.getString("branchid", null));
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordOrNoServerShowsTheErrorAndStartsNothing() {
        LoginActivity login = login("ravi", "wrong");
        assertEquals(" Username or Password Incorrect", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        // Back on this screen after a login, a failed attempt must not pass as that login.
        attempt(login, "ravi", "ravi123");
        shadowOf(login).getNextStartedActivity();
        ShadowToast.reset();
        attempt(login, "ravi", "wrong");
        assertEquals(" Username or Password Incorrect", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        server.destroy();
        ShadowToast.reset();
        attempt(login, "ravi", "ravi123");
        assertEquals(" Username or Password Incorrect", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loanEmiCollection() throws Exception {
        LoanentryActivity loan = open(home("ravi", "ravi123"), R.id.loanentry, LoanentryActivity.class);
        pick(loan, "LN1001", "LN1002");
        assertEquals(View.VISIBLE, loan.findViewById(R.id.viewdata).getVisibility());
        assertEquals("2026-01-05", text(loan.findViewById(R.id.paymentdate)));
        assertEquals("1500", text(loan.findViewById(R.id.emi)));
        assertEquals("6000", text(loan.findViewById(R.id.balance)));
        assertEquals("Sita Devi", text(loan.findViewById(R.id.name)));

        Dialog success = submit(loan);
        assertEquals("TXN00001", text(success.findViewById(R.id.transactiono)));
        assertEquals("Cash", text(success.findViewById(R.id.collectiontype)));
        assertEquals("4500", details("get_loandetails", "loanno", "LN1001").getString("balance"));

        loan = open(home("ravi", "ravi123"), R.id.loanentry, LoanentryActivity.class);
        pick(loan, "LN1001", "LN1002");
        ((RadioButton) loan.findViewById(R.id.cheque)).setChecked(true);
        ((TextInputLayout) loan.findViewById(R.id.chequeamount)).getEditText().setText("1000");
        success = submit(loan);
        assertEquals("Cheque", text(success.findViewById(R.id.collectiontype)));
        assertEquals("3500", details("get_loandetails", "loanno", "LN1001").getString("balance"));

        // A second submit that fails must not show the first one's success again.
        server.destroy();
        assertFalse(submit(loan).isShowing());
    }

    @Test
    public void cashCreditCollection() throws Exception {
        CashcreditActivity credit = open(home("ravi", "ravi123"), R.id.cashcredit, CashcreditActivity.class);
        pick(credit, "CC3001");
        assertEquals("2500", text(credit.findViewById(R.id.emi)));
        assertEquals("10000", text(credit.findViewById(R.id.balance)));
        assertEquals("Lakshmi Traders", text(credit.findViewById(R.id.name)));

        Dialog success = submit(credit);
        assertEquals("TXN00001", text(success.findViewById(R.id.transactiono)));
        assertEquals("Direct", text(success.findViewById(R.id.collectiontype)));
        assertEquals("7500",
                details("get_cashcreditdetails", "creditno", "CC3001").getString("balanceamount"));
        ((AlertDialog) success).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(MainActivity.class.getName(),
                shadowOf(credit).getNextStartedActivity().getComponent().getClassName());

        server.destroy();
        assertFalse(submit(credit).isShowing());
    }

    @Test
    public void reportListsTheUsersCollections() {
        LoanentryActivity loan = open(home("ravi", "ravi123"), R.id.loanentry, LoanentryActivity.class);
        pick(loan, "LN1001", "LN1002");
        submit(loan);
        CashcreditActivity credit = open(home("ravi", "ravi123"), R.id.cashcredit, CashcreditActivity.class);
        pick(credit, "CC3001");
        submit(credit);

        ReportActivity report = open(home("ravi", "ravi123"), R.id.report, ReportActivity.class);
        ListView list = (ListView) report.findViewById(R.id.list);
        ListAdapter rows = list.getAdapter();
        assertEquals(2, rows.getCount());
        View row = rows.getView(1, null, list);
        assertEquals("CC3001", text(row.findViewById(R.id.loanno)));
        assertEquals("Lakshmi Traders", text(row.findViewById(R.id.name)));
        assertEquals("2500", text(row.findViewById(R.id.amount)));
        assertEquals("TXN00002", text(row.findViewById(R.id.transactionid)));

        // The device turns while the report still loads, so the screen is made anew.
        MainActivity main = home("meena", "pass& word=1");
        main.findViewById(R.id.report).performClick();
        ActivityController<ReportActivity> turned = Robolectric.buildActivity(
                ReportActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        turned.recreate();
        assertFalse(loading.isShowing());
        settle();
        assertEquals(View.GONE, turned.get().findViewById(R.id.list).getVisibility());
    }

    /** Runs the screens' background tasks, then what they post back to the main thread. */
    private void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (tasks.runAll() > 0);
    }

    private LoginActivity login(String user, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        attempt(login, user, password);
        return login;
    }

    private void attempt(LoginActivity login, String user, String password) {
        ((TextView) login.findViewById(R.id.username)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        settle();
    }

    private MainActivity home(String user, String password) {
        Intent next = shadowOf(login(user, password)).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private <T extends Activity> T open(MainActivity main, int button, Class<T> screen) {
        main.findViewById(button).performClick();
        T opened = Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        return opened;
    }

    /** Checks the suggestions, then picks the first of them as a user does. */
    private void pick(Activity screen, String... suggestions) {
        AutoCompleteTextView number = (AutoCompleteTextView) screen.findViewById(R.id.loanno);
        assertEquals(suggestions.length, number.getAdapter().getCount());
        for (int i = 0; i < suggestions.length; i++) {
            assertEquals(suggestions[i], number.getAdapter().getItem(i));
        }
        number.setText(suggestions[0]);
        number.getOnItemClickListener().onItemClick(null, null, 0, 0);
        settle();
    }

    private Dialog submit(Activity screen) {
        screen.findViewById(R.id.submit).performClick();
        settle();
        return ShadowDialog.getLatestDialog();
    }

    private static JSONObject details(String endpoint, String key, String number) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put(key, number);
        return new JSONObject(new HTTPURLConnection().ServerData(Contants.path + endpoint, params));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
