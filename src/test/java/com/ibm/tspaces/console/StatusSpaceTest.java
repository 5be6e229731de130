/*
 * Checks the console's request objects by sending each one to the STATUS space of a server shared
 * by the whole class, then reading the event the request fires and the response objects it holds.
 * The tests cover the thread pool's sizes, the list of spaces with their tuple counts, waiting
 * takes, registered events and running tasks. They also cover an administrator's login on a second
 * server with access control, the control panel's start button, and the error fired for a space
 * that holds no status.
 */
package com.ibm.tspaces.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.TestServer;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The console's requests, sent to the STATUS space of a started server. */
public class StatusSpaceTest {

  private static TestServer server;
  private static TupleSpace status;

  @BeforeClass
  public static void start() throws Exception {
    server = TestServer.start();
  }

  /** a connection of its own: stopping the server with access control drops the others */
  @Before
  public void connect() throws Exception {
    status = new TupleSpace("STATUS", "localhost", server.port);
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  /** Records the id of the last event a request fired. */
  static class Last implements RequestResponseListener {
    int id = -1;
    public void response(RequestResponseEvent e) { id = e.getID(); }
    public void error(RequestResponseEvent e) { id = e.getID(); }
  }

  /**
   * Reads the id as soon as send returns, so the result depends on send firing its event before it
   * returns; an event fired later would leave -1.
   */
  private static int send(RequestResponseObject request, TupleSpace ts) {
    Last last = new Last();
    request.addRequestResponseListener(last);
    request.send(ts);
    return last.id;
  }

  @Test
  public void theThreadPoolStatusIsReadAndTheSpacesListedIncludeOneWrittenTo() throws Exception {
    new TupleSpace("written", "localhost", server.port).write("x", Integer.valueOf(1));
    ReadThreadPoolInfoObject info = new ReadThreadPoolInfoObject();
    assertEquals(RequestResponseEvent.RESPONSE, send(info, status));
    // tspaces.cfg: MaximumPoolSize 200, MinimumPoolSize 20
    ReadThreadPoolInfoObject.Response pool = (ReadThreadPoolInfoObject.Response) info.getResponseObjects()[0];
    assertEquals(200, pool.maximumPoolSize);
    assertEquals(20, pool.minimumPoolSize);

    ReadTupleSpacesObject spaces = new ReadTupleSpacesObject();
    assertEquals(RequestResponseEvent.RESPONSE, send(spaces, status));
    ReadTupleSpacesObject.Response list = (ReadTupleSpacesObject.Response) spaces.getResponseObjects()[0];
    // counts runs parallel to tupleSpaces, so the index of the name found there selects its count;
    // one tuple was written to that space above.
    int i = Arrays.asList(list.tupleSpaces).indexOf("written");
    assertTrue(i >= 0);
    assertEquals(Integer.valueOf(1), list.counts[i]);
  }

  @Test
  public void waitsEventsAndRunningTasksAreListed() throws Exception {
    final TupleSpace ts = new TupleSpace("waiting", "localhost", server.port);
    Thread taker = new Thread() {
      public void run() {
        try { ts.waitToTake(new Tuple("go", new Field(Integer.class))); } catch (Exception e) { }
      }
    };
    // The taker blocks in a waitToTake that no tuple matches yet, which leaves a waiting request
    // on the server. Its exceptions are dropped, so a failure ends the thread without a trace.
    taker.start();
    ts.eventRegister("Write", new Tuple("ev", new Field(String.class)),
                     (cmd, name, seq, tuple, exception) -> false);
    // Gives the blocked take and the event registration time to reach the server before the STATUS
    // space is read; the wait is based on time, not on any signal.
    Thread.sleep(500);

    ReadWaitsObject waits = new ReadWaitsObject("waiting");
    assertTrue(waits.toString().startsWith("OBJECTTYPE="));
    assertEquals(RequestResponseEvent.RESPONSE, send(waits, status));
    assertEquals("WaitToTake", ((ReadWaitsObject.Response) waits.getResponseObjects()[0]).template[0]);
    ReadRegisteredEventsObject events = new ReadRegisteredEventsObject("waiting");
    assertEquals(RequestResponseEvent.RESPONSE, send(events, status));
    assertEquals("Write", ((ReadRegisteredEventsObject.Response) events.getResponseObjects()[0]).command[0]);
    // the task that serves this very request is running
    ReadRunningTasksObject running = new ReadRunningTasksObject();
    assertEquals(RequestResponseEvent.RESPONSE, send(running, status));
    assertTrue(((ReadRunningTasksObject.Response) running.getResponseObjects()[0]).runningTasks.length > 0);

    // Matches the waiting template, so the taker returns and its thread can end before the join
    // times out.
    ts.write("go", Integer.valueOf(1));
    taker.join(5000);
  }

  @Test
  public void theAdminUserListsTheSpacesOfAServerWithAccessControl() throws Exception {
    // Starts a second server for this test only, with access control on and the admin password
    // set, so the request must log in as sysadmin.
    TestServer acl = TestServer.startWith("[AccessControl]\nAdminPassword = adm\n", "-A");
    try {
      ReadTupleSpacesObject spaces = new ReadTupleSpacesObject();
      assertEquals(RequestResponseEvent.RESPONSE, send(spaces,
          new TupleSpace("STATUS", "localhost", acl.port, null, null, "sysadmin", "adm")));
      ReadTupleSpacesObject.Response list = (ReadTupleSpacesObject.Response) spaces.getResponseObjects()[0];
      assertTrue(Arrays.asList(list.tupleSpaces).contains("STATUS"));
    } finally {
      acl.stop();
    }
  }

  /** The start button's handler leaves the wait for the server to another thread. */
  @Test
  public void theStartButtonReturnsWhileTheServerStarts() throws Exception {
    long start = System.currentTimeMillis();
    new ControlPanelStartup(null).actionPerformed(null);
    assertTrue(System.currentTimeMillis() - start < 5000);
  }

  @Test
  public void aReadThatFindsNoStatusFiresAnError() throws Exception {
    TupleSpace empty = new TupleSpace("empty", "localhost", server.port);
    // A space other than STATUS holds no status tuple, so the request fires ERROR instead of
    // RESPONSE.
    assertEquals(RequestResponseEvent.ERROR, send(new ReadThreadPoolInfoObject(), empty));
  }
}
