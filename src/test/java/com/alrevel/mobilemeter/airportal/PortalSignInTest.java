package com.alrevel.mobilemeter.airportal;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.alrevel.airflowhood.R;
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

/** Signing in and signing up on the portal stand-in, from LoginActivity opened as Android opens it (no extras). */
@RunWith(RobolectricTestRunner.class)
public class PortalSignInTest {

    @Before
    public void startApp() throws Exception {
        AppDriver.startApp();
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
        LoginActivity login = AppDriver.launch(LoginActivity.class);
        signIn(login, "", "secret");
        assertEquals(login.getString(R.string.login_activity_email_error), ((EditText) login.findViewById(R.id.input_email)).getError().toString());

        signIn(login, "ann@site.example", "wrong1");
        assertTrue(AppDriver.run(10000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("HTTP 401")));
        AppDriver.run(500, null);
        assertTrue(AppDriver.top() == login);
    }

    /** Sign-up with its own checks, then the user goes on signed in to the projects list. */
    @Test
    public void signUpContinuesSignedIn() throws Exception {
        LoginActivity login = AppDriver.launch(LoginActivity.class);
        type(login, R.id.input_email, "bo@site.example");
        assertTrue(AppDriver.click(login, "link_signup"));
        AppDriver.run(5000, () -> AppDriver.top() instanceof SignupActivity);
        SignupActivity signup = (SignupActivity) AppDriver.top();
        TextInputLayout name = signup.findViewById(R.id.input_name);
        assertEquals("bo@site.example", ((TextInputLayout) signup.findViewById(R.id.input_email)).getEditText().getText().toString());

        name.getEditText().setText("Bo");
        ((TextInputLayout) signup.findViewById(R.id.input_password)).getEditText().setText("secret1");
        AppDriver.click(signup, "btn_signup");
        assertEquals(signup.getString(R.string.sign_up_activity_full_name_error), name.getError().toString());
        assertFalse(PortalStandIn.hasUser("bo@site.example"));

        name.getEditText().setText("Bo Chen");
        AppDriver.click(signup, "btn_signup");
        assertTrue(AppDriver.run(10000, () -> AppDriver.top() instanceof ProjectsActivity));
        assertTrue(PortalStandIn.hasUser("bo@site.example"));
        assertEquals("Welcome, Bo Chen!", ShadowToast.getTextOfLatestToast());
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
