package com.briralix.icycling.qiniu.auth;

import org.json.JSONObject;

/**
 * A CallRet for replies in JSON: the reply body is parsed and handed on to onSuccess(JSONObject).
 * A body that does not parse is a failure.
 */
public abstract class JSONObjectRet extends CallRet
{

	public abstract void onSuccess(JSONObject obj);

	@Override
	public void onSuccess(byte[] response) {
		JSONObject obj;
		try {
			obj = new JSONObject(new String(response, "UTF-8"));
		} catch (Exception e) {
			onFailure(e);
			return;
		}
		onSuccess(obj);
	}
}
