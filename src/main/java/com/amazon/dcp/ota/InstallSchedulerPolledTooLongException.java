/*
 * A checked exception that adds nothing to Exception beyond its type.
 */
package com.amazon.dcp.ota;

public class InstallSchedulerPolledTooLongException extends Exception {
}
