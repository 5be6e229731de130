package com.ibm.tspaces;

import com.ibm.tspaces.ac.AuthChecker;

/**
 * The client side of the login: it makes the login tuple that a client
 * sends first on a new connection.  The password travels as the key that
 * AuthChecker derives from it, never as clear text.
 */
public class AuthCheckerClient extends AuthChecker {

  public AuthCheckerClient() throws TupleSpaceCommunicationException {
    super();
  }

  /**
   * @return the login tuple (user, password key, client version)
   */
  public Tuple clientLogin(String user_, String password_) throws TupleSpaceException {
    // The second field is the key AuthChecker derives from the password, not the password; the
    // third is this client's TupleSpace._VERSION.
    return new Tuple(user_, getKeyFromPassword(password_), TupleSpace._VERSION);
  }
}
