/*
 * Exercises ConfigTuple and space creation from it. test1 sets, reads, type-checks and deletes
 * options locally and expects a typed getter to refuse a String value. test2 and test3 create the
 * space with different configurations, and test3 also disables pooling and asks for an SSL socket
 * implementation. test4 creates a unique index on String values. main runs the tests in that
 * order, runs each only if the previous one passed, and exits 0 only when all pass.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

public class tstConfigTuple {

   //default hostname
   static String _host    = "localhost";
   //default Space Name
   static String _tsName            = "tstConfigTuple";


   public boolean test1(){

      try {         
         
         ConfigTuple ct1 = new ConfigTuple("test");
         ct1.setOption("option1", Boolean.TRUE);
         ct1.setOption("option2", "Option2");
         ct1.setOption("option3", new Integer(5));

         Debug.out("ct1="+ct1);

         Boolean c1 = (Boolean)ct1.getOption("option1");
         Debug.out("c1="+c1);

         String c2 = (String)ct1.getOption("option2");
         Debug.out("c2="+c2);
         
         int c3 = -1;
         // Reading through instanceof leaves c3 at -1 unless the stored value is an Integer.
         Object o3 = ct1.getOption("option3");
         if(o3 instanceof Integer) {
           c3 = ((Integer)o3).intValue();       
         }
         Debug.out("c3="+c3);

         // The typed getters read the same keys as the casts above; their results are only logged,
         // not compared.
         boolean c1a = ct1.getOptionBoolean("option1", false);
         Debug.out("c1a="+c1a);

         String c2a = ct1.getOptionString("option2", null);
         Debug.out("c2a="+c2a);
         
         int c3a = ct1.getOptionInt("option3", 1);
         Debug.out("c3a="+c3a);

         ct1.deleteOption("option3");
         
         Debug.out("ct1="+ct1);

       // getOptionInt on option2, which holds a String, must throw. If it returns, the test fails;
       // the caught exception is the passing path that reaches return true.
       try {
         int c3b = ct1.getOptionInt("option2", 2);
         Debug.out("ERROR c3b="+c3b);
         return false;
        }
        catch (Exception ce){
            Debug.out("Expected Exception: "+ce.getMessage());
           if (Debug.ON)  Debug.out(ct1);             
         }         
         
      }
      catch (Exception e){
           Debug.out(e);
         return false;
      }
      return true;
   }

   public boolean test2(){
      try { 
      // Passes when the TupleSpace constructor accepts the configuration without throwing; the new
      // space handle is not kept.
      ConfigTuple      _config = 
           new ConfigTuple();
      _config.setOption("Persistence", Boolean.FALSE); 
      _config.setOption("ResultOrderFIFO", Boolean.TRUE); 

      _config.setOption("Description", "ConfigTuple Test"); 
         
      Debug.out(_config);

      // create the space
      new TupleSpace(_tsName, _host, _config);
      return true;

      } catch (Exception tse) {
          Debug.out(tse);
     }
     return false;
   }

   public boolean test3(){
     try { 
         
       // We can disable connection pooling.
       TupleSpace.setNewServerConnection(true); 

      // specify unique configuration. Accept defaults
      ConfigTuple config3 = 
           new ConfigTuple();

       // setNewServerConnection is static, so pooling stays off for test4 and the rest of the
       // process.
       config3.setOption("NORESET", Boolean.TRUE);
       config3.setOption("Bufsize", new Integer(48000)); 
       config3.setOption("ResultOrderFIFO", Boolean.TRUE); 
       config3.setOption("tcpKeepAlive", Boolean.TRUE); 
       // Use SSL Sockets
       config3.setOption("TSCmdImpl", 
              "com.ibm.tspaces.TSCmdSSLSocketImpl");
      // TSCmdImpl names the SSL socket class to use, so the test passes only if a connection
      // through it can be opened.
      Debug.out(config3);
        
      new TupleSpace(_tsName, _host, config3);
      return true;
     } catch (Exception tse) {
         Debug.out(tse);
     }
     return false;
   } 

   /**
    * Filled on first use through classForName and reused afterwards.
    */
   static Class class$java$lang$String;

    /**
     * Converts a ClassNotFoundException into a NoClassDefFoundError.
     */
    static Class classForName(String param1) {

    try {
        return Class.forName(param1);
    }
     catch(ClassNotFoundException classnotfoundexception) {
                throw new NoClassDefFoundError(classnotfoundexception.getMessage());
    }
   }


   //Experimental
   public boolean test4(){
      TupleSpace tsIndex = null;
      try { 
         // Expermental create unique index
        tsIndex = new TupleSpace(_tsName, _host);
        // The space is emptied before the index is created.
        tsIndex.deleteAll();

         ConfigTuple ct = new ConfigTuple("index1");
         ct.setOption("Unique", new Boolean(true));
         // Creates "index1" over String values with the Unique option, then reads it back with
         // indexStatus; both results are only logged.
         Tuple index = tsIndex.indexCreate("index1",class$java$lang$String != null ? 
                          class$java$lang$String : (class$java$lang$String = 
                              classForName("java.lang.String")), 
                         ct, true);
         Debug.out("index1="+index); 
         index = tsIndex.indexStatus("index1");
         Debug.out("index1="+index); 
         return true;
         
      } catch (Exception tse) {
          Debug.out(tse);
     }
     return false;
   }

    
   public static void usage()
   {

   System.out.println("** Command line parameters:");
   System.out.println("**");
   System.out.println("**  java com.ibm.tspaces.test.ClassName [options]");
   System.out.println("**    -h hostname      Host name for server (localhost)");
   System.out.println("**");
   System.out.println("**    -n tsname        Space Name");

   }

   public static void main(String argv[])
   {
      Debug.setAssert(true);

      try {

         // -h and -n take the next argument; "?" or an unknown dash option prints usage and
         // returns before any test runs.
         for (int i=0; i < argv.length ;i++)
         {

            if (argv[i].equals("?")) 
            {
               usage();
               return;
            }
            else
            if (argv[i].equals("-D"))
               Debug.setDebugOn(true);
            else
            if (argv[i].equals("-h"))
            {
               _host = argv[++i];
           }
           else 
           if(argv[i].equals("-n"))
           {
                  _tsName = argv[++i];
           }
           else 
           if (argv[i].startsWith("-"))
           {
                  usage();
                  return;
           }
        }
      } catch (Exception e) {
            Debug.out(e);
      }


      
      try {

         Debug.out("Access Space@Server "+_tsName+"@"+_host); 
         
         tstConfigTuple t = new tstConfigTuple(); 
         // On a failure the later tests are skipped, the banner is printed and main returns
         // without calling System.exit.
         boolean ok=false;
         ok = t.test1(); 
         Debug.out("** tstConfigTuple.test1 = " + ok);
         if (ok){
           ok = t.test2(); 
           Debug.out("** tstConfigTuple.test2 = " + ok);
         }
       
         if (ok){
           ok = t.test3(); 
           Debug.out("** tstConfigTuple.test3 = " + ok);
           
         } 
         // Experimental
         if (ok){
           ok = t.test4(); 
           Debug.out("** tstConfigTuple.test4 = " + ok);
         }
              
         if (ok) {
           Debug.out(0, "tstConfigTuple OK");
           System.exit(0);
         } else {
           Debug.out(0, "***************************************************");
           Debug.out(0, "** tstConfigTuple failed                         **");
           Debug.out(0, "***************************************************");
         }

      } catch (Exception e){
         Debug.out(e);
      }
   }
}
