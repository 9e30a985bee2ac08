package com.velrora.ranzhiweb.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velrora.ranzhiweb.App;
import com.velrora.ranzhiweb.R;
import com.velrora.ranzhiweb.utils.CustomAsyncTask;
import com.velrora.ranzhiweb.utils.WebEntry;

public class EntryActivity extends AppCompatActivity {
    public static final int REQUEST_CODE = 1001;
    private App app;

    private EditText inputAddress;
    private Button buttonEntry;
    private TextView textMessage;

    private WebEntry entry;

    private TextWatcher onAddressChange = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Needs at least two characters to enable the button. Any edit also hides the previous
            // message.
            buttonEntry.setEnabled(editable.length() > 1);
            textMessage.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplicationContext();
        setContentView(R.layout.activity_entry);

        inputAddress = (EditText) findViewById(R.id.input_address);
        buttonEntry = (Button) findViewById(R.id.button_enter);
        textMessage = (TextView) findViewById(R.id.text_message);

        TextView textVersion = (TextView) findViewById(R.id.text_app_version);
        textVersion.setText(app.getVersionName());

        WebEntry appEntry = app.getEntry();
        // Edits go to the result of clone(), not to the app's entry. The stored entry changes only
        // through saveEntry in finish(RESULT_OK).
        entry = appEntry != null ? appEntry.clone() : new WebEntry();
        inputAddress.addTextChangedListener(onAddressChange);
        // An Up button and a prefilled address appear only when the app already holds a valid
        // entry.
        if (entry.isValid()) {
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
            }
            inputAddress.setText(entry.getAddress().toString());
        } else if (getSupportActionBar() != null) {
            // The manifest's parent activity turns Up on by default.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Only RESULT_OK saves the entry. Any other code leaves the stored entry as it was.
     */
    public void finish(int resultCode) {
        if (resultCode == RESULT_OK) {
            app.saveEntry(entry);
        }
        setResult(resultCode);
        finish();
    }

    public void onEntryButtonClick(View view) {
        String address = inputAddress.getText().toString();
        entry.setAddress(address);

        textMessage.setVisibility(View.GONE);
        // A null address after setAddress means the text was unusable. Empty text gets the
        // "required" message, anything else gets the "error" message.
        if (entry.getAddress() == null) {
            textMessage.setVisibility(View.VISIBLE);
            textMessage.setText(getString(TextUtils.isEmpty(address)
                ? R.string.text_address_required
                : R.string.text_address_error));

            textMessage.setTextColor(getResources().getColor(R.color.colorRed));
        } else {
            buttonEntry.setText(getString(R.string.text_please_wait));
            buttonEntry.setEnabled(false);

            // Cancel any remote check still pending before starting this one.
            entry.cancelRemoteTask();
            entry.validFromRemote(new CustomAsyncTask.OnPostExecuteHandler<String>() {
                @Override
                public void onPostExecute(String version) {
                    buttonEntry.setText(getString(R.string.text_enter));
                    buttonEntry.setEnabled(inputAddress.getText().length() > 1);

                    // The version argument is not used. The outcome is read from entry after the
                    // remote check. On success the entry is saved and the screen closes.
                    if (entry.isValid()) {
                        textMessage.setVisibility(View.VISIBLE);
                        textMessage.setText(getString(R.string.text_entry_version_format, entry.getVersion()));
                        textMessage.setTextColor(getResources().getColor(R.color.colorGreen));

                        finish(RESULT_OK);
                    } else {
                        textMessage.setVisibility(View.VISIBLE);
                        textMessage.setText(getString(R.string.text_address_not_valid));
                        textMessage.setTextColor(getResources().getColor(R.color.colorRed));
                    }
                }
            });
        }
    }
}
