/*
 * Writes a tuple holding a URLCopy of a local file to a server whose file store caches into this
 * test's directory. It reads the tuple back, copies the file into another directory, and checks
 * the contents and that the cache keeps no .bin file. A second test checks that a file URL with an
 * escaped space comes back from URLCopy unchanged.
 */
package com.ibm.tspaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** A file that travels with its tuple through the server's file store. */
public class URLCopyTest {

  @Test
  public void aFileWrittenWithItsTupleIsCopiedBackAndDeletedFromTheFileStore() throws Exception {
    File dir = Files.createTempDirectory("urlcopy").toFile();
    File cfg = new File(dir, "filestore.cfg");
    // The project's tspaces.cfg with a FileStore section appended, so the cache sits in this
    // test's directory, where the last assertion looks for leftovers.
    Files.write(cfg.toPath(), (new String(Files.readAllBytes(new File("tspaces.cfg").toPath()))
        + "\n[FileStore]\nCacheDir = " + new File(dir, "cache") + "\n").getBytes());
    File original = new File(dir, "original.txt");
    Files.write(original.toPath(), "round trip\n".getBytes());
    TestServer server = TestServer.start("-S", "-c", cfg.getPath());
    try {
      TupleSpace ts = new TupleSpace("files", "localhost", server.port);
      ts.write("File", new URLCopy(original.getPath()));
      URLCopy copy = (URLCopy) ts.read("File", new Field(URLCopy.class)).getField(1).getValue();
      File local = new File(dir, "local");
      local.mkdir();
      copy.copyToLocal(local.getPath(), false);
      assertEquals("round trip\n", new String(Files.readAllBytes(new File(local, "original.txt").toPath())));
      assertNull(copy.getServerURL());
      // After the copy back, the server URL is null and the cache directory must hold no .bin
      // file.
      assertEquals(0, new File(dir, "cache").list((d, name) -> name.endsWith(".bin")).length);
    } finally {
      server.stop();
    }
  }

  @Test
  public void aFileURLWithAnEscapedSpaceNamesTheFile() throws Exception {
    File file = new File(Files.createTempDirectory("urlcopy").toFile(), "two words.txt");
    Files.write(file.toPath(), "x".getBytes());
    // toURI writes the space as %20, so this checks that getURL returns that escaped URL as given.
    assertEquals(file.toURI().toURL(), new URLCopy(file.toURI().toURL()).getURL());
  }
}
