package com.ibm.tspaces.server;

/**
 * The default factory of every space: all the tuple commands a TupleSpace
 * sends go to its basic handler, TSHBasic.
 */
public class TSFBasic extends TSFactory {

  /**
   * Static: one TSHBasic instance serves every command of every TSFBasic factory.
   */
  private static final TSHBasic handler = new TSHBasic();

  public TSFBasic() {
    for (int i = 0; i < TSHBasic.COMMANDS.length; i++) {
      handle(TSHBasic.COMMANDS[i], handler);
    }
  }

  public String getName() {
    return "TSFBasic";
  }
}
