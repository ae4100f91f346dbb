package com.DraroRa.Metrics;

/** Encoding of an uploaded metrics body. */
public enum MetricsContentEncoding {
    MetricEncodingGZIP
}
