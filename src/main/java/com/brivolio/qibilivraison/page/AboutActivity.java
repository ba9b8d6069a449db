/*
 * Fills the about screen's three text views: a title looked up by resource id and key, the
 * application name and the app version.
 */
package com.brivolio.qibilivraison.page;

import android.os.Bundle;
import android.widget.TextView;

import com.brivolio.qibilivraison.R;
import com.brivolio.qibilivraison.Utils;

public class AboutActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView title = findViewById(R.id.text_view_about_title);
        // The drawer's about label is reused as the screen title.
        title.setText(mResMng.getString(R.string.left_drawer_menu_about,"left_drawer_menu_about"));

        TextView name = findViewById(R.id.text_view_about_name);
        name.setText(Utils.GetApplicationName(this));

        TextView version = findViewById(R.id.text_view_about_version);
        version.setText(Utils.getAppVersion(this));
    }
}
