/*
 * Signs a new user up. It checks the form in a fixed order and stops at the first failure with a
 * toast, then shows progress and runs SignUpCommand. The command's doInBackground posts the email
 * and password as a form to QuickRegistration on the secure server address and wraps a 200 reply,
 * plus the credentials, in a SignUpResponse. onPostExecute parses that reply as XML, reads the
 * root Status attribute, and either shows the server's error message or saves the credentials and
 * reports success. Network errors and non-200 replies come back as null and end in the
 * unknown-error dialog.
 */
package com.oblatro.views;

import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.oblatro.AsyncResponse;
import com.oblatro.AsyncUserCommand;
import com.oblatro.OblatroActivity;
import com.oblatro.OblatroUtils;
import com.oblatro.R;
import com.oblatro.UIUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SignUpView extends BaseView {
	
	/**
	 * Both bounds are inclusive: passwords of 6 and 40 characters pass, 5 and 41 fail.
	 */
	private static final int MIN_PASSWORD_LEN = 6;
	private static final int MAX_PASSWORD_LEN = 40;
	
	private static final String TAG = "SignUpView";
	
	private final OblatroActivity context;
	
	private EditText txtSignUpEmail;
	private EditText txtReSignUpEmail;
	private EditText txtSignUpPassword;
	private EditText txtSignUpRePassword;
	private Button btnSignUpDone;
	private Button btnSignUpCancel;
	
	public SignUpView(OblatroActivity context) {
		super(context);
		
		this.context = context;
		
		context.getLayoutInflater().inflate(R.layout.sign_up, this, true);
		
		txtSignUpEmail = (EditText)findViewById(R.id.email);
		txtReSignUpEmail = (EditText)findViewById(R.id.re_email);
		txtSignUpPassword = (EditText)findViewById(R.id.password);
		txtSignUpRePassword = (EditText)findViewById(R.id.re_password);

		btnSignUpDone = (Button)findViewById(R.id.sign_up_done);
		
		btnSignUpDone.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The keyboard is hidden for each field before validation, so error toasts are not
				// covered by it.
				context.getImm().hideSoftInputFromWindow(
						txtSignUpEmail.getWindowToken(), 0);
				context.getImm().hideSoftInputFromWindow(
						txtReSignUpEmail.getWindowToken(), 0);
				context.getImm().hideSoftInputFromWindow(
						txtSignUpPassword.getWindowToken(), 0);
				context.getImm().hideSoftInputFromWindow(
						txtSignUpRePassword.getWindowToken(), 0);
				
				signUp();	
			}
		});
		
		btnSignUpCancel = (Button)findViewById(R.id.sign_up_cancel);
		
		btnSignUpCancel.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				context.showLoginView();
			}
		});
	}

	private void signUp() {
		
		// Connectivity is checked before any field, so an offline user sees only the no-connection
		// error.
		if(context.isConnected() == false) {
			Log.d(TAG, "loadView CONNECTIVITY_ERROR_MESSAGE");
			context.showError(OblatroActivity.DIALOG_ERROR_MESSAGES.DIALOG_ERROR_NO_CONNECTION, null);
			return;
		}
		
		String email = txtSignUpEmail.getText().toString();
		
		if(emailValid(email) == false) {
			UIUtils.showToast(context, UIUtils.TOAST_TYPE.ERROR, context.getString(R.string.sign_up_invalid_email_error));
			return;
		}
		
		String reEmail = txtReSignUpEmail.getText().toString();
		
		if(TextUtils.isEmpty(reEmail) || email.toUpperCase().equals(reEmail.toUpperCase()) == false) {
			UIUtils.showToast(context, UIUtils.TOAST_TYPE.ERROR, context.getString(R.string.sign_up_email_verification_failed));
			return;
		}

		String password = txtSignUpPassword.getText().toString();
		
		// The length is checked before the characters, so a short password with bad characters
		// gets the length message.
		if(password.length() < MIN_PASSWORD_LEN || password.length() > MAX_PASSWORD_LEN) {
			UIUtils.showToast(context, UIUtils.TOAST_TYPE.ERROR, String.format(context.getString(R.string.sign_up_password_invalid_length_format), MIN_PASSWORD_LEN, MAX_PASSWORD_LEN));
			return;
		}
		
		if(passwordValid(password) == false) {
			UIUtils.showToast(context, UIUtils.TOAST_TYPE.ERROR, context.getString(R.string.sign_up_invalid_chars_in_password));
			return;
		}
		
		String repassword = txtSignUpRePassword.getText().toString();
		
		// Unlike the email, the password confirmation must match exactly, case included.
		if(TextUtils.isEmpty(repassword) || password.equals(repassword) == false) {
			UIUtils.showToast(context, UIUtils.TOAST_TYPE.ERROR, context.getString(R.string.sign_up_password_verification_failed));
			return;
		}
		
		context.showProgress(context.getString(R.string.sign_up_progress_title), context.getString(R.string.sign_up_progress_message));
		
		SignUpCommand signUpCommand = new SignUpCommand();
		// The argument order must match doInBackground, which reads params[0] as the email and
		// params[1] as the password.
		signUpCommand.execute(email, password);
	}
	
	// Email Address
	//
	// Can't be empty
	// Email max length is 254 characters
	// Must contain '@'
	private boolean emailValid(String email) {
		
		// For example, "a@b" passes, while "" and a 255-character string fail before the '@' test.
		if(email.length() == 0 || email.length() > 254) {
			return false;
		}
		
		return email.contains("@");
	}
	
	// Password
	// Contains only alpha-numeric and ' _ - characters
	
	private boolean passwordValid(String password) {
		
		char ch;
		
		for(int i = 0; i < password.length(); ++i) {

			ch = password.charAt(i);
			
			// For example, "it's_ok-9" passes, while "pass word" fails at the space. An empty
			// string would return true, but signUp rejects it earlier on length.
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') ||
					(ch >= '0' && ch <= '9') || ch == '\'' || ch == '_'  || ch == '-' ) {
				continue;
			}
			
			return false;		
		}
		
		return true;
	}

    /**
     * Carries the submitted credentials from the background thread to onPostExecute, so they can
     * be saved only after the server accepts them.
     */
    private class SignUpResponse extends AsyncResponse {
    	
    	private String userName;
    	private String password;
    	
    	public void setUserName(String userName) {
    		this.userName = userName;
    	}
    	
    	public String getUserName() {
    		return this.userName;
    	}
    	
    	public void setPassword(String password) {
    		this.password = password;
    	}
    	
    	public String getPassword() {
    		return this.password;
    	}
    }

		
	public class SignUpCommand extends AsyncUserCommand {
		
		private static final String TAG = "SignUpCommand";

		@Override
		protected Object doInBackground(Object... params) {

			Log.d(TAG, "Signing Up");
			
			// The request goes to the secure_server_address string resource with
			// /QuickRegistration appended.
			final String requestStr = String.format("%s/QuickRegistration", context.getString(R.string.secure_server_address) );
			HttpPost httpPost = new HttpPost(requestStr);

			try {
		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		    	
		    	String userName = (String)params[0];
		    	nameValuePairs.add(new BasicNameValuePair("email", userName));
		    	String password = (String)params[1];
		    	nameValuePairs.add(new BasicNameValuePair("password", password));
		    	httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    	
		    	final HttpResponse httpResponse = getHttpClient(context).execute(httpPost);
		    	final int status =  httpResponse.getStatusLine().getStatusCode();
		    	
		    	SignUpResponse asyncResponse = new SignUpResponse();
		    	asyncResponse.setUserName(userName);
		    	asyncResponse.setPassword(password);
		    	asyncResponse.setStatus(status);
		    	
		    	// The body is read before the status test so that a non-200 body can still be
		    	// logged below.
		    	final byte[] response = OblatroUtils.readBytes(httpResponse.getEntity().getContent());
		    	
		    	if (status == 200) {
		    		asyncResponse.setResponse(response);
		    		// The body is already in memory, so aborting only releases the connection
		    		// before returning.
		    		httpPost.abort();
		    		return asyncResponse;
		    	}

		    	Log.e(TAG, new String(response));
		    	
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.getMessage());
			} catch (ClientProtocolException e) {
				Log.e(TAG, e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
		    }
			
			return null;	
		}

		@Override
		protected void onPostExecute(Object result) {

			// null covers an exception in doInBackground or any status other than 200.
			if (result == null) {
		    	context.showError(OblatroActivity.DIALOG_ERROR_MESSAGES.DIALOG_UNKNOWN_ERROR_MESSAGE, null);
		    	return;
			}

	    	SignUpResponse asyncResponse = (SignUpResponse)result;
			
	    	if (asyncResponse.getStatus() == 200)
	    	{
				DocumentBuilder db = null;
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// Don't expand entity references from the server response
					factory.setExpandEntityReferences(false);
					db = factory.newDocumentBuilder();
				
			        InputSource s = new InputSource(new ByteArrayInputStream(asyncResponse.getResponse()));
			        
			        Document xmlResponse = db.parse(s);
		        
			        // Only a Status equal to FAILED, in any letter case, counts as failure. Any
			        // other value, including a missing attribute, which DOM returns as an empty
			        // string, saves the credentials.
			        String currentStatus = xmlResponse.getDocumentElement().getAttribute("Status");
			        
					if(currentStatus.toUpperCase().equals("FAILED")) {
						
						String errorMessage = xmlResponse.getDocumentElement().getAttribute("ErrorMessage");
						context.showError(OblatroActivity.DIALOG_ERROR_MESSAGES.DIALOG_SIGN_UP_ERROR_MESSAGE, errorMessage);
					} else {
						// The credentials are saved only after the server reports success, and
						// onSignUpSuccess runs after the save.
						context.saveCredentials(asyncResponse.getUserName(), asyncResponse.getPassword());
						context.onSignUpSuccess();
					}
				} catch (ParserConfigurationException e) {
					Log.e(TAG, e.getMessage());
				} catch (FactoryConfigurationError e) {
					Log.e(TAG, e.getMessage());
				} catch (SAXException e) {
					Log.e(TAG, e.getMessage());
					context.showError(OblatroActivity.DIALOG_ERROR_MESSAGES.DIALOG_UNKNOWN_ERROR_MESSAGE, null);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
				}
	    	}
	    	else 
	    	{
	    		// Passes null, so no server message is supplied for this failure.
	    		context.onSignUpFailed(null);
	    	}
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
	}
	
	/**
	 * Left empty, so connectivity errors leave this view unchanged.
	 */
	@Override
	public void onConnectivityErrorMessage() {	
	}
}
