/*
 * Parses the command line into a login and a list of ServerStatus entries, using "localhost" when
 * no host is given, then polls every entry in an endless loop. Each ServerStatus.status call
 * decides whether its server is up and calls back into print and sendMail only when the state
 * changes. After each round, TupleSpace.cleanup runs and the thread sleeps for DELAY_TIME. An
 * exception from that sleep, such as an interrupt, ends the program.
 */
package com.ibm.tspaces.services.utility;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.TupleSpace;

import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

public class Monitor {
  /**
   * The pause comes after a full round, so the time spent checking is added to it.
   */
  private final static int DELAY_TIME = 15000; // Check time in msec. 
  private final static String SYSADMIN = "sysadmin@monitor.example";
  // Set to your local SMTP server host name or IP address (or run with -DSMTP_HOST=host)
  private final static String SMTP_HOST = System.getProperty("SMTP_HOST", "203.0.113.25");

  public static void main(String argv[]) {
    Vector servers = new Vector();

    String MyUserid = "anonymous";
    String MyPassword = "";

    for (int i = 0; i < argv.length; i++) {
      if (argv[i].equals("-D")) {
        Debug.setDebugOn(true);
        TupleSpace.setDebug(true);
      }

      else if (argv[i].equals("?"))
        System.out.println("Syntax:  [-D] [-u userid/password]  host1 host2 ...");

      else if (argv[i].equals("-u")) {
        if (i + 1 < argv.length)
          i = i + 1;
        // The argument after "-u" has the form "userid/password", so "u1/pw" gives the userid "u1"
        // and the password "pw".
        MyUserid = argv[i];
        int n;
        // A slash at index 0, or no slash at all, keeps the whole argument as the userid and
        // leaves the password as it was.
        if ((n = MyUserid.indexOf('/')) > 0) {
          MyPassword = MyUserid.substring(n + 1);
          MyUserid = MyUserid.substring(0, n);
        }
      }

      else {
        // Any argument that is not an option is taken as a host name.
        ServerStatus m = new ServerStatus(argv[i]);
        servers.addElement(m);
      }
    }

    if (servers.size() == 0)
      servers.addElement(new ServerStatus("localhost"));

    // Only whether a password is set is shown, never its text.
    System.out.println("User: " + MyUserid + " Password: "
                       + (MyPassword.length() > 0 ? "****" : ""));
    System.out.println("Servers: " + servers.toString());

    TupleSpace.setUserName(MyUserid);
    TupleSpace.setPassword(MyPassword);
    // A single connection try keeps one unreachable host from holding up the round with retries.
    TupleSpace.setConnectionTries(1);
    TupleSpace.setConnectionWaitTime(5); 

    print ("Monitor client: TSpaces Version = "
                         + TupleSpace.getVersion());

    while(true) {

      boolean status  = false;
    
      for(int i = 0; i < servers.size(); i++) {
        ServerStatus currentServer = (ServerStatus)servers.elementAt(i);
        Debug.out("Checking: " + currentServer);
        // Output and mail happen inside status, and only when a server's state changes.
        status = currentServer.status();
      }

      TupleSpace.cleanup(); 

      try {
        Thread.sleep(DELAY_TIME);
      }
      catch (Exception e) {
        // Any exception from the sleep stops monitoring for good, because main returns.
        print("Ended");
        return;
      }
    }
  }
 
   static void print(String str) {
       print(str, false);
   }

   /**
    * The short form prints only the time, while longDateFormat adds the date, both in the default
    * locale.
    */
   static void print(String str, boolean longDateFormat) {

    // Create a formatter for printing day, date, and time.
    DateFormat formatter;
 
    if (longDateFormat)
      formatter = DateFormat.getDateTimeInstance();
    else
      formatter = DateFormat.getTimeInstance(DateFormat.SHORT);
    Date now = new Date();

    System.out.println(formatter.format(now) + ": " + str);
  }

  static void sendMail(String subject, String msg) {
    try {
      // Specify the desired SMTP server
      SMTPMailer m = new SMTPMailer(SMTP_HOST);
      // Specify the recipient(s) of the mail
      m.setHeader("To", SYSADMIN);
      // Specify the sender (required by most SMTP daemons)
      m.setHeader("From", "monitor@monitor.example");
      m.setHeader("Subject", subject);
      // Add content to the message
      m.setContent(msg);
      // send it!
      m.send();
    }
    catch (Exception e) {
      // A failed mail is only logged, so it never stops the polling loop.
      Debug.out(e);
    }

  }
}
