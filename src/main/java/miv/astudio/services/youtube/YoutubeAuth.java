/*
 * Runs YouTube Data API calls for callers once the GET_ACCOUNTS permission, Google Play Services
 * and a chosen Google account with the YouTube scope are all in place. request() wraps the
 * caller's RequestI in a Request, returns its OneCallback at once and continues on a background
 * thread: permission check, Play Services check, auth, then exec. auth opens the account chooser
 * when no account is set, otherwise exec builds the shared YouTube client lazily and runs the
 * call. A 401 reply, a recoverable auth error, a resolved Play Services dialog or a chosen account
 * loops back into auth, and each pass uses one of the request's three attempts.
 */
package miv.astudio.services.youtube;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.YouTubeScopes;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.L;
import miv.astudio.common.Utils;
import miv.astudio.common.calls.CallStr;
import miv.astudio.common.calls.OneCallback;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.services.youtube.ui.YoutubeEnableDialog;
import miv.astudio.ui.utils.PermissionsRequester;
import miv.astudio.ui.utils.StartActivityForResult;

public class YoutubeAuth {
    private static final String TAG = "YoutubeAuth";

    /**
     * Callback pair for one API call: exec runs on a background thread with a ready YouTube client
     * and may throw, and end receives the error string the request finishes with.
     */
    public interface RequestI {
        void exec(YouTube apiService) throws Exception;
        void end(String error);
    }

    private static class Request {
        private final OneCallback oneCallback;
        /**
         * Attempt budget for authorization passes; see isWork.
         */
        private final AtomicInteger retryCount = new AtomicInteger(3);
        private final RequestI apiI;

        public Request(String tag, RequestI apiI) {
            L.i(TAG, "Youtube start: " + tag);
            this.apiI = apiI;
            // The error is logged only when it is not null, but apiI.end is called for either
            // outcome.
            oneCallback = new OneCallback(120000L, error -> {
                if (error != null) L.i(TAG, "Youtube end: " + tag + " " + error);
                apiI.end(error);
            });
        }

        public OneCallback getOneCallback() {
            return oneCallback;
        }

        public void back(String error) {
            oneCallback.back(error);
        }

        /**
         * Consumes one attempt per call, but only while the callback still works, because &&
         * short-circuits: starting at 3, calls return true, true, true and then false, so at most
         * three auth passes run.
         */
        public boolean isWork() {
            return oneCallback.isWork() && retryCount.getAndDecrement() > 0;
        }

        public void exec(YouTube apiService) throws Exception {
            apiI.exec(apiService);
        }
    }

    private final CallStr emailCallback;
    private final GoogleAccountCredential credential;
    private YouTube ytService = null;

    public YoutubeAuth(String email, CallStr emailCallback) {
        this.emailCallback = emailCallback;
        // The credential asks only for the YOUTUBE scope and backs off exponentially on token
        // retries; with a null email no account is selected, so the first auth pass opens the
        // account chooser.
        credential = GoogleAccountCredential.usingOAuth2(A.getInstance(), Collections.singletonList(YouTubeScopes.YOUTUBE)).setBackOff(new ExponentialBackOff());
        if (email != null) credential.setSelectedAccountName(email);
    }

    /**
     * The caller learns the outcome only through RequestI.end; the returned OneCallback is
     * available before any check has run.
     */
    public OneCallback request(String tag, RequestI apiI) {
        Request request = new Request(tag, apiI);
        ThreadEx.start(TAG, () -> PermissionsRequester.check(result -> {
            if (result) {
                // A false result means either the error is already reported or a Play Services
                // dialog will re-enter auth later.
                if (isGooglePlayServicesAvailable(request)) auth(request);
            } else request.back("Permission \"GET_ACCOUNTS\" denied");
        }, Manifest.permission.GET_ACCOUNTS));
        return request.getOneCallback();
    }

    /**
     * Every authorization pass starts here: from request, the account chooser, the Play Services
     * dialog, a 401 reply or a recoverable auth error, so each of these uses up an attempt.
     */
    private void auth(Request request) {
        // Ends the request once the attempts are used up; after the callback has ended this does
        // nothing.
        if (!request.isWork()) {
            request.back("Authorization failed");
            return;
        }
        if (credential.getSelectedAccountName() == null) chooseAccount(request);
        else exec(request);
    }

    private void chooseAccount(Request request) {
        StartActivityForResult.Call call = new StartActivityForResult.Call() {
            @Override
            public void back(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        // Dropping the cached client makes exec build a new one for the newly
                        // selected account.
                        ytService = null;
                        credential.setSelectedAccountName(accountName);
                        auth(request);
                        // The new account name is reported only after auth has been started with
                        // it.
                        if (emailCallback != null) emailCallback.back(accountName);
                        return;
                    }
                }
                // A cancelled chooser, or one that returns no name, ends the request with no
                // retry.
                request.back("No account selected");
            }
        };
        Intent intent = credential.newChooseAccountIntent();
        A.getStartActivityForResult().requestResult(intent, call);
    }

    private boolean isGooglePlayServicesAvailable(Request request) {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(A.getInstance());
        // A user-resolvable status shows the platform error dialog on the UI thread; its result
        // comes back under a request code from waitingResult and OK re-enters auth, so this
        // returns false and leaves the flow to that callback.
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            A.getActivityInstance().runOnUiThread(activity -> {
                StartActivityForResult.Call call = (requestCode, resultCode, data) -> {
                    if (resultCode == Activity.RESULT_OK) auth(request);
                    else request.back("This app requires Google Play Services. Please install Google Play Services");
                };
                int requestCode = A.getStartActivityForResult().waitingResult(call);
                Dialog dialog = apiAvailability.getErrorDialog(activity, connectionStatusCode, requestCode);
                dialog.show();
            });
            return false;
        }
        if (connectionStatusCode == ConnectionResult.SUCCESS) return true;
        // Any other non-success status ends the request here.
        request.back("This app requires Google Play Services. Please install Google Play Services");
        return false;
    }

    /**
     * Synchronized on the instance so concurrent requests share one lazily built client and do not
     * race on ytService.
     */
    synchronized private void exec(Request request) {
        try {
            if (ytService == null) {
                // The root URL can be redirected through the astudio.youtube.root system property;
                // otherwise the library default is used.
                ytService = new YouTube.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), credential).setRootUrl(System.getProperty("astudio.youtube.root", YouTube.DEFAULT_ROOT_URL)).setApplicationName(A.s(R.string.app_name)).build();
            }
        } catch(Exception e) {
            request.back("Exception YouTube.Builder " + e.toString());
            return;
        }

        try {
            // Holding the callback's lock and checking isWork keeps a request that has already
            // ended from running its API call; end() closes the callback only after the call
            // returns without throwing.
            synchronized (request.getOneCallback()) {
                if (request.getOneCallback().isWork()) {
                    request.exec(ytService);
                    request.getOneCallback().end();
                }
            }
        } catch (GoogleJsonResponseException e) {
            int code = e.getDetails().getCode();
            // Only the first error entry's reason is used, or null when the list is empty.
            String reason = e.getDetails().getErrors().isEmpty() ? null : e.getDetails().getErrors().get(0).getReason();
            // A 401 drops both the client and the account, so the next auth pass opens the account
            // chooser again.
            if (code == 401) {
                ytService = null;
                credential.setSelectedAccountName(null);
                auth(request);
                return;
            }
            // For a 403 with reason liveStreamingNotEnabled a dialog is shown, and the request
            // still ends with the error.
            if (code == 403 && Utils.equals(reason, "liveStreamingNotEnabled")) A.show(YoutubeEnableDialog.class, "email");
            request.back("GoogleJsonResponseException " + e.getDetails().getMessage() + ", code: " + e.getDetails().getCode() + ", reason: " + reason);
        } catch (GooglePlayServicesAvailabilityIOException e) {
            request.back("GooglePlayServicesAvailabilityIOException " + e.toString());
        } catch (UserRecoverableAuthIOException e) {
            // The exception carries a consent intent; it is launched, and an OK result starts
            // another auth pass.
            StartActivityForResult.Call call = (requestCode, resultCode, data) -> {
                if (resultCode == Activity.RESULT_OK) auth(request);
                else request.back("App authorization failed");
            };
            A.getStartActivityForResult().requestResult(e.getIntent(), call);
        } catch (Exception e) {
            request.back("Exception " + e.toString());
        }
    }
}
