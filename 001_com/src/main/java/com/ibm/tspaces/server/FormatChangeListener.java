/*
 * Callback interface that receives the new format number when a format changes.
 */
package com.ibm.tspaces.server;

interface FormatChangeListener {
   public void formatChanged(int newFormat);
}
