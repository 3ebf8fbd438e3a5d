// Stand-in for Play services' PendingResult (see GoogleApiClient): the result of a call, handed to
// the callback once it is there.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
