package com.fenlanix.android.taskInfra;

/**
 * How a task is launched.
 */
public class taskLaunchData
{
	/**
	 * MULTI_INSTANCE: several runs of one task may go at once.
	 */
	public enum taskRunMode
	{
		MULTI_INSTANCE
	}
}
