/*
 * One-method callback that receives a Uri result through onUriReady.
 */
package com.galvonex.tlcsl.screenrecordlib;

import android.net.Uri;

public interface UriResultListener {
    public void onUriReady(Uri result);
}
