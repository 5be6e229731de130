package com.ibm.tspaces.services.utility;

import java.io.Serializable;

/**
 * A piece of work that a Worker takes from a space, runs, and answers with
 * its result.
 */
public interface Eval extends Runnable, Serializable {

  /**
   * @return the result of the work, once run() has ended
   */
  Serializable getResult();
}
