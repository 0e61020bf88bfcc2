/*
 * Gives the package its own AsyncTask name, adding nothing to android.os.AsyncTask's behaviour.
 */
package com.elvalio.itelmobiledialer.asyncloading;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
