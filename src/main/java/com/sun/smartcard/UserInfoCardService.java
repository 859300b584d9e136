/*
 * Forwards user-info and password requests for one card to a remote service as encoded strings.
 * Each method builds a Vector that starts with the card's client handle and card handle, followed
 * by that operation's arguments. It encodes the Vector with OCFEncoder, sends it through the
 * shared OCFClientSocket under "CardService" and "UserInfoCardService" plus the method name, then
 * decodes the reply with OCFDecoder. The setters and deleteUserInfo decode the reply but do not
 * use it. main runs a sample sequence: wait for a card, get this service, read an entry, write a
 * new one, read it back and delete it.
 */
package com.sun.smartcard;

import java.util.Vector;

public class UserInfoCardService {
    /**
     * One socket object is created with each instance, and every request from that instance goes
     * through it.
     */
    OCFClientSocket server = new com.sun.smartcard.OCFClientSocket();
    /**
     * Every request reads its two handles from this card, so the constructor must have set it
     * before any method runs.
     */
    Card card;

        
    public UserInfoCardService(Card crd) throws SmartcardException {
        card = crd;
    }
        
    public UserInfo getUserInfo (String user) throws SmartcardException {
        
        Vector vInput = new Vector();
    
        // Both handles always come first, client handle before card handle, ahead of the
        // operation's own arguments; each method here keeps this order.
        vInput.add(new Long(card.getClientHandle()));
        vInput.add(new Long(card.getCardHandle()));
        vInput.add(user);
        String strInput = OCFEncoder.encode(vInput);
        String strOutput = server.serverResponse("CardService",
                                                 "UserInfoCardService",
                                                 "getUserInfo", strInput);
        Vector vUserInfo = OCFDecoder.decode(strOutput);
        UserInfo userInfo = null;
        // A null decode or a reply with fewer than two elements gives null rather than an
        // exception; any elements after the second are ignored.
        if ((vUserInfo != null) && (vUserInfo.size() >= 2)) 
            userInfo = new UserInfo((String)vUserInfo.elementAt(0),
                                    (String)vUserInfo.elementAt(1));
    
        return userInfo;
    }

    public String getUserPassword (String name) throws SmartcardException
    {
        Vector vInput = new Vector();
        vInput.add(new Long(card.getClientHandle()));
        vInput.add(new Long(card.getCardHandle()));
        vInput.add(name);
        String strInput = OCFEncoder.encode(vInput);
        String strOutput = server.serverResponse("CardService",
                                                 "UserInfoCardService",
                                                 "getUserPassword",strInput);
        Vector vResult = OCFDecoder.decode(strOutput);
        // Only the second decoded element is returned, and the first is not read.
        return (String)vResult.elementAt(1);
    }
    
    public void setUserInfo(UserInfo userInfo) throws SmartcardException
    {
        Vector vInput = new Vector();
        vInput.add(new Long(card.getClientHandle()));
        vInput.add(new Long(card.getCardHandle()));
        // The entry is sent as its type and then its name, following the two handles.
        vInput.add(userInfo.getType());
        vInput.add(userInfo.getName());
        String strInput = OCFEncoder.encode(vInput);
        String strOutput = server.serverResponse("CardService",
                                                 "UserInfoCardService",
                                                 "setUserInfo",strInput);
        // The decoded reply is discarded; the call still reads and decodes the server's answer.
        OCFDecoder.decode(strOutput);
    
    } 
    public void setUserPassword(String userName, String passWord) throws SmartcardException
    {
        Vector vInput = new Vector();
        vInput.add(new Long(card.getClientHandle()));
        vInput.add(new Long(card.getCardHandle()));
        vInput.add(userName);
        vInput.add(passWord);
        String strInput = OCFEncoder.encode(vInput);
        String strOutput = server.serverResponse("CardService",
                                                 "UserInfoCardService",
                                                 "setUserPassword",strInput);
        OCFDecoder.decode(strOutput);
    } 
    public void deleteUserInfo(String name) throws SmartcardException
    {
        Vector vInput = new Vector();
        vInput.add(new Long(card.getClientHandle()));
        vInput.add(new Long(card.getCardHandle()));
        vInput.add(name);
        String strInput = OCFEncoder.encode(vInput);
        String strOutput = server.serverResponse("CardService",
                                                 "UserInfoCardService",
                                                 "deleteUserInfo",strInput);
        OCFDecoder.decode(strOutput);
     
    } 
    public static void main(String[] args) {
        Smartcard smartcard = null;
        try {
            smartcard = new Smartcard("client1");
            // Every selection criterion is passed as a default-constructed spec.
            Card crd = smartcard.waitForCardInserted(new CardSpec(),
                                                     new ReaderSpec(),
                                                     new AIDSpec(), 
                                                     new TimeoutSpec()); 

            System.out.println("Card inserted: " + crd);
            // The service is looked up by class name and cast, so the cast fails if another type
            // comes back.
            UserInfoCardService cserv = (UserInfoCardService)crd.
                                getCardService("com.sun.smartcard.UserInfoCardService");
            
            UserInfo uinfo = cserv.getUserInfo("AAA"); 
            System.out.println("User Info: ");
            System.out.println("\tType: " + uinfo.getType()); 
            System.out.println("\tUser: " + uinfo.getName()); 
            String pass = cserv.getUserPassword("AAA");
            System.out.println("User password = " + pass);
            // Creates the entry, then sets its password, and the calls below read both values
            // back.
            cserv.setUserInfo(new UserInfo("dtlogin","testuser"));
            cserv.setUserPassword("dtlogin","123test");
        
            uinfo = cserv.getUserInfo("dtlogin"); 
            System.out.println("User Info: ");
            System.out.println("\tType: " + uinfo.getType()); 
            System.out.println("\tUser: " + uinfo.getName()); 
            pass = cserv.getUserPassword("dtlogin");
            System.out.println("User dtlogin password = " + pass);
            // Removes the entry that was created above.
            cserv.deleteUserInfo("dtlogin");
                        
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        // Runs after both success and failure, but only if the Smartcard constructor itself
        // succeeded.
        if (smartcard != null) {
            smartcard.cleanup();
        }
    }
}
