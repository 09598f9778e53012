package com.alrevel.mobilemeter.airportal;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.UserHand;
import com.alrevel.standin.AppDriver;
import com.alrevel.standin.PortalStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Signing in and signing up on the portal stand-in, from the main menu's drawer item Web Portal Projects. */
@RunWith(RobolectricTestRunner.class)
public class PortalSignInTest {
    private Activity main;

    @Before
    public void startApp() throws Exception {
        main = AppDriver.startApp();
        usePortal();
        PortalStandIn.addUser("ann@site.example", "secret", "Ann", "Lee");
    }

    @After
    public void stopPortal() {
        PortalStandIn.stop();
    }

    /** An empty e-mail is refused by LoginActivity.validate, a wrong password by the portal. */
    @Test
    public void emptyEmailAndWrongPasswordAreRefused() throws Exception {
        LoginActivity login = openPortal(main);
        signIn(login, "", "secret");
        // An empty e-mail gets the e-mail error string set on the field itself.
        assertEquals(login.getString(R.string.login_activity_email_error), ((EditText) login.findViewById(R.id.input_email)).getError().toString());

        signIn(login, "ann@site.example", "wrong1");
        // A wrong password reaches the portal, which answers 401; the app reports it in a toast,
        // polled for up to 10 s.
        assertTrue(AppDriver.run(10000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("HTTP 401")));
        // Runs a further 500 ms so a late screen change would show up before checking that the app
        // stayed on the sign-in screen.
        AppDriver.run(500, null);
        assertTrue(AppDriver.top() == login);
    }

    /** Sign-up with its own checks, then the user goes on signed in to the projects list. */
    @Test
    public void signUpContinuesSignedIn() throws Exception {
        LoginActivity login = openPortal(main);
        // The e-mail typed here carries over to the sign-up form, as the assertion below checks.
        type(login, R.id.input_email, "bo@site.example");
        assertTrue(AppDriver.click(login, "link_signup"));
        // Not asserted: if sign-up never opens, the cast on the next line fails instead.
        AppDriver.run(5000, () -> AppDriver.top() instanceof SignupActivity);
        SignupActivity signup = (SignupActivity) AppDriver.top();
        TextInputLayout name = signup.findViewById(R.id.input_name);
        assertEquals("bo@site.example", ((TextInputLayout) signup.findViewById(R.id.input_email)).getEditText().getText().toString());

        name.getEditText().setText("Bo");
        ((TextInputLayout) signup.findViewById(R.id.input_password)).getEditText().setText("secret1");
        // A one-word name gets the full-name error, and the portal gets no new account.
        AppDriver.click(signup, "btn_signup");
        assertEquals(signup.getString(R.string.sign_up_activity_full_name_error), name.getError().toString());
        assertFalse(PortalStandIn.hasUser("bo@site.example"));

        name.getEditText().setText("Bo Chen");
        AppDriver.click(signup, "btn_signup");
        // With a two-word name, sign-up goes through, creates the account and lands on the
        // projects list, greeting by full name.
        assertTrue(AppDriver.run(10000, () -> AppDriver.top() instanceof ProjectsActivity));
        assertTrue(PortalStandIn.hasUser("bo@site.example"));
        assertEquals("Welcome, Bo Chen!", ShadowToast.getTextOfLatestToast());
    }

    /** A sign-up the portal refuses (the e-mail is taken), Back, then a sign-in that goes through to the projects list. */
    @Test
    public void signInAfterRefusedSignUp() throws Exception {
        LoginActivity login = openPortal(main);
        type(login, R.id.input_email, "ann@site.example");
        AppDriver.click(login, "link_signup");
        AppDriver.run(5000, () -> AppDriver.top() instanceof SignupActivity);
        SignupActivity signup = (SignupActivity) AppDriver.top();
        ((TextInputLayout) signup.findViewById(R.id.input_name)).getEditText().setText("Ann Lee");
        ((TextInputLayout) signup.findViewById(R.id.input_password)).getEditText().setText("secret");
        AppDriver.click(signup, "btn_signup");
        assertTrue(AppDriver.run(10000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("HTTP 409")));
        signup.onBackPressed();
        AppDriver.run(1000, () -> AppDriver.top() == login);

        signIn(login, "ann@site.example", "secret");
        assertTrue(AppDriver.run(10000, () -> AppDriver.top() instanceof ProjectsActivity));
        assertEquals("Welcome, Ann Lee!", ShadowToast.getTextOfLatestToast());
    }

    /** Main menu drawer item Web Portal Projects: the sign-in screen, as a user opens it. */
    static LoginActivity openPortal(Activity menu) throws Exception {
        // Row 5 of the main drawer is Web Portal Projects.
        UserHand.pick(menu, "main_activity_drawer_list_view", 5);
        assertTrue(AppDriver.run(5000, () -> AppDriver.top() instanceof LoginActivity));
        return (LoginActivity) AppDriver.top();
    }

    /** Points the app's portal setting at the stand-in, started on a free port. */
    static void usePortal() throws Exception {
        PortalStandIn.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(WebUtils.URL_PREFERENCE_KEY, PortalStandIn.url()).commit();
    }

    static void signIn(LoginActivity login, String email, String password) {
        type(login, R.id.input_email, email);
        type(login, R.id.input_password, password);
        AppDriver.click(login, "btn_login");
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
