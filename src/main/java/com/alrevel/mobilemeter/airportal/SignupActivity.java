/*
 * A signup form that checks a name, email and password and asks WebUtils to create the user. The
 * email field is prefilled from the extras LoginActivity sends, and the same extras are returned
 * with RESULT_OK when onLoginSucessful is called, so the caller keeps its own keys. Failures from
 * the request are shown as toasts. The login link starts LoginActivity again with those extras.
 */
package com.alrevel.mobilemeter.airportal;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alrevel.airflowhood.R;
import com.alrevel.management.types.Project;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignupActivity extends AppCompatActivity
        implements View.OnClickListener, WebUtils.WebHandler {
    /**
     * Key under which LoginActivity passes the email already typed.
     */
    public static final String EMAIL_KEY = "email";

    private TextInputLayout _name;
    private TextInputLayout _email;
    private TextInputLayout _password;
    private Button _signUp;
    private TextView _login;

    /**
     * The caller's extras, handed back in the result and to the login link.
     */
    private Bundle _extras;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        _name = (TextInputLayout)findViewById(R.id.input_name);
        _email = (TextInputLayout)findViewById(R.id.input_email);
        _password = (TextInputLayout)findViewById(R.id.input_password);
        _signUp = (Button)findViewById(R.id.btn_signup);
        _signUp.setOnClickListener(this);
        _login = (TextView)findViewById(R.id.link_login);
        _login.setOnClickListener(this);

        _extras = getIntent().getExtras();
        if(_extras != null){
            _email.getEditText().setText(_extras.getString(EMAIL_KEY));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_signup:{
                // The one password field is passed as both pw1 and pw2, so the match check in
                // signUp compares the value with itself.
                signUp(_email.getEditText().getText().toString(), _name.getEditText().getText().toString(),
                        _password.getEditText().getText().toString(), _password.getEditText().getText().toString());
                break;
            }
            case R.id.link_login: {
                Intent intent  = new Intent(this, LoginActivity.class);
                intent.putExtras(_extras);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Checks run in order and only the first failure sets an error, so a valid name with a
     * 5-character password gets the length error and the name and email are not checked. Earlier
     * errors are cleared only once every check passes.
     */
    public void signUp(String email, String fullname, String pw1, String pw2){
        if(!pw1.equals(pw2)){
            _password.setError(getString(R.string.sign_up_activity_password_not_matching_error));
        }
        else if(pw1.length() < 6){
            _password.setError(getString(R.string.sign_up_activity_password_not_long_enough_error));
        }
        else if(fullname.trim().indexOf(' ')<0){
            _name.setError(getString(R.string.sign_up_activity_full_name_error));
        }
        else if(!isValidEmailAddress(email)){
            _email.setError(getString(R.string.sign_up_activity_valid_email_error));
        }
        else{
            _name.setErrorEnabled(false);
            _email.setErrorEnabled(false);
            _password.setErrorEnabled(false);
            // Runs of spaces count as one separator: "  Ada   Lovelace King " gives ["Ada",
            // "Lovelace", "King"], so the first name is Ada, the last name Lovelace, and the third
            // part is dropped.
            String[] nameParts = fullname.trim().split(" +");
            String firstName = nameParts[0];
            String lastName = nameParts[1];

            User user = new User();
            user.setFirstName(firstName);
            user.setLastName(lastName);
            user.setPassword(pw1);
            // The email doubles as the username.
            user.setUsername(email);

            // The outcome comes back through the WebHandler callbacks below.
            WebUtils.getInstance().setHandler(this).createUser(user);
        }
    }

    public static boolean isValidEmailAddress(String address){
        Pattern p = Pattern.compile("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$");
        Matcher m = p.matcher(address);
        return m.matches();
    }

    @Override
    public void onPostSuccess() {
        //Just to satisfy callback.
    }

    @Override
    public void onPostFailure(final Exception e) {
        final SignupActivity self = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the exception's message is shown, without a prefix.
                Toast.makeText(self, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onProjectsLoaded(List<? extends Project> projectList) {
        //Just to satisfy callback.
    }

    @Override
    public void onRetreivalFailure(String type, Exception e) {
        //Just to satisfy callback.
    }

    @Override
    public void onLoginSucessful(User user) {
        // The caller's extras go back with RESULT_OK, which LoginActivity handles as a successful
        // login.
        setResult(RESULT_OK, new Intent().putExtras(_extras));
        finish();
    }

    @Override
    public void onLoginFailure(final Exception e) {
        final SignupActivity self = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(self, getString(R.string.sign_up_activity_account_created_but_error) + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
