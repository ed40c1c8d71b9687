package cn.galvevio.youxi.task;

/**
 * resultCode 1 is success and 2 an HttpException; a fresh result (0) counts as failure.
 */
public class TaskResult {
	public int resultCode;
	public Object resultObject;
}
