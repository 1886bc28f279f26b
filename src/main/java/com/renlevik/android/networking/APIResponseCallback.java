/*
 * Single-method callback that receives an APIResponse typed by the reply class R.
 */
package com.renlevik.android.networking;

public interface APIResponseCallback<R> {
	public void handleResponse(APIResponse<R> response);
}
