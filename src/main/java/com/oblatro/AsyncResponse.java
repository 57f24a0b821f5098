package com.oblatro;

/**
 * The status and body of a server reply, handed from a command's background work to
 * onPostExecute.
 */
public class AsyncResponse {
	private int status;
	private byte[] response;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public byte[] getResponse() {
		return response;
	}

	public void setResponse(byte[] response) {
		this.response = response;
	}
}
