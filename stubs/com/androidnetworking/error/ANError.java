// Stand-in for Fast Android Networking (com.androidnetworking): error of a request (no answer, an HTTP error
// status or an unreadable answer).
package com.androidnetworking.error;

public class ANError extends Exception {
	public ANError(String message) {
		super(message);
	}

	public ANError(Throwable cause) {
		super(cause);
	}
}
