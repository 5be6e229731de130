package com.ibm.tspaces.server;

/**
 * A factory with no handlers of its own.  Put in front of a space's factory
 * (ADDFACTORY), it takes the handlers added to the space (ADDHANDLER); every
 * other command goes on to the factory behind it.
 */
public class TSFExtendable extends TSFactory {

  /**
   * It registers no commands, unlike TSFBasic, so it needs no constructor.
   */
  public String getName() {
    return "TSFExtendable";
  }
}
