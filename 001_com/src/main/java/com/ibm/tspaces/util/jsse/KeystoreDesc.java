package com.ibm.tspaces.util.jsse;

import java.io.File;

/**
 * Describes a key store: its file, password, type and the algorithm of the
 * key or trust manager factory that reads it.  Any part may be null, which
 * means the default.
 */
public class KeystoreDesc {

  private File _file;
  private String _password;
  private String _type;
  private String _algorithm;

  public KeystoreDesc(File file, String password, String type, String algorithm) {
    _file = file;
    _password = password;
    _type = type;
    _algorithm = algorithm;
  }

  public File getFile() {
    return _file;
  }

  public String getPassword() {
    return _password;
  }

  public String getType() {
    return _type;
  }

  public String getAlgorithm() {
    return _algorithm;
  }
}
