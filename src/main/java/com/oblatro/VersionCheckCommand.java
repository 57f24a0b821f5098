/*
 * Asks the server whether the running app version must be upgraded, then either shows the upgrade
 * dialog or lets the activity start. The GET request carries the current version name; a 200 reply
 * is parsed on the UI thread with a SAX handler that records attributes of the Command and
 * SoftwareVersion elements. Only a ForceUpgrade value of true leads to showUpgradeDialog; a
 * network failure, a non-200 status, a parse error or a false value each lead to context.start().
 */
package com.oblatro;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class VersionCheckCommand extends AsyncUserCommand{
	private static final String TAG = "VersionCheckCommand";
	private OblatroActivity context = null;
	
	
	public VersionCheckCommand(OblatroActivity context) {
		super();
		this.context = context;
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		Log.i(TAG, "Looking for updates");
		
		String currentVersion = OblatroUtils.getVersionName(context);
		// The version name is appended to the format string before formatting, so only the leading
		// %s is replaced by server_address and the version name goes into the query exactly as
		// getVersionName returns it.
		String requestStr =  String.format("%s/SoftwareVersion?softwarename=Android&currentversion=" + currentVersion, context.getString(R.string.server_address));
		HttpGet httpGet = new HttpGet(requestStr);
		try {
			HttpResponse httpResponse = getHttpClient(context).execute(httpGet);
			int status = httpResponse.getStatusLine().getStatusCode();
			AsyncResponse asyncResponse = new AsyncResponse();
			asyncResponse.setStatus(status);
			
			if (status == 200){
				byte[] response = OblatroUtils.readBytes(httpResponse.getEntity().getContent());
				asyncResponse.setResponse(response);
			}else{
				byte[] response = OblatroUtils.readBytes(httpResponse.getEntity().getContent());
				Log.e(TAG, new String(response));
				// For a non-200 status the body is logged and the request aborted; the returned
				// response then holds only the status.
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
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		// A failed check never blocks the app: with no response at all, startup goes ahead as
		// normal.
		if (result == null){
			//Connection error
			context.start();
			
		}else{
			AsyncResponse asyncResponse = (AsyncResponse)result;
			if (asyncResponse.getStatus()==200){
			
				VersionResponseParser versionResponseParser = new VersionResponseParser();
				SAXParserFactory spf = SAXParserFactory.newInstance();
				// Namespace awareness makes the parser fill in localName, which startElement
				// compares against; without it localName could be empty and no attribute would be
				// recorded.
				spf.setNamespaceAware(true);
				SAXParser sp;
				try {
					sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
				
					xr.setContentHandler(versionResponseParser);
					String msg = new String(asyncResponse.getResponse());
					
					// Logs the full reply body at error level on every successful check.
					Log.e(TAG, "msg:" + msg);
					
					// If parsing throws, the trace is printed and the flow continues to the
					// ForceUpgrade check with whatever the handler recorded before the failure,
					// false by default.
					xr.parse(new InputSource(new ByteArrayInputStream(asyncResponse.getResponse())));
				} catch (ParserConfigurationException e1) {
					e1.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			
				// The upgrade dialog replaces start(), so a forced upgrade stops the normal
				// startup here.
				if (versionResponseParser.isForceUpgrade()==true){
					context.showUpgradeDialog();
				}else{
					context.start();
				}
			
			}else{
				context.start();
			}
		}
		
	}
	
	/**
	 * Records the attributes of the elements it recognizes; if Command appears more than once, the
	 * last one's values win. Only forceUpgrade is read by this class.
	 */
	private class VersionResponseParser extends DefaultHandler {
		private boolean forceUpgrade = false;
		private String version = null;
		private String status = null;

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) {
			if (localName.equals("Command") == true) {
				// Boolean.parseBoolean returns true only for the text true in any letter case; a
				// missing attribute (null) or any other value gives false.
				setForceUpgrade(Boolean.parseBoolean(attributes.getValue("ForceUpgrade")));	
				setStatus(attributes.getValue("Status"));
				
			} else if (localName.equals("SoftwareVersion") == true) {
				// The version is stored as given, null if the attribute is absent.
				setVersion(attributes.getValue("Version"));
			}
		}

		public void setForceUpgrade(boolean forceUpgrade) {
			this.forceUpgrade = forceUpgrade;
		}

		public boolean isForceUpgrade() {
			return forceUpgrade;
		}
		
		public void setVersion(String version) {
			this.version = version;
		}
		
		public void setStatus(String status){
			this.status = status;
		}

		public String getVersion() {
			return version;
		}

		public String getStatus(){
			return status;
		}
		
	}
	
}
