package com.renlevik.learn.app.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.renlevik.learn.R;
import com.renlevik.learn.metrics.Metrics;
import com.renlevik.learn.service.LanguageCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A label and a spinner of languages. The host sets the list, the shown language and a listener,
 * which hears only the user's changes, not the host's own setLanguageSpinner/setLanguageList
 * calls.
 */
public class LanguageSelectionFragment extends Fragment {

    private TextView languageSelectionLabel;
    private Spinner languageSpinner;
    private List<LanguageCode> languageList = new ArrayList<LanguageCode>();
    /**
     * Code of the language the spinner shows. setLanguageSpinner may set it before the list
     * exists; setLanguageList then selects it.
     */
    private String selectedLanguageCode;
    private String metricsActivity = "LanguageSelection";
    private AdapterView.OnItemSelectedListener onItemSelectedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_language_selection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        languageSelectionLabel = (TextView) view.findViewById(R.id.language_selection_label);
        languageSpinner = (Spinner) view.findViewById(R.id.language_selection_spinner);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LanguageCode language = languageList.get(position);
                // The spinner also reports selections made in code and its first layout; those
                // match the shown language and are not passed on.
                if (language.getLanguageCode().equalsIgnoreCase(selectedLanguageCode)) {
                    return;
                }
                selectedLanguageCode = language.getLanguageCode();

                Map<String, String> dimensions = new HashMap<String, String>();
                dimensions.put("language", selectedLanguageCode);
                Metrics.LogEvent(metricsActivity + ".Selected", dimensions);

                if (onItemSelectedListener != null) {
                    onItemSelectedListener.onItemSelected(parent, view, position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (onItemSelectedListener != null) {
                    onItemSelectedListener.onNothingSelected(parent);
                }
            }
        });
    }

    /**
     * Replaces the spinner's entries. The shown language stays selected if it is in the new list;
     * otherwise the first entry is shown.
     */
    public void setLanguageList(List<LanguageCode> languages) {
        languageList = (languages != null) ? languages : new ArrayList<LanguageCode>();

        List<String> names = new ArrayList<String>();
        for (LanguageCode language : languageList) {
            names.add(getString(language.getLocalizedLocaleResourceId()));
        }
        languageSpinner.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.language_spinner_item, names));

        int position = positionOf(selectedLanguageCode);
        if (position >= 0) {
            languageSpinner.setSelection(position);
        } else if (!languageList.isEmpty()) {
            selectedLanguageCode = languageList.get(0).getLanguageCode();
        }
    }

    /**
     * Shows the language with this code, e.g. "spa-mex", without notifying the listener.
     */
    public void setLanguageSpinner(String languageCode) {
        selectedLanguageCode = languageCode;
        int position = positionOf(languageCode);
        if (position >= 0) {
            languageSpinner.setSelection(position);
        }
    }

    /**
     * The language at the spinner's selected position, or null with no selection.
     */
    public LanguageCode getSelectedLanguage() {
        int position = languageSpinner.getSelectedItemPosition();
        if (position == AdapterView.INVALID_POSITION) {
            return null;
        }
        return languageList.get(position);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    /**
     * Prefix of the metrics event logged when the user picks a language.
     */
    public void setMetricsActivity(String metricsActivity) {
        this.metricsActivity = metricsActivity;
    }

    public void setLanguageSelectionText(String text) {
        languageSelectionLabel.setText(text);
    }

    private int positionOf(String languageCode) {
        for (int i = 0; i < languageList.size(); i++) {
            if (languageList.get(i).getLanguageCode().equalsIgnoreCase(languageCode)) {
                return i;
            }
        }
        return -1;
    }
}
