/*
 * Shows a text box whose content is handed to a mail app as a pre-addressed feedback email when
 * send is pressed. Every visible string comes from the resource manager, so the screen follows the
 * chosen language.
 */
package com.brivolio.qibilivraison.page;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivolio.qibilivraison.R;

public class FeedbackActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        TextView title = findViewById(R.id.text_view_feedback_title);
        title.setText(mResMng.getString(R.string.left_drawer_menu_feedback,"left_drawer_menu_feedback"));

        final EditText editText = findViewById(R.id.edit_text_feedback);
        editText.setHint(mResMng.getString(R.string.screen_feedback_hint,"screen_feedback_hint"));

        Button button = findViewById(R.id.button_feedback_send);
        button.setText(mResMng.getString(R.string.screen_feedback_send,"screen_feedback_send"));
        button.setOnClickListener(view ->
        {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the choice to apps that handle email messages.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mealhub.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
            emailIntent.putExtra(Intent.EXTRA_TEXT, editText.getText().toString());

            // startActivity throws ActivityNotFoundException when no installed app accepts the
            // intent. The catch turns that into a short toast instead of a crash.
            try
            {
                startActivity(emailIntent);
            }
            catch (ActivityNotFoundException ex)
            {
                Toast.makeText(FeedbackActivity.this, mResMng.getString(R.string.screen_feedback_no_email_clients,"screen_feedback_no_email_clients"), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
