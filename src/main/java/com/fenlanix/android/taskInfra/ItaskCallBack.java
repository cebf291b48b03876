package com.fenlanix.android.taskInfra;

/**
 * Receives the result of a task run by sprtService.runCommands, on the main thread.
 */
public interface ItaskCallBack
{
	void getTaskResult(taskData data);
}
