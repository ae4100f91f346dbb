package com.amazon.dcp.ota;

/** There is not enough free space to install a sideload now. */
public class OTASideloadExceptionNotEnoughDiskSpace extends OTASideloadException {
    private static final long serialVersionUID = 1L;

    public OTASideloadExceptionNotEnoughDiskSpace() {
        super(ErrorType.Unknown);
    }
}
