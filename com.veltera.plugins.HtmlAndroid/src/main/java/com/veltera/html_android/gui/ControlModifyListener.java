package com.veltera.html_android.gui;

/**
 * Listeners implementing this interface will be notified of changes
 * in a control.
 */
 public interface ControlModifyListener {

  /**
   * Called with no arguments after any user change, so the listener must read the current values
   * back from the control itself.
   */
  public void controlModified();

}
