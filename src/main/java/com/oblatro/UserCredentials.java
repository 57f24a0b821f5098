package com.oblatro;

import android.text.TextUtils;

/**
 * A user name and password.
 */
public class UserCredentials {
	private String userName;
	private String password;

	public UserCredentials() {
	}

	public UserCredentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * True when either the user name or the password is empty.
	 */
	public boolean isEmpty() {
		return TextUtils.isEmpty(userName) || TextUtils.isEmpty(password);
	}
}
