/*
 * Runs the interest-picking screen: loadData fetches the categories, checkUserPreferences marks
 * the ones saved in Configs, and drawResults hands them to PreferencesAdapter, whose selection
 * callback re-runs drawNextButtons. The Next button's alpha doubles as its enabled state and is
 * set to 1 only while at least one category is selected. Next saves the selection and shows a
 * confirmation dialog. onConfirmed, reached from the dialog or a 3-second timer, returns the
 * cookie script with RESULT_OK, while Skip returns RESULT_CANCELED. Both exits clear the Configs
 * flag for showing this screen.
 */
package it.elsavio.ecommerce.eprice.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.elsavio.ecommerce.eprice.App;
import it.elsavio.ecommerce.eprice.BaseActivity;
import it.elsavio.ecommerce.eprice.R;
import it.elsavio.ecommerce.eprice.model.preferences.PreferenceCategory;
import it.elsavio.ecommerce.eprice.utils.api.ApiCallBack;
import it.elsavio.ecommerce.eprice.utils.api.ApiDispatcher;
import it.elsavio.ecommerce.eprice.utils.api.ApiException;
import it.elsavio.ecommerce.eprice.utils.api.responses.AppUserPreferencesResponse;
import it.elsavio.ecommerce.eprice.utils.dialogs.PreferencesConfirmDialog;
import it.elsavio.ecommerce.eprice.utils.saves.Configs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lets the user pick interest categories and returns them to the caller in the result intent, as a
 * JavaScript statement that sets the interests cookie in the page.
 */
public class PreferencesActivity extends BaseActivity {

    View skip;
    View next;

    View progressBar;

    /**
     * Created on the first successful load and reused afterwards. It is null until then, which is
     * why onNextPressed and drawNextButtons check for null.
     */
    PreferencesAdapter adapter;
    RecyclerView recyclerView;

    public static Intent newIntent() {
        return new Intent(App.getContext(), PreferencesActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        skip = findViewById(R.id.skip);
        next = findViewById(R.id.next);
        recyclerView = findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.progressBar);

        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        // Next starts dimmed, and its click listener ignores taps until drawNextButtons raises
        // alpha above 0.9.
        next.setAlpha(0.5f);

        // Runs before any data arrives, while adapter is still null, so it only confirms the
        // dimmed state. The real refresh happens in loadData's success path.
        drawNextButtons();

        loadData();

        next.setOnClickListener(v -> {
            if (next.getAlpha() > 0.9f)
                onNextPressed();
        });

        drawNextButtons();

        skip.setOnClickListener(v -> {
            onSkipPressed();
        });
    }

    /**
     * Both the dialog's callback and a 3-second timer call onConfirmed. Whichever runs first
     * finishes the activity, and the isFinishing checks then make the later one return without a
     * second setResult.
     */
    public void showConfirmDialog() {
        if (isFinishing())
            return;
        runOnUiThread(() -> {
            if (isFinishing())
                return;
            PreferencesConfirmDialog.newInstace(callBack -> {
                if (isFinishing())
                    return;
                try {
                    PreferencesActivity.this.onConfirmed();
                } catch (Exception e) {

                }
            }).show(getSupportFragmentManager(), "dialog");

            // confirm automatically if the dialog is not dismissed in time
            new Handler().postDelayed(() -> {
                if (isFinishing())
                    return;
                try {
                    onConfirmed();
                } catch (Exception e) {

                }
            }, 3000);
        });
    }

    private void onNextPressed() {
        // Clears the flag and saves the selected ids to Configs before the dialog is shown. These
        // saved ids are what checkUserPreferences pre-selects on a later visit.
        Configs.setShowPrerefences(false);
        if (adapter != null)
            Configs.setUserPreferences(adapter.getCategoriesSelected());

        showConfirmDialog();
    }

    /**
     * Joins the selected ids with commas, skipping empty ones, and substitutes the result into the
     * cookie script. E.g. ids {"12","34"} give document.cookie='interests=12,34';…, and with
     * nothing selected the value is empty.
     */
    private void onConfirmed() {
        Set<String> categories = adapter.getCategoriesSelected();
        String interests = "";
        if (categories != null && categories.size() > 0 && categories.iterator() != null) {
            for (String category : categories) {
                if (!TextUtils.isEmpty(category)) {
                    if (interests.length() > 0)
                        interests = interests + ",";
                    interests = interests + category;
                }
            }
        }
        Intent intent = new Intent();
        intent.putExtra("cookie", "document.cookie='interests={0}';domain='shop.example';".replaceAll("\\{0\\}", interests));

        Map<String, String> extras = new HashMap<>(5);
        extras.put("tipoPagina", "EPR_APP:Preferenze");
        extras.put("sezione", "EPR_APP:Preferenze");
        extras.put("track_type", "link_action");
        extras.put("preferenze_success", "1");
        extras.put("page_name", "EPR_APP:Preferenze:Salvataggio");
        extras.put("preferenze_attive", "[" + interests + "]");

        // RESULT_OK carries the script under the "cookie" extra. finish() also turns the pending
        // timer or dialog callback into a no-op.
        setResult(RESULT_OK, intent);
        finish();
    }

    private void onSkipPressed() {
        // Clears the same Configs flag as onNextPressed but saves no selection and returns no
        // data.
        Configs.setShowPrerefences(false);
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Shows the spinner, then fetches categories asynchronously. Both callbacks hop to the UI
     * thread and check isFinishing before and after the hop, since the activity may be closing by
     * the time the response arrives.
     */
    public void loadData() {
        progressBar.setVisibility(View.VISIBLE);
        ApiDispatcher.getUserInterests(new ApiCallBack<AppUserPreferencesResponse>() {

            @Override
            public void onSuccess(AppUserPreferencesResponse response) {
                if (isFinishing())
                    return;
                runOnUiThread(() -> {
                    if (isFinishing())
                        return;
                    progressBar.setVisibility(View.GONE);
                    if (response != null) {
                        // Pre-selects saved categories before drawing, then re-evaluates Next so a
                        // returning user with saved choices can continue at once.
                        List<PreferenceCategory> categories = checkUserPreferences(response.getCategories());
                        drawResults(categories);
                        drawNextButtons();

                        String interests = "";
                        Set<String> categoriesSelected = adapter.getCategoriesSelected();
                        if (categoriesSelected != null && categoriesSelected.size() > 0 && categoriesSelected.iterator() != null) {
                            for (String category : categoriesSelected) {
                                if (!TextUtils.isEmpty(category)) {
                                    if (interests.length() > 0)
                                        interests = interests + ",";
                                    interests = interests + category;
                                }
                            }
                        }

                        Map<String, String> extras = new HashMap<>(5);
                        extras.put("tipoPagina", "EPR_APP:Preferenze");
                        extras.put("sezione", "EPR_APP:Preferenze");
                        extras.put("track_type", "page_view");
                        extras.put("page_name", "EPR_APP:Preferenze");
                        extras.put("preferenze_attive", "[" + interests + "]");
                    }
                });
            }

            @Override
            public void onError(ApiException e) {
                if (isFinishing())
                    return;
                runOnUiThread(() -> {
                    if (isFinishing())
                        return;
                    // On failure the list stays empty and Next stays dimmed. The dialog's callback
                    // is empty, so dismissing it does not retry the load.
                    progressBar.setVisibility(View.GONE);
                    String title = PreferencesActivity.this.getResources().getString(R.string.dialog_preferences_error_title);
                    String message = PreferencesActivity.this.getResources().getString(R.string.dialog_preferences_error_message);
                    String buttonLabel = PreferencesActivity.this.getResources().getString(R.string.dialog_preferences_button_label);
                    displayCustomDialog(title, message, buttonLabel, callBack -> {

                    });
                });
            }
        });
    }

    /**
     * Works on a copy of the saved ids, so removing matches leaves the set from Configs untouched.
     * Each saved id marks the first category with that id and is then removed, so it marks at most
     * one; e.g. saved {a, b} with categories [a, c, b] selects a and b. The list is changed in
     * place and returned, and a null or empty input on either side returns it unchanged.
     */
    private List<PreferenceCategory> checkUserPreferences(List<PreferenceCategory> categories) {
        Set<String> oldPreferences = Configs.getUserPreferences() == null ? null : new HashSet<>(Configs.getUserPreferences());
        if (categories != null && categories.size() > 0 && oldPreferences != null && oldPreferences.size() > 0) {
            for (int i = 0; i < categories.size(); i++) {
                if (categories.get(i) != null && !TextUtils.isEmpty(categories.get(i).getCategoryId()) &&
                        oldPreferences != null && oldPreferences.size() >= 1 && oldPreferences.iterator() != null) {

                    for (String id : oldPreferences) {
                        if (categories.get(i).getCategoryId().equals(id)) {
                            categories.get(i).setUserSelected(true);
                            oldPreferences.remove(id);
                            break;
                        }
                    }
                }
            }
        }
        return categories;
    }

    private void drawResults(List<PreferenceCategory> categories) {
        if (adapter == null) {
            adapter = new PreferencesAdapter(this);
            recyclerView.setAdapter(adapter);
        }

        // The listener is set on every load, replacing the previous one. Each tap in the adapter
        // re-runs drawNextButtons.
        adapter.setOnElementSelected((elementSelected) -> {
            drawNextButtons();
        });

        adapter.setPreferenceCategories(categories);
        adapter.notifyDataSetChanged();
    }

    /**
     * Resets to dimmed first, so deselecting the last category dims Next again.
     */
    public void drawNextButtons() {
        next.setAlpha(0.5f);

        if (adapter != null && adapter.countSelectedElements() > 0) {
            next.setAlpha(1f);
        }
    }
}
