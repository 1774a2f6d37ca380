// Stand-in for Fast Android Networking (com.androidnetworking): entry point of the request builders.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {
	public static ANRequest.MultiPartBuilder upload(String url) {
		return new ANRequest.MultiPartBuilder(url);
	}
}
