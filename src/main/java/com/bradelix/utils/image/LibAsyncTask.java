package com.bradelix.utils.image;

import android.os.AsyncTask;

/**
 * The image loader's background task: AsyncTask's contract.
 */
public abstract class LibAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
