/*
 * Declares the two outcomes a request can report; HttpTaskManager always passes null for the map
 * argument of both.
 */
package app.map;

import java.util.HashMap;

/**
 * A request's callbacks, called by HttpTaskManager on the handler that the request was given.
 */
public abstract class BaseTask {

	public abstract void onSuccess(String response, HashMap<String, Object> responseParams);

	public abstract void onError(int errorCode, String errorMsg, HashMap<String, Object> responseInfo);
}
