/*
 * Lets the user type a phrase and saves it through the learning service, prefilling the input when
 * an existing phrase arrives in the intent. A tap on the save button trims the text, builds a
 * CreatePhraseRequest from it, the selected L1/L2 and, for an edit, the phrase id, and submits it
 * without waiting. The response handler either finishes this screen with RESULT_OK or re-enables
 * the button and shows an error notice.
 */
package com.renlevik.learn.app.account;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renlevik.learn.R;
import com.renlevik.learn.app.shared.ErrorNotice;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.app.shared.NavigationAnimation;
import com.renlevik.learn.metrics.Metrics;
import com.renlevik.learn.service.LearningServiceRestClient;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;
import com.renlevik.learn.service.account.CreatePhraseRequest;
import com.renlevik.learn.service.account.CreatePhraseResponse;
import com.renlevik.learn.service.account.CreatePhraseRestRequest;
import com.renlevik.learn.service.account.UserPhrase;

/**
 * Writes a new phrase, or edits the phrase passed as the "PHRASE" extra, and saves it for the
 * selected L1/L2. On success the result is RESULT_OK, so PhraseBookActivity reloads its list.
 */
public class PhraseBookAddActivity extends AppCompatActivity {
    private static final String LOGGER_TAG = "PhraseBookAddActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phrase_book_add);
        Metrics.LogEvent("PhraseBookAddActivity.onCreate");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Null for a new phrase; set when the adapter's Edit opened this screen.
        final UserPhrase phrase = (UserPhrase) getIntent().getSerializableExtra("PHRASE");
        final EditText phraseInput = (EditText) findViewById(R.id.phrase_book_add_input);
        if (phrase != null) {
            phraseInput.setText(phrase.getText());
            // Puts the cursor after the prefilled text, so for "Good morning" (12 characters) it
            // sits at 12 and typing continues the phrase.
            phraseInput.setSelection(phraseInput.getText().length());
        }

        final Button saveButton = (Button) findViewById(R.id.phrase_book_add_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed so that leading and trailing spaces are not saved.
                String text = phraseInput.getText().toString().trim();
                // Blank input such as "   " trims to empty, and the tap is ignored with no request
                // and no message; the button stays enabled.
                if (text.isEmpty()) {
                    return;
                }

                CreatePhraseRequest request = new CreatePhraseRequest();
                // With an id the service updates that phrase instead of adding one.
                if (phrase != null) {
                    request.setUserPhraseId(phrase.getUserPhraseId());
                }
                request.setText(text);
                // The native language goes in the field named language and the target language in
                // l2Language.
                request.setLanguage(LearnPreferencesFactory.getSelectedL1());
                request.setL2Language(LearnPreferencesFactory.getSelectedL2());

                // Disabled until the response, so one tap saves once.
                saveButton.setEnabled(false);
                // The event name tells new phrases apart from edits by whether a phrase came in
                // with the intent.
                Metrics.LogEvent(phrase == null ? "PhraseBook.Save New Phrase" : "PhraseBook.Save Edited Phrase");
                LearningServiceRestClient.submitRequest(new CreatePhraseRestRequest(request, new LearningServiceRestResponseHandler<CreatePhraseResponse>() {
                    @Override
                    public void onSuccess(CreatePhraseResponse response) {
                        // Set before finish so the caller receives RESULT_OK when this screen
                        // closes.
                        setResult(RESULT_OK);
                        finish();
                        // Same backward slide as the back button, so saving and leaving look
                        // alike.
                        NavigationAnimation.backwardSlideAnimation(PhraseBookAddActivity.this);
                    }

                    @Override
                    public void onError(int errorCode) {
                        // Re-enabled so the user can retry; the typed text is still in the input.
                        saveButton.setEnabled(true);
                        Log.e(LOGGER_TAG, "Got an error (" + errorCode + ") while attempting to save user phrase");
                        ErrorNotice.showNotice(getString(R.string.service_error_submitting_create_phrase));
                    }
                }));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow is routed through onBackPressed so it plays the same animation as the
            // back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // No result is set on this path, so the caller gets the default RESULT_CANCELED and does
        // not reload its list.
        super.onBackPressed();
        NavigationAnimation.backwardSlideAnimation(this);
    }
}
