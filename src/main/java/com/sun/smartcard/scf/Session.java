package com.sun.smartcard.scf;

import com.sun.smartcard.scf.spi.SessionProvider;
import com.sun.smartcard.scf.spi.SessionProviderFactory;
import com.sun.smartcard.util.GetEnv;

/**
* The <code>Session</code> class corresponds to a connection with one or
* more smart card readers (``devices''). Once an instance of
* <code>Session</code> is created, the application can retrieve multiple
* instances of {@link Terminal} instances that represent different smart
* card readers (terminals). Each individual <code>Terminal</code> can be
* used to access cards. 
*/
public class Session
{
    /**
     * This property enumerates the names
     * of the {@link Terminal}s that the current
     * session has access to. The corresponding
     * info object is a <code>String[]</code>
     * containing all the names. These names
     * can then be used to get a {@link Terminal}
     * object.
     */
    public static final String INFO_TERMINAL_NAMES = "terminalnames";

    /**
     * The maximum allowable timeout value, in
     * seconds.
     */
    static final int TIMEOUT_MAX = 2147483;

    /**
     * Used when the com.sun.smartcard.scf.sessionfactory system property is not set. The named
     * class must implement SessionProviderFactory and have an accessible no-argument constructor.
     */
    private static final String DEFAULT_FACTORY = "com.sun.smartcard.scfimpl.OCFSessionProviderFactory";

    /**
     * Gets a new <code>Session</code> instance. A
     * session provider factory is obtained from the
     * <code>com.sun.smartcard.scf.sessionfactory</code> system
     * property if <code>System.getProperty()</code>
     * for that key is non-<code>null</code>, else
     * it is obtained from the string constant
     * {@link #DEFAULT_FACTORY}.
     * @return a <code>Session</code> instance
     * @throws CommException
     * @throws InternalException
     */
    public static Session getSession()
    throws CommException, InternalException
    {
        // The factory is loaded once and kept in a static field. Later sessions reuse it, so
        // changing the property after the first call has no effect.
        if(factory == null) {
            String factoryName = System.getProperty("com.sun.smartcard.scf.sessionfactory");
            if(factoryName == null)
                factoryName = DEFAULT_FACTORY;
            // Load and instantiation failures are all reported as InternalException, carrying only
            // the original message.
            try {
                Class c = Class.forName(factoryName);
                factory = (SessionProviderFactory) c.newInstance();
            } catch(ClassNotFoundException e) {
                throw new InternalException(e.getMessage());
            } catch(InstantiationException e) {
                throw new InternalException(e.getMessage());
            } catch(IllegalAccessException e) {
                throw new InternalException(e.getMessage());
            }
        }
        // Every call builds a new session from a new provider. Sessions share only the factory.
        Session session = new Session();
        SessionProvider sp = factory.getSessionProvider();
        session.init(sp);
        // Activation comes last, so the session accepts calls only after its managers and info
        // object are built.
        session.activate();
        return session;
    }

    private static SessionProviderFactory factory = null;

    private final Logger logger;
    private boolean isActive = false;
    private TerminalManager terminalManager;
    private InternalTerminalManager internalTerminalManager;
    private SessionProvider sessionProvider;
    private SessionInfo sessionInfo = null;

    private Session()
    {
        logger = Logger.createLogger("Session");
    }

    private void init(SessionProvider sp)
    {
        isActive = false;
        sessionProvider = sp;
        internalTerminalManager = new InternalTerminalManager();
        internalTerminalManager.init(sessionProvider);
        internalTerminalManager.activate();
        terminalManager = new TerminalManager();
        terminalManager.init(internalTerminalManager);
        terminalManager.activate();
        sessionInfo = new SessionInfo();
        sessionInfo.init(sessionProvider);
    }

    void activate()
    {
        isActive = true;
    }

    /**
     * Closes this session. Releases all registered event listeners
     * and sends a <code>terminalClosed</code> event to any
     * remaining listeners.
     */
    public void close()
    {
        logger.log("close", "");
        // Closing twice is harmless; the second call returns here.
        if(isActive == false)
            return;
        isActive = false;
        // Terminals are closed before the layers they were built on, and the provider is closed
        // last.
        terminalManager.close();
        internalTerminalManager.close();
        sessionProvider.close();
    }

    /**
     * Gets a requested session property.
     * Note that the session only has a small number of supported
     * properties; see individual property definitions for the
     * info objects returned.
     * @param key the key for the requested session property
     * @return the session attribute object
     * @throws InvalidStateException if the session is not active
     * @throws CommException if unable to communicate with the reader
     * (card may have been physically removed)
     * @throws InternalException in case of unknown internal errors
     */
    public Object getInfo(String key)
    throws InvalidStateException, CommException, InternalException
    {
        verifyState();
        return sessionInfo.get(key);
    }

    /**
     * Returns a <code>Terminal</code> instance, corresponding to
     * a particular smart card reader.
     * @param terminalName the name of the <code>Terminal</code>
     * that is being requested
     * @return the terminal object corresponding to the given
     * name
     * @throws InvalidStateException if the session is not active
     * @throws CommException if unable to communicate with the reader
     * (card may have been physically removed)
     * @throws InternalException in case of unknown internal errors
     * @throws NoSuchTerminalException if no already initialized
     * terminal has the given name
     */
    public Terminal getTerminal(String terminalName)
    throws InvalidStateException, CommException, InternalException, NoSuchTerminalException
    {
        logger.log("getTerminal", "");
        verifyState();
        // A null name falls back to the SCF_DEFAULT_TERMINAL environment variable, and then to the
        // first name reported by the provider.
        if(terminalName == null) {
            terminalName = GetEnv.getEnv("SCF_DEFAULT_TERMINAL");
            if(terminalName == null) {
                String[] names = (String[]) getInfo(INFO_TERMINAL_NAMES);
                // No default can be picked when the provider reports no terminals.
                if(names.length == 0)
                    throw new NoSuchTerminalException("No terminals available.");
                terminalName = names[0];
            }
        }
        return terminalManager.getTerminal(terminalName);
    }

    /**
     * After close, every public call except close fails with InvalidStateException.
     */
    private void verifyState()
    throws InvalidStateException
    {
        if(isActive == false)
            throw new InvalidStateException();
    }
}
