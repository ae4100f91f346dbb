package com.amazon.dcp.metrics;

import android.content.Context;
import android.net.Uri;

/**
 * Class designed to collect Kindle State data for metrics uploading.
 */
public class KindleStateEventCollector extends ContentProviderEventCollector
{
    public KindleStateEventCollector(Context context)
    {
        // The provider URI is fixed, and its output is collected under the "KindleState"
        // component.
        super(context, Uri.parse("content://com.amazon.kindle.bookmetadataprovider/dumpContent"), "KindleState");
    }
}
