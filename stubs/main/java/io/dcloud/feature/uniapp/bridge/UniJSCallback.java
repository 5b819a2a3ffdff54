/*
 * Stand-in for the uni-app host SDK's JS callback (no registry serves it): invoke answers once,
 * invokeAndKeepAlive answers and keeps the JS function for later answers.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
	void invoke(Object data);

	void invokeAndKeepAlive(Object data);
}
