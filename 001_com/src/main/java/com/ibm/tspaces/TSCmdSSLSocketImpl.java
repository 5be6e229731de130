package com.ibm.tspaces;

import com.ibm.tspaces.util.jsse.JsseUtil;
import com.ibm.tspaces.util.jsse.KeystoreDesc;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This object implements the communication interface for client/server communication 
 * using the SSL protocol.
 * 
 * The socket is obtained from an SSL socket factory. If the configuration tuple
 * names a keystore or truststore, the factory is built from an explicitly initialized
 * SSL context; otherwise the default SSL socket factory is used.
 */
public class TSCmdSSLSocketImpl extends TSCmdSocketImpl {

SSLSocketFactory socketFactory ;
SSLContext ctx;
SSLSocket socket;

TSCmdSSLSocketImpl(String tsServer_, Integer tsPort_, String userName_,String password_, String key_) throws TupleSpaceException
	{
		super(tsServer_,tsPort_,userName_,password_, key_);
		socketFactory = getSocketFactory();
	}

/**
 * The default implementation uses the default socket factory. If the configuration
 * tuple names a keystore or truststore file, this method will invoke
 * a utility method that sets up an SSL socket factory using the key and trust
 * information from the configuration tuple.
 * @return the SSL socket factory to create sockets with
 */
private SSLSocketFactory getSocketFactory() throws TupleSpaceException{
	SSLSocketFactory sf = null;
	Field f;
	KeystoreDesc keys= null;
	KeystoreDesc trust=null;
	
	ConfigTuple config = getConfiguration();
	if (config != null){	// we need to set up special "trust" behavior
		keys = getKeyInfo(config);
		trust = getTrustInfo(config);
		// Both descriptors are read from the same tuple; the default factory is kept only when
		// neither a keystore nor a truststore file is named.
		if (keys.getFile()== null && trust.getFile()==null)
			sf = (SSLSocketFactory)SSLSocketFactory.getDefault(); // neither keys nor trust: return default
		else{
			// construct SSL context 
			String protocol = null;
			// A missing "sslProtocol" field leaves the protocol null, and choosing a protocol is
			// then up to JsseUtil.initSslContext.
			f = config.getField("sslProtocol");
			if (f != null)
				protocol = (String)f.getValue();
			try {
				// Every checked failure from building the context is wrapped in a
				// TupleSpaceException with the cause attached, so the constructor fails instead of
				// falling back to the default factory.
				ctx = JsseUtil.initSslContext(protocol, keys, trust);
			} catch (KeyManagementException e) {
				throw new TupleSpaceException("SSL initialization error: "+e,e);
			} catch (CertificateException e) {
				throw new TupleSpaceException("SSL initialization error: "+e,e);
			} catch (KeyStoreException e) {
				throw new TupleSpaceException("SSL initialization error: "+e,e);
			} catch (NoSuchAlgorithmException e) {
				throw new TupleSpaceException("SSL initialization error: "+e,e);
			} catch (UnrecoverableKeyException e) {
				throw new TupleSpaceException("SSL initialization error: "+e,e);
			} catch (IOException e) {
				throw new TupleSpaceException("SSL initialization error: "+e,e);
			}
			// A null context is rejected here so the failure shows at construction and not later
			// as a NullPointerException inside obtainSocket.
			if (ctx == null)
				throw new TupleSpaceException("Explicit SSL initialization produced null context");
			sf = ctx.getSocketFactory();
		}
	}
	else{	// no config, use default
		sf = (SSLSocketFactory)SSLSocketFactory.getDefault();
	}
	
	return sf;
}

private KeystoreDesc getKeyInfo(ConfigTuple config) throws TupleSpaceException
{
	String protocol = null;
	Field f = config.getField("sslProtocol");
	if (f != null)
		protocol = (String)f.getValue();
	String keystoreType = null;
	f = config.getField("keyStoreType");
	if (f != null)
		keystoreType = (String)f.getValue();
	File keystoreFile = null;
	f = config.getField("keyStore");
	if (f != null){
		String filename = (String)f.getValue();
		if (filename != null)
			keystoreFile = new File(filename);
	}
	String keypswd = null;
	f = config.getField("keyStorePassword");
	if (f != null)
		keypswd = (String)f.getValue();
	String keymgrAlgo = null;
	f = config.getField("KeyManagerFactory.algorithm");
	if (f != null)
		keymgrAlgo = (String)f.getValue();
	
	// Fields absent from the configuration stay null in the descriptor; a null file is what makes
	// getSocketFactory ignore the key side.
	return new KeystoreDesc(keystoreFile,keypswd,keystoreType,keymgrAlgo);
}

private KeystoreDesc getTrustInfo(ConfigTuple config) throws TupleSpaceException
{
	String protocol = null;
	Field f = config.getField("sslProtocol");
	if (f != null)
		protocol = (String)f.getValue();
	String keystoreType = null;
	// The truststore type is read from "keyStoreType", the same field as the keystore; there is no
	// separate truststore type field.
	f = config.getField("keyStoreType");
	if (f != null)
		keystoreType = (String)f.getValue();
	File truststoreFile = null;
	f = config.getField("trustStore");
	if (f != null){
		String filename = (String)f.getValue();
		if (filename != null)
			truststoreFile = new File(filename);
	}
	String trustpswd = null;
	f = config.getField("trustStorePassword");
	if (f != null)
		trustpswd = (String)f.getValue();
	String trustmgrAlgo = null;
	f = config.getField("TrustManagerFactory.algorithm");
	if (f != null)
		trustmgrAlgo = (String)f.getValue();
	
	return new KeystoreDesc(truststoreFile,trustpswd,keystoreType,trustmgrAlgo);
}


/*
 * Returns the SSL session of the current socket, or null if there is none.
 */
protected SSLSession getSSLSession() {
	// Null until obtainSocket has run, so callers must accept a null session before the first
	// connection.
	if (socket == null) return null;
	try{
		// Any exception while fetching the session is reported as "no session" rather than passed
		// on.
		return socket.getSession();
	} catch (Exception e)
	{
		return null;
	}
}

/**
 * Obtains and returns a socket.
 * The socket is created by the socket factory set up in {@link #getSocketFactory()}.
 * @see com.ibm.tspaces.TSCmdImpl#obtainSocket(java.lang.String, int)
 */
protected Socket obtainSocket(String host_, int port_) throws UnknownHostException,IOException
	{
	   try{
	   	// The socket is remembered in a field so getSSLSession can reach the session of the most
	   	// recently created socket.
	   	socket = (SSLSocket)socketFactory.createSocket(host_,port_);
	   	SSLParameters sslParams = socket.getSSLParameters();
	   	sslParams.setEndpointIdentificationAlgorithm("HTTPS");
	   	socket.setSSLParameters(sslParams);
	   return socket;
	   }catch(IOException e)
	   {
	   	Debug.out(e);
	   	throw e;
	   }
	}

}
