package com.example.samplestickerapp;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * A Volley string request to the app's backend; subclasses add their form fields in getParams.
 */
public class ApiRequest extends StringRequest {

    public ApiRequest(Context context, int method, String url, Response.Listener<String> listener,
                      Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }
}
