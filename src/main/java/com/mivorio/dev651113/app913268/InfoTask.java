package com.mivorio.dev651113.app913268;

import android.os.AsyncTask;

/**
 * Base of the track info lookups, so that the screen can keep and cancel whichever one runs. A
 * cancelled lookup calls nothing back.
 */
abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Connect and read timeout of the network lookups. */
    static final int TIMEOUT_MILLIS = 15000;
}
