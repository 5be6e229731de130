package com.ibm.tspaces;

/**
        The Callback interface defines a single callback call method that will be
        invoked by an instance of the CallbackThread class when the result for a 
        particular transaction is available. This interface should be implemented by
	a user in instances where the corresponding methods in the TupleSpaceAsync class
	are used and a notification of the result of the operation is needed when it arrives.
	The sequence of execution for this callback method is as follows.<br>
	<ol>
	<li> - Create a class that implements this interface.
        <br> - ex. public class TestAsync implements com.ibm.tspaces.Callback {
	<li> - Create an instance of the class.
	<li> - Invoke any desired [non-efal()] method from the fT() or fTall() family of methods.
	<li> - Pass a transaction context Object, a reference to the created user Callback class from step 2 above, 
	       and an optional new thread boolean to this method.
	<li> - Use the get() method of the TupleSpaceAsync class to find out how many results are available and 
	       then multiple calls to the getResult() method to retrieve the actual result objects.
	<li> - When done with the context Object, call the done(context) method.
	</ol>

@see TupleSpaceAsync#get
@see TupleSpaceAsync#getResult
@see TupleSpaceAsync#done

*/
public interface Callback {

    /**
        Called when the result of an asynchronous call is available.

	@param	opName	Name of the operation this callback responds to.
	@param	space	TupleSpace.
	@param	seqNum	This is a sequence number. It is used in situations where 
			one callback method is declared for more than one event (not often used).
	@param	tuple	The tuple that was returned.
	@param	bException true if the tuple contains an Exception, otherwise false.
		
	@return boolean	A true value indicates that you are done with this transaction, and as a result, clean-up code will be triggered.
	                If you return false it may be invoked again later for the same transaction.
        @see	TupleSpace
        @see	Tuple
	@see	TupleSpaceAsync#get
	@see	TupleSpaceAsync#getResult
	@see	TupleSpaceAsync#done
     */
    public boolean call(String opName, String space, int seqNum, SuperTuple tuple, boolean bException);
}
