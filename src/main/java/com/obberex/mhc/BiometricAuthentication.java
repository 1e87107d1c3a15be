/*
 * Wraps an androidx BiometricPrompt for a FragmentActivity and reports only success to the caller,
 * through AuthCallback.processFinish(true). The constructor builds the prompt, whose callbacks run
 * on the activity's main executor, along with its title, subtitle and negative-button text.
 * authenticate() shows the prompt and may be called any number of times after construction.
 * Errors, including a tap on the "use password" negative button, only show a toast with the
 * system's error text. A failed match is left to the prompt, which keeps listening.
 */
package com.obberex.mhc;

import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.helpers.FingerprintHandler;

import java.util.concurrent.Executor;

public class BiometricAuthentication {
    private static final String TAG = "BiometricAuthentication";
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    private FingerprintHandler.AuthCallback authCallback;
    private Executor executor;

    public BiometricAuthentication(FragmentActivity activity, FingerprintHandler.AuthCallback authCallback) {
        this.authCallback = authCallback;

        // With the main executor, the toast and authCallback run on the UI thread.
        executor = ContextCompat.getMainExecutor(activity);
        biometricPrompt = new BiometricPrompt(activity,
                executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode,
                                              @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Toast.makeText(activity, errString, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                processSuccess();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        });

        // The title joins bio_login_for and app_name with a space. The builder needs the negative
        // button text when device-credential fallback is not allowed.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getResources().getString(R.string.bio_login_for) + " " + activity.getResources().getString(R.string.app_name))
                .setSubtitle(activity.getResources().getString(R.string.bio_subtext))
                .setNegativeButtonText(activity.getResources().getString(R.string.bio_use_pw))
                .build();

    }

    private void processSuccess() {
        authCallback.processFinish(true);
    }

    public void authenticate() {
        biometricPrompt.authenticate((promptInfo));
    }
}
