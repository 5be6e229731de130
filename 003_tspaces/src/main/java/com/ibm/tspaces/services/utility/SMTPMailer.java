package com.ibm.tspaces.services.utility;

import java.io.PrintWriter;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

class SMTPMailer {
  String Host;                    // Host name or address of SMTP server

  private Vector Headers = new Vector(20);   // The non-content message headers
  private Vector ToList = new Vector(10);    // The recipient list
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
    Enumeration e = ToList.elements();
    while (e.hasMoreElements())
      sendTo((String)e.nextElement());
  }

  private void sendTo(String toAddress) {
    Socket SMTPSocket = null;
    PrintWriter SocketOut = null;

    System.out.println("SMTPMailer:SendTo(" + toAddress + ") via " + Host);

    try {
      SMTPSocket = new Socket(Host, 25);
      SocketOut = new PrintWriter(SMTPSocket.getOutputStream());
      SocketOut.println("HELO " + Host);
      SocketOut.println("MAIL FROM: " + From);
      SocketOut.println("RCPT TO: " + toAddress);
      SocketOut.println("DATA");

      // Send headers
      for (Enumeration f = Headers.elements(); f.hasMoreElements();)
        SocketOut.println((String)f.nextElement());

      SocketOut.println(Content);

      // Finally, a dot on a line by itself signals end of message content
      SocketOut.println(".");
      SocketOut.println("QUIT");

      SocketOut.close();
      SMTPSocket.close();
    }
    catch (Exception e) {
      System.err.println("Error writing to " + Host + ":25 " + e);
    }
  }

  // Append text to the message content
  public void setContent(String text) {
    Content += text;
  }

  // Do a basic header add.  This doesn't check to verify the existence of
  // headers in the Headers vector.  To easy duplication of headers, just
  // call this method twice with the same arguments.
  public void setHeader(String type, String text) {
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
