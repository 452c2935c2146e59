// Stand-in for Fabric's AsyncTask (io.fabric.sdk.android): the same API as android.os.AsyncTask,
// which does the work.
package io.fabric.sdk.android.services.concurrency;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
