package com.renlevik.learn.app.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renlevik.learn.R;
import com.renlevik.learn.app.shared.ErrorNotice;
import com.renlevik.learn.app.shared.LearnPreferencesFactory;
import com.renlevik.learn.app.shared.NavigationAnimation;
import com.renlevik.learn.metrics.Metrics;
import com.renlevik.learn.service.LearningServiceRestClient;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;
import com.renlevik.learn.service.account.GetPhrasesRequest;
import com.renlevik.learn.service.account.GetPhrasesResponse;
import com.renlevik.learn.service.account.GetPhrasesRestRequest;
import com.renlevik.learn.service.account.UserPhrase;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's phrases for the selected L1/L2. Row 0 of UserPhrasesAdapter is the hint row, which
 * opens PhraseBookAddActivity for a new phrase; the adapter itself opens it for editing.
 */
public class PhraseBookActivity extends AppCompatActivity {
    private static final String LOGGER_TAG = "PhraseBookActivity";

    /**
     * Request code the adapter also uses when it starts the editor.
     */
    static final int EDIT_PHRASE_REQUEST_CODE = 1;

    /**
     * Shared with the adapter, which removes deleted phrases from it directly, so it is only ever
     * refilled, never replaced.
     */
    private final List<UserPhrase> phrases = new ArrayList<UserPhrase>();
    private UserPhrasesAdapter phrasesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phrase_book);
        Metrics.LogEvent("PhraseBookActivity.onCreate");

        // Opened with a slide up, so it closes like the profile.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        phrasesAdapter = new UserPhrasesAdapter(this, phrases);
        ListView phrasesList = (ListView) findViewById(R.id.phrase_book_list);
        phrasesList.setAdapter(phrasesAdapter);
        phrasesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    Metrics.LogEvent("PhraseBook.Add Phrase");
                    startActivityForResult(new Intent(PhraseBookActivity.this, PhraseBookAddActivity.class), EDIT_PHRASE_REQUEST_CODE);
                    NavigationAnimation.forwardSlideAnimation(PhraseBookActivity.this);
                }
            }
        });

        loadPhrases();
    }

    private void loadPhrases() {
        GetPhrasesRequest request = new GetPhrasesRequest();
        request.setL1(LearnPreferencesFactory.getSelectedL1());
        request.setL2(LearnPreferencesFactory.getSelectedL2());

        LearningServiceRestClient.submitRequest(new GetPhrasesRestRequest(request, new LearningServiceRestResponseHandler<GetPhrasesResponse>() {
            @Override
            public void onSuccess(GetPhrasesResponse response) {
                phrases.clear();
                phrases.addAll(response.getPhrases());
                phrasesUpdated();
            }

            @Override
            public void onError(int errorCode) {
                Log.e(LOGGER_TAG, "Got an error (" + errorCode + ") while attempting to get user phrases");
                ErrorNotice.showNotice(getString(R.string.service_error_submitting_get_phrases));
            }
        }));
    }

    /**
     * Called after the phrase list changed, by this activity or by the adapter after a delete.
     */
    public void phrasesUpdated() {
        phrasesAdapter.notifyDataSetChanged();
    }

    /**
     * An added or edited phrase comes back with RESULT_OK; the list is then reloaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT_PHRASE_REQUEST_CODE && resultCode == RESULT_OK) {
            loadPhrases();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        NavigationAnimation.slideDownFadeForwardAnimation(this);
    }
}
