/*
 * Abstract base whose constructor always hands "com.amazon.dcp" to RoboService.
 */
package com.amazon.dcp.framework;

import com.amazon.roboguice.service.RoboService;

public abstract class DCPService extends RoboService {
    protected DCPService() { super("com.amazon.dcp"); }
}
