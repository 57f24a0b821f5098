/*
 * Fetches the user's messages from the server's Metadata servlet on a background thread, then on
 * the UI thread turns the XML reply into a list of strings for the activity. doInBackground
 * returns an AsyncResponse carrying the HTTP status, and the body only for status 200, or null
 * when the request throws. onPostExecute shows a generic error dialog for null or any status other
 * than 200, and otherwise parses the body and calls showUserMessages.
 */
package com.oblatro;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

public class UserMessagesCommand extends AsyncUserCommand{
	private static final String TAG = "UserMessagesCommand";
	private OblatroActivity context = null;
	
	public UserMessagesCommand(OblatroActivity context) {
		super();
		this.context = context;
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		Log.i(TAG, "Getting User Messages");
		
		// The request URL starts with the server_address string resource, so that resource decides
		// which host is queried.
		String requestStr =  String.format("%s/servlet/Metadata?command=messages", context.getString(R.string.server_address));
		HttpGet httpGet = new HttpGet(requestStr);
		try {
			HttpResponse httpResponse = getHttpClient(context).execute(httpGet);
			int status = httpResponse.getStatusLine().getStatusCode();
			AsyncResponse asyncResponse = new AsyncResponse();
			asyncResponse.setStatus(status);
			
			// Only a 200 reply keeps its body. For any other status the body is read just to log
			// it and the request is aborted, but the status is still returned so onPostExecute can
			// show the error.
			if (status == 200){
				byte[] response = OblatroUtils.readBytes(httpResponse.getEntity().getContent());
				asyncResponse.setResponse(response);
				
			}else{
				byte[] response = OblatroUtils.readBytes(httpResponse.getEntity().getContent());
				Log.e(TAG, new String(response));
				httpGet.abort();
			}
			
			return asyncResponse;
			
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.getMessage());
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		} 
		
		// Reached only when one of the caught exceptions occurs; onPostExecute treats this null as
		// a connection error.
		return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		if (result == null){
			//Connection error
			context.showError(OblatroActivity.DIALOG_ERROR_MESSAGES.DIALOG_UNKNOWN_ERROR_MESSAGE, null);
		}else{
			AsyncResponse asyncResponse = (AsyncResponse)result;
			if (asyncResponse.getStatus()==200){
				UserMessagesParser userMessagesParser = new UserMessagesParser();
				// parse returns null when the XML cannot be parsed, and that null is passed on to
				// showUserMessages unchanged.
				ArrayList<String> userMessages = userMessagesParser.parse(asyncResponse.getResponse());
				context.showUserMessages(userMessages);	
			}else{
				context.showError(OblatroActivity.DIALOG_ERROR_MESSAGES.DIALOG_UNKNOWN_ERROR_MESSAGE, null);
			}
		}
		
	}
	
	/**
	 * Collects the text of each Message element directly under a MessageList root, in document
	 * order. A body of two Message elements gives a list of two strings.
	 */
	private class UserMessagesParser {	
    	public ArrayList<String> parse(byte[] xmlBytes){
    		final ArrayList<String> userMessages = new ArrayList<String>();
    		
    		RootElement root = new RootElement("MessageList");
            Element message = root.getChild("Message");
            
            message.setEndTextElementListener(new EndTextElementListener(){
                    public void end(String body) {
                            userMessages.add(body);
                    }
            });
            
            
            try {
            	// The bytes are decoded as UTF-8 whatever encoding the server declares.
            	Xml.parse(new ByteArrayInputStream(xmlBytes), Xml.Encoding.UTF_8, root.getContentHandler());
            } catch (Exception e) {
            	Log.e(TAG, e.getMessage());
            	// Any parse failure discards the messages gathered so far and returns null rather
            	// than a partial list.
            	return null;
            }
            
            return userMessages;
    	}
	}

}
