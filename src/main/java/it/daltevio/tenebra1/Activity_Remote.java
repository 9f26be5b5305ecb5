/*
 * Runs the remote-account screen. One activity hosts one of four fragments (login, register,
 * change password, logged-in) in a single container, and handles every button click, form check,
 * request send and server reply for them. Each user action reads the visible fields, validates
 * them through ApiClient, disables its form section, records the action in lastAction and sends
 * the request through the NetworkFragment held in controller. When the reply arrives, onResponse
 * re-enables the same section, filters out transport, parse and API errors, then calls the
 * matching success callback. That callback updates the shared login state in AppState and moves
 * between fragments with the back stack. Only one request may be in flight: requestPending blocks
 * further sends until onFinished clears it together with lastAction.
 */
package it.daltevio.tenebra1;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.app.ProfileManager;
import it.daltevio.tenebra1.remote.ApiClient;
import it.daltevio.tenebra1.remote.ApiError;
import it.daltevio.tenebra1.remote.NetworkCallback;
import it.daltevio.tenebra1.remote.NetworkFragment;
import it.daltevio.tenebra1.remote.RemoteAction;
import it.daltevio.tenebra1.remote.RemoteResponse;
import it.daltevio.tenebra1.remote.RequestParam;
import it.daltevio.tenebra1.remote.ResponseStatus;
import it.daltevio.tenebra1.ui.Dialogs;
import it.daltevio.tenebra1.ui.ErrorReporter;
import it.daltevio.tenebra1.util.LocaleHelper;
import it.daltevio.tenebra1.util.SystemUtils;
import it.daltevio.tenebra2.R;

import java.util.HashMap;

/** Activity per la funzioni remote della app. */
public class Activity_Remote extends Activity implements NetworkCallback {
    /**
     * Set to true by dispatchRequest right after a send and cleared only by onFinished; while it
     * is true, every further dispatch is silently dropped.
     */
    private boolean requestPending = false;
    /**
     * Holds the request in flight so onResponse knows which form section to re-enable, how
     * ApiClient should parse the reply and which success callback to call; onFinished sets it back
     * to null.
     */
    private RemoteAction lastAction;
    /**
     * Network worker taken from the fragment manager in onCreate; dispatchRequest sends nothing
     * while this is null.
     */
    private NetworkFragment controller;
    /**
     * Built in onCreate from the protocol, host, port and API path string resources; used for
     * input validation, request bodies, URLs and reply parsing.
     */
    private ApiClient apiClient;

    //---------------------------------------------------------------------------

    /** Gestisce la registrazione utente */
    public static class RegisterFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated without attaching to the container, because the fragment transaction in
            // showFragment or onCreate does the attaching.
            return inflater.inflate(R.layout.fragment_remote_register, container, false);
        }

        @Override
        public void onStart() {

            try {
                // Any failure while starting is reported through ErrorReporter instead of reaching
                // the framework, so the activity keeps running.
                super.onStart();
            } catch (Exception e) {
                ErrorReporter.sendErrorReport(getString(R.string.error_remote), SystemUtils.getCallerName(), e, getActivity());
            }
        }
    }

    //---------------------------------------------------------------------------

    /** Gestisce il cambio password utente */
    public static class ChangePasswordFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_remote_changepwd, container, false);
        }

        @Override
        public void onStart() {

            try {
                super.onStart();
            } catch (Exception e) {
                ErrorReporter.sendErrorReport(getString(R.string.error_remote), SystemUtils.getCallerName(), e, getActivity());
            }
        }
    }

    //---------------------------------------------------------------------------

    /** Gestisce il login utente */
    public static class LoginFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_remote_login, container, false);
        }

        @Override
        public void onStart() {

            try {
                super.onStart();

                // Views are looked up through the activity because the activity's handlers (login,
                // recoverPassword, requestNewActivation) read the same ids; by onStart the
                // fragment view is attached, so the lookup finds these fields.
                final TextView txtUsername = getActivity().findViewById(R.id.frgRemote_txtUsername);
                final TextView txtPassword = getActivity().findViewById(R.id.frgRemote_txtPassword);
                // Prefills from the stored credentials, so when onRegisterOk saves them and pops
                // back to this fragment, this onStart runs again and shows the new account.
                txtUsername.setText(AppState.preferences.getApiUser());
                txtPassword.setText(AppState.preferences.getApiPassword());

                //Se prima volta che entro mostro spiegazione
                if (AppState.preferences.getApiUser().equals("")) {
                    // The explanation is shown only on a first visit, while no API user has been
                    // saved; the default text is replaced below for older platform levels.
                    int messageId = R.string.rem_explanation;
                    // Worked example: SDK 18 falls inside 16..19 and gets the certificate-expiry
                    // text. SDK 15 fails the first test, passes the second and gets the
                    // will-be-blocked text. SDK 16 never reaches the second branch because the
                    // first already covers it. SDK 21 keeps the default explanation.
                    if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                        messageId = R.string.rem_explanationCertificateExpire;
                    else if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN)
                        messageId = R.string.rem_explanationWillBeBlocked;
                    Dialogs.showMessage(getActivity(), getString(R.string.rem_info), getString(messageId));
                }
            } catch (Exception e) {
                ErrorReporter.sendErrorReport(getString(R.string.error_remote), SystemUtils.getCallerName(), e, getActivity());
            }
        }
    }

    //---------------------------------------------------------------------------

    /** Gestisce lo stato logged dell'utente */
    public static class LoggedFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_remote_logged, container, false);
        }

        @Override
        public void onStart() {

            try {
                super.onStart();

                final TextView txtLoggedAs = getActivity().findViewById(R.id.frgRemote_txtLoggedAs);
                // AppState.loggedUser is set by onLoginOk before showFragment pushes this
                // fragment, so the label formats the user who just logged in into rem_loggedAs.
                txtLoggedAs.setText(getActivity().getString(R.string.rem_loggedAs, AppState.loggedUser));
            } catch (Exception e) {
                ErrorReporter.sendErrorReport(getString(R.string.error_remote), SystemUtils.getCallerName(), e, getActivity());
            }
        }
    }

    //***************************************************************************
    //region REGISTRAZIONE
    //***************************************************************************

    /** Registra un nuovo utente. */
    public void register() {
        final TextView txtUsername, txtPassword, txtPasswordConfirm;
        final String username, password, passwordConfirm;

        try {
            // These ids resolve against whichever fragment currently fills the container; in
            // onClick, register is wired only to frgRemote_buttonRegister.
            txtUsername = findViewById(R.id.frgRemote_txtUsername);
            txtPassword = findViewById(R.id.frgRemote_txtPassword);
            txtPasswordConfirm = findViewById(R.id.frgRemote_txtPasswordConfirm);
            // The username is trimmed but the passwords are taken exactly as typed, so leading or
            // trailing spaces count as part of a password.
            username = txtUsername.getText().toString().trim();
            password = txtPassword.getText().toString();
            passwordConfirm = txtPasswordConfirm.getText().toString();
            // Section 2 disables the registration fields and button and shows progress before any
            // check, so every failed check below re-enables it before returning.
            setFormEnabled(2, false);

            // Checks run in a fixed order and stop at the first failure: email, password rules,
            // confirmation match, then privacy checkbox. A click therefore shows at most one
            // warning.
            if (apiClient.isValidEmail(username) == false) {
                Dialogs.showMessage(this, getString(R.string.rem_warning), getString(R.string.rem_invalidUser));
                setFormEnabled(2, true);
                return;
            }

            if (apiClient.isValidPassword(password) == false) {
                Dialogs.showMessage(this, getString(R.string.rem_warning), getString(R.string.rem_invalidPassword));
                setFormEnabled(2, true);
                return;
            }

            if (password.equals(passwordConfirm) == false) {
                Dialogs.showMessage(this, getString(R.string.rem_warning), getString(R.string.rem_invalidPasswordCompare));
                setFormEnabled(2, true);
                return;
            }

            // The cast needs the privacy checkbox in the current layout; a missing view throws
            // into the catch below and is reported.
            if (((CheckBox) findViewById(R.id.frgRemote_chkPrivacy)).isChecked() == false) {
                Dialogs.showMessage(this, getString(R.string.rem_warning), getString(R.string.rem_warningPrivacy));
                setFormEnabled(2, true);
                return;
            }

            // Keys come from RequestParam rather than from literals, and ApiClient turns the map
            // into the request body.
            HashMap<String, String> params = new HashMap();
            params.put(RequestParam.USR.getKey(), username);
            params.put(RequestParam.PWD.getKey(), password);

            // The body is built before lastAction changes; if building throws, lastAction keeps
            // its earlier value and no request goes out.
            String body = apiClient.buildRequestBody(this, RemoteAction.USERREGISTER, params);
            // Must be set before dispatch, because onResponse uses it to pick both the section to
            // re-enable and the success callback.
            lastAction = RemoteAction.USERREGISTER;
            String url = apiClient.buildUrl(RemoteAction.USERREGISTER);
            // If a request is already pending, the call is dropped and the form stays disabled
            // with progress showing until the pending reply re-enables a section.
            dispatchRequest(url, body);

        } catch (Exception e) {
            ErrorReporter.sendErrorReport(getString(R.string.error_remote), SystemUtils.getCallerName(), e, this);
        }
    }

    //endregion

    //***************************************************************************
    //region METODI REMOTE
    //***************************************************************************

    // ---------------------------------------------------------------------------

    /** Esegue il login. */
    public void login() {
        final TextView txtUsername, txtPassword;
        final String username, password;

        try {
            txtUsername = findViewById(R.id.frgRemote_txtUsername);
            txtPassword = findViewById(R.id.frgRemote_txtPassword);
            username = txtUsername.getText().toString().trim();
            password = txtPassword.getText().toString();
            // Section 1 covers the whole login screen: both fields plus the login, recover,
            // new-activation and go-to-register buttons, so none of them can start a second
            // request meanwhile.
            setFormEnabled(1, false);

            // Unlike register, only email and password rules apply here; there is no confirmation
            // or privacy check.
            if (apiClient.isValidEmail(username) == false) {
                Dialogs.showMessage(this, getString(R.string.rem_warning), getString(R.string.rem_invalidUser));
                setFormEnabled(1, true);
                return;
            }

            if (apiClient.isValidPassword(password) == false) {
                Dialogs.showMessage(this, getString(R.string.rem_warning), getString(R.string.rem_invalidPassword));
                setFormEnabled(1, true);
                return;
            }

            HashMap<String, String> params = new HashMap();
            params.put(RequestParam.USR.getKey(), username);
            params.put(RequestParam.PWD.getKey(), password);

            // USERLOGIN sends username and password; on success, onLoginOk reads the token from
            // the reply but saves the credentials from the fields, not from these params.
            String body = apiClient.buildRequestBody(this, RemoteAction.USERLOGIN, params);
            lastAction = RemoteAction.USERLOGIN;
            String url = apiClient.buildUrl(RemoteAction.USERLOGIN);
            dispatchRequest(url, body);

        } catch (Exception e) {
            ErrorReporter.sendErrorReport(getString(R.string.error_remote), SystemUtils.getCallerName(), e, this);
        }
    }

    // ---------------------------------------------------------------------------

    /** Richiede una nuova attivazione. */
    public void requestNewActivation() {
        final TextView txtUsername, txtPassword;
        final String username, password;

        try {
            txtUsername = findViewById(R.id.frgRemote_txtUsername);
            txtPassword = findViewById(R.id.frgRemote_txtPassword);
            username = txtUsername.getText().toString().trim();
            password = txtPassword.getText().toString();
            // Uses the login section, and onResponse re-enables section 1 for NEWACTIVATION too,
            // so the pair stays balanced.
            setFormEnabled(1, false);

            if (apiClient.isValidEmail(username) == false) {
                Dialogs.showMessage(this, getString(R.string.rem_warning), getString(R.string.rem_invalidUser));
                setFormEnabled(1, true);
                return;
            }

            if (apiClient.isValidPassword(password) == false) {
                Dialogs.showMessage(this, getString(R.string.rem_warning), getString(R.string.rem_invalidPassword));
                setFormEnabled(1, true);
                return;
            }

            // Same parameters and checks as login; only the action, and therefore the URL and the
            // success callback, differ.
            HashMap<String, String> params = new HashMap();
            params.put(RequestParam.USR.getKey(), username);
            params.put(RequestParam.PWD.getKey(), password);

            String body = apiClient.buildRequestBody(this, RemoteAction.NEWACTIVATION, params);
            lastAction = RemoteAction.NEWACTIVATION;
            String url = apiClient.buildUrl(RemoteAction.NEWACTIVATION);
            dispatchRequest(url, body);

        } catch (Exception e) {
            ErrorReporter.sendErrorReport(getString(R.string.error_remote), SystemUtils.getCallerName(), e, this);
        }
    }

    /** Recupero password */
    public void recoverPassword() {
        final TextView txtUsername;
        final String username;

        try {
            txtUsername = findViewById(R.id.frgRemote_txtUsername);
            // Only the username is needed: the password field is neither read nor validated for
            // recovery.
            username = txtUsername.getText().toString().trim();
            setFormEnabled(1, false);

            if (apiClient.isValidEmail(username) == false) {
                Dialogs.showMessage(this, getString(R.string.rem_warning), getString(R.string.rem_invalidUser));
                setFormEnabled(1, true);
                return;
            }

            // The map carries only USR.
            HashMap<String, String> params = new HashMap();
            params.put(RequestParam.USR.getKey(), username);

            String body = apiClient.buildRequestBody(this, RemoteAction.RECOVERPWD, params);
            lastAction = RemoteAction.RECOVERPWD;
            String url = apiClient.buildUrl(RemoteAction.RECOVERPWD);
            dispatchRequest(url, body);

        } catch (Exception e) {
            ErrorReporter.sendErrorReport(getString(R.string.error_remote), SystemUtils.getCallerName(), e, this);
        }
    }

    //endregion

    //***************************************************************************
    //region CAMBIO PASSWORD
    //***************************************************************************

    /** Cambia la password dell'utente. */
    public void changePassword() {
        final TextView txtPassword, txtPasswordConfirm;
        final String password, passwordConfirm;

        try {
            // There is no username field on this form; identity comes from AppState.loggedUser and
            // the token stored by onLoginOk.
            txtPassword = findViewById(R.id.frgRemote_txtPassword);
            txtPasswordConfirm = findViewById(R.id.frgRemote_txtPasswordConfirm);
            password = txtPassword.getText().toString();
            passwordConfirm = txtPasswordConfirm.getText().toString();
            // For section 3, setFormEnabled only shows the progress indicator; it has no per-field
            // branch for this section.
            setFormEnabled(3, false);

            // Password rules are checked before the confirmation match, so a weak password is
            // reported even when both fields agree.
            if (!apiClient.isValidPassword(password)) {
                Dialogs.showMessage(this, getString(R.string.rem_warning), getString(R.string.rem_invalidPassword));
                setFormEnabled(3, true);
                return;
            }

            if (password.equals(passwordConfirm) == false) {
                Dialogs.showMessage(this, getString(R.string.rem_warning), getString(R.string.rem_invalidPasswordCompare));
                setFormEnabled(3, true);
                return;
            }

            HashMap<String, String> params = new HashMap();
            // Relies on onLoginOk having set loggedUser and loginToken; onLogoutOk sets both back
            // to null.
            params.put(RequestParam.USR.getKey(), AppState.loggedUser);
            params.put(RequestParam.TOKEN.getKey(), AppState.loginToken);
            params.put(RequestParam.PWD.getKey(), password);

            String body = apiClient.buildRequestBody(this, RemoteAction.CHANGEPASSWORD, params);
            // CHANGEPASSWORD leads onResponse to re-enable section 3 and, on success, to call
            // onChangePasswordOk.
            lastAction = RemoteAction.CHANGEPASSWORD;
            String url = apiClient.buildUrl(RemoteAction.CHANGEPASSWORD);
            dispatchRequest(url, body);

        } catch (Exception e) {
            ErrorReporter.sendErrorReport(getString(R.string.error_remote), SystemUtils.getCallerName(), e, this);
        }
    }

    //endregion

    //***************************************************************************
    //region LISTENER
    //***************************************************************************

    /** Richiede conferma preventiva prima di importare. */
    public void confirmImportVolume1() {

        try {
            // Disabled before the dialog opens. The cancel path re-enables the form through
            // onLoadProfilesCancel; the OK path leaves it disabled until onResponse handles the
            // reply.
            setFormEnabled(4, false);
            View.OnClickListener listenerOK, listenerCancel;
            // Final reference so the anonymous listeners below can call back into this activity.
            final Activity_Remote activity = this;

            //Esegue import
            listenerOK = new View.OnClickListener() {
                public void onClick(View v) {
                    // Sends IMPORTPROFILES, whose reply onResponse passes to onProfilesLoaded with
                    // keepCurrent true.
                    activity.importProfiles();
                }
            };

            //Annulla e riabilita il form
            listenerCancel = new View.OnClickListener() {
                public void onClick(View v) {
                    activity.onLoadProfilesCancel();
                }
            };

            // Uses the same rem_confirmLoadProfiles text as confirmLoadProfiles; the two flows
            // differ only in what the OK listener sends.
            Dialogs.showOkCancelDialog(this, getString(R.string.rem_warning), getString(R.string.rem_confirmLoadProfiles), getString(R.string.rem_confirm), listenerOK, null, listenerCancel);

        } catch (Exception e) {
            ErrorReporter.sendErrorReport(getString(R.string.error_remote), SystemUtils.getCallerName(), e, this);
        }
    }

    /** Importa i profili. */
    public void importProfiles() {

        try {
            // Needs only the logged user and token; the profiles come back in the reply.
            HashMap<String, String> params = new HashMap();
            params.put(RequestParam.USR.getKey(), AppState.loggedUser);
            params.put(RequestParam.TOKEN.getKey(), AppState.loginToken);

            String body = apiClient.buildRequestBody(this, RemoteAction.IMPORTPROFILES, params);
            // IMPORTPROFILES shares section 4 with the load and save actions.
            lastAction = RemoteAction.IMPORTPROFILES;
            String url = apiClient.buildUrl(RemoteAction.IMPORTPROFILES);
            dispatchRequest(url, body);

        } catch (Exception e) {
            ErrorReporter.sendErrorReport(getString(R.string.error_remote), SystemUtils.getCallerName(), e, this);
        }
    }

    //endregion

    //***************************************************************************
    //region LISTENER
    //***************************************************************************

    /** Richiede conferma preventiva prima di caricare. */
    public void confirmLoadProfiles() {

        try {
            // Same pattern as confirmImportVolume1: form disabled first, re-enabled on cancel,
            // left disabled on OK until the reply arrives.
            setFormEnabled(4, false);
            View.OnClickListener listenerOK, listenerCancel;
            final Activity_Remote activity = this;

            //Esegue load
            listenerOK = new View.OnClickListener() {
                public void onClick(View v) {
                    // Sends LOADPROFILES, whose reply onResponse passes to onProfilesLoaded with
                    // keepCurrent false.
                    activity.loadProfiles();
                }
            };

            //Annulla e riabilita il form
            listenerCancel = new View.OnClickListener() {
                public void onClick(View v) {
                    activity.onLoadProfilesCancel();
                }
            };

            Dialogs.showOkCancelDialog(this, getString(R.string.rem_warning), getString(R.string.rem_confirmLoadProfiles), getString(R.string.rem_confirm), listenerOK, null, listenerCancel);

        } catch (Exception e) {
            ErrorReporter.sendErrorReport(getString(R.string.error_remote), SystemUtils.getCallerName(), e, this);
        }
    }

    /** Carica i profili. */
    public void loadProfiles() {

        try {
            HashMap<String, String> params = new HashMap();
            params.put(RequestParam.USR.getKey(), AppState.loggedUser);
            params.put(RequestParam.TOKEN.getKey(), AppState.loginToken);

            String body = apiClient.buildRequestBody(this, RemoteAction.LOADPROFILES, params);
            // Mapped in onResponse to onProfilesLoaded(params, false), unlike import, which passes
            // true.
            lastAction = RemoteAction.LOADPROFILES;
            String url = apiClient.buildUrl(RemoteAction.LOADPROFILES);
            dispatchRequest(url, body);

        } catch (Exception e) {
            ErrorReporter.sendErrorReport(getString(R.string.error_remote), SystemUtils.getCallerName(), e, this);
        }
    }

    /** Annulla il caricamento profili. */
    public void onLoadProfilesCancel() {
        // Shared cancel handler for both the import and load dialogs; for section 4 it only hides
        // the progress indicator.
        setFormEnabled(4, true);
    }

    //endregion

    //***************************************************************************
    //region LISTENER
    //***************************************************************************

    /** Richiede conferma preventiva prima di inviare i profili. */
    public void confirmSaveProfiles() {

        try {
            // Disabled first so that every exit below, except OK, pairs with a re-enable.
            setFormEnabled(4, false);
            View.OnClickListener listenerOK, listenerCancel;
            final Activity_Remote activity = this;

            //Se 0 profili avvisa e non invia nulla
            if (ProfileManager.countProfiles(this) == 0) {
                // With zero local profiles, no dialog opens and no request is sent; the form is
                // re-enabled at once.
                Dialogs.showMessage(this, getString(R.string.rem_warning), getString(R.string.rem_noProfilesToSave));
                setFormEnabled(4, true);
                return;
            }

            //Esegue salvataggio
            listenerOK = new View.OnClickListener() {
                public void onClick(View v) {
                    // On OK the save request goes out and section 4 stays disabled until
                    // onResponse.
                    activity.saveProfiles();
                }
            };

            //Annulla e riabilita il form
            listenerCancel = new View.OnClickListener() {
                public void onClick(View v) {
                    activity.onSaveProfilesCancel();
                }
            };

            Dialogs.showOkCancelDialog(this, getString(R.string.rem_warning), getString(R.string.rem_confirmSaveProfiles), getString(R.string.rem_confirm), listenerOK, null, listenerCancel);

        } catch (Exception e) {
            ErrorReporter.sendErrorReport(getString(R.string.error_remote), SystemUtils.getCallerName(), e, this);
        }
    }

    /** Salva i profili. */
    public void saveProfiles() {

        try {
            // Profiles are serialized when OK is pressed, not when the dialog opened, so the
            // request carries the state at that moment.
            String serialized = ProfileManager.serializeProfiles(this);

            HashMap<String, String> params = new HashMap();
            params.put(RequestParam.USR.getKey(), AppState.loggedUser);
            params.put(RequestParam.TOKEN.getKey(), AppState.loginToken);
            // Sent as returned by serializeProfiles; on the way back, onProfilesLoaded
            // Base64-decodes the PROFILES value it receives.
            params.put(RequestParam.PROFILES.getKey(), serialized);

            String body = apiClient.buildRequestBody(this, RemoteAction.SAVEPROFILES, params);
            lastAction = RemoteAction.SAVEPROFILES;
            String url = apiClient.buildUrl(RemoteAction.SAVEPROFILES);
            dispatchRequest(url, body);

        } catch (Exception e) {
            ErrorReporter.sendErrorReport(getString(R.string.error_remote), SystemUtils.getCallerName(), e, this);
        }
    }

    /** Annulla l'invio profili. */
    public void onSaveProfilesCancel() {
        setFormEnabled(4, true);
    }

    //endregion

    //***************************************************************************
    //region LISTENERS RISPOSTA API
    //***************************************************************************

    /** Callback operazione riuscita cambio password */
    public void onChangePasswordOk(HashMap<String, String> params) {

        try {
            // After the message, the back stack is popped, returning to the fragment that was
            // showing before showFragment pushed the change-password screen.
            Dialogs.showMessage(this, getString(R.string.rem_info), getString(R.string.rem_changePasswordOk));

            //Torna alla schermata precedente.
            getFragmentManager().popBackStack();
        } catch (Exception e) {
            ErrorReporter.sendErrorReport(getString(R.string.error_remote), SystemUtils.getCallerName(), e, this);
        }
    }

    /** Callback operazione riuscita caricamento profili. */
    public void onProfilesLoaded(HashMap<String, String> params, Boolean keepCurrent) {

        try {
            // The PROFILES value in the reply is Base64 text; it is decoded to bytes and then to a
            // String with the platform default charset.
            String serialized = params.get(RequestParam.PROFILES.getKey());
            // keepCurrent is false for LOADPROFILES and true for IMPORTPROFILES, as routed by the
            // second switch in onResponse.
            ProfileManager.importProfiles(this, new String(Base64.decode(serialized, Base64.DEFAULT)), keepCurrent);
            // Any failure in decoding or importing jumps to the catch, so this success message
            // appears only after the import has returned.
            Dialogs.showMessage(this, getString(R.string.rem_info), getString(R.string.rem_loadProfilesOK));

        } catch (Exception e) {
            ErrorReporter.sendErrorReport(getString(R.string.error_remote), SystemUtils.getCallerName(), e, this);
        }
    }

    /** Callback operazione riuscita login. */
    public void onLoginOk(HashMap<String, String> params) {

        try {
            final TextView txtUsername, txtPassword;
            // Credentials are read back from the login fields, which were disabled during the
            // request, so they still hold what was sent.
            txtUsername = findViewById(R.id.frgRemote_txtUsername);
            txtPassword = findViewById(R.id.frgRemote_txtPassword);

            //Salva credenziali
            AppState.preferences.setApiUser(txtUsername.getText().toString().trim());
            // The password is stored exactly as typed and the username trimmed, matching what
            // login validated and sent.
            AppState.preferences.setApiPassword(txtPassword.getText().toString());
            AppState.loggedUser = txtUsername.getText().toString().trim();
            // This token becomes the credential sent with changePassword, load, import and save
            // requests.
            AppState.loginToken = params.get(RequestParam.TOKEN.getKey());

            // The message shows the raw field text; showFragment then pushes LoggedFragment onto
            // the back stack, so a later pop returns to the login screen.
            Dialogs.showMessage(this, getString(R.string.rem_info), getString(R.string.rem_loggedAs, txtUsername.getText().toString()));

            //Va alla schermata dell'utente loggato
            this.showFragment(new LoggedFragment());

        } catch (Exception e) {
            ErrorReporter.sendErrorReport(getString(R.string.error_remote), SystemUtils.getCallerName(), e, this);
        }
    }

    /** Callback operazione riuscita logout. */
    public void onLogoutOk(HashMap<String, String> params) {

        try {
            // The logout button calls this directly with null params: no server request is made
            // and params is never read.
            Dialogs.showMessage(this, getString(R.string.rem_info), getString(R.string.rem_logoutOk));

            //Cancella le info.
            AppState.loginToken = null;
            // Both values are cleared together, and onLoginOk is the only place here that sets
            // them again.
            AppState.loggedUser = null;

            //Torna al login.
            getFragmentManager().popBackStack();
        } catch (Exception e) {
            ErrorReporter.sendErrorReport(getString(R.string.error_remote), SystemUtils.getCallerName(), e, this);
        }
    }

    /** Callback operazione richiesta nuova attivazione riuscita. */
    public void onNewActivationOk(HashMap<String, String> params) {
        // Only a message; onResponse has already re-enabled the login section before calling this.
        Dialogs.showMessage(this, getString(R.string.rem_info), getString(R.string.rem_newActivationOk));
    }

    /** Callback operazione riuscita recupero password. */
    public void onRecoverPasswordOk(HashMap<String, String> params) {
        Dialogs.showMessage(this, getString(R.string.rem_info), getString(R.string.rem_recoverPasswordOk));
    }

    /** Callback operazione riuscita registrazione */
    public void onRegisterOk(HashMap<String, String> params) {

        try {
            // The message comes first; the credentials are then saved so the login screen can
            // offer them.
            Dialogs.showMessage(this, getString(R.string.rem_info), getString(R.string.rem_registerOk));

            //Salva credenziali
            final TextView txtUsername, txtPassword;
            txtUsername = findViewById(R.id.frgRemote_txtUsername);
            txtPassword = findViewById(R.id.frgRemote_txtPassword);
            // The username is stored as typed here, without trimming; LoginFragment.onStart reads
            // these stored values when the pop below brings the login screen back.
            AppState.preferences.setApiUser(txtUsername.getText().toString());
            AppState.preferences.setApiPassword(txtPassword.getText().toString());

            //Torna al login senza cancellare credenziali.
            getFragmentManager().popBackStack();

        } catch (Exception e) {
            ErrorReporter.sendErrorReport(getString(R.string.error_remote), SystemUtils.getCallerName(), e, this);
        }
    }

    /** Callback operazione riuscita invio profili. */
    public void onSaveProfilesOk(HashMap<String, String> params) {

        try {
            // Only confirms; the form was re-enabled by onResponse and no local profile data
            // changes.
            Dialogs.showMessage(this, getString(R.string.rem_info), getString(R.string.rem_saveProfilesOk));
        } catch (Exception e) {
            ErrorReporter.sendErrorReport(getString(R.string.error_remote), SystemUtils.getCallerName(), e, this);
        }
    }

    //endregion

    // ---------------------------------------------------------------------------

    /** Sostituisce il fragment mostrato aggiungendo la transazione al back stack.
     * @param fragment Fragment da mostrare. */
    public void showFragment(Fragment fragment) {

        try {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // Replace removes the current fragment from the container, and addToBackStack(null)
            // lets popBackStack restore it; the logout, change-password, register and token-expiry
            // paths depend on this.
            transaction.replace(R.id.actRemote_fragmentContainer, fragment);
            transaction.addToBackStack(null);
            // commit schedules the transaction instead of running it at once, so the new
            // fragment's onStart runs after this method returns.
            transaction.commit();
        } catch (Exception e) {
            ErrorReporter.sendErrorReport(getString(R.string.error_remote), SystemUtils.getCallerName(), e, this);
        }
    }

    // ---------------------------------------------------------------------------

    /** Abilita/disabilita tutti i controlli del form Remote.
     * @param section 1=Login, 2=Register, 3=Change Password, 4=Profiles.
     * @param enabled Boolean indicante lo stato abilitato. */
    public void setFormEnabled(int section, boolean enabled) {

        try {
            // The progress indicator changes for every section: visible while the form is
            // disabled, INVISIBLE once it is enabled, which keeps its layout space.
            findViewById(R.id.cmpProgress_progress).setVisibility(enabled == true ? View.INVISIBLE : View.VISIBLE);

            //Login
            if (section == 1) {
                // Example: setFormEnabled(1, false) disables six views and shows progress;
                // sections 3 and 4 skip both branches and only change progress.
                findViewById(R.id.frgRemote_txtUsername).setEnabled(enabled);
                findViewById(R.id.frgRemote_txtPassword).setEnabled(enabled);
                findViewById(R.id.frgRemote_buttonLogin).setEnabled(enabled);
                findViewById(R.id.frgRemote_buttonRecoverPassword).setEnabled(enabled);
                findViewById(R.id.frgRemote_buttonNewActivation).setEnabled(enabled);
                findViewById(R.id.frgRemote_buttonGoToRegister).setEnabled(enabled);
                // Returning here keeps section 1 from also being tested against section 2.
                return;
            }

            //Registrazione
            if (section == 2) {
                // The register form has its own confirm field and register button but none of the
                // login-only buttons.
                findViewById(R.id.frgRemote_txtUsername).setEnabled(enabled);
                findViewById(R.id.frgRemote_txtPassword).setEnabled(enabled);
                findViewById(R.id.frgRemote_txtPasswordConfirm).setEnabled(enabled);
                findViewById(R.id.frgRemote_buttonRegister).setEnabled(enabled);
            }
        } catch (Exception e) {
            ErrorReporter.sendErrorReport(getString(R.string.error_remote), SystemUtils.getCallerName(), e, this);
        }
    }

    //***************************************************************************
    //region EVENTI FRAMEWORK
    //***************************************************************************

    /** Imposta il contesto base dell'activity. */
    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before any resource is read, so every getString in this
        // activity and its fragments resolves through the context returned by
        // LocaleHelper.createLocalizedContext.
        super.attachBaseContext(LocaleHelper.createLocalizedContext(newBase));
    }

    // ---------------------------------------------------------------------------

    /** Gestisce la risposta del server.
     * @param response La response inviata dal server. */
    @Override
    public void onResponse(String response) {

        try {
            ResponseStatus status;

            //Abilita il form
            switch (lastAction) {
                // Re-enabling runs before any error check, so every reply, failed or not, frees
                // the section that sent it; the three login-screen actions share section 1.
                case USERLOGIN:
                case NEWACTIVATION:
                case RECOVERPWD:
                    setFormEnabled(1, true);
                    break;

                case USERREGISTER:
                    setFormEnabled(2, true);
                    break;

                case CHANGEPASSWORD:
                    setFormEnabled(3, true);
                    break;

                case LOADPROFILES:
                case IMPORTPROFILES:
                case SAVEPROFILES:
                    // The profile actions share section 4; as the last case, it needs no break.
                    setFormEnabled(4, true);
            }

            //Controllo eccezioni prima di tutto
            if (response.startsWith("EXCEPTION:")) {
                // "EXCEPTION:" is 10 characters long, so substring(10) keeps only the detail: a
                // reply of "EXCEPTION:timeout" shows rem_unknownError followed by "timeout".
                Dialogs.showMessage(Activity_Remote.this, getString(R.string.rem_warning), getString(R.string.rem_unknownError) + response.substring(10));
                return;
            }

            //Parse risposta
            RemoteResponse parsedResponse = apiClient.parseResponse(Activity_Remote.this, lastAction, response);

            //Controllo generale
            status = parsedResponse.status;
            // Any transport or parse status other than OK has its own message resource and ends
            // handling before the params are read.
            if (status != ResponseStatus.OK) {
                Dialogs.showMessage(Activity_Remote.this, getString(R.string.rem_warning), getString(status.getMessageId()));
                return;
            }

            //Controllo stato API
            String statusCode = parsedResponse.params.get(RequestParam.STATUS.getKey());
            // The API outcome is in the STATUS param; when fromCode returns null, the generic
            // rem_apiErrUnknown message is shown instead.
            ApiError apiStatus = ApiError.fromCode(statusCode);
            if (apiStatus == null) {
                Dialogs.showMessage(Activity_Remote.this, getString(R.string.rem_warning), getString(R.string.rem_apiErrUnknown));
                return;
            }

            //Se errore applicativo
            if (apiStatus.isClientError()) {
                // Client errors show their own message and never reach a success callback.
                Dialogs.showMessage(this, getString(R.string.rem_warning), getString(apiStatus.getMessageId()));

                //Se errore perché token scaduto esco
                if (apiStatus.getCode().equals(ApiError.TOKEN_EXPIRED.getCode())) {
                    // On an expired token the back stack is popped, leaving the screen that needed
                    // the token; AppState's login fields are left unchanged here.
                    getFragmentManager().popBackStack();
                }

                return;
            }

            //Eventi finali API
            switch (lastAction) {
                // This second switch is reached only by successful replies and routes each action
                // to its callback; LOADPROFILES and IMPORTPROFILES share onProfilesLoaded and
                // differ only in keepCurrent.
                case USERLOGIN:
                    onLoginOk(parsedResponse.params);
                    break;

                case RECOVERPWD:
                    onRecoverPasswordOk(parsedResponse.params);
                    break;

                case NEWACTIVATION:
                    onNewActivationOk(parsedResponse.params);
                    break;

                case USERREGISTER:
                    onRegisterOk(parsedResponse.params);
                    break;

                case CHANGEPASSWORD:
                    onChangePasswordOk(parsedResponse.params);
                    break;

                case LOADPROFILES:
                    onProfilesLoaded(parsedResponse.params, false);
                    break;

                case IMPORTPROFILES:
                    onProfilesLoaded(parsedResponse.params, true);
                    break;

                case SAVEPROFILES:
                    onSaveProfilesOk(parsedResponse.params);
                    break;
            }
        } catch (Exception e) {
            ErrorReporter.sendErrorReport(getString(R.string.error_remote), SystemUtils.getCallerName(), e, this);
        }
    }

    // ---------------------------------------------------------------------------

    /** Azzera lo stato della richiesta in corso. */
    @Override
    public void onFinished() {
        // Clears the finished action; onResponse reads lastAction, so it must still hold the
        // action while the reply is being handled.
        lastAction = null;
        // Releasing the flag here is what lets the next dispatchRequest send again.
        requestPending = false;

        if (controller != null) {
            // Tells the network fragment to cancel its task once the request is finished.
            controller.cancelTask();
        }
    }

    // ---------------------------------------------------------------------------

    /** Callback aggiornamento progresso. */
    @Override
    public void onProgress(int progressCode, int percentComplete) {
    }

    // ---------------------------------------------------------------------------

    /** Ritorna le info della rete attiva.
     * @return Ritorna info di rete. */
    @Override
    public NetworkInfo getNetworkInfo() {
        // getActiveNetworkInfo returns null when no network is active, and that null is passed
        // straight back to the caller.
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    // ---------------------------------------------------------------------------

    /** Gestisce i click principali.
     * @param view Vista.
     */
    public void onClick(View view) {

        try {
            // One handler serves the buttons of all four fragments; the view id alone selects the
            // action.
            switch (view.getId()) {
                case R.id.frgRemote_buttonLogout:
                    // Logout is local: it calls the success callback directly with null params and
                    // sends no request.
                    onLogoutOk(null);
                    break;

                case R.id.frgRemote_buttonGoToChangePassword:
                    // Navigation buttons push a new fragment onto the back stack instead of
                    // sending a request.
                    this.showFragment(new ChangePasswordFragment());
                    break;

                case R.id.frgRemote_buttonGoToRegister:
                    this.showFragment(new RegisterFragment());
                    break;

                case R.id.frgRemote_buttonImportVolume1:
                    // Import, load and save each go through a confirmation step before any request
                    // is sent.
                    confirmImportVolume1();
                    break;

                case R.id.frgRemote_buttonLoadProfiles:
                    confirmLoadProfiles();
                    break;

                case R.id.frgRemote_buttonLogin:
                    login();
                    break;

                case R.id.frgRemote_buttonNewActivation:
                    requestNewActivation();
                    break;

                case R.id.frgRemote_buttonRecoverPassword:
                    recoverPassword();
                    break;

                case R.id.frgRemote_buttonRegister:
                    register();
                    break;

                case R.id.frgRemote_buttonSaveProfiles:
                    confirmSaveProfiles();
                    break;

                case R.id.frgRemote_buttonChangePassword:
                    changePassword();
                    break;
            }
        } catch (Exception e) {
            ErrorReporter.sendErrorReport(getString(R.string.error_remote), SystemUtils.getCallerName(), e, this);
        }
    }

    //endregion

    //***************************************************************************
    //region METODI FRAMEWORK ACTIVITY e METODI INTERNI
    //***************************************************************************

    /** Avvia la richiesta remota se non ce n'è già una in corso.
     * @param url URL api richiamata.
     * @param value Corpo della richiesta.
     */
    private void dispatchRequest(String url, String value) {
        // Drops the request silently when one is already pending or no controller exists; callers
        // have already disabled their form section and set lastAction.
        if (requestPending == true) {
            return;
        } else if (controller == null) {
            return;
        }

        // The flag is set only after startRequest returns, so an exception there leaves
        // requestPending false and reaches the caller's catch.
        controller.startRequest(url, value);
        requestPending = true;
    }

    // ---------------------------------------------------------------------------

    /**  Costruttore standard
     * @param savedInstanceState Stato recuperato da distruzione */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            //Costruttore padre
            super.onCreate(savedInstanceState);
            setTitle(R.string.title_activityRemote);
            // Restores the shared AppState before any fragment reads AppState.preferences or
            // loggedUser in its onStart.
            AppState.recoverState(this, false);

            //Layout Activity
            setContentView(R.layout.activity_remote);

            // Recupera Network Fragment
            controller = NetworkFragment.getInstance(getFragmentManager());

            // Costruisce API Client.
            apiClient = new ApiClient(this.getString(R.string.param_remoteProtocol),
                    this.getString(R.string.param_remoteHost),
                    this.getString(R.string.param_remotePort),
                    this.getString(R.string.param_remoteApiPath));

            //Controlla che il container esista
            if (findViewById(R.id.actRemote_fragmentContainer) != null) {

                //Se ricrea finisce subito
                if (savedInstanceState != null) {
                    // After recreation the fragment manager restores the previous fragments
                    // itself, so adding a login fragment here would put a second one in the
                    // container.
                    return;
                } else {

                    //Mostra il login
                    LoginFragment fragment = new LoginFragment();

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // Uses add without a back stack entry: the login fragment is the root, so
                    // popping the logged-in screen lands back here.
                    transaction.add(R.id.actRemote_fragmentContainer, fragment);
                    transaction.commit();
                }
            }
        } catch (Exception e) {
            ErrorReporter.sendErrorReport(this.getString(R.string.error_remote), SystemUtils.getCallerName(), e, this);
        }
    }

    // ---------------------------------------------------------------------------

    /** Distruzione Activity. */
    @Override
    protected void onDestroy() {

        try {
            super.onDestroy();
        } catch (Exception e) {
            ErrorReporter.sendErrorReport(getString(R.string.error_remote), SystemUtils.getCallerName(), e, this);
        }
    }

    // ---------------------------------------------------------------------------

    /** Start Activity. */
    @Override
    protected void onStart() {
        // Only the superclass call; the fragments do their own field setup in their own onStart.
        super.onStart();
    }

    //endregion
}
