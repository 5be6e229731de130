/*
 * Runs one server with access control (-A) from the CFG text and opens spaces as different users,
 * each on a fresh connection. The tests cover passwords at connect, Read and Write grants and
 * denials by group or user, the Create right for new spaces, and a group change sent through
 * AdminApp. They also check that passwd.ser and acldb.ser survive a restart unless -B is given.
 * refused expects a write to fail with AccessDenied.
 */
package com.ibm.tspaces.ac.adminapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.tspaces.TestServer;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Logins, per-command permissions, the admin data and AdminApp's Apply, on a server started with -A. */
public class AccessControlTest {

  /**
   * alice, carol and erin are Writers, bob and dan Readers, and erin is Banned as well; a trailing
   * ! marks a denial, so carol and Banned lose the Write that Writers grants.
   */
  private static final String CFG = "[AccessControl]\nAdminPassword = adm\n"
      + "[group-Users]\nGroup Writers\nGroup Readers\nGroup Banned\n"
      + "[group-Writers]\nalice/apw\ncarol/cpw\nerin/epw\n[group-Readers]\nbob/bpw\ndan/dpw\n"
      + "[group-Banned]\nerin/epw\n"
      + "[defaultACL]\nWriters Read Write\nReaders Read\ncarol Write !\nBanned Read Write !\n"
      + "[createACL]\nWriters Create\n";

  private static TestServer server;

  @BeforeClass
  public static void start() throws Exception {
    server = TestServer.start("-A", "-c", config(CFG));
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  private static String config(String text) throws Exception {
    File f = File.createTempFile("acl", ".cfg");
    Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
    return f.getPath();
  }

  /** Opens the space as the user on a connection of its own. */
  private static TupleSpace as(String user, String pw, String space, int port) throws Exception {
    // cleanup drops the open connections, so the new TupleSpace logs in with this user instead of
    // sharing a connection made as another.
    TupleSpace.cleanup();
    return new TupleSpace(space, "localhost", port, null, null, user, pw);
  }

  private static void refused(TupleSpace ts, String what) throws Exception {
    try {
      ts.write("x", what);
      fail(what + " was written");
    } catch (TupleSpaceException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("AccessDenied"));
    }
  }

  @Test
  public void aWrongPasswordIsRefusedAtConnect() throws Exception {
    try {
      as("alice", "wrong", "login", server.port);
      fail("a wrong password was let in");
    } catch (TupleSpaceException e) {
    }
    // The right password still gets in, and the fresh space is empty.
    assertEquals(0, as("alice", "apw", "login", server.port).countAll());
  }

  @Test
  public void onlyUsersWithWriteMayWrite() throws Exception {
    as("alice", "apw", "perm", server.port).write("a", "1");
    TupleSpace bob = as("bob", "bpw", "perm", server.port);
    assertEquals(1, bob.countAll());
    refused(bob, "by a reader");
    // a negative entry for the user outweighs its group's grant
    refused(as("carol", "cpw", "perm", server.port), "by carol");
  }

  @Test
  public void aGroupThatDeniesWhatAnotherGroupGrantsDeniesAllOfIt() throws Exception {
    as("alice", "apw", "banned", server.port).write("a", "1");
    // erin gets Write from Writers but is denied it by Banned, and the denial wins.
    refused(as("erin", "epw", "banned", server.port), "by a banned writer");
  }

  @Test
  public void onlyTheCreateAclMayCreateSpaces() throws Exception {
    try {
      as("bob", "bpw", "bobs", server.port);
      fail("a reader created a space");
    } catch (TupleSpaceException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("TS0006"));
    }
  }

  @Test
  public void aGroupChangeAppliedByAdminAppIsEnforced() throws Exception {
    // Before Apply, dan is only a Reader, so his write is refused.
    as("alice", "apw", "applied", server.port).write("a", "1");
    refused(as("dan", "dpw", "applied", server.port), "before Apply");
    TupleSpace.cleanup();
    AdminApp._host = "localhost:" + server.port;
    AdminApp._user = "sysadmin";
    AdminApp._pass = "adm";
    AdminApp app = new AdminApp();
    app._aclDB.addPrincipalToGroup("dan", "Writers");
    // dan is added to Writers and the tree marked modified before saveAction; his write afterwards
    // shows the server enforces the new group.
    app._aclTree.setModified(true);
    app.saveAction();
    as("dan", "dpw", "applied", server.port).write("d", "2");
  }

  @Test
  public void adminDataIsKeptAcrossStartsAndResetByB() throws Exception {
    // A server without -A, in a directory of its own, still leaves both admin data files there.
    TestServer s = TestServer.start("-c", config("[group-Users]\ndave/old\n"));
    s.stop();
    assertTrue(new File(s.dir, "passwd.ser").exists() && new File(s.dir, "acldb.ser").exists());
    String changed = config("[group-Users]\ndave/new\n");
    // Restarted in the same directory with dave's password changed in the config; the kept
    // passwd.ser wins, so the old password still logs in.
    s = TestServer.start(s.port, s.dir, "-c", changed);
    try {
      as("dave", "old", "kept", s.port);
    } finally {
      s.stop();
    }
    // -B rebuilds the admin data from the config, so the new password works.
    s = TestServer.start(s.port, s.dir, "-B", "-c", changed);
    try {
      as("dave", "new", "reset", s.port).write("d", "1");
    } finally {
      s.stop();
    }
  }
}
