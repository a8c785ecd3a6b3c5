package com.fenlerel.gcp;

import java.io.Serializable;

/**
 * One setting kept with a printer and sent with each job.
 */
public interface PrinterItem extends Serializable {
}
