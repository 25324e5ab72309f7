/*
 * Callback that receives either a parsed ServerResponse or a ResultMessage describing a failure.
 */
package app.server;

public interface ResponseListener {

	void onSuccess(ServerResponse response);

	void onFailure(ResultMessage msg);
}
