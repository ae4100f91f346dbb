package com.amazon.dcp.ota;

/** Life cycle of one update; Complete, Failed and Deduped are final. */
public enum UpdateState {
    Pending, QueuedForWifi, Downloading, DownloadPaused, Downloaded, Installing, Installed, Complete, Failed, Deduped;

    boolean isFinal() {
        return this == Complete || this == Failed || this == Deduped;
    }
}
