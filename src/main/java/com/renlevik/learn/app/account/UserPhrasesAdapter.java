/*
 * Backs a list of the user's saved phrases with one extra header row at position 0, so list
 * position n shows phrases.get(n-1). Each phrase row has a menu button that opens a popup with two
 * actions. Edit starts PhraseBookAddActivity for a result, passing the phrase as the "PHRASE"
 * extra. Delete asks for confirmation and then sends a REST delete request. On success the phrase
 * is removed from the list this adapter holds, and PhraseBookActivity.phrasesUpdated() is called
 * so the screen can refresh.
 */
package com.renlevik.learn.app.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.renlevik.learn.R;
import com.renlevik.learn.app.shared.ErrorNotice;
import com.renlevik.learn.app.shared.NavigationAnimation;
import com.renlevik.learn.service.LearningServiceRestClient;
import com.renlevik.learn.service.LearningServiceRestResponseHandler;
import com.renlevik.learn.service.account.DeletePhraseRequest;
import com.renlevik.learn.service.account.DeletePhraseResponse;
import com.renlevik.learn.service.account.DeletePhraseRestRequest;
import com.renlevik.learn.service.account.UserPhrase;

import java.io.Serializable;
import java.util.List;

public class UserPhrasesAdapter extends ArrayAdapter<UserPhrase> {
    private static final String LOGGER_TAG = "UserPhrasesAdapter";

    /**
     * View type ids must stay in the range 0 to getViewTypeCount()-1, which is 0..1 here, or the
     * list's view recycler fails.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HINT = 1;

    private PhraseBookActivity context;
    private List<UserPhrase> phrases;

    public UserPhrasesAdapter(PhraseBookActivity context, List<UserPhrase> phrases) {
        super(context, R.layout.language_spinner_item, phrases);
        this.context = context;
        this.phrases = phrases;
    }

    /**
     * Example: three phrases give a count of 4, with the header at position 0 and the phrases at
     * positions 1 to 3; an empty list still shows the header row.
     */
    @Override
    public int getCount() {
        // Forces the top option to be displayed
        return phrases.size()+1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // getItemViewType keeps the two layouts apart, so a recycled convertView reaching this
        // branch is always a header view.
        if (getItemViewType(position) == TYPE_HINT) {

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.user_phrase_top_item, parent, false);
            }

            // Copies the current configuration's layout direction onto the row so it mirrors in
            // right-to-left locales.
            convertView.setLayoutDirection(getContext().getResources().getConfiguration().getLayoutDirection());
            return convertView;
        }
        // Every item after 0 is a phrase object
        final UserPhrase phrase = phrases.get(position-1);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.user_phrase_item, parent, false);
        }

        ((TextView)convertView.findViewById(R.id.phrase_text)).setText(phrase.getText());

        ImageButton menuButton = (ImageButton) convertView.findViewById(R.id.menu_button);
        // The listener is replaced on every bind, so the captured position matches the row shown
        // now even after the view has been recycled.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final ImageButton menuButton = (ImageButton) view;

                final PopupMenu menu = new PopupMenu(context, menuButton);
                menu.getMenuInflater().inflate(R.menu.user_phrase_popup_menu, menu.getMenu());
                menu.show();

                menuButton.setTag(position);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        if (menuItem.getItemId() == R.id.edit) {

                            // Show the phrase activity editor with the details

                            Intent editPhraseScreen = new Intent(context, PhraseBookAddActivity.class);
                            // Reads the phrase from the list again when the menu item is clicked;
                            // the cast throws ClassCastException at runtime unless UserPhrase
                            // implements Serializable.
                            editPhraseScreen.putExtra("PHRASE", (Serializable) phrases.get(position-1));

                            // The edit result goes back to PhraseBookActivity under
                            // EDIT_PHRASE_REQUEST_CODE.
                            context.startActivityForResult(editPhraseScreen, PhraseBookActivity.EDIT_PHRASE_REQUEST_CODE);
                            NavigationAnimation.forwardSlideAnimation(context);

                        } else if (menuItem.getItemId() == R.id.delete) {
                            // Delete the selected phrase
                            UserPhrase phrase = phrases.get(position-1);
                            showDeleteConfirmation(phrase);
                        }
                        return false;
                    }

                });
            }
        });

        convertView.setLayoutDirection(getContext().getResources().getConfiguration().getLayoutDirection());
        return convertView;
    }

    /**
     * Only the positive button leads to deletePhrase; cancelling just logs and leaves the list
     * unchanged.
     */
    private void showDeleteConfirmation(final UserPhrase phraseToDelete) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.user_phrase_delete_title));
        builder.setMessage(context.getString(R.string.user_phrase_delete_body));

        builder.setPositiveButton(context.getString(R.string.alert_btn_grant), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i(LOGGER_TAG, "DELETE");
                deletePhrase(phraseToDelete);
            }
        });

        builder.setNegativeButton(context.getString(R.string.alert_btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i(LOGGER_TAG, "NO DELETE");
            }
        });

        AlertDialog deleteDialog = builder.create();
        deleteDialog.show();
    }

    /**
     * The list changes only inside onSuccess, after the service confirms; on error the phrase
     * stays listed and a notice is shown.
     */
    private void deletePhrase(final UserPhrase phraseToDelete) {
        // Delete the phrase
        DeletePhraseRequest deletePhraseRequest = new DeletePhraseRequest();
        deletePhraseRequest.setUserPhraseId(phraseToDelete.getUserPhraseId());

        LearningServiceRestClient.submitRequest(new DeletePhraseRestRequest(deletePhraseRequest, new LearningServiceRestResponseHandler<DeletePhraseResponse>() {

            @Override
            public void onSuccess(DeletePhraseResponse response) {
                // List.remove(Object) removes the first element equal to phraseToDelete, then
                // phrasesUpdated lets the activity refresh what it shows.
                phrases.remove(phraseToDelete);
                context.phrasesUpdated();
            }

            @Override
            public void onError(int errorCode) {
                Log.e(LOGGER_TAG, "Got an error (" + errorCode + ") while attempting to delete user phrase");
                String message = context.getString(R.string.service_error_submitting_delete_phrase);
                ErrorNotice.showNotice(message);
            }

        }));
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; every other position is a phrase row.
        return (position == 0) ? TYPE_HINT : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
