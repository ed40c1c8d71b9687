/*
 * Three hooks for a list load: empty data, a response, an error.
 */
package cn.galvevio.youxi.app.game;

public interface ListviewCallback {
	void doSthInEmpty();

	void doSthInResponse();

	void doSthInError();
}
