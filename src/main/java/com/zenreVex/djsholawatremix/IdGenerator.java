package com.zenreVex.djsholawatremix;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, a new one per call, so PendingIntents do not replace each other. */
public final class IdGenerator
{
	private static final AtomicInteger NEXT = new AtomicInteger(1000);

	private IdGenerator()
	{
	}

	public static int next()
	{
		return NEXT.getAndIncrement();
	}
}
