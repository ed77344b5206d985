package company.service.society;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachButtonOpensItsScreen() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertOpens(main, R.id.loanentry, LoanentryActivity.class);
        assertOpens(main, R.id.cashcredit, CashcreditActivity.class);
        assertOpens(main, R.id.report, ReportActivity.class);
    }

    private static void assertOpens(MainActivity main, int buttonId, Class<? extends Activity> screen) {
        main.findViewById(buttonId).performClick();
        assertEquals(screen.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
