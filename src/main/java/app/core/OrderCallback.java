/*
 * Receives a progress maximum, an error message, or a server response.
 */
package app.core;

import app.server.ResultMessage;
import app.server.ServerResponse;

public interface OrderCallback {
	void onProgress(int max);
	void onError(ResultMessage msg);
	void onSuccess(ServerResponse r);	
}
