/*
 * Keeps one-shot tasks tagged with an owner, each with its own countdown. process runs those that
 * reach zero, and an owner cancels its own tasks with killAllObjectTasks.
 */
package evvadex.engine;

import java.util.ArrayList;

/**
 * Runs tasks once, on the game thread, after a given amount of game time.
 */
public class DelayedCaller
{
	private static class Task
	{
		Object owner;
		Runnable runnable;
		float left;
		boolean killed = false;
	}

	private ArrayList<Task> mTasks = new ArrayList<Task>();

	public synchronized void addInlineTask(Object owner, Runnable runnable, float seconds)
	{
		Task t = new Task();
		t.owner = owner;
		t.runnable = runnable;
		t.left = seconds;
		mTasks.add(t);
	}

	public synchronized void killAllObjectTasks(Object owner)
	{
		// The loop walks backwards so remove(i) skips nothing. Owners match by identity, and the
		// killed flag stops a task that process has already picked as due.
		for (int i = mTasks.size() - 1; i >= 0; i--)
			if (mTasks.get(i).owner == owner)
				mTasks.remove(i).killed = true;
	}

	public synchronized void killAll()
	{
		for (Task t : mTasks)
			t.killed = true;
		mTasks.clear();
	}

	/**
	 * Counts the game time down and runs the tasks that are due, in the order they were added. A
	 * task killed by one that runs before it does not run.
	 */
	public void process(float dt)
	{
		ArrayList<Task> due = new ArrayList<Task>();
		synchronized (this)
		{
			for (Task t : mTasks)
			{
				t.left -= dt;
				if (t.left <= 0)
					due.add(t);
			}
		}
		for (Task t : due)
		{
			synchronized (this)
			{
				if (t.killed)
					continue;
				mTasks.remove(t);
			}
			// Runs outside the lock and after the countdown loop, so a runnable may add or kill
			// tasks; a task added here starts counting down on the next call.
			t.runnable.run();
		}
	}
}
