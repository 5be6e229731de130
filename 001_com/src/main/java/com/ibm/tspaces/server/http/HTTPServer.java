package com.ibm.tspaces.server.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A small HTTP/1.0 server. Each connection carries one request, which is served on a thread of
 * its own: the request is read into an HTTPMessage, the factory chooses the URIReqProcessor for
 * its URI, the processor writes the response, and the connection is closed.
 */
public class HTTPServer extends Thread {
   /**
    * A client that sends nothing for this long (milliseconds) is dropped.
    */
   private static final int READ_TIMEOUT = 30*1000;

   private int _port;
   private URIReqProcessorFactory _factory;
   private ServerSocket _serverSocket = null;
   private Object _socketLock = new Object();
   /**
    * volatile because shutDown() sets it from another thread.
    */
   private volatile boolean _stop = false;
   private int _connectCounter = 0;

   /**
    * The port is opened when the thread is started.
    *
    * @param port port to listen on
    * @param factory chooses the processor for each request URI
    */
   public HTTPServer(int port, URIReqProcessorFactory factory) {
      super("HTTPServer");
      _port = port;
      _factory = factory;
      // the web pages are a side service and never keep the JVM alive
      setDaemon(true);
   }

   /**
    * accept connections until shutDown() is called
    */
   public void run() {
      try {
         // The lock is shared with closeSocket. A shutDown() before this point either stops the
         // socket from opening or closes it once opened.
         synchronized (_socketLock) {
            if (_stop)
               return;
            _serverSocket = new ServerSocket(_port);
         }
      } catch (IOException ioe) {
         System.err.println("HTTPServer: cannot listen on port " + _port + ": " + ioe);
         return;
      }

      while (!_stop) {
         final Socket socket;
         try {
            socket = _serverSocket.accept();
         } catch (IOException ioe) {
            // shutDown() closes the socket, which makes accept throw. That ends the loop instead
            // of being logged.
            if (_stop || _serverSocket.isClosed())
               break;
            System.err.println("HTTPServer: accept failed: " + ioe);
            // Other accept failures are logged and accepting goes on.
            continue;
         }
         Thread t = new Thread(new Runnable() {
               public void run() {
                  serve(socket);
               }
            }, "HTTPServer-" + (++_connectCounter));
         t.setDaemon(true);
         t.start();
      }
      // The socket is closed once the loop exits.
      closeSocket();
   }

   /**
    * stop accepting connections; requests already being served are finished
    */
   public void shutDown() {
      // _stop is set before the close, so the failing accept is read as a stop.
      _stop = true;
      closeSocket();
   }

   private void closeSocket() {
      synchronized (_socketLock) {
         try {
            if (_serverSocket != null)
               _serverSocket.close();
         } catch (IOException ioe) {
            // closing anyway
         }
      }
   }

   /**
    * read one request from the connection, let its processor answer it, and close the connection
    */
   private void serve(Socket socket) {
      PrintStream out = null;
      try {
         // A read blocked longer than this throws SocketTimeoutException, an IOException, which is
         // dropped below without an answer.
         socket.setSoTimeout(READ_TIMEOUT);
         // one char per byte, so that a Content-Length of String.length() is right
         out = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false, "ISO-8859-1");

         HTTPMessage httpMessage;
         try {
            // ProtocolException is an IOException, so it is caught here before the outer handler.
            // An EOFException goes on to the outer one, and the client gets no answer.
            httpMessage = new HTTPMessage(new BufferedInputStream(socket.getInputStream()));
         } catch (ProtocolException pe) {
            FullResponse fr = new FullResponse("400");
            // The exception message becomes the reason phrase, with any CR or LF replaced by
            // spaces.
            fr.setReasonPhrase(pe.getMessage());
            // println ends the open header block of the body-less 400 response.
            out.println(fr.toString());
            return;
         }

         String uri = httpMessage.getURI();
         String method = httpMessage.getMethod();
         InetAddress clientAddr = socket.getInetAddress();
         URIReqProcessor processor = _factory.getURIReqProcessor(uri);
         // URIs the factory does not serve get a 404 or 501.
         if (processor == null)
            processor = new DefaultURIReqProcessor();

         // The processor has written its answer whatever it returns, so the result is not used.
         if (method.equals("GET"))
            processor.processGET(out, uri, httpMessage, clientAddr);
         else if (method.equals("POST"))
            processor.processPOST(out, uri, httpMessage, clientAddr);
         else if (method.equals("HEAD"))
            processor.processHEAD(out, uri, httpMessage, clientAddr);
         else
            processor.processOther(out, uri, httpMessage, clientAddr);
      } catch (IOException ioe) {
         // the client closed the connection or sent nothing in time; there is no one to answer
      } catch (RuntimeException re) {
         // The finally block below still flushes and closes the connection.
         System.err.println("HTTPServer: request failed: " + re);
      } finally {
         // The stream neither autoflushes nor flushes itself, so without this the buffered
         // response may never be sent.
         if (out != null)
            out.flush();
         try {
            socket.close();
         } catch (IOException ioe) {
            // closing anyway
         }
      }
   }
}
