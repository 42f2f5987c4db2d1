/*
 * Drives the account screen end to end against a local SyncServer stub, which is built from an
 * accounts file before each test and stopped after it. addAccount goes through the bound
 * authenticator service, as the account settings would, to get the intent that opens
 * AuthenticatorActivity. Each bundle sent to the response goes into results: index 0 carries that
 * intent, and a later index carries the finished account. One test signs in, checks the
 * one-account limit, runs a sync through SyncService's binder and signs out. The other walks the
 * sign-up form through its validation toasts, a refused email and a successful sign-up.
 */
package com.bravetro.xiialive.sync.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.db.type.Station;
import com.bravetro.xiialive.provider.UserDataContract;
import com.bravetro.xiialive.sync.SyncHelper;
import com.bravetro.xiialive.sync.adapter.SyncService;
import com.bravetro.xiialive.tasks.SignOutTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by addAccount and the assertions: entry 0 is the authenticator's first reply, and
     * entry 1 is the bundle returned after a successful sign-in.
     */
    private final List<Bundle> results = new ArrayList<>();
    private SyncServer server;

    @Before
    public void startServer() throws Exception {
        // Runs every AsyncTask's background work inline on the calling thread, so a task has
        // finished by the time the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Resolved against the test's working directory.
        server = new SyncServer(new File("stubs/syncserver/accounts.txt"));
        server.use();
    }

    private static void click(android.view.View button) {
        button.performClick();
        // Idling after the click runs anything the click posted to the main looper, including task
        // results, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Adds an account the way the account settings do: through the authenticator service. */
    private AuthenticatorActivity addAccount() throws Exception {
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        final IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AccountAuthenticatorService.class).create().get()
                        .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        // Errors are ignored here, so a failing authenticator surfaces as an
        // IndexOutOfBoundsException at results.get(0) rather than as a message.
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle value) {
                results.add(value);
            }

            public void onRequestContinued() {
            }

            public void onError(int errorCode, String errorMessage) {
            }
        }, app.getString(R.string.account_type), null, null, new Bundle());
        final Intent intent = results.get(0).getParcelable(AccountManager.KEY_INTENT);
        // setup() takes the activity through create, start and resume with the intent the
        // authenticator returned.
        return Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
    }

    private List<String> favorites(android.net.Uri uri) {
        final List<String> titles = new ArrayList<>();
        // Projects only the title and sorts by it, so the returned list is in ascending title
        // order.
        final Cursor c = app.getContentResolver().query(uri, new String[] {"title"}, null, null, "title");
        while (c.moveToNext()) {
            titles.add(c.getString(0));
        }
        c.close();
        return titles;
    }

    @Test
    public void signInAddsTheAccountWhichSyncsFavoritesUntilSignOut() throws Exception {
        // One local favorite is added before sign-in so that the later sync has a station to
        // upload.
        final Station station = new Station();
        station.title = "Jazz FM";
        station.playlistUrl = "http://127.0.0.1/jazz";
        UserDataContract.FavoriteStations.addFavoriteStation(app.getContentResolver(), station);

        final AuthenticatorActivity activity = addAccount();
        // The second test's refusal of this same email shows that the stub server already holds it
        // as an account.
        activity.usernameEdit.setText("listener@radio.example");
        activity.passwordEdit.setText("tuned-in");
        click(activity.signInButton);

        final AccountManager accounts = AccountManager.get(app);
        final Account account = accounts.getAccountsByType(app.getString(R.string.account_type))[0];
        assertEquals("listener@radio.example", account.name);
        // The sign-in must leave a non-empty token secret in the account's user data.
        assertFalse(accounts.getUserData(account, "TokenSecret").isEmpty());
        assertEquals(1, ContentResolver.getIsSyncable(account, SyncHelper.AUTHORITY));
        assertTrue(activity.isFinishing());
        assertEquals("listener@radio.example", results.get(1).getString(AccountManager.KEY_ACCOUNT_NAME));

        // Only one account.
        assertTrue(Robolectric.buildActivity(AuthenticatorActivity.class).setup().get().isFinishing());
        assertEquals("Only one XiiaLive account is supported.", ShadowToast.getTextOfLatestToast());

        // The system's sync manager starts a sync: it sends the local favorite and brings the server's.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        final CountDownLatch done = new CountDownLatch(1);
        // The array and latch carry the result out of the onFinished callback; the wait gives up
        // after 20 seconds.
        final SyncResult[] result = new SyncResult[1];
        ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter")))
                .startSync(new ISyncContext.Stub() {
                    public void sendHeartbeat() {
                    }

                    public void onFinished(SyncResult syncResult) {
                        result[0] = syncResult;
                        done.countDown();
                    }
                }, SyncHelper.AUTHORITY, account, new Bundle());
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // The debug string becomes the failure message, so a sync error shows its details.
        assertFalse(result[0].toDebugString(), result[0].hasError());
        // The server lists its own "Night Jazz" first and the uploaded "Jazz FM" second, while the
        // local query below returns the same two sorted by title.
        assertEquals(List.of("Night Jazz", "Jazz FM"), List.of(
                server.favorites(account.name, "station").get(0).get("title"),
                server.favorites(account.name, "station").get(1).get("title")));
        assertEquals(List.of("Jazz FM", "Night Jazz"), favorites(UserDataContract.FavoriteStations.favoritesUri));
        assertEquals(List.of("Blue in Green", "So What"), favorites(UserDataContract.FavoriteSongs.favoritesUri));
        // After a successful sync, no rows are left waiting in the station sync table.
        assertTrue(favorites(UserDataContract.FavoriteStationsSync.syncUri).isEmpty());

        final Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        new SignOutTask(settings).execute();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(SyncHelper.getUserInfo().getString("email", null));
        // The default of -1 tells a missing revision apart from the 0 that sign-out is required to
        // store.
        assertEquals(0, SyncHelper.getUserInfo().getLong("stationsRevision", -1));
        final Cursor synced = app.getContentResolver().query(UserDataContract.FavoriteStations.favoritesUri,
                new String[] {"serverId"}, "serverId!=0", null, null);
        assertEquals(0, synced.getCount());
        synced.close();
    }

    @Test
    public void signUpChecksTheFormAndTheServerRefusesATakenEmail() throws Exception {
        AuthenticatorActivity activity = addAccount();
        click(activity.signUpButton);
        activity.newUsernameEdit.setText("Not An Email");
        activity.newPasswordEdit.setText("pw");
        click(activity.createUserButton);
        // Email validity is checked before anything else, so the short password "pw" is not what
        // triggers this toast.
        assertEquals("Please enter a valid Email Address", ShadowToast.getTextOfLatestToast());

        activity.newUsernameEdit.setText("listener@radio.example");
        click(activity.createUserButton);
        // Gender is checked after the email and before the server is asked.
        assertEquals("Please select a gender", ShadowToast.getTextOfLatestToast());

        activity.maleButton.setChecked(true);
        click(activity.createUserButton);
        // The server's refusal keeps the activity open so the user can correct the form.
        assertEquals("An account with this email already exists", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.newUsernameEdit.setText("new@radio.example");
        click(activity.createUserButton);
        final Account account = AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type))[0];
        assertEquals("new@radio.example", account.name);
        // The password typed into the form is the one stored with the new account.
        assertEquals("pw", AccountManager.get(app).getPassword(account));
        assertEquals("new@radio.example", SyncHelper.getUserInfo().getString("email", null));
        assertTrue(activity.isFinishing());
    }
}
