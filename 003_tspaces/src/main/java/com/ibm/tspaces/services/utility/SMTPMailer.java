package com.ibm.tspaces.services.utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Minimal SMTP client on port 25. Each recipient gets its own connection, and every connection
 * sends the full header list, including all To and Cc lines.
 */
class SMTPMailer {
  String Host;                    // Host name or address of SMTP server

  private Vector Headers = new Vector(20);   // The non-content message headers
  private Vector ToList = new Vector(10);    // The recipient list
  /**
   * Grows with each setContent call, since the text is appended.
   */
  private String Content = "";          // The message body
  private String From;
  private String Subject="No Subject";

  public SMTPMailer(String host) {
    // Specify the SMTP server to use
    Host = host;
  }

  // Send the message by connecting to the SMTP server & streaming the message
  // to it
  public void send() {
    // No To or Cc header means no recipients, so nothing is sent.
    Enumeration e = ToList.elements();
    while (e.hasMoreElements())
      sendTo((String)e.nextElement());
  }

  private void sendTo(String toAddress) {
    Socket SMTPSocket = null;
    PrintWriter SocketOut = null;
    BufferedReader SocketIn = null;

    System.out.println("SMTPMailer:SendTo(" + toAddress + ") via " + Host);

    try {
      SMTPSocket = new Socket(Host, 25);
      SocketOut = new PrintWriter(SMTPSocket.getOutputStream());
      SocketIn = new BufferedReader(new InputStreamReader(SMTPSocket.getInputStream()));
      // The server's greeting must be read before the first command.
      readReply(SocketIn);
      command(SocketOut, SocketIn, "HELO " + Host);
      command(SocketOut, SocketIn, "MAIL FROM: " + From);
      command(SocketOut, SocketIn, "RCPT TO: " + toAddress);
      command(SocketOut, SocketIn, "DATA");

      // Send headers
      for (Enumeration f = Headers.elements(); f.hasMoreElements();)
        SocketOut.print((String)f.nextElement() + "\r\n");

      // An empty line parts the headers from the content
      SocketOut.print("\r\n" + Content + "\r\n");

      // Finally, a dot on a line by itself signals end of message content
      command(SocketOut, SocketIn, ".");
      command(SocketOut, SocketIn, "QUIT");

      SocketOut.close();
      SMTPSocket.close();
    }
    catch (Exception e) {
      System.err.println("Error writing to " + Host + ":25 " + e);
    }
  }

  // SMTP lines end in CR LF.  Each command waits for the server's reply, so
  // that the server has taken the message before the socket is closed.
  private static void command(PrintWriter out, BufferedReader in, String line)
      throws IOException {
    out.print(line + "\r\n");
    out.flush();
    readReply(in);
  }

  // A reply of several lines has a '-' after the code on all but its last line
  private static void readReply(BufferedReader in) throws IOException {
    String line;
    do {
      line = in.readLine();
    } while (line != null && line.length() > 3 && line.charAt(3) == '-');
  }

  // Append text to the message content
  public void setContent(String text) {
    // Appends, so calling it twice sends both texts in order.
    Content += text;
  }

  // Do a basic header add.  This doesn't check to verify the existence of
  // headers in the Headers vector.  To easy duplication of headers, just
  // call this method twice with the same arguments.
  public void setHeader(String type, String text) {
    // Header names match in any case, and both To and Cc add a recipient; the header line is still
    // added to Headers.
    if ("to".equalsIgnoreCase(type) || "cc".equalsIgnoreCase(type))
       ToList.addElement(text);
    if ("from".equalsIgnoreCase(type))
       From = text;
    if ("subject".equalsIgnoreCase(type))
       Subject = text;
    Headers.addElement(type + ": " + text);
  }

  // Do a mass application of the setHeader method
  public void setHeader(String[] headers) {
    for (int i = 0; i < headers.length; i++) {
       String header = headers[i];
       int colon = header.indexOf(":");
       // Rejects lines with no colon and lines starting with one; "Subject: Hi" gives type
       // "Subject" and text "Hi", with one leading space dropped.
       if (colon < 1) {
          System.out.println("Invalid header=" + header);  
       }
       else {
          String type = header.substring(0,colon);
          String text = header.substring(colon+1);
          if (text.startsWith(" ")) text = text.substring(1);
          setHeader(type,text);
          System.out.println(type + ":" + text);  
       }
    }
  }
}
