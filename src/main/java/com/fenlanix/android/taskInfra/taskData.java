package com.fenlanix.android.taskInfra;

/**
 * The result of a task.
 */
public class taskData
{
	public boolean result;
}
