package com.ibm.tspaces;


/**
 * <code>TupleSpaceCommunicationException</code> is thrown by TupleSpace when various
 * communication problems occur
 * such as a connection cannot be established.
 *
 **/
public class TupleSpaceCommunicationException extends TupleSpaceException
{
  /**
   * Constructs a <code>TupleSpaceCommunicationException</code> with the 
   * specified detail message.
   *
   * @param detailMsg The detail message for the exception
   *
   **/
  public TupleSpaceCommunicationException(String detailMsg) 
  {
    super(detailMsg);
  }

  /**
   * Constructs a <code>TupleSpaceCommunicationException</code> with a message
   * based on the given message text key and a single parameter.
   *
   * @param messageKey   The key used to locate the message text from the
   *                     TSpaces resource bundle.
   * @param param1       The first parameter to the message.
   *
   **/
  public TupleSpaceCommunicationException(String messageKey, Object param1)
  {
    // These overloads pack their parameters into an array and use the array constructor, where
    // null parameters are removed before formatting.
    this(messageKey, new Object[] {param1});
  }

  /**
   * Constructs a <code>TupleSpaceCommunicationException</code> with a message
   * based on the given message text key and two parameters.
   *
   * @param messageKey the key used to locate the message text from the
   *                   TSpaces resource bundle.
   * @param param1 the first parameter to the message.
   * @param param2 the second parameter to the message.
   *
   **/
  public TupleSpaceCommunicationException(String messageKey, Object param1, Object param2)
  {
    this(messageKey, new Object[] {param1, param2});
  }

  /**
   * Constructs a <code>TupleSpaceCommunicationException</code> with a message
   * based on the given message text key and three parameters.
   *
   * @param messageKey the key used to locate the message text from the
   *                   TSpaces resource bundle.
   * @param param1 the first parameter to the message.
   * @param param2 the second parameter to the message.
   * @param param3 the third parameter to the message.
   *
   **/
  public TupleSpaceCommunicationException(String messageKey, Object param1, Object param2, Object param3)
  {
    this(messageKey, new Object[] {param1, param2, param3});
  }

  /**
   * Constructs a <code>TupleSpaceCommunicationException</code> with a message
   * based on the given message text key and four parameters.
   *
   * @param messageKey the key used to locate the message text from the
   *                   TSpaces resource bundle.
   * @param param1 the first parameter to the message.
   * @param param2 the second parameter to the message.
   * @param param3 the third parameter to the message.
   * @param param4 the fourth parameter to the message.
   *
   **/
  public TupleSpaceCommunicationException(String messageKey, Object param1, Object param2, Object param3,
                        Object param4)
  {
    super(messageKey, new Object[] {param1, param2, param3, param4});
  }

  /**
   * Constructs a <code>TupleSpaceCommunicationException</code> with a message
   * based on the given message text key and five parameters.
   *
   * @param messageKey the key used to locate the message text from the
   *                   TSpaces resource bundle.
   * @param param1 the first parameter to the message.
   * @param param2 the second parameter to the message.
   * @param param3 the third parameter to the message.
   * @param param4 the fourth parameter to the message.
   * @param param5 the fifth parameter to the message.
   *
   **/
  public TupleSpaceCommunicationException(String messageKey, Object param1, Object param2, Object param3,
                        Object param4, Object param5)
  {
    super(messageKey, new Object[] {param1, param2, param3, param4, param5});
  }

  /**
   * Constructs a <code>TupleSpaceCommunicationException</code> with a message
   * based on the given message text key and a list of parameters.
   *
   * @param messageKey the key used to locate the message text from the
   *                   TSpaces resource bundle.
   * @param messageParameters the list of parameters to the message text.
   *
   **/
  public TupleSpaceCommunicationException(String messageKey, Object[] messageParameters)
  {
    super(messageKey, messageParameters);
  }
}
