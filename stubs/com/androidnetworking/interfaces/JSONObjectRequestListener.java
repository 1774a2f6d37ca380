// Stand-in for Fast Android Networking (com.androidnetworking): answer callback of a JSON request.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import org.json.JSONObject;

public interface JSONObjectRequestListener {
	void onResponse(JSONObject response);

	void onError(ANError anError);
}
