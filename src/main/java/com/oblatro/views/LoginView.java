/*
 * Shows the login form, prefilled from the activity's stored user credentials. Pressing login
 * hides the keyboard and requires first a non-empty user name, then a non-empty password. It then
 * writes both into the activity's UserCredentials and asks the activity to log in. Pressing sign
 * up shows a terms-of-use dialog whose OK button asks the activity for the sign-up view.
 * updateFields lets the activity refill the fields later.
 */
package com.oblatro.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.oblatro.OblatroActivity;
import com.oblatro.R;
import com.oblatro.UIUtils;
import com.oblatro.UserCredentials;

public class LoginView extends BaseView {
    private final OblatroActivity context;

    private EditText txtUserName;
    private EditText txtPassword;
    private Button btnLogin;
    private Button btnSignUp;

    public LoginView(final OblatroActivity context) {
        super(context);
        this.context = context;

        // Inflates the login layout directly into this view, so the findViewById lookups below
        // must come after this call.
        context.getLayoutInflater().inflate(R.layout.login, this, true);


        txtUserName = (EditText) findViewById(R.id.username);
        txtUserName.setText(context.getUserCredentials().getUserName());

        txtPassword = (EditText) findViewById(R.id.password);
        txtPassword.setText(context.getUserCredentials().getPassword());

        btnLogin = (Button) findViewById(R.id.login);
        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The keyboard is hidden through each field's window token before any validation,
                // so it closes even when an error toast follows.
                context.getImm().hideSoftInputFromWindow(txtUserName.getWindowToken(), 0);
                context.getImm().hideSoftInputFromWindow(txtPassword.getWindowToken(), 0);
                String tmpUserName = txtUserName.getText().toString();
                // TextUtils.isEmpty is true for null or zero length, so a name made only of spaces
                // passes. The name is checked first, so with both fields empty only the
                // enter-email toast appears.
                if (TextUtils.isEmpty(tmpUserName)) {
                    UIUtils.showToast(context, UIUtils.TOAST_TYPE.ERROR, context.getString(R.string.enter_email));
                } else {
                    String tmpPassword = txtPassword.getText().toString();
                    if (TextUtils.isEmpty(tmpPassword)) {
                        UIUtils.showToast(context, UIUtils.TOAST_TYPE.ERROR, context.getString(R.string.enter_password));
                    } else {
                        // The typed values are stored in the activity's UserCredentials before
                        // login(), which takes no arguments, is called. Nothing is stored when
                        // either check fails.
                        context.getUserCredentials().setUserName(tmpUserName);
                        context.getUserCredentials().setPassword(tmpPassword);
                        context.login();
                    }

                }
            }
        });

        btnSignUp = (Button) findViewById(R.id.sign_up);
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.getImm().hideSoftInputFromWindow(txtUserName.getWindowToken(), 0);
                context.getImm().hideSoftInputFromWindow(txtPassword.getWindowToken(), 0);
                showTermsOfUseDialog();
            }

        });
    }


    public void updateFields(UserCredentials userCredentials) {
        // A null argument leaves both fields as they are.
        if (userCredentials != null) {
            txtUserName.setText(userCredentials.getUserName());
            txtPassword.setText(userCredentials.getPassword());
        }
    }


    private void showTermsOfUseDialog() {
        TextView message = new TextView(context);
        message.setPadding(6, 3, 0, 0);
        // Linkify marks web addresses in the terms text as links. LinkMovementMethod is what lets
        // taps on those links work inside a plain TextView.
        SpannableString s = new SpannableString(context.getText(R.string.terms_of_use_dialog_text));
        Linkify.addLinks(s, Linkify.WEB_URLS);
        message.setText(s);
        message.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog termsOfUseDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.terms_of_use_dialog_title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // Only accepting the terms moves on to the sign-up view. The cancel listener
                    // does nothing, so the dialog just closes and the login form stays.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        context.showSignUpView();
                    }
                })
                .setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(message)
                .create();
        termsOfUseDialog.show();
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onOptionsItemSelected(MenuItem menuItem) {
        super.onOptionsItemSelected(menuItem);

    }

    @Override
    public void onConnectivityErrorMessage() {
    }
}
