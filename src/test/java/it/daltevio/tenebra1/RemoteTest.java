/*
 * Tests the remote-profile screen against a RemoteApiServer started once for the whole class, on
 * the port named in the app parameters. Each test clears app state, login and any response
 * tampering. It then walks the UI: open() reaches Activity_Remote from the main menu, and click()
 * presses a button and polls the main looper until a new dialog appears, returning that dialog's
 * message. Users and profiles stay on the server across tests, so each test registers its own
 * username. The last two tests call ApiClient directly to pin down request hashing, response
 * checks, URL building and input validation.
 */
package it.daltevio.tenebra1;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.app.Profile;
import it.daltevio.tenebra1.app.ProfileManager;
import it.daltevio.tenebra1.remote.ApiClient;
import it.daltevio.tenebra1.remote.RemoteAction;
import it.daltevio.tenebra1.remote.ResponseStatus;
import it.daltevio.tenebra1.remote.server.RemoteApiServer;
import it.daltevio.tenebra2.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Remote profiles through Activity_Remote, against the stand-in server of stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {

    /**
     * Shared by every test and by both class hooks. Registered users and stored profiles outlive
     * each test.
     */
    private static RemoteApiServer server;
    private ActivityController<Activity_Remote> controller;
    private Activity_Remote remote;

    @BeforeClass
    public static void startServer() throws Exception {
        server = RemoteApiServer.fromAppStrings();
        // An unparseable port throws NumberFormatException, and that fails the whole class before
        // any test runs.
        server.start(Integer.parseInt(RemoteApiServer.readParam("param_remotePort")));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        TestApp.reset();
        // Clearing the user and token makes every test start at the login form.
        AppState.loggedUser = null;
        AppState.loginToken = null;
        // Tampering is switched off because badAnswersShowTheirMessages leaves it set.
        server.setTamper(RemoteApiServer.Tamper.NONE);
    }

    /** Main menu, Fast start, the remote button: the login screen. */
    private void open() {
        Activity_MainMenu menu = Robolectric.buildActivity(Activity_MainMenu.class).setup().get();
        // Fast start opens a dialog whose remote button starts Activity_Remote.
        menu.findViewById(R.id.actMainMenu_btnFastStart).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_buttonGoRemote).performClick();
        // The controller is kept so that a test can drive the lifecycle later, as
        // leavingWhileAnAnswerIsReadIsNoCrash does.
        controller = Robolectric.buildActivity(Activity_Remote.class, shadowOf(menu).getNextStartedActivity()).setup();
        remote = controller.get();
    }

    private void type(int id, String text) {
        ((TextView) remote.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) remote.findViewById(id)).getText().toString();
    }

    private String msg(int id, Object... args) {
        // Strings with no arguments skip formatting, so a % in them comes back as written.
        return args.length == 0 ? remote.getString(id) : remote.getString(id, args);
    }

    private static String message(Dialog d) {
        // Tries the app's OK and OK/Cancel layouts first, then falls back to the AlertDialog
        // message. A dialog of any other class fails the cast.
        for (int id : new int[]{R.id.dlgOk_message, R.id.dlgOkCancel_message})
            if (d.findViewById(id) != null)
                return ((TextView) d.findViewById(id)).getText().toString();
        return String.valueOf(shadowOf((AlertDialog) d).getMessage());
    }

    /** Clicks a view (of the screen, or OK of the latest dialog) and waits for the message it
     *  brings: answers come on the network task's background thread. */
    private String click(int id) throws InterruptedException {
        // The dialog from before the click is the baseline, and any different latest dialog counts
        // as the answer. A click that shows no dialog therefore times out.
        Dialog before = ShadowDialog.getLatestDialog();
        (id == R.id.dialog_buttonOk ? before.findViewById(id) : remote.findViewById(id)).performClick();
        // Up to 800 rounds of 25 ms, about 20 seconds. Idling the main looper each round delivers
        // the results posted from the background thread.
        for (int i = 0; i < 800; i++) {
            shadowOf(getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() != before)
                return message(ShadowDialog.getLatestDialog());
            Thread.sleep(25);
        }
        throw new AssertionError("no message after a click");
    }

    private String register(String user, String pwd) throws Exception {
        // Switches to the register form, gives both password fields the same value and ticks
        // privacy, so only the server's checks can refuse.
        remote.findViewById(R.id.frgRemote_buttonGoToRegister).performClick();
        shadowOf(getMainLooper()).idle();
        type(R.id.frgRemote_txtUsername, user);
        type(R.id.frgRemote_txtPassword, pwd);
        type(R.id.frgRemote_txtPasswordConfirm, pwd);
        remote.findViewById(R.id.frgRemote_chkPrivacy).performClick();
        return click(R.id.frgRemote_buttonRegister);
    }

    private String login(String user, String pwd) throws Exception {
        type(R.id.frgRemote_txtUsername, user);
        type(R.id.frgRemote_txtPassword, pwd);
        return click(R.id.frgRemote_buttonLogin);
    }

    /** A new user, registered and logged in: the logged screen. */
    private void logged(String user) throws Exception {
        // Registering and then logging in with a fixed password leaves the test on the logged-in
        // screen, with the asserts guarding each step.
        open();
        assertEquals(msg(R.string.rem_registerOk), register(user, "Segreta.01"));
        assertEquals(msg(R.string.rem_loggedAs, user), login(user, "Segreta.01"));
    }

    private static String template(Context context) {
        // Picks the sheet template carrying the id the tests use, and fails if no template has it.
        for (String t : AppState.getProfileStore(context).getSheetTemplates())
            if (t.contains("id=\"Aldren\""))
                return t;
        throw new AssertionError("no template");
    }

    @Test
    public void registerWarnsThenRegisters() throws Exception {
        open();
        remote.findViewById(R.id.frgRemote_buttonGoToRegister).performClick();
        shadowOf(getMainLooper()).idle();
        // Each case breaks one client rule in turn: username format, password rules, confirmation
        // mismatch, then the unticked privacy box. The progress bar stays invisible after each, so
        // nothing was sent.
        Object[][] cases = {{"non-una-mail", "Segreta.01", "Segreta.01", R.string.rem_invalidUser},
                {"reg@prova.it", "corta", "corta", R.string.rem_invalidPassword},
                {"reg@prova.it", "Segreta.01", "Segreta.02", R.string.rem_invalidPasswordCompare},
                {"reg@prova.it", "Segreta.01", "Segreta.01", R.string.rem_warningPrivacy}};
        for (Object[] c : cases) {
            type(R.id.frgRemote_txtUsername, (String) c[0]);
            type(R.id.frgRemote_txtPassword, (String) c[1]);
            type(R.id.frgRemote_txtPasswordConfirm, (String) c[2]);
            assertEquals(msg((Integer) c[3]), click(R.id.frgRemote_buttonRegister));
            assertEquals(View.INVISIBLE, remote.findViewById(R.id.cmpProgress_progress).getVisibility());
        }
        // nothing was sent: the same user registers now, and only once
        remote.findViewById(R.id.frgRemote_chkPrivacy).performClick();
        assertEquals(msg(R.string.rem_registerOk), click(R.id.frgRemote_buttonRegister));
        // A second registration of the same user gets apiErr201 from the server.
        assertEquals(msg(R.string.rem_apiErr201), register("reg@prova.it", "Segreta.01"));
    }

    @Test
    public void loginKeepsTheCredentials() throws Exception {
        open();
        // The first visit opens with the explanation dialog.
        assertEquals(msg(R.string.rem_explanation), message(ShadowDialog.getLatestDialog()));
        assertEquals(msg(R.string.rem_registerOk), register("login@prova.it", "Segreta.01"));
        // A wrong password gets apiErr202, and the next correct login still works.
        assertEquals(msg(R.string.rem_apiErr202), login("login@prova.it", "Sbagliata.1"));
        assertEquals(msg(R.string.rem_loggedAs, "login@prova.it"), login("login@prova.it", "Segreta.01"));
        assertEquals(msg(R.string.rem_loggedAs, "login@prova.it"), text(R.id.frgRemote_txtLoggedAs));

        open(); // next time: filled in, no explanation
        assertEquals("login@prova.it", text(R.id.frgRemote_txtUsername));
        assertEquals("Segreta.01", text(R.id.frgRemote_txtPassword));
        // The latest dialog has no OK message view, so no explanation was shown this time.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.dlgOk_message));
    }

    /** Leaving the screen while the answer's progress is on its way to it. */
    @Test
    public void leavingWhileAnAnswerIsReadIsNoCrash() throws Exception {
        open();
        type(R.id.frgRemote_txtUsername, "via@prova.it");
        type(R.id.frgRemote_txtPassword, "Segreta.01");
        // Login is pressed directly rather than through click(), so nothing waits for the answer.
        remote.findViewById(R.id.frgRemote_buttonLogin).performClick();
        // requests run one after another: once this runs, the answer and its progress are posted
        CountDownLatch read = new CountDownLatch(1);
        // The task queued here runs only after the login task has finished. The countdown then
        // shows the answer is posted but not yet delivered.
        AsyncTask.SERIAL_EXECUTOR.execute(read::countDown);
        assertTrue(read.await(20, TimeUnit.SECONDS));
        // The screen is torn down before the main looper delivers the posted answer. The test
        // passes as long as idling does not throw.
        controller.pause().stop().destroy();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void recoverPasswordAndNewActivation() throws Exception {
        open();
        assertEquals(msg(R.string.rem_registerOk), register("rec@prova.it", "Segreta.01"));
        type(R.id.frgRemote_txtUsername, "rec@prova.it");
        // Recovery needs only the username. An unknown one gets apiErr303.
        assertEquals(msg(R.string.rem_recoverPasswordOk), click(R.id.frgRemote_buttonRecoverPassword));
        type(R.id.frgRemote_txtUsername, "nessuno@prova.it");
        assertEquals(msg(R.string.rem_apiErr303), click(R.id.frgRemote_buttonRecoverPassword));
        type(R.id.frgRemote_txtUsername, "rec@prova.it");
        type(R.id.frgRemote_txtPassword, "Segreta.01");
        // New activation for the account registered moments before gets apiErr209.
        assertEquals(msg(R.string.rem_apiErr209), click(R.id.frgRemote_buttonNewActivation));
    }

    @Test
    public void changePasswordThenBack() throws Exception {
        logged("cambio@prova.it");
        remote.findViewById(R.id.frgRemote_buttonGoToChangePassword).performClick();
        shadowOf(getMainLooper()).idle();
        type(R.id.frgRemote_txtPassword, "Nuova.0001");
        type(R.id.frgRemote_txtPasswordConfirm, "Nuova.0002");
        // The mismatch is caught before anything is sent.
        assertEquals(msg(R.string.rem_invalidPasswordCompare), click(R.id.frgRemote_buttonChangePassword));
        type(R.id.frgRemote_txtPasswordConfirm, "Nuova.0001");
        assertEquals(msg(R.string.rem_changePasswordOk), click(R.id.frgRemote_buttonChangePassword));
        // After a successful change the screen returns to the logged-in view.
        assertEquals(msg(R.string.rem_loggedAs, "cambio@prova.it"), text(R.id.frgRemote_txtLoggedAs));
    }

    @Test
    public void saveProfilesAfterConfirmation() throws Exception {
        logged("salva@prova.it");
        // With no local profiles, saving is refused at once with no confirmation.
        assertEquals(msg(R.string.rem_noProfilesToSave), click(R.id.frgRemote_buttonSaveProfiles));
        ProfileManager.createProfile(remote, "Eroe", template(remote));
        assertEquals(msg(R.string.rem_confirmSaveProfiles), click(R.id.frgRemote_buttonSaveProfiles));
        // Nothing reaches the server for this user under TEA2 until the confirmation is accepted.
        assertNull(server.loadProfiles("salva@prova.it", "TEA2"));
        assertEquals(msg(R.string.rem_saveProfilesOk), click(R.id.dialog_buttonOk));
        // After OK, the server holds exactly the serialized local profiles.
        assertEquals(ProfileManager.serializeProfiles(remote), server.loadProfiles("salva@prova.it", "TEA2"));
    }

    @Test
    public void loadProfilesReplacesSameName() throws Exception {
        logged("carica@prova.it");
        String sheet = template(remote);
        ProfileManager.createProfile(remote, "Eroe", sheet);
        // Server profiles put {|} between name, sheet and pages, and {#} after each profile. The
        // local Eroe is replaced rather than duplicated, which is why the count is 2.
        server.saveProfiles("carica@prova.it", "TEA2", "Eroe{|}" + sheet + "{|}101,102{#}Altro{|}" + sheet + "{|}103{#}");
        assertEquals(msg(R.string.rem_confirmLoadProfiles), click(R.id.frgRemote_buttonLoadProfiles));
        assertEquals(msg(R.string.rem_loadProfilesOK), click(R.id.dialog_buttonOk));
        ArrayList<Profile> profiles = AppState.getProfileStore(remote).getProfiles();
        assertEquals(2, profiles.size());
        assertEquals("101,102", ProfileManager.findByName(profiles, "Eroe").getSelectedPages());
        assertEquals("103", ProfileManager.findByName(profiles, "Altro").getSelectedPages());
    }

    @Test
    public void importVolume1ConvertsWithoutPages() throws Exception {
        logged("vol1@prova.it");
        // Stored under TEA1, with a chapter attribute and one weapon object.
        server.saveProfiles("vol1@prova.it", "TEA1", "Vecchio{|}<sheet id=\"Vecchio\" chapter=\"161\"><object id=\"spadaFerro\""
                + " type=\"weapon\">Danno 4.</object></sheet>{|}101,102{#}");
        assertEquals(msg(R.string.rem_confirmLoadProfiles), click(R.id.frgRemote_buttonImportVolume1));
        assertEquals(msg(R.string.rem_loadProfilesOK), click(R.id.dialog_buttonOk));
        // Importing converts it: the pages are dropped, the chapter attribute is removed and the
        // object text is rewritten.
        Profile p = ProfileManager.findByName(AppState.getProfileStore(remote).getProfiles(), "Vecchio");
        assertEquals("", p.getSelectedPages());
        assertFalse(p.getSheet().contains("chapter="));
        assertTrue(p.getSheet().contains("Arma incantata"));
    }

    @Test
    public void logout() throws Exception {
        logged("esci@prova.it");
        // Logout returns to the login form and clears the token.
        assertEquals(msg(R.string.rem_logoutOk), click(R.id.frgRemote_buttonLogout));
        assertNotNull(remote.findViewById(R.id.frgRemote_buttonLogin));
        assertNull(AppState.loginToken);
    }

    @Test
    public void badAnswersShowTheirMessages() throws Exception {
        open();
        // Each Tamper mode maps to its own message. Login is used because it is sent without
        // checking the user first.
        Object[][] cases = {{RemoteApiServer.Tamper.HASH, R.string.rem_invalidHash},
                {RemoteApiServer.Tamper.TIMESTAMP, R.string.rem_invalidTimestamp},
                {RemoteApiServer.Tamper.STATUS, R.string.rem_apiErrUnknown}};
        for (Object[] c : cases) {
            server.setTamper((RemoteApiServer.Tamper) c[0]);
            assertEquals(msg((Integer) c[1]), login("nessuno@prova.it", "Segreta.01"));
        }
    }

    private static String md5(String s) throws Exception {
        // Gives hex MD5 of the UTF-8 bytes, padded to 32 digits. Signum 1 keeps a leading byte of
        // 0x80 or above from making the number negative.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }

    @Test
    public void apiClientHashAndUrl() throws Exception {
        open();
        String salt = msg(R.string.param_remoteHash);
        ApiClient api = new ApiClient("https", "localhost", "8443", "api");
        HashMap<String, String> data = new HashMap<>();
        data.put("usr", "a@b.it");
        data.put("pwd", "Segreta.01");
        data.put("token", "t0");
        JSONObject req = new JSONObject(api.buildRequestBody(remote, RemoteAction.USERLOGIN, data));
        StringBuilder sb = new StringBuilder(salt);
        // The request hash is MD5 of the salt followed by the values in this fixed key order, with
        // the client's own fields mixed in after the user ones.
        for (String k : "usr pwd appseries appid appversion timestamp language deviceid devicemail devicemodel deviceos".split(" "))
            sb.append(req.getString(k));
        // token is in data, but USERLOGIN does not send it.
        assertFalse(req.has("token")); // only the action's own params
        assertEquals(md5(sb.toString()), req.getString("hash"));

        // answers: hashed over the action's response params in RequestParam order, others ignored
        String ts = Long.toString(System.currentTimeMillis() / 1000);
        JSONObject res = new JSONObject().put("status", "000").put("timestamp", ts).put("token", "t1").put("usr", "x");
        // The answer hash is salt + timestamp + token + status, here salt + ts + "t1" + "000". The
        // extra usr field is left out.
        res.put("hash", md5(salt + ts + "t1" + "000"));
        assertEquals(ResponseStatus.OK, api.parseResponse(remote, RemoteAction.USERLOGIN, res.toString()).status);
        assertEquals("t1", api.parseResponse(remote, RemoteAction.USERLOGIN, res.toString()).params.get("token"));
        // Changing the token to t2 without rehashing gives INVALID_HASH.
        assertEquals(ResponseStatus.INVALID_HASH, api.parseResponse(remote, RemoteAction.USERLOGIN, res.put("token", "t2").toString()).status);
        // A body that is not JSON gives INVALID_JSON.
        assertEquals(ResponseStatus.INVALID_JSON, api.parseResponse(remote, RemoteAction.USERLOGIN, "<html/>").status);

        assertEquals("https://localhost:8443/api/loadprofiles", api.buildUrl(RemoteAction.LOADPROFILES));
        // An empty port drops the colon and the number from the URL.
        assertEquals("https://localhost/api/saveprofiles", new ApiClient("https", "localhost", "", "api").buildUrl(RemoteAction.SAVEPROFILES));
    }

    @Test
    public void apiClientEmailAndPasswordRules() {
        ApiClient api = new ApiClient("https", "localhost", "", "api");
        // Accepted addresses include a dotted, hyphenated local part and a bracketed IP domain.
        for (String ok : new String[]{"a@b.it", "nome.cognome-1_x@posta.esempio.info", "u@[10.0.0.1]"})
            assertTrue(ok, api.isValidEmail(ok));
        // Rejected addresses: empty, no @, no dot in the domain, a one-letter or six-letter last
        // part, a space, a double @ and a non-ASCII letter.
        for (String bad : new String[]{"", "ab.it", "a@b", "a@b.c", "a@b.museum", "a b@c.it", "a@@b.it", "è@b.it"})
            assertFalse(bad, api.isValidEmail(bad));
        // Passwords of 8 to 32 characters pass, with letters, digits and the symbols shown.
        for (String ok : new String[]{"Segreta1", "a.b-c_d$e%f&g(h)i=j?", "12345678901234567890123456789012"})
            assertTrue(ok, api.isValidPassword(ok));
        // Fail: empty, 7 or 33 characters, a space, ! or an accented letter.
        for (String bad : new String[]{"", "Corta.1", "123456789012345678901234567890123", "con spazio", "punto!esc", "accentatò"})
            assertFalse(bad, api.isValidPassword(bad));
    }
}
