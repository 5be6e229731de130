package com.ibm.tspaces.server;

import java.io.Serializable;
import java.util.Vector;

/**
 * Records the name of a transaction factory and the transaction
 * handlers associated with server commands.
 */
class HandlerRecord implements Serializable {
   /**
    * This fixed value keeps serialized records compatible as long as the fields stay the same.
    */
   static final long serialVersionUID = 9160211268982371360L;
   private String _factoryName;
   private Vector _handlers = null;

   /**
    * construct a record
    *
    * @param factoryName name of the factory class used to create
    *                    TransactionHandler objects
    * @param cmdName server command to be associated with the handler
    * @param handlerName name of the class in the handler's package.
    */
   public HandlerRecord(String factoryName, String cmdName, String handlerName) {
      _factoryName = factoryName;
      String[] info = { cmdName, handlerName };
      _handlers = new Vector();
      // A record always holds at least the handler given to the constructor.
      _handlers.addElement(info);
   }

   /**
    * add to the list of TransactionHandlers
    *
    * @param cmdName server command to be associated with the handler
    * @param handlerName name of the class in the handler's package.
    */
   void addHandler(String cmdName, String handlerName) {
      String[] info = { cmdName, handlerName };
      // Duplicates are not checked; the same command can be added more than once.
      _handlers.addElement(info);
   }

   /**
    * return the name of the TransactionFactory
    * @return name of the TransactionFactory
    */
   String getFactoryName() {
      return _factoryName;
   }

   /**
    * @return list of commands and handlers
    */
   Vector getHandlers() {
      // Returns the live Vector, so changes the caller makes also change this record.
      return _handlers;
   }

   /**
    * return String rep of the handler record
    */
   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append(_factoryName + ": ");
      for (int i = 0; i < _handlers.size(); i++) {
         String[] s = (String[])_handlers.elementAt(i);
         sb.append("[" + s[0] + ":" + s[1] + "] ");
      }
      return sb.toString();
   }
}
