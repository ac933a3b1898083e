/*
 * Builds the form from the layout in onCreate and wires the button to signIn. signIn checks the
 * fields and posts them as JSON, and the request callback drives the progress view, the button and
 * the error text. A reply with both a user object and a non-empty access token signs the user in,
 * hands control to AuthenticationHelper.onSignedIn and finishes; anything else shows a message and
 * leaves the form for another try.
 */
package com.pelnenix.bearing.client.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login page (nx://login): email and password go to the hub (POST v3/sessions), whose access token
 * is kept on the User; then the action waiting for the sign-in runs and the page closes.
 */
public class LoginActivity extends AViewController {

    private EditText email;
    private EditText password;
    private TextView error;
    private View progress;
    private View button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(R.string.login_title);
        email = findViewById(R.id.login_email);
        password = findViewById(R.id.login_password);
        error = findViewById(R.id.login_error);
        progress = findViewById(R.id.login_progress);
        button = findViewById(R.id.login_button);
        button.setOnClickListener(v -> signIn());
    }

    private void showError(int message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    private void signIn() {
        // The address is trimmed but the password is taken as typed, so spaces in it count.
        String address = email.getText().toString().trim();
        String secret = password.getText().toString();
        // Empty fields stop here with no request sent.
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(secret)) {
            showError(R.string.login_missing_fields);
            return;
        }
        JSONObject body;
        try {
            body = new JSONObject().put("email", address).put("password", secret);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String url = new CompassUriBuilder().appendEncodedPath("v3/sessions").toString();
        CompassHttpClient.getInstance().post(url, body, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
                error.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                // Disabling the button keeps a second request from going out while one is in
                // flight; both finish paths enable it again.
                button.setEnabled(false);
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                progress.setVisibility(View.GONE);
                button.setEnabled(true);
                // A reply that is not a JSON object is treated as empty, and so as a failure.
                JSONObject reply = result instanceof JSONObject ? (JSONObject) result : new JSONObject();
                if (reply.optJSONObject("user") == null || reply.optString("access_token").isEmpty()) {
                    showError(R.string.login_failed_message);
                    return;
                }
                // Signing in comes before onSignedIn, so the waiting action runs as the signed-in
                // user; finish comes last, after this activity has served as that action's
                // context.
                User.signIn(reply.optJSONObject("user"), reply.optString("access_token"));
                AuthenticationHelper.onSignedIn(LoginActivity.this);
                finish();
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                progress.setVisibility(View.GONE);
                button.setEnabled(true);
                // Only DEVICE_OFFLINE gets the connect-and-retry message; every other hub error
                // shows the generic failure.
                showError(hubError.getStatusCode() == HubError.HubErrorCode.DEVICE_OFFLINE
                        ? R.string.universal_fail_to_connect_try_again : R.string.login_failed_message);
            }
        });
    }
}
