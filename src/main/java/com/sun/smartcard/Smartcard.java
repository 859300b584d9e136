package com.sun.smartcard;

import com.sun.smartcard.util.GetEnv;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Smartcard is the base class for applications which utilize
 * Sun's OCF API.
 */


public class Smartcard  {

    private volatile boolean suspended = false;
    private volatile boolean terminated = false;
    private String clientName;
    private String xDisplay;
    private String filterKey;
    private float clientVersion;
    public static final String VERSION1 = "1.0";
    private OCFClientSocket server;
    private volatile long clientHandle;
    private boolean threadsRunning = false;
    protected Hashtable cardListeners = new Hashtable();

    /**
     * Set from the OCF_DEBUG system property
     */
    private static boolean debug = false;

    /**
     * Creates a client with default name and default version
     * @exception SmartcardException exception when creating Smartcard.
     */
      public Smartcard() throws SmartcardException {
        this("");
    }

    /**
     * Creates a client with specified name and default version
     * @exception SmartcardException exception when creating Smartcard.
     */
    public Smartcard(String name) throws SmartcardException {
        this(name, "1");
    }

    /**
     * Creates a client with specified name and version
     */
    public Smartcard(String name, String version) throws SmartcardException {

        // A null name becomes "default". The string is copied so later reads return this client's
        // own value.
        if (name == null)
            clientName = new String ("default");
        else
            clientName = new String (name);
        /**
         *  By default make version 1.0.
         *  Note that version 0 is an invalid version.
         */
        if (version == null || version.equals("null"))
            version = "1";

        // Version "0" is rejected before parsing. Other text Float cannot parse, such as "abc", is
        // rejected below. "1.0" parses to 1.0f.
        if (version.equals("0"))
            throw new SmartcardInvalidVersionException();
        else
        try {
            clientVersion = Float.parseFloat(version);
        }
        catch (NumberFormatException nfe) {
            throw new SmartcardInvalidVersionException();
        }

        xDisplay = GetEnv.getEnv("DISPLAY");
        
        // The first native call may fail if the "smartcard" library is not yet loaded. In that
        // case the library is loaded and the call is retried once. A second link failure
        // propagates.
        try {
            xDisplay = getParsedDisplay(xDisplay);
        } catch (UnsatisfiedLinkError ule) {
            System.loadLibrary("smartcard");
            xDisplay = getParsedDisplay(xDisplay);
        }

        // SCF_FILTER_KEY takes precedence. Without it, the parsed display is used, or ":0" when
        // DISPLAY is unset.
        filterKey = GetEnv.getEnv("SCF_FILTER_KEY"); 
        if (filterKey == null) 
            filterKey = (xDisplay != null)? xDisplay : ":0";

        // This field is static, so the newest Smartcard constructed decides debugOn() for every
        // instance.
        debug = Boolean.getBoolean("OCF_DEBUG");

        server = new OCFClientSocket();

        // Registration must run last, because it sends the name, version, display and filter key
        // set above.
        register();
    }

    /**
     * Parses the DISPLAY environment variable.
     * @param display the DISPLAY environment variable
     */
    private native String getParsedDisplay(String display);

    /**
     * Register the client
     */
    private void register() throws 
    		        SmartcardUnknownObjectException,
                        SmartcardException, 
                        SmartcardServerException  {

	Vector vect = new Vector();
	vect.add(clientName);
        vect.add(new Float(clientVersion));
        vect.add((xDisplay != null) ? xDisplay : "NULL");
        vect.add(filterKey);
	clientHandle = ((Long)getObject("register", vect)).longValue();
    }

    /**
     * Returns true if debugging is enabled
     */
    public static boolean debugOn() {
        return debug;
    }

    /**
     * Returns the name of the client
     */
    public String getClientName() {
	return new String(clientName);
    }

    /**
     * Returns the version of the client
     */
    public float getClientVersion() {
	return clientVersion;
    }

    /**
     * Add a CardListener to receive Smartcard events.
     * @param listener	adds a CardListener
     * @exception SmartcardException
     */
    public void addCardListener(CardListener listener)
      throws SmartcardException {
	// The listener is its own key, so adding the same listener twice keeps one entry.
	cardListeners.put(listener,listener);
	// The two event threads start only once per instance, however many listeners are added or
	// removed.
	synchronized(cardListeners) {
            if (!threadsRunning) {
                (new CardInsertedThread(this)).start();
                (new CardRemovedThread(this)).start();
		threadsRunning = true;
            }
        }
    }

    /**
     * Remove a CardListener.
     * @param listener	removes a CardListener
     * @exception SmartcardException
     */
    public void removeCardListener(CardListener listener)
      throws SmartcardException {
	cardListeners.remove(listener);
    }


    /**
     * Waits for a card to be inserted and returns it
     * @param cardSpec	card to listen for
     * @param readerSpec	reader to listen for
     * @param aidSpec	application identifier to listen for
     * @param tout	timeout spec flags and timeout period
     * @exception SmartcardException
     */
    public Card waitForCardInserted(CardSpec cardSpec,
                                    ReaderSpec readerSpec,
                                    AIDSpec aidSpec,
				    TimeoutSpec tout)
      throws SmartcardException {

	long cardHandle;
	Vector vect = new Vector();

	vect.add(new Long(clientHandle));
	vect.add(cardSpec.getCardName());
	vect.add(readerSpec.getReaderName());
	vect.add(aidSpec.getAID());
	vect.add(new Integer(tout.getFlags()));
	vect.add(new Integer(tout.getTimeout()));
		
	Vector objects;

	// Only the default spec (timeout 0, NO_BLOCK bit clear) goes through getSyncResponse, which
	// retries and honours suspend(). Any timeout, or flags with bit 1 set, makes a single request.
	if (tout.getTimeout() == 0 &&
	    (tout.getFlags() & TimeoutSpec.NO_BLOCK) == 0)
	    objects = getSyncResponse("waitForCardInserted", vect);
	else
	    objects = getResponse("waitForCardInserted", vect);

	// An empty reply is treated as an error, because element 0 must hold the card handle.
	if ((objects == null) || objects.size() == 0)
	    throw new SmartcardUnknownResultsException();

	cardHandle = ((Long)objects.elementAt(0)).longValue(); 
	return new Card(this, cardHandle);
    }
   

    /**
     * Waits until any card is inserted and returns it.
     */
    Card waitForAnyCardInserted() throws SmartcardException, InterruptedException {
	return waitForAnyCardEvent("waitForAnyCardInserted");
    }

    /**
     * Waits for the card with the given Card handle to be removed
     * @param card		card handle
     * @exception SmartcardException
     */
    public void waitForCardRemoved(Card card)
      throws SmartcardException {

	Vector vect = new Vector();

	vect.add(new Long(clientHandle));
	vect.add(new Long(card.getCardHandle()));

	getSyncResponse("waitForCardRemoved", vect);
    }

    /**
     * Waits until any card is removed and returns it
     */
    Card waitForAnyCardRemoved() throws SmartcardException, InterruptedException {
	return waitForAnyCardEvent("waitForAnyCardRemoved");
    }

    /**
     * Returns true if a card is present
     * @param cardSpec	card to be tested for
     * @param readerSpec	reader to be tested for
     * @exception SmartcardException
     */
    public boolean cardPresent(CardSpec cardSpec, ReaderSpec readerSpec)
      throws SmartcardException {
	  Vector vect = new Vector();

	vect.add(new Long(clientHandle));
	vect.add(cardSpec.getCardName());
	vect.add(readerSpec.getReaderName());
	
	boolean cardPresent = false;
	// Only SmartcardNoCardException means "absent". Any other server error propagates to the
	// caller.
	try {
	  getResponse("isCardPresent", vect);
	  cardPresent = true;
	} catch (SmartcardNoCardException ex) {
	  cardPresent = false;
	} 

	return cardPresent;
    }

    /**
     * Returns an Enumeration of Strings listing services available for the card application
     * @param appNameMask name and or the version
     * @exception SmartcardException
     */
    public Enumeration cardServices(String appNameMask)
      throws SmartcardException {

	Vector vect = new Vector();
	vect.add(appNameMask);

	Enumeration e = getElements("listCardServices", vect);
	if (e == null)
	    throw new SmartcardUnknownResultsException();

	return e;
    }


    /**
     * Returns an enumeration of card types configured
     * @exception SmartcardException
     */
    public Enumeration cardsConfigured() throws SmartcardException {
	return getElements("listCardsConfigured", null);
    }


    /**
     * Returns an enumeration of reader types configured
     * @exception SmartcardException
     */
    public Enumeration readersConfigured() throws SmartcardException {
	Vector vect = new Vector();
	
	vect.add(new Long(clientHandle));

	return getElements("listReadersConfigured", vect);
    }


    /**
     * Returns an enumeration of strings defining configured property names
     * @exception SmartcardException
     */
    public Enumeration properties() throws SmartcardException {
	return getElements("listProperties", null);
    }


    /**
     * Allows a particular smartcard property to be set.
     * @param key	property name
     * @param value	property value
     * @exception SmartcardException
     */
    public void setProperty(String key, String value)
      throws SmartcardException {
	Vector vect = new Vector();

	vect.add(key);
	vect.add(value);

	getResponse("setProperty", vect);
    }

    /**
     * Returns a property for the given property name
     * @param key	property name to be queried
     * @exception SmartcardException
     */
    public String getProperty(String key) throws SmartcardException {

	Vector vect = new Vector();
	vect.add(key);

	return (String) getObject("getProperty", vect);
    }


    /**
     * Allows a particular smartcard property to be deleted.
     * @param key	property name
     * @exception SmartcardException
     */
    public void deleteProperty(String key)
      throws SmartcardException {
	if (key == null)
	    throw new SmartcardParameterErrorException();

	Vector vect = new Vector();

	vect.add(key);

	getResponse("deleteProperty", vect);
    }



    /**
     * Returns a hardware support level of card or reader etc
     * @param type "reader", "all", etc
     * @param name	reader name, card name etc
     * @exception SmartcardException
     */
    public String getTerminalInfo(String type, String name)
      throws SmartcardException {
	Vector vect = new Vector();

	vect.add(new Long(clientHandle));
	vect.add(type);
	vect.add(name);

	return (String) getObject("getTerminalInfo", vect);
    }

    /**
     * Returns an enumeration of strings defining configured client property names
     * @exception SmartcardException
     */
    public Enumeration clientProperties() throws SmartcardException {
	Vector vect = new Vector();

	vect.add(new Long(clientHandle));

	return getElements("listClientProperties", vect);
    }

    /**
     * Allows a particular client property to be set.
     * @param key	property name
     * @param value	property value
     * @exception SmartcardException
     */
    public void setClientProperty(String key, String value)
      throws SmartcardException {
	Vector vect = new Vector();

	vect.add(new Long(clientHandle));
	vect.add(key);
	vect.add(value);

	getResponse("setClientProperty", vect);
    }

    public static String OCF_CLIENT_RAW_PROPERTY_PREFIX = "[raw].";

    /**
     * Returns a client property for the given property name, looked up
     * with OCF_CLIENT_RAW_PROPERTY_PREFIX prepended to it.
     *
     * @returns defaultValue if the property is not defined.
     * @param propName	property name
     * @param defaultValue  default property value
     * @exception SmartcardException if the property is not defined and defaultValue is null
     */
    public String getClientProperty(String propName, String defaultValue) 
        throws SmartcardException 
    {

        // The raw prefix is prepended: "foo" is looked up as "[raw].foo".
        String value = null;

        try {
            value = getClientProperty(OCF_CLIENT_RAW_PROPERTY_PREFIX + propName);
        } catch (SmartcardException e) {
            value = defaultValue;

            if (defaultValue == null) {
                throw new SmartcardException("Property : " + propName + " not defined" );
            }

        }

        return value;
    }


    /**
     * Returns a client property for the given property name
     * @param propName	property name to be queried
     * @exception SmartcardException
     */
    public String getClientProperty(String propName) 
        throws SmartcardException 
    {
	Vector vect = new Vector();

	vect.add(new Long(clientHandle));
        vect.add(propName);

	return (String) getObject("getClientProperty", vect);
    }


    /**
     * Allows a particular client property to be deleted.
     * @param key	property name
     * @exception SmartcardException
     */
    public void deleteClientProperty(String key)
      throws SmartcardException {
	Vector vect = new Vector();

	vect.add(new Long(clientHandle));
	vect.add(key);

	getResponse("deleteClientProperty", vect);
    }


    public Enumeration listClients()
            throws SmartcardException {
        return getElements("listClients", null);
    }

    /**
     * Returns client handle to be used internally as a key for the current
     * session. 
     * @return client handle.
     */
    protected long getClientHandle() {
        return clientHandle;
    }

    /**
     * Sends a message to ocfsc indicating that we want to deregister our client.
     */
    private void deregister() {
        Vector vect = new Vector();
        
        vect.add(new Long(clientHandle));            
        // Failures are printed, not thrown, so cleanup() and suspend() always complete.
        try {
            getResponse("deregister", vect);
        } catch (Exception e) {
	        e.printStackTrace();
        }
    }
    


    /**
     * Used by applications to cleanup the client's structures in OCFSC.
     */
    public void cleanup() {
        // The flag is set before deregistering, so blocked getSyncResponse calls see it and end
        // with SmartcardInvalidClientHandleException.
        synchronized(this) { terminated = true; }
		deregister();
    }

    /**
     * Sets a flag that makes pending waitForCardXXX calls wait until
     * resume() is called, and deregisters the client.
     */
    public void suspend() {
        // The flag is set before deregistering, so a blocked call returning afterwards loops and
        // waits instead of using the stale handle.
        synchronized(this) { suspended = true; }
        deregister();
    }

    /**
     * Registers the client again, clears the flag set by suspend()
     * and wakes the waiting waitForCardXXX calls.
     */
    public void resume()
        throws SmartcardException {

        // Registering first gives a new clientHandle before waiters wake. They copy that handle
        // into their requests.
        register();
        synchronized(this) {
            suspended = false;
            notifyAll();
        }
    }

    /**
     * Wait until some event occurs on any card.
     * @param eventName	name of blocking call to ocfsc
     */
    private Card waitForAnyCardEvent(String eventName) 
      throws SmartcardException, InterruptedException
    {
	long cardHandle;
	Vector vect = new Vector();

	vect.add(new Long(clientHandle));

	Vector response = getSyncResponse(eventName, vect);

        // A null decode yields null rather than an error. An empty reply throws.
        if (response == null) {
            return null;
        } else if (response.size() == 0) {
	        throw new SmartcardUnknownResultsException();
        }

	cardHandle = ((Long)response.elementAt(0)).longValue();
	return new Card(this, cardHandle);
    }


    /**
     * Returns an enumeration of elements found in Vector or null if input is null
     * @returns An enumeration of elements found in Vector or null if input is null
     * @param operation	ocfcs operation to send request to server
     * @param vect	list of command parameters
     * @exception SmartcardException
     */
    private Enumeration getElements(String operation, Vector vect)
      throws SmartcardException {

	Vector retVect = (Vector) getObject(operation, vect);
	return  ( retVect == null ) ? null : retVect.elements();
    }


    /**
     * Returns the first element of Vector
     * @returns first element of Vector
     * @param operation	ocfcs operation to send request to server
     * @param vect - list of command parameters
     * @exception SmartcardException
     */
    private Object getObject(String operation, Vector vect)
      throws SmartcardException {

	Vector objects = getResponse(operation, vect);

	// A null reply and an empty reply both give null, so callers cannot tell them apart.
	if ((objects == null) || objects.size() == 0)
	    return null;
	
	return objects.elementAt(0);
    }


    /**
     * Gets response from the server
     * @returns response from the server
     * @param operation		ocfcs operation to send request to server
     * @param vect	list of command parameters
     * @exception SmartcardException
     */
    Vector getResponse(String operation, Vector vect)
      throws SmartcardException {

	String encoded = null;

	// A null parameter list is sent as a null encoding, for operations without arguments.
	if (vect != null)
	    encoded = OCFEncoder.encode(vect);

        return OCFDecoder.decode(server.serverResponse("OCF", "OCFService",
                                                     operation, encoded));
    }

    /**
     * Gets synchronous response from the server.
     * @returns synchronous response from the server
     */
    Vector getSyncResponse(String operation, Vector vect)
      throws SmartcardException {

        String result;
        String encoded = OCFEncoder.encode(vect);

        // This loops until a decoded result or a thrown exception. Timeouts and non-Smartcard
        // exceptions are printed and the request is resent.
        while (true) {

            try {
                if (terminated)
                    throw new SmartcardInvalidClientHandleException();

                if (suspended) {

                    synchronized(this) {

                        while (suspended) {
                            System.out.println("Thread suspended...");
                            wait();
                        }

                        System.out.println("Thread resumed");

                    }

                    // After a resume the handle may have changed. Element 0 must be the client
                    // handle, and it is overwritten before re-encoding.
                    vect.setElementAt(new Long(clientHandle), 0);
                    encoded = OCFEncoder.encode(vect);
                }

                result = server.serverResponse("OCF","OCFService",operation, encoded);

                // After returning from potentially blocking call, check the flags.

                if (terminated)
                    throw new SmartcardInvalidClientHandleException();
                // A suspend that arrived during the blocking call discards the result. The loop
                // then waits for resume().
                if (suspended)
                    continue; // We were blocked by user. Force a new call.

                return OCFDecoder.decode(result);

            }

            catch(SmartcardTimeoutException te) {
                System.out.println(operation+" timeout occured");
            }
            catch(SmartcardInvalidCardHandleException se) {
                throw se;
            }
            catch(SmartcardInvalidClientHandleException se) {
                throw se;
            }
            catch(SmartcardException se) {
                se.printStackTrace();
                throw se;
            }
            catch(Exception e) {
                e.printStackTrace();
            }

        }
    }

	

    /*** Test routine ***/
    public static void main(String[] s) {
	try {
	    Smartcard client = new Smartcard("client1", Smartcard.VERSION1);
	    
	    /**** Test properties ****/
	    Enumeration testVector = client.cardsConfigured();
	    while ((testVector != null) && testVector.hasMoreElements())
		System.out.println("Card: " + (String) testVector.nextElement());

	    testVector = client.readersConfigured();
	    while ((testVector != null) && testVector.hasMoreElements())
		System.out.println("Reader: " + (String) testVector.nextElement());

            try {
                /* Test the getProperty call */
                testVector = client.properties();
                while ((testVector != null) && testVector.hasMoreElements()) {
                    String propKey = (String) testVector.nextElement();
                    String propValue = client.getProperty(propKey);
                    System.out.println("Server Property: " + propKey +
                                " Value: " + propValue);
                }
            } catch (Exception e) {
            }

            /* Test the Client Properties */
            testVector = client.clientProperties();
            while ((testVector != null) && testVector.hasMoreElements()) {
                String propKey = (String) testVector.nextElement();
                String propValue = client.getClientProperty(propKey);
                System.out.println("Client Property: " + propKey +
                                " Value: " + propValue);
            }

	    /**** Card tests ****/
	    client.cardPresent(new CardSpec(), new ReaderSpec());

	    Card card = client.waitForCardInserted(new CardSpec(),
                                new ReaderSpec(),new AIDSpec(), new TimeoutSpec());

	    System.out.println("Name of Card inserted: " + card.getCardType());
	    System.out.println("Name of Reader : " + card.getReaderName());
	    System.out.println("SlotID : " + card.getSlotID());

	    client.cardPresent(new CardSpec(), new ReaderSpec());

	    testVector = client.cardServices("CyberFlex");
	    while ((testVector != null) && testVector.hasMoreElements())
		System.out.println("CardService: " + (String) testVector.nextElement());

	    testVector = card.properties();
	    while ((testVector != null) && testVector.hasMoreElements())
		System.out.println("Card Property: " + (String) testVector.nextElement());

	    card = client.waitForAnyCardRemoved();
	    System.out.println("Card removed: " + card);
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Equality uses only the server-assigned client handle.
     */
    public boolean equals(Object test) {
        if (!(test instanceof Smartcard))
            return false;

        if (((Smartcard) test).clientHandle == clientHandle)
            return true;
        else return false;

    }

    public int hashCode() {
        return Long.hashCode(clientHandle);
    }
}
