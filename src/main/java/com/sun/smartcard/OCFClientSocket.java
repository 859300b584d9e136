package com.sun.smartcard;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * 
 * This class is the client side of the link into the OCF.
 *
 * It provides a simple mechinism to talk to OCF.
 *
 */
public class OCFClientSocket {

    protected static final int port = 8080;

    protected static final String hostFile = "/etc/smartcard/server_spec";

    protected static final String BEGIN_INDEX = "<body>";
    
    protected static final String END_INDEX = "</body>";
    
    /**
     * Construct an OCFClientSocket object 
     * 
     * The server is assumed to be on the local host.
     */
    protected OCFClientSocket() throws SmartcardServerException {
	destinationAddress = null;
	try {
	    destinationAddress = InetAddress.getLocalHost();
	}
	catch (UnknownHostException e) {
	    throw new SmartcardServerException(e.toString());
	}
    }

    
    /**
     * Format an HTTP request to be sent to the OCF.
     *
     * The URL is of the form /<drivercomponent>/<drivername>/<driverfunction>?<driverfunctionparams>
     * 
     */
    protected String serverResponse(String drComp, String drOp, String drFunc, String drParams)
	throws SmartcardServerException {
	
	String response = null;
	String message = null;

	String operation = new String ("/" + drComp + "/" + drOp + "/" + drFunc);
	
	
	/* string version.
	 * Send the data in the parameter list after the '?'
	 */
	
	String URL = operation + (drParams == null ? "?" : "?" + drParams);

        // HTTP/1.0 with a blank line ends the request, so the server closes the connection after
        // replying.
        String hscReq = new String("GET " + URL + " HTTP/1.0\n\n");
	
	if (Smartcard.debugOn())
	    System.out.println("\nURL: [" + hscReq + "]");

	try {
	    // Requests go through the native RPC path; httpOverSocket is not used in the code shown.
	    response = httpOverRPC(hscReq);
	}
	catch (SmartcardServerException e) {
	    throw new SmartcardServerException(e.toString());
	}

	/* Break apart response so we can get rid of headers */
	int beginData = response.indexOf(BEGIN_INDEX) + BEGIN_INDEX.length();
	int endData = response.indexOf(END_INDEX);

	message = response.substring(beginData, endData);

	if (Smartcard.debugOn())
	    System.out.println("Server Response:\n" + message);
	
	return message;
    }


    private void closeSocket(Socket socket) throws SmartcardServerException {
	try {
	    socket.close();
	} catch (IOException e) {
	    throw new SmartcardServerException(e.toString());
  	}
    }
    
    /* private routine that sends the request to the server over a plain socket */
    private String httpOverSocket (String hscReq) throws SmartcardServerException {
	
	Socket socket = null;
	InputStream is = null;
	OutputStream os = null;
	
	String response = null;
	
	try {
	    socket = new Socket(destinationAddress, OCFClientSocket.port);
	    
	    is = socket.getInputStream();
	    os = socket.getOutputStream();
	} catch (IOException e) {
	    throw new SmartcardServerException(e.toString());
	}
	
        try {
            os.write(hscReq.getBytes());
	} catch(IOException e) {
	    closeSocket(socket);
	    throw new SmartcardServerException(e.toString());
	}

	
	/* read until EOF detected, all data is treated as a String */
	byte rawdata[] = new byte[512];  /* RAW data */

	for (int i=0; i < rawdata.length; i++)
	    rawdata[i] = 0;
	
	try {
	    int count;
	    // Reads until the stream ends, because HTTP/1.0 marks the end of the reply by closing the
	    // socket.
	    while ((count = is.read(rawdata)) > 0) {
		// If nothing is read, response stays null and this method returns null.
		if (response == null)
		    response = new String(rawdata, 0, count);
		else
		    response =response.concat(new String(rawdata,0,count));

		 for (int i=0; i < rawdata.length; i++)
		     rawdata[i] = 0;
	    }
	
	} catch (IOException e) {
	    closeSocket(socket);
	    throw new SmartcardServerException(e.toString());
	}
	closeSocket(socket);

	return response;
    }

    public native String httpOverRPC (String jString_host, String jString_request) throws SmartcardServerException;

    /**
     * Double-checked load: loaded is a static but non-volatile field, and the lock is held on this
     * instance, not on the class.
     */
    private void loadSmartcardLibrary() throws SmartcardServerException {
	if (loaded) return;
	/* synch on library load by using the object */
	synchronized (this) {
	    if (loaded) return;
	    try {
		System.loadLibrary("smartcard");
	    } catch (UnsatisfiedLinkError e) {
		try {
		    // If the library is not on java.library.path, it falls back to a fixed absolute path.
		    System.load("/usr/lib/libsmartcard.so.1");
		} catch (UnsatisfiedLinkError ee) {
		throw new SmartcardServerException(ee.toString());
		}
	    }
	    loaded = true;
        }
    }

    private String httpOverRPC (String URL_request) throws SmartcardServerException {
	loadSmartcardLibrary();
	String host = destinationAddress.getHostName();
	// Passes the host name of the local address to the native call, not the InetAddress itself.
	return httpOverRPC(host, URL_request);
    }
    
    protected InetAddress destinationAddress = null;

    private static boolean loaded = false;
}
