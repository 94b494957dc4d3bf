/*
 * Keeps a list of tracked vehicles in step with a remote XML web service over HTTPS, and tells an
 * Android screen when to redraw. Run starts a loop on a Handler: each pass runs on a new worker
 * thread, logs in when sessionID is empty, and otherwise fetches status for the current car or, on
 * a periodic fleet pass, for every car, then posts parentRefreshMap and schedules the next pass.
 * Each request is built as a DOM document, serialized to a string and posted as text/xml. A
 * matching parse method reads the reply and writes into Cars, driverList, supplementaryIdGroupList
 * or the session fields. A Fault reply to the hash, device list, status or service definition
 * calls clears the session, so the next pass logs in again.
 */
package tell.easytrack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Instance state is shared between the thread that owns mHandler, which only schedules passes, and
 * the worker threads started by Refresh, which read and write Cars, the session fields and the two
 * maps. Each pass schedules its successor only when it finishes, so the loop started by Run has
 * one pass at a time; a direct call to the public update while a pass is still working can start a
 * second one.
 */
public class CarUniverse {
  /**
   * Vehicles from the last device list. parseDeviceList replaces entries by ID and drops vanished
   * ones, parseMultipleDeviceStatus updates entries in place, and every fleet pass sorts the list
   * by ShortName, so positions can change between passes.
   */
  public List<CarData> Cars = new ArrayList<CarData>();
  /**
   * Return codes of Login and LoginAndRefreshCar: any exception or an empty HTTP entity gives
   * LOGIN_NO_INTERNET; a reply that parses but lacks a complete session gives LOGIN_FAIL.
   */
  public static final int LOGIN_NO_INTERNET = 0;
  public static final int LOGIN_OK = 1;
  public static final int LOGIN_FAIL = 2;
  /**
   * Index into Cars, not a device ID. When it is not below Cars.size(), Refresh leaves id at 0,
   * and that pass fetches the whole fleet instead.
   */
  public int CurrentCar = 0;
  /**
   * Multiplied by 1000 when the next pass is scheduled, so the default 4 gives 4000 ms from the
   * end of one pass to the start of the next.
   */
  public int CurrentCarDownloadIntervalSec=4; // interwar pobierania danych aktualnego pojazdu, przy włączonej opcji całej floty - częstotliwość to AllCarDownloadIntervalMultiplier*CurrentCarDownloadIntervalSec sekund
  /**
   * Traced with the default 5: Refresh raises the counter to 1..5 on five passes that fetch the
   * current car; on the sixth pass it reaches 6, exceeds 5, resets to 0 and fetches the fleet. A
   * fleet pass therefore comes once every multiplier+1 passes.
   */
  public int AllCarDownloadIntervalMultiplier=5; 
  /**
   * Set to true only after a successful login has cleared Cars and run a fleet refresh;
   * RefreshAccount sets it back to false.
   */
  public Boolean CarListValid=false; //czy pobrano juz liste dostepnych pojazdow
  
  /**
   * Credentials read by LoginAndRefreshCar on every login. SetAccount replaces all three, and the
   * server address is trimmed only for the Authenticate call.
   */
  public String ServerAddress = Constants.MAP_SERVER;
  public String UserName = Constants.DEMO_USER_PASS;
  public String Password = Constants.DEMO_USER_PASS;
  /**
   * Pass counter for the fleet cycle, described at AllCarDownloadIntervalMultiplier; only Refresh
   * changes it.
   */
  private int AllCarDownloadIntervalMultiplierCNT=0;


  /**
   * Used only by prepareIconBitmap, to download device icons that are not on external storage.
   */
  private HttpTools http = new HttpTools();
  /**
   * An empty value means "not logged in": Refresh tests for it to decide whether to log in, and
   * RefreshAccount, ReLogin and every Fault handler reset it. Every request after Authenticate
   * sends it as SessionId.
   */
  private String sessionID = "";
  private String userLevel = "";
  /**
   * Sent as UserId in the driver list and supplementary group requests; it is set together with
   * sessionID and userLevel only when a login reply carries all three.
   */
  private String userID = "";
  /**
   * Last value from GetDeviceListHash. A different new value makes getDeviceListHash download the
   * full device list; only ReLogin clears it.
   */
  private String deviceListHash = "";

  
  public Context parentContext = null;
  /**
   * Handler on which the four callbacks below are posted; while it is null no callback is
   * delivered, and the loop still runs.
   */
  public Handler parentHandler = null;  
  /**
   * Each callback is removed before it is posted, so back-to-back passes leave at most one pending
   * copy. The three login callbacks are posted only while EnableRunning is true; parentRefreshMap
   * is posted after every pass regardless.
   */
  public Runnable parentNoInternetConnection=null;
  public Runnable parentConnectionInfo=null;
  public Runnable parentLoginFailed=null;
  public Runnable parentRefreshMap=null;  
	
	
  /**
   * Gates scheduling: update posts nothing while this is false, so after Stop a pass in progress
   * still finishes, but the update call at its end posts nothing.
   */
  public Boolean EnableRunning=false;
  /**
   * True when the login reply lists the extended identification role; it turns on the hourly
   * supplementary group download in RefreshCar.
   */
  private boolean isSupplementary=false;
  /**
   * Time in epoch milliseconds of the last supplementary group download attempt. It is reset to 0
   * on each successful login, so the first refresh after login always downloads.
   */
  public long lastSupplementaryTime = 0;
  private int refreshCount=0;
  public boolean isEnableLock = true;
  public String hugoDeviceStatusTimestamp = null;
  /**
   * Reset to false at the start of every Login and set only by parseServiceRequest, so a previous
   * account's value never outlives a new login attempt.
   */
  public boolean isAndroidAccess = false;

	/**
	 * The no-argument constructor binds this Handler to the Looper of the thread that creates
	 * CarUniverse. That thread must have a Looper, and it is the thread on which each Refresh
	 * begins before handing off to a worker.
	 */
	private Handler mHandler = new Handler();
	/**
	 * When true, request and response bodies are written to the debug log under Constants.LOG_TAG.
	 */
	private boolean isLogCommunication = false;

	/**
	 * One shared instance, so removeCallbacks in update and Stop can find and cancel the pending
	 * pass.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
	public void run() {
		Refresh();
	 }
	};

	/**
	 * Only stores the values; a running loop keeps its session until RefreshAccount or ReLogin
	 * clears it. Because the password is upper-cased here, passwords that differ only in letter
	 * case produce the same SHA-1 hash in Login. A null Pass throws before any field is changed.
	 */
	public void SetAccount(String Server,String User, String Pass)	  
	{
		ServerAddress=Server;
		UserName=User;
		Password=Pass.toUpperCase();
	};

	/**
	 * Forces a fresh login on the next pass and moves the selection back to the first car.
	 * deviceListHash is kept, so if the server reports the same hash after that login, the device
	 * list is not downloaded again.
	 */
	public void RefreshAccount()	  
	{
		sessionID = "";
		CarListValid=false;
		CurrentCar=0;
	};

	/**
	 * Forces a fresh login on the next pass and, by clearing the hash, also a full device list
	 * download after it. The Fault handlers call it as well, from the worker thread.
	 */
	public void ReLogin()	  
	{
		sessionID = "";
		deviceListHash="";
	};

	/**
	 * Starts the loop only when it is not already running, so repeated calls do not stack passes.
	 * isReLogin clears the session and hash first. The first pass starts after 100 ms.
	 */
	public void Run(boolean isReLogin)
	{
		if(EnableRunning==false)
		{
			if(isReLogin) ReLogin();
			EnableRunning = true;
			update(100);
		};
	};	

	/**
	 * Cancels any pending pass before posting, so at most one mUpdateTimeTask waits in mHandler.
	 * delay is in milliseconds. The call has no effect once Stop has cleared EnableRunning.
	 */
	public void update(long delay)
	{
		if (EnableRunning)
		{
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.postDelayed(mUpdateTimeTask, delay);
		};
	};

	/**
	 * Clears the flag before removing the pending pass. A worker already running still completes
	 * its requests and may still post parentRefreshMap.
	 */
	public void Stop()
	{
		EnableRunning=false;
		mHandler.removeCallbacks(mUpdateTimeTask);
	};

	/**
	 * Runs one polling pass. The network work is on a new thread because it blocks; mHandler only
	 * starts it. At the end of the pass the thread schedules the next one. Without a session the
	 * pass is a login: LoginAndRefreshCar already does a fleet refresh, so RefreshCar is not
	 * called again. With a session it fetches id, which is 0 for the fleet.
	 */
	private void Refresh()
	{
		new Thread(new Runnable() {
			public void run() {
				try
				{
					int loginResult;
					int id=0;
						
					// refreshCount only counts passes; the second counter drives the fleet cycle.
					refreshCount++;
					AllCarDownloadIntervalMultiplierCNT++;
					// With the default multiplier 5, this branch is taken when the counter reaches
					// 6; id stays 0, which RefreshCar reads as "all devices".
					if(AllCarDownloadIntervalMultiplierCNT>AllCarDownloadIntervalMultiplier)
					{
						// co AllCarDownloadIntervalMultiplier cykli pobierz dane całej floty (id=0)
						AllCarDownloadIntervalMultiplierCNT=0;
					}
					else
					{
						// Bounds check: an empty Cars list, or an index left over from a longer
						// list, also falls through to a fleet fetch.
						if(CurrentCar<Cars.size())
						{
							id=Cars.get(CurrentCar).ID;
						};
					};	
					// The same test as isEmpty; sessionID is never null here because every code
					// path assigns a String to it.
					if (sessionID.equalsIgnoreCase(""))
					{
						//najpierw wykonaj logowanie
						loginResult=LoginAndRefreshCar();
						// Maps each login result to its callback: no connection, success and
						// rejected credentials. A pass that logged in does not also fetch id,
						// because the fleet refresh already ran inside LoginAndRefreshCar.
						if (loginResult==LOGIN_NO_INTERNET)
						{
							if (parentHandler!=null)	
								if (parentNoInternetConnection!=null)	
									if (EnableRunning)
									{
										// Removing first keeps a single pending copy if the UI
										// thread has not yet run the previous one.
										parentHandler.removeCallbacks(parentNoInternetConnection);
										parentHandler.post(parentNoInternetConnection);										
									};	
						}
						else
						{
							if (loginResult==LOGIN_OK)
							{
								if (parentHandler!=null)	
									if (parentConnectionInfo!=null)	
										if (EnableRunning)
										{
											parentHandler.removeCallbacks(parentConnectionInfo);
											parentHandler.post(parentConnectionInfo);											
										};	
							}
							else
							{
								if (loginResult==LOGIN_FAIL)
								{
									if (parentHandler!=null)	
										if (parentLoginFailed!=null)	
											if (EnableRunning)
											{
												parentHandler.removeCallbacks(parentLoginFailed);
												parentHandler.post(parentLoginFailed);											
											};	
								};	
							};
						};
					}
					else
					{;
						//zalogowano, odpytac urządzenia
						RefreshCar(id);
					};		

					// Posted after both login passes and data passes, including failed ones, so
					// the map redraws from whatever Cars holds now.
					if (parentHandler!=null)	
						if (parentRefreshMap!=null)	
						{
							parentHandler.removeCallbacks(parentRefreshMap);
							parentHandler.post(parentRefreshMap);
						};	
				}
				catch (Exception e)
				{
					
				};	
				// Kept in its own try, after the first one, so the next pass is scheduled even
				// when the work above threw; the first catch swallows every exception from the
				// pass.
				try
				{
					update(CurrentCarDownloadIntervalSec*1000); //wykum. odpyt po zadanym interwale
				}
				catch (Exception e)
				{
				
				};	
		   }
		}).start();
	};

	private String prepareServerUri(String Server, String Action) {
		return "https://" + Server + ":14242/EasyDataService.svc/api/v1/" + Action;
	}
	
	/**
	 * Same layout as prepareServerUri but under api/v2; only getSupplementaryIdGroups uses it.
	 */
	private String prepareServerUriV2(String Server, String Action) {
		return "https://" + Server + ":14242/EasyDataService.svc/api/v2/" + Action;
	}

	/**
	 * Hashes the UTF-8 bytes of the password with SHA-1 and returns the 20-byte digest as 40
	 * upper-case hex characters. Any exception is swallowed and null is returned.
	 */
	private String passwordToSha1Hash(String Password) {
        String sha1Hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = Password.getBytes("UTF-8");
            digest.update(bytes, 0, bytes.length);            
            bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // For a byte argument %02X prints the unsigned value, so a byte of -1 becomes FF
                // and 0x0A becomes 0A, always two digits.
                sb.append(String.format("%02X", b));
            }
            sha1Hash = sb.toString();
        }
        catch (Exception e) {
        }
        return sha1Hash;
    }
	
    /**
     * Serializes an AuthenticationRequest whose root is in the service's types namespace. Its
     * three children, PasswordHash, UserAgent and UserName, are added in that order without a
     * namespace. passwordHash is already the hex SHA-1 from passwordToSha1Hash; the password
     * itself is never sent.
     */
    private String buildAuthenticateXmlString(String accountName, String passwordHash) throws ParserConfigurationException, TransformerException {
        String userAgent="ObuCheck";
        
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = null;
            docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        Element requestElement = doc.createElementNS("http://EasyDataService/Types/v1", "AuthenticationRequest");            
        doc.appendChild(requestElement);
        Element passwordHashElement = doc.createElement("PasswordHash");
        passwordHashElement.setTextContent(passwordHash);
        requestElement.appendChild(passwordHashElement);
        Element userAgentElement = doc.createElement("UserAgent");
        userAgentElement.setTextContent(userAgent);
        requestElement.appendChild(userAgentElement);
        Element usernameElement = doc.createElement("UserName");
        usernameElement.setTextContent(accountName);
        requestElement.appendChild(usernameElement);            

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StringWriter stringWriter = new StringWriter();
        StreamResult streamResult = new StreamResult(stringWriter);
        transformer.transform(source, streamResult);
        return stringWriter.getBuffer().toString();
    }
	
    /**
     * Parses the Authenticate reply. It returns true and stores the session only when SessionId,
     * UserLevel and UserId are all present; a Fault root or any other root returns false. Parse
     * errors and empty value elements throw to Login, which then reports LOGIN_NO_INTERNET rather
     * than LOGIN_FAIL.
     */
    private boolean parseAuthenticationInfo(String response) throws ParserConfigurationException, SAXException, IOException 
    {
        boolean res = false;            
        String sessionId = null;
        String userLevel = null;
        String userId = null;
        boolean isSupplementary = false;
        
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        try {
            // Where the parser supports this feature, a reply containing a DOCTYPE makes parse
            // throw; a parser without the feature skips this step and parses normally.
            docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // parser nie obsługuje tej opcji
        }
        DocumentBuilder docBuilder = null;
        docBuilder = docFactory.newDocumentBuilder();
        Document doc = null;
        InputSource is = new InputSource(new StringReader(response));
        doc = docBuilder.parse(is);
        // The document's first child is taken as the root element, which is how this and every
        // other parse method here find the reply type.
        Node root = doc.getFirstChild();
        if (root.getNodeName().equals("Fault")) {
            // otrzymalismy bład protokołu - logowanie niepoprawne
        } 
        else {
            if (root.getNodeName().equals("AuthenticationResponse")) {
                NodeList nodes = root.getChildNodes();
                for(int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    String nodeName = node.getNodeName();
                    if (nodeName.equals("SessionId")) {                        
                        // Read from the element's first child. An empty SessionId, UserLevel or
                        // UserId element has none, so this throws and the login ends as
                        // LOGIN_NO_INTERNET.
                        sessionId = node.getFirstChild().getNodeValue();
                    }
                    else if (nodeName.equals("UserLevel")) {
                        userLevel = node.getFirstChild().getNodeValue();
                    }
                    else if (nodeName.equals("UserId")) {
                        userId = node.getFirstChild().getNodeValue();
                    }
                    else if(nodeName.equals("UserRoles")) {
                        // Scans each role element's text. If any role equals the extended
                        // identification role, the user counts as supplementary; role elements
                        // without text are skipped. node is reused here, and the outer loop
                        // reloads it each time.
                        NodeList ruleNodes = node.getChildNodes();
                        for(int j = 0; j < ruleNodes.getLength(); j++) {
                            node = ruleNodes.item(j);
                            if( node != null )
                                node = node.getFirstChild();
                            if( node != null ) {
                                String nodeValue = node.getNodeValue();
                                if( nodeValue != null ) {
                                    if( nodeValue.equals("WebInterface.ExtendedIdentification") ) {
                                        isSupplementary = true;
                                    }
                                }
                            }
                        }
                    }
                }
                // All session fields change together only on success, so a failed parse leaves the
                // previous session values as they were.
                if( sessionId != null && userLevel != null && userId != null ) {
                    this.sessionID = sessionId;
                    this.userLevel = userLevel;
                    this.userID = userId;
                    this.isSupplementary = isSupplementary;
                    lastSupplementaryTime = 0;
                    res = true;
                }
            }                
        }          
        return res;
    }
    
    
	//****************************************************************************************
	//logowanie
	//****************************************************************************************
                   
    
    /**
     * 
     * @param Server Adres serwera
     * @param User Nazwa użytkownika
     * @param Pass Hasło użytkownika
     * @param isPermanent Nie używane
     * @return 0- brak połączenia z internetem lub inny błąd połączenia z usługą, 1- poprawnie zalogowano, 2- logowanie niepoprawne
     */
    public int Login(String Server,String User, String Pass, boolean isPermanent) 
    {
        // Returns LOGIN_NO_INTERNET unless a reply body arrives and is parsed; isPermanent is not
        // read. Server is used only for Authenticate: getServiceRequest and every later request
        // read the ServerAddress field.
        int Result = LOGIN_NO_INTERNET;
        
        // Cleared before the request so a flag from an earlier account does not survive a failed
        // or rejected login.
        this.isAndroidAccess = false;
        
        try
        {				
            String uri = prepareServerUri(Server, "Authenticate");
            // Only the SHA-1 hex of Pass goes into the request, so Pass must already be in the
            // form the server hashed; SetAccount upper-cases it.
            String content = buildAuthenticateXmlString(User, passwordToSha1Hash(Pass));
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(uri);
            StringEntity postEntity = new StringEntity(content, "UTF-8");
            postEntity.setContentType("text/xml");            
            post.setEntity(postEntity);
            HttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity(); 
            // A response with no entity leaves Result at LOGIN_NO_INTERNET.
            if(entity != null) 
            {
                String responseBody = EntityUtils.toString(entity);
                if (isLogCommunication) Log.d(Constants.LOG_TAG, responseBody);
                if( parseAuthenticationInfo(responseBody) ) 
                {
                    // Service definitions are fetched with the new session before LOGIN_OK is
                    // returned. Their failure is only logged and does not change the result.
                    getServiceRequest( );
                    Result = LOGIN_OK;
                }
                else Result = LOGIN_FAIL;
            }
          }
          catch (Exception e) 
          {
  		    // Every failure lands here: an unreachable host, a TLS or HTTP error, malformed XML or
  		    // an empty value element. All of them give LOGIN_NO_INTERNET.
  		    Log.e(Constants.LOG_TAG, e.toString());
            }		
        return Result;
    }    

	/**
     * 
     * @return 0- brak połączenia z internetem lub inny błąd połączenia z usługą, 1- poprawnie zalogowano, 2- logowanie niepoprawne
     */
    private int LoginAndRefreshCar()
    {
        // Logs in with the stored account, trimming the server address. On success it rebuilds the
        // car list from scratch before the loop resumes. Refresh maps the returned code to a
        // callback.
        int res=Login(ServerAddress.trim(),UserName,Password, true);
        if (res == LOGIN_OK) 
            {
                // Cleared so no car from an earlier account survives. The fleet refresh that
                // follows fills the list again only if getDeviceListHash reports a changed hash.
                Cars.clear();
                RefreshCar(0);
                CarListValid=true;
            }
        return res;
    }
    
    /**
     * Encrypts a 16-byte block built from the user name with AES, keyed by the first 16 bytes of
     * data, and returns the first cipher block as 32 hex characters. It returns an empty string if
     * the cipher step throws.
     */
    private String AesEncodeUserName(String UserName, byte[] data)
    {
        String res="";
        byte[] keycopy = new byte[16];
        byte[] aes;
        StringBuilder sb = new StringBuilder();
        byte[] aesResult;
        int i;

        // The block is "[", the upper-cased name, NUL padding and "]". For "ABC" that is 1 + 3 +
        // 11 + 1 = 16 characters. A name of 14 characters or more gets no padding, so the block is
        // then longer than 16.
        sb.append("[");
        sb.append(UserName.toUpperCase());
        //uzaduje do 16, wypełniam 0x00
        for(i = 0; i < 14-UserName.length(); i++) 
        {
            sb.append((char)0x00);
        }
        sb.append("]");            
        // Converted with the platform default charset, so a name with non-ASCII letters can give
        // more bytes than characters.
        aes = sb.toString().getBytes();
        // data must hold at least 16 bytes. A shorter array makes arraycopy throw outside the try,
        // so the exception reaches the caller instead of returning an empty string.
        System.arraycopy(data, 0, keycopy, 0, 16);

        try 
        {
            SecretKeySpec skeySpec = new SecretKeySpec(keycopy, "AES");
            // PKCS7 padding on a 16-byte input adds a full padding block, so doFinal returns 32
            // bytes; only the first 16 are encoded below.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);                
            aesResult = cipher.doFinal(aes);
        } 
        catch (Exception e) 
        {
            return res;            
        }

        sb = new StringBuilder();
        for(i = 0; i < 16; i++) 
        {
            // 0xff & (0x100 + b) gives the unsigned byte value. For b = -2 that is 254, printed as
            // FE.
            sb.append(String.format("%02X", 0xff & (0x100 + aesResult[i])));
        }
        res = sb.toString();
        return res;
    }
    
    /**
     * The mirror of AesEncodeUserName: the upper-cased password, padded with NUL to 16 characters,
     * is the AES key, and the first 16 bytes of data are the plaintext. It returns the first
     * cipher block as 32 hex characters, or an empty string if the cipher step throws.
     */
    private String AesEncodePass(String pass, byte[] data)
    {
        String res="";
        byte[] keycopy;
        byte[] aes;
        StringBuilder sb = new StringBuilder();
        byte[] aesResult;
        int i;

        sb.append(pass.toUpperCase());
        // Padding applies only to passwords shorter than 16. A longer password gives a longer key,
        // and AES accepts only 16, 24 or 32 key bytes; any other length throws in init, and the
        // method returns an empty string.
        if(sb.length() < 16) 
        {
            // uzupełniam serię do 16 bajtów
            int n = 16-sb.length();
            for(i = 0; i < n; i++) 
            {
                sb.append((char)0x00);
            }
        }            
        keycopy = sb.toString().getBytes();
        aes = new byte[16];            
        // As in AesEncodeUserName, data shorter than 16 bytes throws here, before the try.
        System.arraycopy(data, 0, aes, 0, 16);
        try 
        {
            SecretKeySpec skeySpec = new SecretKeySpec(keycopy, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);                
            aesResult = cipher.doFinal(aes);
        } catch (Exception e) {            
            return res;            
        }

        sb = new StringBuilder();
        for(i = 0; i < 16; i++) {
            sb.append(String.format("%02X", 0xff & (0x100 + aesResult[i])));
        }
        res = sb.toString();
        return res;
    }


	
    /**
     * Serializes a GetDeviceListRequest with the session and the list of device properties to
     * return. getDeviceListHash sends the same body to GetDeviceListHash.
     */
    private String buildGetDeviceListXmlString(String sessionId) throws ParserConfigurationException, TransformerException {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        Element requestElement = doc.createElementNS("http://EasyDataService/Types/v1", "GetDeviceListRequest");
        doc.appendChild(requestElement);
        Element sessionIdElement = doc.createElement("SessionId");
        sessionIdElement.setTextContent(sessionId);
        requestElement.appendChild(sessionIdElement);

        // These six names are exactly the property names parseDeviceList reads back. A property
        // dropped here arrives as null or its default on every CarData.
        Element arrayElement1 = doc.createElementNS("http://schemas.microsoft.com/2003/10/Serialization/Arrays", "arr:string");
        arrayElement1.setTextContent("ShortName");
        Element arrayElement2 = doc.createElementNS("http://schemas.microsoft.com/2003/10/Serialization/Arrays", "arr:string");
        arrayElement2.setTextContent("HuGoLicencePlateNumber");
        Element arrayElement3 = doc.createElementNS("http://schemas.microsoft.com/2003/10/Serialization/Arrays", "arr:string");
        arrayElement3.setTextContent("IsRegisteredOnHuGo");
        Element arrayElement4 = doc.createElementNS("http://schemas.microsoft.com/2003/10/Serialization/Arrays", "arr:string");
        arrayElement4.setTextContent("HuGoBalance");        
        Element arrayElement5 = doc.createElementNS("http://schemas.microsoft.com/2003/10/Serialization/Arrays", "arr:string");
        arrayElement5.setTextContent("Icon");
        Element arrayElement6 = doc.createElementNS("http://schemas.microsoft.com/2003/10/Serialization/Arrays", "arr:string");
        arrayElement6.setTextContent("LongName");
        
        Element propertiesElement = doc.createElement("Properties");
        propertiesElement.appendChild(arrayElement1);
        propertiesElement.appendChild(arrayElement2);
        propertiesElement.appendChild(arrayElement3);
        propertiesElement.appendChild(arrayElement4);
        propertiesElement.appendChild(arrayElement5);
        propertiesElement.appendChild(arrayElement6);
        requestElement.appendChild(propertiesElement);

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StringWriter stringWriter = new StringWriter();
        StreamResult streamResult = new StreamResult(stringWriter);
        transformer.transform(source, streamResult);
        return stringWriter.getBuffer().toString();
    }

    /**
     * Serializes a ServiceRequest that carries only the session; getServiceRequest posts it to
     * GetServiceDefinitions.
     */
    private String buildServiceRequestXmlString(String sessionId) throws ParserConfigurationException, TransformerException 
    {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = null;
        docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        Element requestElement = doc.createElementNS("http://EasyDataService/Types/v1", "ServiceRequest");
        doc.appendChild(requestElement);
        Element sessionIdElement = doc.createElement("SessionId");
        sessionIdElement.setTextContent(sessionId);
        requestElement.appendChild(sessionIdElement);

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StringWriter stringWriter = new StringWriter();
        StreamResult streamResult = new StreamResult(stringWriter);
        transformer.transform(source, streamResult);
        return stringWriter.getBuffer().toString();
    }
	
    /**
     * Returns the hash text of a base64Binary root, or an empty string for any other root. On a
     * Fault it also calls ReLogin, which clears the stored hash to an empty string; the returned
     * empty string then equals it, so no device list download follows. An empty base64Binary
     * element throws.
     */
    private String parseDeviceListHash(String response) throws ParserConfigurationException, SAXException, IOException 
    {
        String res = "";
        DocumentBuilderFactory docFactory = null;
        DocumentBuilder docBuilder = null;
        Document doc = null;
        docFactory = DocumentBuilderFactory.newInstance();
        try {
            docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // parser nie obsługuje tej opcji
        }
        docBuilder = docFactory.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(response));
        doc = docBuilder.parse(is);
        Node root = doc.getFirstChild();
        if (root.getNodeName().equals("Fault")) {
            // otrzymalismy bład protokołu - potrzebne ponowne zalogowanie
            ReLogin();            
        } 
        else {
            if (root.getNodeName().equals("base64Binary")) 
            {
                res = root.getFirstChild().getNodeValue();
            }                
        }          
        return res;
    }    
	

    /**
     * Walks ServiceDefinition, then ServiceElements, then DynamicProperty, and reads Name and
     * Value pairs. Only the Android-Access property is used, and it sets isAndroidAccess. A Fault
     * clears the session through ReLogin.
     */
    private void  parseServiceRequest(String response) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory docFactory = null;
        DocumentBuilder docBuilder = null;
        Document doc = null;
        docFactory = DocumentBuilderFactory.newInstance();
        try {
            docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // parser nie obsługuje tej opcji
        }
        docBuilder = docFactory.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(response));
        doc = docBuilder.parse(is);
        Node root = doc.getFirstChild();
        if (root.getNodeName().equals("Fault")) {
            // otrzymalismy bład protokołu - potrzebne ponowne zalogowanie
            ReLogin();            
        } 
        else {
            if (root.getNodeName().equals("ArrayOfServiceDefinition")) 
            {               
                NodeList deviceNodes = root.getChildNodes();
                for(int i = 0; i < deviceNodes.getLength(); i++) {
                    Node deviceNode = deviceNodes.item(i);
                    if (deviceNode.getNodeName().equals("ServiceDefinition")) {                        
                        NodeList nodes = deviceNode.getChildNodes();
                        for(int j = 0; j < nodes.getLength(); j++) {
                            Node node = nodes.item(j);
                            if (node.getNodeName().equals("ServiceElements")) {
                                NodeList propNodes = node.getChildNodes();
                                for(int k = 0; k < propNodes.getLength(); k++) {
                                    Node propNode = propNodes.item(k);
                                    if (propNode.getNodeName().equals("DynamicProperty")) {                                        
                                        String propName = null;
                                        NodeList dynPropNodes = propNode.getChildNodes();
                                        for(int l = 0; l < dynPropNodes.getLength(); l++) {
                                            Node dynPropNode = dynPropNodes.item(l);
                                            if (dynPropNode.getNodeName().equals("Name")) {
                                                // An empty Name or Value element has no first child,
                                                // so this throws. getServiceRequest catches the
                                                // exception and stops parsing, keeping whatever was
                                                // set so far.
                                                propName = dynPropNode.getFirstChild().getNodeValue();
                                            }
                                            else if (dynPropNode.getNodeName().equals("Value")) {
                                                String propValue = dynPropNode.getFirstChild().getNodeValue();
                                                // Name must come before Value inside a
                                                // DynamicProperty; a Value met with no preceding
                                                // Name is ignored.
                                                if( propName != null ) {
                                                    if( propName.equals("Android-Access") ) {
                                                        // Boolean.valueOf gives true only for the text
                                                        // "true" in any letter case; anything else gives
                                                        // false.
                                                        isAndroidAccess = Boolean.valueOf(propValue);
                                                    }
                                                }
                                            }
                                        }                                            
                                    }
                                }
                            }
                        }
                    }                        
                }
            }                
        }          
    }

    /**
     * Fetches service definitions for the current session and hands the reply to
     * parseServiceRequest. Errors are only logged, so Login still succeeds without them and
     * isAndroidAccess stays false.
     */
    private void  getServiceRequest( ) {
        try
        { 
            String uri = prepareServerUri(ServerAddress, "GetServiceDefinitions");
            String content = buildServiceRequestXmlString(sessionID);
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(uri);
            StringEntity postEntity = new StringEntity(content, "UTF-8");
            postEntity.setContentType("text/xml");            
            post.setEntity(postEntity);
            HttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity(); 
            if(entity != null) 
            {
                String responseBody = EntityUtils.toString(entity);
                if (isLogCommunication) Log.d(Constants.LOG_TAG, responseBody);
                parseServiceRequest(responseBody);    
            }
        }
        catch (Exception e) {
                 Log.e(Constants.LOG_TAG, e.toString());
        }    
    }
    
    /**
     * Rebuilds Cars from an ArrayOfDevice reply. Each Device with an Id becomes a fresh CarData
     * that replaces the entry with the same ID, and entries not named in the reply are then
     * removed. A Fault calls ReLogin, and any other root leaves Cars untouched.
     */
    private void parseDeviceList(String response) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory docFactory = null;
        DocumentBuilder docBuilder = null;
        Document doc = null;
        docFactory = DocumentBuilderFactory.newInstance();
        try {
            docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // parser nie obsługuje tej opcji
        }
        docBuilder = docFactory.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(response));
        doc = docBuilder.parse(is);
        Node root = doc.getFirstChild();
        if (root.getNodeName().equals("Fault")) {
            // otrzymalismy bład protokołu - potrzebne ponowne zalogowanie
            ReLogin();            
        } 
        else {
            if (root.getNodeName().equals("ArrayOfDevice")) 
            {               
                NodeList deviceNodes = root.getChildNodes();
                CarData di = null;
                // Collects the cars created in this pass, so retainAll can drop those the server
                // no longer lists.
                List<CarData> listed = new ArrayList<CarData>();
                for(int i = 0; i < deviceNodes.getLength(); i++) {
                    Node deviceNode = deviceNodes.item(i);
                    if (deviceNode.getNodeName().equals("Device")) {
                        Integer id = null;                
                        String shortName = null;
                        String longName = null;
                        String huGoLicencePlateNumber = null;
                        boolean isRegisteredOnHuGo = false;
                        int huGoBalanceStatus = CarData.BALANCE_UNDEFINED;
                        String iconName = null;
                        NodeList nodes = deviceNode.getChildNodes();
                        for(int j = 0; j < nodes.getLength(); j++) {
                            Node node = nodes.item(j);
                            if (node.getNodeName().equals("Id")) {                                
                                // A non-numeric Id throws and aborts the whole parse. Devices
                                // already replaced earlier in the reply stay in Cars, and the
                                // pruning step is never reached.
                                id = Integer.valueOf(node.getFirstChild().getNodeValue());
                            }
                            else if (node.getNodeName().equals("Properties")) {                                
                                NodeList propNodes = node.getChildNodes();
                                for(int k = 0; k < propNodes.getLength(); k++) {
                                    Node propNode = propNodes.item(k);
                                    if (propNode.getNodeName().equals("DynamicProperty")) {                                        
                                        String propName = null;
                                        NodeList dynPropNodes = propNode.getChildNodes();
                                        for(int l = 0; l < dynPropNodes.getLength(); l++) {
                                            Node dynPropNode = dynPropNodes.item(l);
                                            if (dynPropNode.getNodeName().equals("Name")) {
                                                // An empty Name element leaves propName null, so the
                                                // Value that follows is ignored.
                                                Node firstChild = dynPropNode.getFirstChild();
                                                if( firstChild != null ) {
                                                    propName = firstChild.getNodeValue();
                                                }
                                                else {
                                                    propName = null;
                                                }                                                
                                            }
                                            else if (dynPropNode.getNodeName().equals("Value")) {
                                                // An empty Value element gives an empty string
                                                // rather than null. For HuGoBalance that falls
                                                // through to BALANCE_UNDEFINED, and for
                                                // IsRegisteredOnHuGo to false.
                                                String propValue = "";                                                                        
                                                Node firstChild = dynPropNode.getFirstChild();
                                                if( firstChild != null ) {
                                                    propValue = firstChild.getNodeValue();
                                                }
                                                
                                                // As in parseServiceRequest, each Value is matched
                                                // to the Name seen most recently in the same
                                                // DynamicProperty.
                                                if( propName != null ) {
                                                    if( propName.equals("ShortName") ) {
                                                        shortName = propValue;
                                                    } 
                                                    else if( propName.equals("HuGoLicencePlateNumber") ) {
                                                        huGoLicencePlateNumber = propValue;
                                                    }
                                                    else if( propName.equals("IsRegisteredOnHuGo") ) {
                                                        // parseBoolean accepts "true" in any letter case and
                                                        // returns false for everything else, including the
                                                        // empty string.
                                                        isRegisteredOnHuGo = Boolean.parseBoolean(propValue);
                                                    }
                                                    else if( propName.equals("HuGoBalance") ) {
                                                        // Matching is case-sensitive: "ok" or "LOW" map to
                                                        // BALANCE_UNDEFINED.
                                                        if( propValue.equals("OK") ) {
                                                            huGoBalanceStatus = CarData.BALANCE_OK;                                                     
                                                        } 
                                                        else if( propValue.equals("Low") ) {
                                                            huGoBalanceStatus = CarData.BALANCE_LOW;
                                                        }
                                                        else if( propValue.equals("Empty") ) {
                                                            huGoBalanceStatus = CarData.BALANCE_EMPTY;
                                                        }
                                                        else {
                                                            huGoBalanceStatus = CarData.BALANCE_UNDEFINED;
                                                        }
                                                    }
                                                    else if( propName.equals("Icon") ) {
                                                        iconName = propValue;
                                                    }
                                                    else if( propName.equals("LongName")) {
                                                        longName = propValue;
                                                    }
                                                }
                                            }
                                        }                                            
                                    }
                                }
                            }
                        }
                        
                        // Devices without an Id are skipped entirely and are also absent from
                        // listed.
                        if (id != null) {
                            // nie uaktualniamy danych istniejących urządzeń. Istniejące usuwamy i aktualizujemy
                            di = new CarData(id);
                            di.ShortName = shortName;
                            di.LongName = longName;
                            di.PlateNr = huGoLicencePlateNumber;
                            di.IsRegisteredOnHuGo = isRegisteredOnHuGo;
                            di.huGoBalanceStatus = huGoBalanceStatus;
                            di.IconName = iconName;
                            // Looks the icon up on external storage and may download it, once for
                            // each listed device on every device list download, on the worker
                            // thread.
                            prepareIconBitmap(di);
                                                        
                            // Removes at most the first car with the same ID. The break right
                            // after remove stops the for-each before its iterator advances again,
                            // which would otherwise throw ConcurrentModificationException.
                            for(CarData c : Cars) {
                                if (c.ID == id) {
                                    Cars.remove(c);
                                    break;
                                }
                            }
                            // New and replaced cars go to the end of the list; RefreshCar sorts
                            // the list by ShortName right after this on fleet passes.
                            Cars.add(di);
                            listed.add(di);
                        }
                    }                        
                }
                // a device no longer in the list is dropped
                Cars.retainAll(listed);
            }                
        }          
    }

    /**
     * Downloads the full device list for the current session and hands it to parseDeviceList.
     * getDeviceListHash calls it only when the hash changes. Errors are only logged, and Cars then
     * keeps its previous content.
     */
    private void  getDeviceList( ) {
        try
        { 
            String uri = prepareServerUri(ServerAddress, "GetDeviceList");
            String content = buildGetDeviceListXmlString(sessionID);
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(uri);
            StringEntity postEntity = new StringEntity(content, "UTF-8");
            postEntity.setContentType("text/xml");            
            post.setEntity(postEntity);
            HttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity(); 
            if(entity != null) 
            {
                String responseBody = EntityUtils.toString(entity);
                if (isLogCommunication) Log.d(Constants.LOG_TAG, responseBody);
                parseDeviceList(responseBody);
            }
        }
        catch (Exception e) {
                Log.e(Constants.LOG_TAG, e.toString());
        }    
    }
    
    /**
     * Copies live status from an ArrayOfDeviceStatus reply onto the matching cars in Cars. Every
     * field of a matched car is overwritten: a field missing from the reply is reset to the
     * default declared below, not kept. A Fault calls ReLogin.
     */
    private void parseMultipleDeviceStatus(String response) throws ParserConfigurationException, SAXException, IOException 
    {
        DocumentBuilderFactory docFactory = null;
        DocumentBuilder docBuilder = null;
        Document doc = null;
        docFactory = DocumentBuilderFactory.newInstance();
        try {
            docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // parser nie obsługuje tej opcji
        }
        docBuilder = docFactory.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(response));
        doc = docBuilder.parse(is);
        Node root = doc.getFirstChild();
        if (root.getNodeName().equals("Fault")) {
            // otrzymalismy bład protokołu - potrzebne ponowne zalogowanie
            ReLogin();            
        } 
        else {
            if (root.getNodeName().equals("ArrayOfDeviceStatus")) 
            {                
                int i, j, k, l;
                NodeList deviceNodes = root.getChildNodes();
                CarData di = null;
                for(i = 0; i < deviceNodes.getLength(); i++) {
                    Node deviceNode = deviceNodes.item(i);
                    if (deviceNode.getNodeName().equals("DeviceStatus")) {
                        Integer id = null;
                        String driverId = null;
                        // Defaults applied to a car whose status omits a field or sends it as an
                        // empty element.
                        int numSats = 0;
                        int signalStrength = 0;
                        boolean isRoaming = false;
                        int jdbCategory = -1;
                        boolean isOnline = false;
                        boolean isSleep = false;
                        Date lastUpdateTime = null;
                        double latitude = 0;
                        double longitude = 0;
                        int speed = 0;                        
                        double fuel1 = 0;
                        double fuel2 = 0;
                        double accuVoltage = 0;
                        boolean isGpsConnected = false;
                        int temp1 = 0;
                        int temp2 = 0;
                        boolean privateSwitch = false;
                        boolean isIgnition = false;
                        boolean isAlarmOn = false;
                        boolean isPanicOn = false;
                        String gsmNetwork = "";
                        List<String[]> identificationGroupValues = new ArrayList<String[]>();
                        
                        NodeList nodes = deviceNode.getChildNodes();
                        for(j = 0; j < nodes.getLength(); j++) {
                            Node node = nodes.item(j);

                            String nodeName = node.getNodeName();
                            Node childNode = node.getFirstChild();
                            // Empty elements such as a missing DriverId are skipped, so the field
                            // keeps the default above.
                            if( childNode == null ) continue;
                            String nodeValue = childNode.getNodeValue();
                                                                                    
                            if (nodeName.equals("Id")) {                                
                                // Integer.valueOf throws on text that is not a plain integer, for
                                // example "12.5". That aborts the rest of the reply, and
                                // getMultipleDeviceStatus only logs it.
                                id = Integer.valueOf(nodeValue);
                            }
                            else if (nodeName.equals("DriverId")) {                                
                                driverId = nodeValue;
                            }
                            else if (nodeName.equals("GpsSats")) {                                
                                numSats = Integer.valueOf(nodeValue);
                            }
                            else if (nodeName.equals("GsmSt")) {                                
                                signalStrength = Integer.valueOf(nodeValue);
                            }
                            else if (nodeName.equals("IsRoaming")) {                                
                                isRoaming = Boolean.valueOf(nodeValue);
                            }
                            else if (nodeName.equals("JdbCategory")) {                                
                                jdbCategory = Integer.valueOf(nodeValue);
                            }                                
                            else if (nodeName.equals("LastUpdateTime")) {
                                try {
                                    // UTC, read to the seconds: the fraction has any number of digits or none
                                    SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                    utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    lastUpdateTime = utcFormat.parse(nodeValue);
                                } catch(Exception e) {
                                }
                            }
                            else if (nodeName.equals("IsOnline")) {                                
                                isOnline = Boolean.valueOf(nodeValue);
                            }
                            else if (nodeName.equals("IsSleeping")) {                                
                                isSleep = Boolean.valueOf(nodeValue);
                            }
                            else if (nodeName.equals("Latitude")) {                                
                                // Parsed with Float.valueOf, so the coordinate has float precision
                                // before it is widened to double.
                                latitude = Float.valueOf(nodeValue);
                            }
                            else if (nodeName.equals("Longitude")) {                                
                                longitude = Float.valueOf(nodeValue);
                            }
                            else if (nodeName.equals("Speed")) {                                
                                speed = Integer.valueOf(nodeValue);
                            }
                            else if (nodeName.equals("Fuel1InLiter")) {                                
                                fuel1 = Double.valueOf(nodeValue);
                            }
                            else if (nodeName.equals("Fuel2InLiter")) {                                
                                fuel2 = Double.valueOf(nodeValue);
                            }
                            else if (nodeName.equals("AccuVoltage")) {                                
                                accuVoltage = Double.valueOf(nodeValue);
                            }
                            else if (nodeName.equals("IsGpsConnected")) {                                
                                isGpsConnected = Boolean.valueOf(nodeValue);
                            }
                            else if (nodeName.equals("Temperature1")) {                                
                                temp1 = Integer.valueOf(nodeValue);
                            }
                            else if (nodeName.equals("Temperature2")) {                                
                                temp2 = Integer.valueOf(nodeValue);
                            }
                            else if (nodeName.equals("PrivateSwitch")) {                                
                                privateSwitch = Boolean.valueOf(nodeValue);
                            }
                            else if (nodeName.equals("IsIgnitionOn")) {                                
                                isIgnition = Boolean.valueOf(nodeValue);
                            }
                            else if (nodeName.equals("IsAlarmOn")) {                                
                                isAlarmOn = Boolean.valueOf(nodeValue);
                            }
                            else if (nodeName.equals("IsPanicOn")) {                                
                                isPanicOn = Boolean.valueOf(nodeValue);
                            }
                            else if (nodeName.equals("GsmNetwork")) {                                
                                gsmNetwork = nodeValue;
                            }
                            else if (nodeName.equals("IdentificationGroupValues")) {                                 
                                NodeList lv = node.getChildNodes();
                                // Each KeyValuePair becomes a two-element array of key and value,
                                // kept in reply order. Duplicate keys are all kept.
                                for(k = 0; k < lv.getLength(); ++k) {
                                    Node nodeLV = lv.item(k);
                                    String nodeLVName = nodeLV.getNodeName();
                                    if( nodeLVName.equals("KeyValuePair") ) {
                                        NodeList nodesKV = nodeLV.getChildNodes();
                                        String key = null;
                                        String value = null;
                                        for(l = 0; l < nodesKV.getLength(); ++l) {                                             
                                            Node nodeKV = nodesKV.item(l);
                                            if ( nodeKV == null ) continue;
                                            String nodeVName = nodeKV.getNodeName();
                                            Node nodeVC = nodeKV.getFirstChild();
                                            if( nodeVC != null ) {
                                                String nodeV = nodeVC.getNodeValue();
                                                if( nodeVName.equals("Key") ) {
                                                    key = nodeV;
                                                }
                                                else if( nodeVName.equals("Value")) {
                                                    value = nodeV;
                                                }
                                            }
                                        }
                         
                                        // A pair missing either Key or Value, or with either one
                                        // empty, is left out.
                                        if( key != null && value != null ) {
                                            String[] values = {key, value};
                                            identificationGroupValues.add(values);
                                        }
                                    }
                                }
                            }
                        }
                                                
                        if (id != null) {                                                        
                            di = null;
                            // Status for an ID not in Cars is ignored. New devices appear only
                            // after the next device list download.
                            for(CarData c : Cars) {
                                if (c.ID == id) {
                                    di = c;
                                    break;
                                }
                            }
                            if( di != null ) {
                                di.DriverId = driverId;
                                di.Active = isOnline;
                                di.Sleep = isSleep;                                
                                di.Roaming = isRoaming;
                                // Scales the signal value with integer division by 31: 31 gives
                                // 100, 15 gives 1500 / 31 = 48, and 0 gives 0. Values above 31
                                // give more than 100.
                                di.GSMPower = signalStrength*100/31;
                                di.Sats = numSats;
                                di.jdbCategory = jdbCategory;
                                di.lastUpdateTime = lastUpdateTime;
                                // GPSx holds latitude and GPSy holds longitude.
                                di.GPSx = latitude;
                                di.GPSy = longitude;
                                di.Speed = speed;
                                di.Fuel1 = fuel1;
                                di.Fuel2 = fuel2;
                                di.Battery = accuVoltage;                                
                                di.GPSValid = isGpsConnected;
                                di.Temp1 = temp1;
                                di.Temp2 = temp2;
                                di.Private = privateSwitch;
                                di.Ign = isIgnition;
                                di.Alarm = isAlarmOn;
                                di.Panic = isPanicOn;
                                // Reset on every status update, marking the car's data as just
                                // refreshed.
                                di.SecondsElapsed = 0;   
                                di.Network = gsmNetwork;
                                di.IdentificationGroupValues = identificationGroupValues;
                            }
                        } 
                    }                        
                }
            }                
        }          
    }

    /**
     * Serializes a status request named requestName with the session and one arr:int element per
     * device ID, in array order. A null entry in deviceIds throws on toString. The Timestamp
     * element is added only when timestamp is not null.
     */
    private String buildGetMultipleDeviceStatusXmlString(String sessionId, String requestName, Integer[] deviceIds, String timestamp) throws ParserConfigurationException, TransformerException {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        Element requestElement = doc.createElementNS("http://EasyDataService/Types/v1", requestName);
        doc.appendChild(requestElement);
        Element sessionIdElement = doc.createElement("SessionId");
        sessionIdElement.setTextContent(sessionId);
        requestElement.appendChild(sessionIdElement);
        
        Element deviceIdsElement = doc.createElement("DeviceIds");
        for(Integer id : deviceIds) {
            Element arrayElement = doc.createElementNS("http://schemas.microsoft.com/2003/10/Serialization/Arrays", "arr:int");
            arrayElement.setTextContent(id.toString());
            deviceIdsElement.appendChild(arrayElement);
        }
        requestElement.appendChild(deviceIdsElement);
        
        if( timestamp != null ) {
            Element timeStampElement = doc.createElement("Timestamp");
            timeStampElement.setTextContent(timestamp);
            requestElement.appendChild(timeStampElement);
        }

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StringWriter stringWriter = new StringWriter();
        StreamResult streamResult = new StreamResult(stringWriter);
        transformer.transform(source, streamResult);
        return stringWriter.getBuffer().toString();
    }
    

	/**
	 * Requests status for the given IDs and applies it through parseMultipleDeviceStatus. An empty
	 * array sends no request, as happens on a fleet pass while Cars is empty. Errors are only
	 * logged.
	 */
	private void getMultipleDeviceStatus(Integer[] ids)
	{
        try 
        {            
            String uri = prepareServerUri(ServerAddress, "GetMultipleDeviceStatus");
            
            if (ids.length >0 ) {
                String content = buildGetMultipleDeviceStatusXmlString(sessionID, "MultipleDeviceRequest", ids, null);
				if (isLogCommunication) Log.d(Constants.LOG_TAG, "REQUEST " + content);
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(uri);
                StringEntity postEntity = new StringEntity(content, "UTF-8");
                postEntity.setContentType("text/xml");            
                post.setEntity(postEntity);
                HttpResponse httpResponse = client.execute(post);
                HttpEntity entity = httpResponse.getEntity();
                if(entity != null) {
                    String responseBody = EntityUtils.toString(entity);
                    if (isLogCommunication) Log.d(Constants.LOG_TAG, responseBody);
                    parseMultipleDeviceStatus(responseBody);                    
				}
            }
        }
        catch (Exception e) 
        {
			Log.e(Constants.LOG_TAG, e.toString());		
        }
    };    
    
    /**
     * Serializes a request named requestName carrying the session and the user ID; getDriverList
     * sends it under the name UserByIdRequest.
     */
    private String buildGetDriverListXmlString(String sessionId, String userId, String requestName) throws ParserConfigurationException, TransformerException {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        Element requestElement = doc.createElementNS("http://EasyDataService/Types/v1", requestName);
        doc.appendChild(requestElement);
        Element sessionIdElement = doc.createElement("SessionId");
        sessionIdElement.setTextContent(sessionId);
        requestElement.appendChild(sessionIdElement);
        
        Element userIdElement = doc.createElement("UserId");
        userIdElement.setTextContent(userId);
        requestElement.appendChild(userIdElement);

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StringWriter stringWriter = new StringWriter();
        StreamResult streamResult = new StreamResult(stringWriter);
        transformer.transform(source, streamResult);
        return stringWriter.getBuffer().toString();
    }
    
	/**
	 * Drivers of the logged-in user, keyed by Identifier rather than Id. getDriverList empties it
	 * at the start of every refresh, so it is empty while a download is in progress and after one
	 * fails.
	 */
	public final Map<String, GetDriverListItem> driverList = new HashMap<String, GetDriverListItem>();
		

    
    /**
     * One driver from the driver list; parseGetDriverList fills all three fields, and none of them
     * is null.
     */
    public class GetDriverListItem {
        public String id = null;
        public String identifier = null;
        public String name = null;
    }

	/**
	 * Adds each Driver that has a non-empty Id, Identifier and Name to driverList. A later driver
	 * with the same Identifier overwrites an earlier one. Any root other than ArrayOfDriver, a
	 * Fault included, adds nothing and leaves the session as it is.
	 */
	private void parseGetDriverList(String response) throws ParserConfigurationException, SAXException, IOException 
    {
        DocumentBuilderFactory docFactory = null;
        DocumentBuilder docBuilder = null;
        Document doc = null;
        docFactory = DocumentBuilderFactory.newInstance();
        try {
            docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // parser nie obsługuje tej opcji
        }
        docBuilder = docFactory.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(response));
        doc = docBuilder.parse(is);
        Node root = doc.getFirstChild();
        if (root.getNodeName().equals("ArrayOfDriver")) 
        {           
            int i, j;
            NodeList deviceNodes = root.getChildNodes();            
            for(i = 0; i < deviceNodes.getLength(); i++) {
                Node driverNode = deviceNodes.item(i);
                if (driverNode.getNodeName().equals("Driver")) {
                    String id = null;
                    String identifier = null;
                    String name = null;
                    NodeList nodes = driverNode.getChildNodes();
                    for(j = 0; j < nodes.getLength(); j++) {
                        Node node = nodes.item(j);

                        String nodeName = node.getNodeName();
                        Node childNode = node.getFirstChild();
                        if( childNode == null ) continue;
                        String nodeValue = childNode.getNodeValue();
                                                                                    
                        if (nodeName.equals("Id")) {                                
                            id = nodeValue;
                        }
                        else if (nodeName.equals("Identifier")) {                                
                            identifier = nodeValue;
                        }
                        else if (nodeName.equals("Name")) {                                
                            name = nodeValue;
                        }
                    }                    
                    if( id != null && identifier != null && name != null ) {
                        GetDriverListItem item = new GetDriverListItem();
                        item.id = id;
                        item.identifier = identifier;
                        item.name = name;
                        
                        driverList.put(identifier, item);
                    }
                }
            }
        }
    }

	/**
	 * Runs on every RefreshCar call, for fleet and single-car passes alike. The map is cleared
	 * before the request, so any failure leaves driverList empty until the next pass.
	 */
	private void getDriverList()
	{
        try 
        {
            driverList.clear();
            
            String uri = prepareServerUri(ServerAddress, "GetDriverList");
            
            String content = buildGetDriverListXmlString(sessionID, userID, "UserByIdRequest");
            if (isLogCommunication) Log.d(Constants.LOG_TAG, "REQUEST " + content);
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(uri);
            StringEntity postEntity = new StringEntity(content, "UTF-8");
            postEntity.setContentType("text/xml");            
            post.setEntity(postEntity);
            HttpResponse httpResponse = client.execute(post);
            HttpEntity entity = httpResponse.getEntity();
            if(entity != null) {
                String responseBody = EntityUtils.toString(entity);
                if (isLogCommunication) Log.d(Constants.LOG_TAG, responseBody);
                parseGetDriverList(responseBody);                    
            }
        }
        catch (Exception e) 
        {
			Log.e(Constants.LOG_TAG, e.toString());		
        }
    };    
    
    /**
     * Builds the same body as buildGetDriverListXmlString; getSupplementaryIdGroups sends it to
     * the version 2 endpoint.
     */
    private String buildGetSupplementaryIdGroupsXmlString(String sessionId, String userId, String requestName) throws ParserConfigurationException, TransformerException {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        Element requestElement = doc.createElementNS("http://EasyDataService/Types/v1", requestName);
        doc.appendChild(requestElement);
        Element sessionIdElement = doc.createElement("SessionId");
        sessionIdElement.setTextContent(sessionId);
        requestElement.appendChild(sessionIdElement);
        
        Element userIdElement = doc.createElement("UserId");
        userIdElement.setTextContent(userId);
        requestElement.appendChild(userIdElement);

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StringWriter stringWriter = new StringWriter();
        StreamResult streamResult = new StreamResult(stringWriter);
        transformer.transform(source, streamResult);
        return stringWriter.getBuffer().toString();
    }
    
    /**
     * One supplementary identification group; values maps each key to its value, and the map is
     * replaced by the one parsed from the reply.
     */
    public class SupplementaryIdGroup {
        public String Description = null;
        public boolean IsRequired = false; 
        public Map<String, String> values = new HashMap<String, String>();
    }
		
	/**
	 * Groups keyed by their Id. They are cleared and downloaded again at most once an hour, and
	 * only for supplementary users.
	 */
	public final Map<String, SupplementaryIdGroup> supplementaryIdGroupList = new HashMap<String, SupplementaryIdGroup>();
    

	/**
	 * Reads Successful and Result from a GetSupplementaryIdGroupsResponse. Only when Successful is
	 * "true" are the groups inside Result added. A group needs a non-empty Description and Id plus
	 * a Values element; IsRequired defaults to false. Any other root adds nothing.
	 */
	private void parseSupplementaryIdGroups(String response) throws ParserConfigurationException, SAXException, IOException 
    {
        DocumentBuilderFactory docFactory = null;
        DocumentBuilder docBuilder = null;
        Document doc = null;
        docFactory = DocumentBuilderFactory.newInstance();
        try {
            docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // parser nie obsługuje tej opcji
        }
        docBuilder = docFactory.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(response));
        doc = docBuilder.parse(is);
        Node root = doc.getFirstChild();
        if (root.getNodeName().equals("GetSupplementaryIdGroupsResponse")) 
        {                             
            int i, j, k, l;
            String nodeName;
            Node node, childNode;
            String nodeValue;
            boolean successful = false;
            NodeList result = null;
                    
            NodeList nodes = root.getChildNodes();
            for(i = 0; i < nodes.getLength(); i++) {
                node = nodes.item(i);

                nodeName = node.getNodeName();
                childNode = node.getFirstChild();
                // Elements without children are skipped, so result is set only from a Result
                // element that has content; the loop below reads it whenever Successful is true.
                if( childNode == null ) continue;
                nodeValue = childNode.getNodeValue();
                                                                                    
                if (nodeName.equals("Successful")) {                                
                    successful = Boolean.valueOf(nodeValue);
                }
                else if (nodeName.equals("Result")) {                                
                    result = node.getChildNodes();
                }
            }                   
            
            if( successful ) {
                Node resultNode;
                String resultName;
                String description, id;
                boolean isRequired;
                Map<String, String> values;

                // The outer variables i and nodes are reused for each group's children; the
                // reply-level loop has already finished with them.
                for(j = 0; j < result.getLength(); ++j) {
                    resultNode = result.item(j);
                    resultName = resultNode.getNodeName();
                    if( resultName.equals("SupplementaryIdGroup") ) {
                    
                        description = null;
                        id = null;
                        isRequired = false;
                        values = null;
                        
                        nodes = resultNode.getChildNodes();
                        for(i = 0; i < nodes.getLength(); ++i) {
                            node = nodes.item(i);
                            nodeName = node.getNodeName();
                            childNode = node.getFirstChild();
                            if( childNode != null ) {
                                nodeValue = childNode.getNodeValue();
                                if (nodeName.equals("Description")) {                                
                                    description = nodeValue;
                                }
                                else if (nodeName.equals("Id")) {                                
                                    id = nodeValue;
                                }
                                else if (nodeName.equals("IsRequired")) {                                
                                    isRequired = Boolean.valueOf(nodeValue);
                                }
                                else if (nodeName.equals("Values")) {
                                    NodeList nodeValues = node.getChildNodes();                                    
                                    // A fresh map for each Values element. An empty Values element
                                    // still counts as present, so the group is kept with no
                                    // values.
                                    values = new HashMap<String, String>();
                                    for(k = 0; k < nodeValues.getLength(); ++k) {
                                        Node nodeKV = nodeValues.item(k);
                                        String nodeKVName = nodeKV.getNodeName();
                                        if( nodeKVName.equals("KeyValuePair") ) {
                                            String key = null, value = null;
                                            NodeList nodeKValues = nodeKV.getChildNodes();
                                            for(l = 0; l < nodeKValues.getLength(); ++l) {
                                                Node nodeV = nodeKValues.item(l);
                                                String nodeVName = nodeV.getNodeName();
                                                Node childNodeV = nodeV.getFirstChild();
                                                if( childNodeV != null ) {
                                                    String nodeValueV = childNodeV.getNodeValue();
                                                    if( nodeVName.equals("Key") ) {
                                                        key = nodeValueV;
                                                    }
                                                    else if( nodeVName.equals("Value") ) {
                                                        value = nodeValueV;
                                                    }
                                                }
                                            }
                                            // Pairs missing or with an empty Key or Value are
                                            // dropped; a repeated key keeps its last value.
                                            if( key != null && value != null ) {
                                                values.put(key, value);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        
                        // Groups lacking any of these are dropped silently, and a later group with
                        // the same Id replaces an earlier one.
                        if( description != null &&
                                id != null &&
                                values != null ) {
                            SupplementaryIdGroup suppGroup = new SupplementaryIdGroup();
                            suppGroup.Description = description;
                            suppGroup.IsRequired = isRequired;
                            suppGroup.values = values;
                            
                            supplementaryIdGroupList.put(id, suppGroup);
                        }
                    }
                }
            }            
        }
    }

	/**
	 * Clears the group map, then downloads and parses the groups for the current user through the
	 * version 2 endpoint. Errors are only logged, leaving the map empty until the next hourly
	 * attempt.
	 */
	private void getSupplementaryIdGroups()
	{
        try 
        {
            supplementaryIdGroupList.clear();
            
            String uri = prepareServerUriV2(ServerAddress, "GetSupplementaryIdGroups");
            
            String content = buildGetSupplementaryIdGroupsXmlString(sessionID, userID, "UserByIdRequest");
            if (isLogCommunication) Log.d(Constants.LOG_TAG, "REQUEST " + content);
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(uri);
            StringEntity postEntity = new StringEntity(content, "UTF-8");
            postEntity.setContentType("text/xml");            
            post.setEntity(postEntity);
            HttpResponse httpResponse = client.execute(post);
            HttpEntity entity = httpResponse.getEntity();
            if(entity != null) {
                String responseBody = EntityUtils.toString(entity);
                if (isLogCommunication) Log.d(Constants.LOG_TAG, responseBody);
                parseSupplementaryIdGroups(responseBody);                    
            }
        }
        catch (Exception e) 
        {
			Log.e(Constants.LOG_TAG, e.toString());		
        }
    };  
    
     

	/**
	 * Asks the server for the current device list hash and downloads the full list only when that
	 * hash differs from the stored one. With an empty session it does nothing. Errors are only
	 * logged and leave both the hash and Cars unchanged.
	 */
	private void getDeviceListHash()
	{
        String responseBody;
        
        String content;
        HttpClient client;
        HttpPost post;
        StringEntity postEntity;
        HttpResponse response;
        HttpEntity entity;
        String newDeviceListHash;
        
        // Guards against calling the service before login; sessionID is empty until
        // parseAuthenticationInfo succeeds.
        if(sessionID != null && sessionID.length() > 0 ) {
            try 
            {                
                String uri = prepareServerUri(ServerAddress, "GetDeviceListHash");            
                content = buildGetDeviceListXmlString(sessionID);
                client = new DefaultHttpClient();
                post = new HttpPost(uri);
                postEntity = new StringEntity(content, "UTF-8");
                postEntity.setContentType("text/xml");            
                post.setEntity(postEntity);
                response = client.execute(post);
                entity = response.getEntity(); 
                if(entity != null) 
                {
                    responseBody = EntityUtils.toString(entity);
                    if (isLogCommunication) Log.d(Constants.LOG_TAG, responseBody);
                    newDeviceListHash = parseDeviceListHash(responseBody);
                    // The new hash is stored before the list is fetched, so if getDeviceList then
                    // fails, the same hash will not trigger a retry until ReLogin clears it.
                    if( deviceListHash == null || !deviceListHash.equals(newDeviceListHash) ) {
                        deviceListHash = newDeviceListHash;
                        getDeviceList();
                    }
                }
            }
            catch (Exception e) 
            {
				Log.e(Constants.LOG_TAG, e.toString());		
            }
        }
    };


	//pobieranie danych z serwera
	private void RefreshCar(int ID)
	{
		// One data pass: ID 0 checks the device list, sorts Cars and requests status for every
		// car; any other ID requests that one device. Both paths also refresh the driver list
		// every time and the supplementary groups when due. The requests run one after another on
		// the calling worker thread.
		int i;
		Integer[] ids;

		if(ID==0)//pobież wszystkie
		{
			getDeviceListHash();
			// Sorts by ShortName with compareTo, which throws if any car has a null ShortName;
			// that exception ends the pass in Refresh's catch. After sorting, CurrentCar refers to
			// the car at that position in the new order.
			Collections.sort(Cars, new Comparator<CarData>() {
				public int compare(CarData o1, CarData o2) {
					return o1.ShortName.compareTo(o2.ShortName);
				}
			});
			// The IDs follow the sorted order of Cars, so the status request lists devices
			// alphabetically by ShortName.
			ids = new Integer[Cars.size()];
			for(i=0;i<ids.length;i++) 
				ids[i]=Cars.get(i).ID;
		}
		else
		{
			ids = new Integer[1];
			ids[0]=ID;
		};

	    
	    // Due once at least 1*60*60*1000 = 3,600,000 ms have passed since the last attempt. The
	    // time is recorded before the download, so a failed download is not retried for an hour.
	    if (isSupplementary) {
	        long now = (new Date()).getTime();
	        if( now - lastSupplementaryTime >= 1*60*60*1000 ) { 
	            lastSupplementaryTime = now;
	            
	            getSupplementaryIdGroups();
	        }       
	    }
	    
	    getDriverList();

		getMultipleDeviceStatus(ids);
	};

	/**
	 * A flat status record that can be passed between Android components. It goes through a Parcel
	 * by serializing the whole object with Java serialization, so every field type must itself be
	 * Serializable.
	 */
	public static class DeviceInfo implements Parcelable, Serializable, Cloneable {
	    /**
	     * Balance levels, ordered from 0 for unknown up to 3 for a sufficient balance.
	     */
	    public static final int BALANCE_UNDEFINED = 0;
	    public static final int BALANCE_EMPTY = 1;
	    public static final int BALANCE_LOW = 2;
	    public static final int BALANCE_OK = 3;
	    
	    /**
	     * Threshold ratings from best (0) to bad (2); all three ratings below start at bad.
	     */
	    public static final int THRESHOLD_ID_BEST = 0;
	    public static final int THRESHOLD_ID_GOOD = 1;
	    public static final int THRESHOLD_ID_BAD = 2;
	    
	    public int Id;
	    public String ShortName;
	    public String HuGoLicencePlateNumber;
	    public boolean IsRegisteredOnHuGo;
	    public boolean isOnline;
	    public boolean isShow;
	    
	    public Date lastUpdateTime;
	    public boolean isSleepMode = false;
	    public boolean isRoaming = false;
	    public int signalStrength = 0;
	    public int signalStrengthPercent = 0;
	    public int numSats = 0;
	    public int jdbCategory = -1;
	    /**
	     * Starts as BALANCE_EMPTY, not BALANCE_UNDEFINED.
	     */
	    public int huGoBalanceStatus = BALANCE_EMPTY;
	    
	        
	    public boolean isBadDevice = false;
	    public int badness = 0;
	    
        public int statusThresholdId = THRESHOLD_ID_BAD;
        public int rfThresholdId = THRESHOLD_ID_BAD;
        public int satThresholdId = THRESHOLD_ID_BAD;
	     
	    @Override
	    public int describeContents() {
	        // 0 means no special objects such as file descriptors are written into the parcel.
	        return 0;
	    }
	    
	    public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>()  
        {  
            @Override  
            public DeviceInfo createFromParcel(Parcel in)  
            {  
                // Reads back the single serialized object written by writeToParcel; the cast fails
                // if the parcel holds another type at this position.
                return (DeviceInfo)in.readSerializable();  
            }  
  
            @Override  
            public DeviceInfo[] newArray(int size)  
            {  
                return new DeviceInfo[size];  
            }  
        }; 
        
        @Override  
        public void writeToParcel(Parcel dest, int flags)  
        {  
            // Writes the whole object in one step; any field added later is carried through
            // automatically as long as it is Serializable.
            dest.writeSerializable(this);  
        }
        
        @Override  
        public Object clone() throws CloneNotSupportedException {  
            // Object.clone makes a shallow copy: primitives are copied, but lastUpdateTime and the
            // strings are shared with the original. It works only because the class implements
            // Cloneable.
            return super.clone();  
        }
    }
	
	/**
	 * Loads car.IconBitmap from IconName + ".png" in the app folder on external storage. Failing
	 * that, it downloads the icon from the server's device image path, and when storage is
	 * writable it saves the downloaded icon for next time. If neither source yields an image,
	 * IconBitmap stays null.
	 */
	private void prepareIconBitmap(CarData car) {
	    boolean externalStorageAvailable = false;
	    boolean externalStorageWriteable = false;
	    File externalStorageRoot = null;
	    String externalStorageIconName = null;
	    
	    String state = Environment.getExternalStorageState();

	    // A mounted medium is readable and writable, a read-only mount only readable; any other
	    // state skips the local lookup and the save.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	        externalStorageAvailable = externalStorageWriteable = true;
	    } 
	    else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // We can only read the media
	        externalStorageAvailable = true;
	    } 
	    
	    // poszukaj ikony w katalogu SD w pamieci telefonu 
	    if( externalStorageAvailable ) {
	        File path = Environment.getExternalStorageDirectory();
	        externalStorageRoot = new File(path, Constants.STORAGE_PATH);
	        // IconName comes from the server reply, so the file name is checked below before
	        // anything is read or written.
	        File iconFile = new File(externalStorageRoot, car.IconName + ".png");
	        // Only a path that resolves inside the app folder is used. Otherwise
	        // externalStorageIconName stays null, which also blocks the save after a download.
	        if( isInsideFolder(externalStorageRoot, iconFile) ) {
	            externalStorageIconName = iconFile.getAbsolutePath();
	            // decodeFile returns null when the file is missing or unreadable, which leads on
	            // to the download.
	            car.IconBitmap = BitmapFactory.decodeFile(externalStorageIconName);
	        }
	    }
	    
	    // nie znaleziono - pobierz ze strony  
	    if( car.IconBitmap == null ) {        
	        // Requests the icon with a scheme-relative address built from the trimmed server
	        // address; when no stream comes back, IconBitmap stays null.
	        InputStream is = http.HttpGetStream("//" + ServerAddress.trim() + "/Content/images/devices/" + car.IconName + ".png");
            if (is != null) {
                FileOutputStream os;
                try {
                    car.IconBitmap = BitmapFactory.decodeStream(is);
                    // The stream is closed right after decoding, before any disk write.
                    is.close();

                    // zapamietaj bitmap w katalogu SD urzadzenia jezeli mamy do niego dostęp
                    if( car.IconBitmap != null && externalStorageWriteable && externalStorageIconName != null ) {        
                        // Creates the app folder on first save.
                        if( !externalStorageRoot.exists() ) {
                            externalStorageRoot.mkdirs();
                        }

                        // Saves to the same path the lookup used, so the next device list download
                        // finds the icon locally.
                        os = new FileOutputStream(externalStorageIconName);
                        // The quality argument is ignored for PNG, which is lossless.
                        car.IconBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                        os.close();
                    }
                } catch (IOException e) {
	  			    // A failed close or write is logged only; a bitmap that was already decoded
	  			    // stays on the car even if saving failed.
	  			    Log.d(Constants.LOG_TAG, e.toString());
                }           
            }
        }
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links, so a name such as "../x"
	 * that leaves the folder is rejected. Any IOException is treated as outside.
	 */
	private static boolean isInsideFolder(File base, File file) {
	    try {
	        String basePath = base.getCanonicalPath();
	        String filePath = file.getCanonicalPath();
	        // A separator is added before the prefix test, so with base /sd/icons a file at
	        // /sd/icons2/a.png does not count as inside, while /sd/icons/a.png does.
	        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	    } catch (IOException e) {
	        return false;
	    }
	}

	
}
