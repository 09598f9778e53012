/*
 * A login screen that checks the typed email and password, then sends them through the shared
 * WebUtils singleton and waits for the result on its WebHandler callbacks. A successful login
 * toasts a welcome and opens the screen whose class name is held in _next, by default the projects
 * list, passing the project id along when one was supplied. The signup link opens SignupActivity
 * for a result with the typed email; a RESULT_OK return is handled as a successful login using the
 * user WebUtils currently holds. Each activity in this package sets itself as the singleton's
 * handler, so this one sets it again before every login.
 */
package com.alrevel.mobilemeter.airportal;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alrevel.airflowhood.R;
import com.alrevel.management.types.Project;
import com.alrevel.mobilemeter.Log;
import com.alrevel.mobilemeter.trunks.LoadTrunksScreen;

import java.util.List;

public class LoginActivity extends AppCompatActivity implements WebUtils.WebHandler{

  // region Static Members
  private static final String TAG = "LoginActivity";
  /**
   * Request code that lets onActivityResult tell the signup result apart.
   */
  private static final int REQUEST_SIGNUP = 0;
  /**
   * One shared instance; the handler it calls back is whichever activity set itself last.
   */
  private static final WebUtils _instance = WebUtils.getInstance();
  /**
   * NEXT_KEY and PROJECT_KEY name the intent extras this screen reads; UPLOAD_SCREEN and
   * DOWNLOAD_SCREEN are fully qualified class names a caller can pass under NEXT_KEY.
   */
  public static final String NEXT_KEY = "next";
  public static final String UPLOAD_SCREEN = LoadTrunksScreen.class.getName();
  public static final String DOWNLOAD_SCREEN = ProjectsActivity.class.getName();
  public static final String PROJECT_KEY = "project";
    // endregion

  // region Members
    private String _next;
  /**
   * Boxed so that null can mean there is no project id to forward.
   */
  private Integer _projectId;
  /**
   * Kept so the caller's extras can be passed on to signup and come back in its result.
   */
  private Bundle _extras;

  ProgressDialog _progressDialog;

  EditText _emailText;
  EditText _passwordText;
  Button _loginButton;
  TextView _signupLink;
  // endregion

  // region Initializers
  {
      // Defaults used when the activity is started without any extras.
      _next = DOWNLOAD_SCREEN;
      _projectId = null;
  }
  // endregion

  // region Activity Overrides
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);

    _extras = getIntent().getExtras();
    if(_extras != null){
        // Extras from the caller replace the defaults: NEXT_KEY picks the screen opened after
        // login and PROJECT_KEY the id forwarded to it.
        _next = _extras.getString(NEXT_KEY);
        _projectId = _extras.getInt(PROJECT_KEY);
    }

    _emailText = (EditText) findViewById(R.id.input_email);
    _passwordText = (EditText) findViewById(R.id.input_password);
    _loginButton = (Button) findViewById(R.id.btn_login);
    _signupLink = (TextView) findViewById(R.id.link_signup);

    _loginButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        login();
      }
    });

    // Built once here; login() shows it and both result callbacks dismiss it.
    _progressDialog = new ProgressDialog(LoginActivity.this,
        R.style.Base_Theme_AppCompat_Dialog);
    _progressDialog.setIndeterminate(true);
    _progressDialog.setMessage(getString(R.string.login_activity_authenticating));

    _signupLink.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Start the Signup activity
        Intent intent = new Intent(getApplicationContext(), SignupActivity.class);
        // A bundle is created when none came with the intent, so the email can still be passed to
        // signup.
        if(_extras == null) { _extras = new Bundle(); }
        _extras.putString(SignupActivity.EMAIL_KEY, _emailText.getText().toString());
        intent.putExtras(_extras);
        startActivityForResult(intent, REQUEST_SIGNUP);
      }
    });

    // Registers this activity so the singleton's callbacks reach it.
    _instance.setHandler(this);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_SIGNUP) {
      if (resultCode == RESULT_OK) {
          // Signup sets RESULT_OK only from its own onLoginSucessful, so the success path is
          // reused with the user held by WebUtils.
          onLoginSucessful(_instance.getUser());
      }
    }
  }
  // endregion

  // region Class Methods
  public void login() {
    Log.d(TAG, "Login");

    if (!validate()) {
      // A null exception makes onLoginFailure show the plain failure message and re-enable the
      // button.
      onLoginFailure(null);
      return;
    }

    // Disabled so the login cannot be sent twice while a request is pending; both callbacks enable
    // it again.
    _loginButton.setEnabled(false);

    _progressDialog.show();

    String email = _emailText.getText().toString();
    String password = _passwordText.getText().toString();

    // The handler is set again because another screen may have replaced it since onCreate; the
    // reply arrives in onLoginSucessful or onLoginFailure.
    _instance.setHandler(this).login(email, password);
  }

    @Override
    public void onLoginSucessful(final User user) {
        final LoginActivity self = this;
        // runOnUiThread posts the view work to the main thread, whichever thread made the
        // callback.
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                Toast.makeText(self, getString(R.string.air_portal_loging_success_welcome) + user.getFullName() + "!", Toast.LENGTH_LONG).show();

                _loginButton.setEnabled(true);
                if(_progressDialog != null) { _progressDialog.dismiss(); }

                try {
                    // _next holds a class name, so Class.forName resolves it; a name that does not
                    // resolve is reported as a login failure.
                    Intent intent = new Intent(self,
                            Class.forName(_next));
                    // The project id is only forwarded when the caller supplied one.
                    if(_projectId != null) {
                        intent.putExtra(PROJECT_KEY, _projectId);
                    }
                    startActivity(intent);
                } catch (ClassNotFoundException e) {
                    onLoginFailure(e);
                }
            }
        });
    }

    @Override
  public void onLoginFailure(final Exception e) {
      final LoginActivity self = this;
      runOnUiThread(new Runnable() {
          @Override
          public void run() {
              // e is null for a validation failure and set for an error from the request.
              if(e != null) {
                  Toast.makeText(self, getString(R.string.login_activity_login_failed) + e.getMessage(), Toast.LENGTH_LONG).show();
                  e.printStackTrace();
              }
              else {
                  Toast.makeText(self, getString(R.string.login_activity_login_failed), Toast.LENGTH_LONG).show();
              }
              _loginButton.setEnabled(true);
              _progressDialog.dismiss();
          }
      });
  }

    @Override
    public void onPostSuccess() {
        // Empty method to satisfy callback interface
    }

    @Override
    public void onPostFailure(Exception e) {
        // Empty method to satisfy callback interface
    }

    @Override
    public void onProjectsLoaded(List<? extends Project> projectList) {
        // Empty method to satisfy callback interface
    }

    @Override
    public void onRetreivalFailure(String type, Exception e) {
        // Empty method to satisfy callback interface
    }

    /**
     * Both fields are always checked so both errors can show at once: the email must be non-empty
     * and the password 4 to 10 characters inclusive, so "abc" fails, "abcd" passes and an
     * 11-character password fails.
     */
    public boolean validate() {
    boolean valid = true;

    String email = _emailText.getText().toString();
    String password = _passwordText.getText().toString();

    if (email.isEmpty()) {
      _emailText.setError(getString(R.string.login_activity_email_error));
      valid = false;
    } else {
      _emailText.setError(null);
    }

    if (password.isEmpty() || password.length() < 4 || password.length() > 10) {
      _passwordText.setError(getString(R.string.login_activity_password_error));
      valid = false;
    } else {
      _passwordText.setError(null);
    }

    return valid;
  }
    // endregion
}
