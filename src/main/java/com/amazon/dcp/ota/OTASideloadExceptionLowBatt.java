package com.amazon.dcp.ota;

/** The battery is too low to install a sideload now. */
public class OTASideloadExceptionLowBatt extends OTASideloadException {
    private static final long serialVersionUID = 1L;

    public OTASideloadExceptionLowBatt() {
        super(ErrorType.Unknown);
    }
}
