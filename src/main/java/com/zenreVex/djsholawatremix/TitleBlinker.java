package com.zenreVex.djsholawatremix;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(). A start() while
 * already blinking changes nothing.
 */
public class TitleBlinker
{
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			if(running)
			{
				task.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		}
	};

	public TitleBlinker(Runnable task)
	{
		this.task = task;
	}

	public void start()
	{
		if(!running)
		{
			running = true;
			handler.post(tick);
		}
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(tick);
	}
}
