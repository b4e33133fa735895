/*
 * Drives the history and news screens from the main activity's side menu against the loopback API
 * server, logged in as the seed account. start() builds the activity and waits until data loading
 * is over and the account reply has set the username; tests then edit the server's state under its
 * lock, open a screen, wait for list rows with waitForList, and follow item clicks to the receipt,
 * post details and café screens. Times are compared through local(), which renders the server's
 * offset times in the device zone with the app's display pattern.
 */
package pl.bravaria;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The history, and the news with its badge, opened from the side menu of the main screen. */
public class HistoryNewsTest extends AppTest {

    /**
     * Replaced each time start() runs, so a second start() in a test checks a freshly built
     * activity.
     */
    private ActivityMain main;

    @Test
    public void historyListsTransactionsAndOpensReceiptAndMerchant() throws Exception {
        // The seeded transactions are saved and emptied so the first visit shows the empty-history
        // text, then put back for the second visit.
        JSONArray seed;
        synchronized (server) {
            seed = server.state().getJSONArray("transactions");
            server.state().put("transactions", new JSONArray());
        }
        start();
        main.findViewById(R.id.menu_history).performClick();
        // The empty-history text appears only once the server's reply has been handled.
        waitFor(() -> texts(screen().getView()).contains(app.getString(R.string.history_empty)));

        synchronized (server) {
            server.state().put("transactions", seed);
        }
        main.findViewById(R.id.menu_history).performClick();
        // Two seeded transactions give two rows, the later one (ID 2) first, so row index 1 is
        // transaction 1.
        ListView list = (ListView) waitForList(R.id.history_listview, 2);
        String shown = texts(list);
        String second = "Ziarno Dworcowe\nul. Pawia 5, 31-154 Kraków\nEspresso Small\n" + local("2026-12-09T16:40:03.500+01:00") + ", ID: 2\n";
        String first = "Kawiarnia Pod Arkadami\nRynek Główny 12, 31-042 Kraków\nCappuccino Large\n" + local("2026-12-01T08:12:45.120+01:00") + ", ID: 1\n";
        assertEquals(second + first, shown);

        // Row 1 opens the receipt for transaction 1; its close button leads to that transaction's
        // café screen, not back to the list.
        list.performItemClick(list.getChildAt(1), 1, 0);
        shadowOf(getMainLooper()).idle();
        assertTrue(screen() instanceof FragmentReceipt);
        shown = texts(screen().getView());
        assertTrue(shown, shown.contains("Kawiarnia Pod Arkadami\nCappuccino Large\n" + local("2026-12-01T08:12:45.120+01:00") + "\n"));
        assertTrue(shown, shown.contains("\n1\n") && shown.contains(app.getString(R.string.receipt_go_to_merchant_button)));
        screen().getView().findViewById(R.id.receipt_close).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(screen() instanceof FragmentMerchant);
        assertTrue(texts(screen().getView()).contains("Kawiarnia Pod Arkadami\n"));

        // a refused request: the loader goes and the error shows
        ActivityMain.TOKEN = "wygasly";
        // Comparing against this dialog rather than null is needed because earlier steps may
        // already have left one; the wait ends only when a new dialog appears for the token the
        // server does not know.
        Dialog before = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.menu_history).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        // The error dialog holds title and message in one text view, joined by a newline.
        assertEquals(app.getString(R.string.error_generic_title) + "\n" + app.getString(R.string.error_generic_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString());
        assertEquals(View.GONE, screen().getView().findViewById(R.id.loader).getVisibility());
    }

    @Test
    public void newsBadgeListDetailsAndMerchant() throws Exception {
        start();
        // The seed account has two unread posts, so the badge shows 2.
        View badge = main.findViewById(R.id.menu_news_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", ((TextView) badge).getText().toString());
        // read on another phone: the account's reload hides the badge; new posts again show it
        JSONArray read = new JSONArray().put("3").put("2");
        // Marking posts 3 and 2 read on the server and reloading hides the badge; an empty read
        // list shows it again.
        reloadAccount(read);
        assertEquals(View.GONE, badge.getVisibility());
        reloadAccount(new JSONArray());
        assertEquals(View.VISIBLE, badge.getVisibility());

        // Opening news hides the badge at once, before the list has loaded.
        main.findViewById(R.id.menu_news).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, badge.getVisibility());
        // Three posts; the unread ones carry the new label after their date, and the last row ends
        // with its date and no label.
        ListView list = (ListView) waitForList(R.id.news_listview, 3);
        String shown = texts(list);
        String isNew = app.getString(R.string.news_new) + "\n";
        assertTrue(shown, shown.startsWith("Nocna Filiżanka\nNowa kawa z czekoladą\n" + local("2026-12-14T10:00:00.000+01:00") + "\n" + isNew));
        assertTrue(shown, shown.contains("Świąteczne godziny otwarcia\n" + local("2026-12-08T09:30:00.000+01:00") + "\n" + isNew));
        assertTrue(shown, shown.endsWith("Kawiarnia Pod Arkadami\nWitamy Kawiarnię Pod Arkadami\n" + local("2026-11-20T12:00:00.000+01:00") + "\n"));

        // The first post's details repeat café name, date and new label before the body, and its
        // go button opens that café.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(getMainLooper()).idle();
        assertTrue(screen() instanceof FragmentNewsDetails);
        shown = texts(screen().getView());
        assertTrue(shown, shown.startsWith("Nocna Filiżanka\n" + local("2026-12-14T10:00:00.000+01:00") + "\n" + isNew
                + "Od dziś w Nocnej Filiżance podajemy kawę z czekoladą w planie premium.\n"));
        screen().getView().findViewById(R.id.news_goto).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(screen() instanceof FragmentMerchant);
        assertTrue(texts(screen().getView()).contains("Nocna Filiżanka\n"));

        // a post with no café has no button to open one
        main.findViewById(R.id.menu_news).performClick();
        // The second post names no café, so its details hide the go button.
        list = (ListView) waitForList(R.id.news_listview, 3);
        list.performItemClick(list.getChildAt(1), 1, 0);
        shadowOf(getMainLooper()).idle();
        assertTrue(texts(screen().getView()).contains("W Wigilię wszystkie kawiarnie w planie pracują do 14:00.\n"));
        assertFalse(screen().getView().findViewById(R.id.news_goto).isShown());

        // the server has marked the posts read: the next account load shows no badge
        start();
        // The new activity makes its own account load, which alone decides the badge here.
        assertEquals(View.GONE, main.findViewById(R.id.menu_news_badge).getVisibility());
    }

    /** The main screen, logged in as the seed user, once the merchants are synced and the account is shown. */
    private void start() {
        // Clearing the static username means the wait can end only on this activity's account
        // reply, not on a value left by an earlier load.
        loggedIn();
        ActivityMain.USERNAME = "";
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        waitFor(() -> !main.isDataLoading() && ActivityMain.USERNAME.equals("Jan Kowalski"));
    }

    /**
     * Sets the seed user's read post ids on the server, then asks for the account again and waits
     * on the cleared username the same way start() does.
     */
    private void reloadAccount(JSONArray readPosts) throws Exception {
        synchronized (server) {
            server.state().getJSONArray("users").getJSONObject(0).put("read_posts", readPosts);
        }
        ActivityMain.USERNAME = "";
        main.getAccount();
        waitFor(() -> ActivityMain.USERNAME.equals("Jan Kowalski"));
    }

    /**
     * The fragment now in the main content container, used to tell which screen a click led to.
     */
    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /**
     * Waits until the screen has a view and its list holds exactly rows child views, then returns
     * the list; ListView children are laid-out rows, so the count matches only when all rows are
     * laid out.
     */
    private View waitForList(int id, int rows) {
        waitFor(() -> screen().getView() != null && ((ListView) screen().getView().findViewById(id)).getChildCount() == rows);
        return screen().getView().findViewById(id);
    }

    /** The server's ISO time as the app shows it, in the device's zone. */
    private static String local(String iso) {
        // The instant keeps its moment but moves to the system default zone, and the pattern drops
        // fractions: on a UTC device 08:12:45.120+01:00 shows as 07:12:45.
        return OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm:ss"));
    }
}
