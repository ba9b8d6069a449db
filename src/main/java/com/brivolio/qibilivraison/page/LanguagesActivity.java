/*
 * Fetches the available languages and adds one tappable row per language. A tap downloads that
 * language's string file, stores it through the resource manager and redraws the title in the new
 * language. Both requests go into one CompositeDisposable, which is disposed in onDestroy so late
 * results are dropped. Failures go to the shared API error handler.
 */
package com.brivolio.qibilivraison.page;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivolio.qibilivraison.R;
import com.brivolio.qibilivraison.data.ApiHandler;
import com.brivolio.qibilivraison.data.LanguageApiHandler;
import com.brivolio.qibilivraison.data.models.LanguageModel;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

public class LanguagesActivity extends BaseActivity
{
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_languages);
        // The title is set before the request so it shows in the current language while the list
        // loads.
        setInitialStrings();

        // Results are moved to the main thread because showLanguages adds views.
        compositeDisposable.add(new LanguageApiHandler().getLanguagePack()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showLanguages, error -> ApiHandler.Companion.getApiHandlerInstance()
                        .handleCommonError(this, error, "LanguagesActivity", "getLanguagePack", true)));
    }

    private void showLanguages(List<LanguageModel> languages)
    {
        LinearLayout layout = findViewById(R.id.layout_languages);
        for (LanguageModel language : languages)
        {
            TextView textView = new TextView(this);
            // Padding values are raw pixels, not dp.
            textView.setPadding(48, 32, 48, 32);
            textView.setText(language.getName());
            textView.setOnClickListener(view -> languageSelected(language));
            layout.addView(textView);
        }
    }

    // Downloads the chosen language and saves it as ScanActivity does, then shows the strings in it
    private void languageSelected(LanguageModel language)
    {
        // Saving happens inside map, so a failure while reading the body or saving reaches the
        // same error handler as a failed download.
        compositeDisposable.add(new LanguageApiHandler().getSpecificLanguage(language.getLanguageUrl())
                .map(responseBody ->
                {
                    mResMng.saveSelectedLanguage(language.getLanguageCode(), language.getName(), language.getId(), language.getAppVersion(), language.getLanguageUrl());
                    mResMng.saveLanguage(language.getLanguageCode(), responseBody.string());
                    return true;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isDone -> setInitialStrings(), error -> ApiHandler.Companion.getApiHandlerInstance()
                        .handleCommonError(this, error, "LanguagesActivity", "getSpecificLanguage", true)));
    }

    private void setInitialStrings()
    {
        TextView title = findViewById(R.id.text_view_languages_title);
        title.setText(mResMng.getString(R.string.left_drawer_menu_languages,"left_drawer_menu_languages"));
    }

    @Override
    protected void onDestroy()
    {
        // Disposing before super.onDestroy keeps pending callbacks from touching this screen's
        // views after it is destroyed.
        compositeDisposable.dispose();
        super.onDestroy();
    }
}
