/*
 * Drives the phrasebook screen end to end under Robolectric. setUp signs a new account in by SMS
 * through the splash and sign-in screens, opens home, taps its phrasebook button, and keeps the
 * opened book and its list in fields. The helpers read the list's rows past the hint row, open the
 * editor the book starts for a result, save text there and hand the result back, and pick items
 * from a row's popup menu. The one test adds, edits and deletes phrases, then uses a second
 * phrasebook screen to show that deleting a phrase that is already gone fails with a toast.
 */
package com.renlevik.learn.app.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.renlevik.learn.R;
import com.renlevik.learn.app.home.HomeActivity;
import com.renlevik.learn.app.startup.SplashActivity;
import com.renlevik.learn.service.account.UserPhrase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.launcher.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhraseBookActivityTest {
    private PhraseBookActivity book;
    private ListView list;
    /**
     * Intent of the editor last opened by editor(); save() needs it to hand the editor's result
     * back to the book.
     */
    private Intent started;

    @Before
    public void setUp() {
        Host.backend();
        Host.deviceSettings();
        signInBySms();
        HomeActivity home = Host.show(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        // The phrasebook button is absent on an anonymous home, so signInBySms must run before
        // this click.
        home.findViewById(R.id.phrasebook_button).performClick();
        book = Host.show(next(PhraseBookActivity.class));
        list = book.findViewById(R.id.phrase_book_list);
    }

    /** Signs a fresh account in by SMS through the sign-in screens. */
    private static void signInBySms() {
        Host.launch(SplashActivity.class, 500);
        // The number typed next has ten digits: 1000 + (int) (random * 9000) lies in 1000..9999,
        // so the six fixed digits always get four more, e.g. 6502531234.
        SignInSMSActivity signIn = Host.show(new Intent(RuntimeEnvironment.getApplication(), SignInSMSActivity.class));
        ((EditText) signIn.findViewById(R.id.phone_number_input)).setText("650253" + (1000 + (int) (Math.random() * 9000)));
        signIn.findViewById(R.id.sign_in_sms_button).performClick();
        // Confirms the number dialog with its positive button, which is what lets the app send the
        // code.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AuthenticateSMSActivity auth = Host.show(next(AuthenticateSMSActivity.class));
        EditText code = auth.findViewById(R.id.authenticate_sms_input);
        // Types the code one character at a time at the cursor, as key presses would, rather than
        // setting the whole text at once.
        for (char c : Host.backend().lastSmsCode().toCharArray())
            code.getText().insert(code.getSelectionStart(), String.valueOf(c));
        // Waits for the success screen to be started without showing it; reaching it is enough to
        // mean the account is signed in.
        next(SignInSuccessActivity.class);
    }

    /** The next activity of that class the app starts, passing over any others. */
    private static Intent next(Class<?> cls) {
        // A one-element array lets the lambda store each intent it takes. Each poll consumes the
        // next started intent, so intents of other classes are dropped until one of cls appears;
        // the assertion fails if none does within 10000 ms.
        Intent[] next = {null};
        assertTrue(Host.runUntil(() -> (next[0] = Host.nextStarted()) != null && next[0].getComponent().getClassName().equals(cls.getName()), 10000));
        return next[0];
    }

    private List<String> shown() {
        List<String> texts = new ArrayList<String>();
        // Starts at 1 because row 0 is the hint row, so phrases sit in rows 1 to count-1.
        for (int i = 1; i < list.getAdapter().getCount(); i++)
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.phrase_text)).getText().toString());
        return texts;
    }

    private void waitForList(int phrases) {
        // Passes once the count equals phrases plus the hint row, e.g. 3 for two phrases; on
        // failure the message lists the rows shown at that moment.
        assertTrue(shown().toString(), Host.runUntil(() -> list.getAdapter().getCount() == phrases + 1, 10000));
    }

    /** Opens the editor the book started. */
    private PhraseBookAddActivity editor() {
        // The book starts the editor for a result; the editor is shown from that same intent.
        started = shadowOf(book).getNextStartedActivityForResult().intent;
        Host.nextStarted();
        return Host.show(started);
    }

    /** Saves text in the editor and hands its result back to the book. */
    private void save(PhraseBookAddActivity add, String text) {
        ((EditText) add.findViewById(R.id.phrase_book_add_input)).setText(text);
        add.findViewById(R.id.phrase_book_add_save_button).performClick();
        // The editor finishes asynchronously after Save, so this polls until it is finishing
        // before its result code is read.
        assertTrue(Host.runUntil(add::isFinishing, 10000));
        // Robolectric does not route results by itself: the book receives the editor's result code
        // here, with no data intent.
        shadowOf(book).receiveResult(started, shadowOf(add).getResultCode(), null);
    }

    private void rowMenu(int row, int item) {
        list.getAdapter().getView(row, null, list).findViewById(R.id.menu_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the chosen item instead of clicking the item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    @Test
    public void addEditAndDeletePhrases() {
        waitForList(0);
        // Row 0 holds the hint text even when there are no phrases; clicking it opens the editor
        // for a new phrase.
        assertEquals(book.getString(R.string.label_phrasebook_hint), ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

        list.performItemClick(null, 0, 0);
        PhraseBookAddActivity add = editor();
        // An empty text is not sent: the editor stays open with Save enabled.
        ((EditText) add.findViewById(R.id.phrase_book_add_input)).setText("  ");
        add.findViewById(R.id.phrase_book_add_save_button).performClick();
        assertFalse(add.isFinishing());
        assertTrue(add.findViewById(R.id.phrase_book_add_save_button).isEnabled());
        save(add, "Hola");
        waitForList(1);
        list.performItemClick(null, 0, 0);
        save(editor(), "Buenos dias");
        waitForList(2);
        assertEquals("[Hola, Buenos dias]", shown().toString());

        // Row 2 is the second phrase; the edit item passes that phrase to the editor in the PHRASE
        // extra.
        rowMenu(2, R.id.edit);
        add = editor();
        assertEquals("Buenos dias", ((UserPhrase) started.getSerializableExtra("PHRASE")).getText());
        assertEquals("Buenos dias", ((EditText) add.findViewById(R.id.phrase_book_add_input)).getText().toString());
        save(add, "Buenas noches");
        assertTrue(Host.runUntil(() -> shown().toString().equals("[Hola, Buenas noches]"), 10000));

        // Delete asks first; Cancel keeps the phrase, OK deletes it.
        rowMenu(1, R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The condition never holds, so this only lets pending work run for 300 ms before checking
        // that Cancel deleted nothing.
        Host.runUntil(() -> false, 300);
        assertEquals("[Hola, Buenas noches]", shown().toString());
        rowMenu(1, R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForList(1);
        assertEquals("[Buenas noches]", shown().toString());

        // What the stand-in keeps, as a second phrasebook screen loads it.
        PhraseBookActivity first = book;
        ListView firstList = list;
        // A second phrasebook screen over the first loads its phrases afresh.
        book = Host.show(new Intent(book, PhraseBookActivity.class));
        list = book.findViewById(R.id.phrase_book_list);
        waitForList(1);
        assertEquals("[Buenas noches]", shown().toString());

        // Deleted there, the phrase is gone from the stand-in: the first screen's delete fails and keeps it.
        rowMenu(1, R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForList(0);
        // Back on the first screen, whose list still shows the phrase the second screen deleted.
        book = first;
        list = firstList;
        rowMenu(1, R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String error = book.getString(R.string.service_error_submitting_delete_phrase);
        // The failed delete shows up as a toast with the delete-error string and leaves the row in
        // place.
        assertTrue(Host.runUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("[Buenas noches]", shown().toString());
    }
}
