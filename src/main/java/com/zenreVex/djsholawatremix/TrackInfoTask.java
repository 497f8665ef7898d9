package com.zenreVex.djsholawatremix;

import android.os.AsyncTask;

/**
 * A track info lookup off the main thread, whose result reaches its listener on the main thread.
 * A screen keeps the running one to cancel it (cancel(true)); a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
