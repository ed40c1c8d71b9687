/*
 * Has no fields; it is the parameter type GenericTask passes to _doInBackground.
 */
package cn.galvevio.youxi.task;

public class TaskParams {
}
