/*
 * Runs a server-side callback session over HTTP. Each command is a URL made from a fixed template
 * plus query fields, fetched on a background thread, with its XML reply parsed into a code, text,
 * account state and session guid. call() either logs in or, when a guid is already held, sends
 * connect, and then starts a StatusChecker that polls getStatus every half second and passes
 * changes to listeners. hangUp() and end() each send their own command on a new thread. end()
 * clears the guid, so the next call() logs in again.
 */
package unique.packagename.features.callback;

import android.content.Context;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import unique.packagename.R;
import unique.packagename.VippieApplication;

public class VPSCallback implements ICallbackHandler {

	/**
	 * Base string that every compose*Url method appends its query fields to; it is set once in the
	 * constructor.
	 */
	private final String mCallbackUrl;
	/**
	 * Session id taken from the first reply that carries one; non-null means logged in, and it
	 * decides whether call() logs in or sends connect.
	 */
	private String mGuid;
	/**
	 * Poller for the current call: replaced on each successful call() and stopped by hangUp,
	 * onCallEnd and onCallError.
	 */
	private StatusChecker mStatusChecker;
	/**
	 * Credentials from the last call(); a change in either one makes call() end the held session
	 * and log in again.
	 */
	private String mUserName;
	private String mPassword;
	/**
	 * Connect and read timeout in milliseconds (5000), applied to every command request.
	 */
	private static final int CONNECTION_TIMEOUT = 5 * 1000;
	
	/**
	 * Values for call()'s type argument, sent unchanged as the type query field.
	 */
	public static final int TYPE_SOURCE_FIRST = 1;
	public static final int TYPE_SOURCE_DEST = 2;
	
	/**
	 * A set, so registering the same listener twice adds it once; copy-on-write lets the notify
	 * loops iterate while other threads add or remove listeners.
	 */
	private CopyOnWriteArraySet<ICallbackListener> mListeners = new CopyOnWriteArraySet<ICallbackHandler.ICallbackListener>();
	
	public VPSCallback() {
      Log.d("VPSCallback: <init>");
      mCallbackUrl = "https://callback.example/services.asmx/CreateCallback?username=@user@&password=@password@&Source=@source@&Destination=@destination@";
	}
	
	/**
	 * A null listener is ignored rather than stored.
	 */
	public void registerListener (ICallbackListener listener) {
		if (listener!=null) {
			mListeners.add(listener);
		}
	}

	public void unregisterListener(ICallbackListener listener) {
		if (listener!=null) {
			mListeners.remove(listener);
		}
	}
	
	/**
	 * Returns at once and does all work on a new thread. Example: on the first call mUserName and
	 * mGuid are null, so logout becomes true, nothing is ended, and the login URL is sent; a later
	 * call with the same credentials while a guid is held sends connect instead.
	 */
	public void call(final String userName, final String password, final String srcNumber, final String dstNumber, final int type) {
		Log.i("Callback: call srcNumber="+srcNumber+" dstNumber="+dstNumber+" type="+type);
		new Thread( ) {
			@Override 
			public void run(){
			     URL commandURL;
			     boolean logout = false;
			     
			     // The user name is compared with the stored one before the password, and a
			     // mismatch in either marks the session for logout.
			     if (mUserName==null || !mUserName.equals(userName)) {
					 mUserName = userName;
					 logout = true;
			     }			     

			     if (mPassword==null || !mPassword.equals(password)) {
					 mPassword = password;
					 logout = true;
			     }

			     if (mGuid==null || logout) {
					if (mGuid!=null) {
						// The session is ended on this thread and mGuid cleared before the login
						// URL below is built.
						URL endURL = composeEndUrl();
						if (endURL!=null) {
							Log.i("Callback: End: "+execCommand(endURL));
						}
						mGuid = null;
						// Stops any running poller and tells listeners the old call ended before
						// the new login goes out.
						onCallEnd();
					}					
			    	// composeLoginAndCallUrl only builds a URL while mGuid is null; if it gets
			    	// null back, the else path reports onCallError(null).
			    	commandURL = composeLoginAndCallUrl(userName, password, srcNumber, dstNumber, type);
			     } else {
						commandURL = composeConnectUrl(srcNumber, dstNumber, type);
			     }
			     if (commandURL!=null) {
						ResponseSet rs = execCommand(commandURL);
						Log.i("Callback: Call: "+rs);
						if (rs!=null) {
							// The guid is only taken when none is stored, so a connect reply never
							// replaces the one from login.
							if (mGuid == null) {
								mGuid = rs.guid;
							}
							// LOGIN_SUCCESS falls through to OK, and both go on to start the
							// poller. Any other code, e.g. 102, reports getMessage(102) through
							// onCallError and returns without polling.
							switch (rs.code) {
							// process success response codes
							case CallbackCodes.LOGIN_SUCCESS: {
							}; case CallbackCodes.OK: {
								break;
							}
							
							// process failure response codes
							default: {
								onCallError(CallbackCodes.getMessage(rs.code));
								return;
							}

							}
							onCallStarted();
							
							// A new poller is made for each successful call, so mStatusChecker
							// always refers to the latest one.
							mStatusChecker = new StatusChecker();
							new Thread(mStatusChecker).start();
			     		} else {
							// A null reply covers network failures, parse failures and replies
							// whose code is missing or 0.
							onCallError(null);
			     		}
			     } else {
						// A null URL here means a URL could not be built for the current guid
						// state.
						onCallError(null);
			     }
		   }
		}.start();

	}
	
	/**
	 * Sends hangUp with the held guid but keeps the guid, so the session stays open for the next
	 * call(). The poller is stopped once the request returns, whether or not a reply was parsed.
	 */
	public void hangUp() {
		new Thread( ) {
			@Override 
			public void run(){
			     URL commandURL = composeHangUpUrl();
			     if (commandURL!=null) {
						ResponseSet rs = execCommand(commandURL);
						Log.i("Callback: HangUp: "+rs);

						if (mStatusChecker!=null) {
							mStatusChecker.stop();
						}
						mStatusChecker = null;
						
						onCallHangUp();
			     } else {
						onCallError(null);
			     }
		   }
		}.start();
	
	}

	/**
	 * Sends end, then clears the guid whatever the reply was, and calls onCallEnd to stop the
	 * poller and notify listeners; with no guid it reports onCallError(null) instead.
	 */
	public void end() {
		new Thread( ) {
			@Override 
			public void run(){
		     URL commandURL = composeEndUrl();
		     if (commandURL!=null) {
					ResponseSet rs = execCommand(commandURL);
					Log.i("Callback: End: "+rs);
					
					mGuid = null;

					onCallEnd();
		     } else {
						onCallError(null);
			     }
		   }
		}.start();
		
	}

	/**
	 * True from the first guid-bearing reply until end() or a credential change clears it.
	 */
	public boolean isLogedin() {
		return mGuid != null;
	}

	/**
	 * Listener callbacks run on the worker or poller thread that calls these helpers, not on the
	 * thread that called call(), hangUp() or end().
	 */
	private void onStatusChanged(int code, String text) {
		Log.v("Callback: onStatusChanged: code="+code+" message="+text);
		for(ICallbackListener listener: mListeners) {
			listener.onStatusChanged(code, text);
		}
	}

	private void onCallStarted() {
		Log.v("Callback: onCallStarted");
		for(ICallbackListener listener: mListeners) {
			listener.onCallStarted();
		}
	}
	
	private void onCallHangUp() {
		Log.v("Callback: onCallHangUp");
		for(ICallbackListener listener: mListeners) {
			listener.onCallHangUp();
		}
	}

	/**
	 * Stops the poller before notifying, so no further status is reported after listeners hear the
	 * call ended.
	 */
	private void onCallEnd() {
		Log.v("Callback: onCallEnd");
		if (mStatusChecker!=null) {
			mStatusChecker.stop();
		}

		for(ICallbackListener listener: mListeners) {
			listener.onCallEnd();
		}
	}

	
	/**
	 * The text is null for transport or URL failures and a server message otherwise; the poller is
	 * stopped in either case.
	 */
	private void onCallError(String text) {
		Log.v("Callback: onCallError");
		if (mStatusChecker!=null) {
			mStatusChecker.stop();
		}

		for(ICallbackListener listener: mListeners) {
			listener.onCallError(text);
		}
	}
	
	/**
	 * Makes a new SAX parser for each request, opens the URL and parses the reply stream. Any
	 * exception is only logged, and the result is whatever the handler collected: null if parsing
	 * never started or no non-zero code was read, or a partly filled set if it failed after the
	 * code.
	 */
	private ResponseSet execCommand(URL commandURL) {
		
	    ContentHandler xHandler = new ContentHandler();
	    try {
	      SAXParserFactory spf = SAXParserFactory.newInstance();
	      SAXParser s_parser;
	
			s_parser = spf.newSAXParser();
			XMLReader xr = s_parser.getXMLReader();
			xr.setContentHandler(xHandler);
			// never resolve external entities of the server response
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			
			URLConnection connection = commandURL.openConnection();
			
			// With both timeouts at 5 s, a stalled server ends in an exception that the catches
			// below log, and the call then yields null.
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setReadTimeout(CONNECTION_TIMEOUT);
			
			xr.parse(new InputSource(connection.getInputStream()));
			
		} catch (IOException e) {
			Log.e(e);
		} catch (Exception e) { 
			Log.e(e);
		}
	    return xHandler.getParsedData();
	}

	/**
	 * Builds a URL only while no guid is held. The log line records only whether a URL was built,
	 * not the URL itself.
	 */
	private URL composeLoginAndCallUrl(String userName, String password, String srcNumber, String dstNumber, int type) {
		URL url = null;
		try {
			if (mGuid == null) {
				url = new URL(mCallbackUrl+"login="+userName+"&password="+password+"&dest="+dstNumber+"&source="+srcNumber+"&type="+type);
			}
		} catch (MalformedURLException e) {
			Log.e(e);
			return null;
		}
		Log.v("Callback: Login URL composed: "+(url!=null)+" login="+userName);
		return url;
	}

	/**
	 * Builds a URL only while a guid is held; otherwise it returns null and call() reports an
	 * error.
	 */
	private URL composeConnectUrl(String srcNumber, String dstNumber, int type) {
		URL url = null;
		try {
			if (mGuid != null) {
				url = new URL(mCallbackUrl+"guid="+mGuid+"&cmd=connect&source="+srcNumber+"&dest="+dstNumber +"&type="+type );
			}
		} catch (MalformedURLException e) {
			Log.e(e);
			return null;
		}
		Log.v("Callback: Connect URL: "+url);
		return url;
	}

	/**
	 * Used on each poll tick; once end() clears the guid this returns null, and a poller still
	 * running stops with onCallError(null).
	 */
	private URL composeGetStatusUrl() {
		URL url = null;
		try {
			if (mGuid != null) {
				url = new URL(mCallbackUrl+"guid="+mGuid+"&cmd=getStatus");
			}
		} catch (MalformedURLException e) {
			Log.e(e);
			return null;
		}
		Log.v("Callback: GetStatus URL: "+url);
		return url;
	}

	private URL composeHangUpUrl() {
		URL url = null;
		try {
			if (mGuid != null) {
				url = new URL(mCallbackUrl+"guid="+mGuid+"&cmd=hangUp");
			}
		} catch (MalformedURLException e) {
			Log.e(e);
			return null;
		}
		Log.v("Callback: HangUp URL: "+url);
		return url;
	}

	private URL composeEndUrl() {
		URL url = null;
		try {
			if (mGuid != null) {
				url = new URL(mCallbackUrl+"guid="+mGuid+"&cmd=end");
			}
		} catch (MalformedURLException e) {
			Log.e(e);
			return null;
		}
		Log.v("Callback: End URL: "+url);
		return url;
	}

	/**
	 * Polling loop that runs on its own thread until stop() is called or a reply ends the session,
	 * reporting status codes through the outer class's listeners.
	 */
	class StatusChecker implements Runnable{
		private boolean mRun;

		private StatusChecker() {}
		
		public void run() {

			mRun = true;
			do {
				try {
					// Each request waits 500 ms first, so the first poll comes about half a second
					// after the call starts; an interrupt is only logged and does not end the
					// loop.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Log.e(e);
				}
				// Checked again after the sleep, so a stop() during the wait sends no further
				// request.
				if (mRun) {
				     URL commandURL = composeGetStatusUrl();
				     if (commandURL!=null) {
							ResponseSet rs = execCommand(commandURL);
							Log.i("Callback: getStatus: "+rs);
							if (rs!=null) {
								// 29 falls into 28 and both are reported. 4 falls into 2: it is
								// reported, polling stops and end() closes the session. 105 is
								// silent. Any other code, e.g. 26, reaches default and is reported
								// with getMessage(26).
								switch(rs.code) {
								
								// process normal response codes
								case CallbackCodes.DESTINATION_CONNECTED: {
								}; case CallbackCodes.SOURCE_CONNECTED: {
									onStatusChanged(rs.code, CallbackCodes.getMessage(rs.code));
									break;
								}
								
								// process response codes that end the session
								case CallbackCodes.HANG_UP: {
								}; case CallbackCodes.LOGIN_INCORRECT: {
									onStatusChanged(rs.code, CallbackCodes.getMessage(rs.code));
									mRun = false;
									// end() runs on another new thread, which sends end, clears
									// the guid and calls onCallEnd.
									end();
									break;
								}
								
								// nothing changed, nothing to report
								case CallbackCodes.NO_CHANGES: {
									break;
								}
								
								// process other responses
								default: onStatusChanged(rs.code, CallbackCodes.getMessage(rs.code));
								};
								
							} else {
								Log.e("Callback: StatusChecker: unexpected thread exit: rs==null");
								mRun = false;
								onCallError(null);
							}
				     } else {
							Log.e("Callback: StatusChecker: unexpected thread exit: url==null");
							mRun = false;
							onCallError(null);
				     }
				}
			} while (mRun); 
		}

		/**
		 * Only clears the flag; the loop exits after its current sleep or request finishes.
		 */
		public void stop() {
			mRun = false;
		}

	}

	/**
	 * Fields are filled from the code, text, account_state and guid elements of one reply; code
	 * stays 0 if no code element was seen.
	 */
	static class ResponseSet{
		   public int 	  code;
		   public String  text;
		   public String  accountState;
		   public String  guid;

		   private ResponseSet() {}

		   public String  toString() {
			   return "code="+code+" text=\""+text+"\" accountState="+accountState+" guid="+guid;
		   }
	   }
	
	/**
	 * Fills one ResponseSet per parsed document. Each in_* flag is true only between the start and
	 * end tags of its element, so characters() knows which field gets the text.
	 */
	public static class ContentHandler extends DefaultHandler{

		private ResponseSet responseSet;
	    private boolean in_codetag = false;
	    private boolean in_texttag = false;
	    private boolean in_accstatetag = false;
	    private boolean in_guidtag = false;
	    
	    @Override
	    public void startDocument() {
	    	// A new set for each document; getParsedData sees null if the parse fails before the
	    	// document starts.
	    	responseSet = new ResponseSet();
	    }

	    @Override
	    public void endDocument() {}

	    @Override
	    public void startElement(String namespaceURI,
										 String localName, 
										 String qName, 
										 Attributes attrs) {
	    	
	        // Only these four element names are tracked; all other elements and their text are
	        // ignored.
	        if (localName.equals("code")) {
	        	in_codetag = true;
	        } else if (localName.equals("text")) {
	        	in_texttag = true;
	        } else if (localName.equals("account_state")) {
	        	in_accstatetag = true;
	        } else if (localName.equals("guid")) {
	        	in_guidtag = true;
	        }
	        
	    }

	    @Override
	    public void endElement(String namespaceURI, 
									   String localName, 
									   String qName) {
	        if (localName.equals("code")) {
	        	in_codetag = false;
	        } else if (localName.equals("text")) {
	        	in_texttag = false;
	        } else if (localName.equals("account_state")) {
	        	in_accstatetag = false;
	        } else if (localName.equals("guid")) {
	        	in_guidtag = false;
	        }
	    }

	    @Override
	    public void characters(char[] ch,
	    					   int start,
	    					   int length) {
	        // Each chunk of text overwrites its field. A non-numeric code throws
	        // NumberFormatException, which the generic catch in execCommand logs.
	        if (in_codetag) {
	        	responseSet.code = Integer.parseInt(new String(ch, start, length));
	        } else if (in_texttag) {
	        	responseSet.text = new String(ch, start, length);
	        } else if (in_guidtag) {
	        	responseSet.guid = new String(ch, start, length);
	        } else if (in_accstatetag) {
	        	responseSet.accountState = new String(ch, start, length);
	        }
	    }
	    
	    public ResponseSet getParsedData() {
	    	// A code of 0 counts as no reply, since 0 is not one of the defined codes.
	    	if (responseSet == null || responseSet.code == 0) {
	    		return null;
	    	} else {
	    		return responseSet;
	    	}
	    }
	}
	

	/**
	 * Status and result codes that replies are compared with in call() and StatusChecker.
	 */
	public static class CallbackCodes {
	
	    public static final int LOGIN_INCORRECT                   = 2;
	    public static final int REGISTERED_SUCCESSFUL             = 3;
	    public static final int HANG_UP                           = 4;
	    public static final int CLIENTS_CONNECTED                 = 9;
	    public static final int BUSY                              = 10;
	    public static final int NO_ANSWER                         = 11;
	    public static final int CALL_REJECTED                     = 12;
	    public static final int INSUFFICIENT_FUNDS                = 16;
	    public static final int CALL_ENDED_BECAUSE_OF_INSUFFICIENT_FUNDS = 17;
	    public static final int WRONG_SOURCE_NUMBER               = 24;
	    public static final int WRONG_DESTINATION_NUMBER          = 25;
	    public static final int DESTINATION_IS_ALERTING           = 26;
	    public static final int SOURCE_IS_ALERTING                = 27;
	    public static final int SOURCE_CONNECTED                  = 28;
	    public static final int DESTINATION_CONNECTED             = 29;
	    public static final int DESTINATION_ENDED_CALL            = 30;
	    public static final int SOURCE_ENDED_CALL                 = 31;
	    public static final int SOURCE_HAS_INSUFFICIENT_FUNDS     = 32;
	    public static final int DESTINATION_HAS_INSUFFICIENT_FUNDS = 33;
	    public static final int OK                                = 100;
	    public static final int FAILD                             = 101;
	    public static final int AUTORIZATION_FAILD                = 102;
	    public static final int LOGIN_SUCCESS                     = 103;
	    public static final int WRONG_PARAMETERS                  = 104;
	    public static final int NO_CHANGES                        = 105;

	    /**
	     * Maps a code to a string from the application's resources through its context. Codes
	     * without a case, such as NO_CHANGES (105) or any unknown number, get the default message.
	     */
	    protected static String getMessage(int code) {
	    	Context context = VippieApplication.getContext();
	        switch( code ){
	            case VPSCallback.CallbackCodes.HANG_UP :
	                return context.getResources().getString(R.string.callback_message_hang_up);
	            case VPSCallback.CallbackCodes.REGISTERED_SUCCESSFUL :
	                return context.getResources().getString(R.string.callback_message_registered_successful);
	            case VPSCallback.CallbackCodes.CLIENTS_CONNECTED :
	                return context.getResources().getString(R.string.callback_message_clients_connected);
	            case VPSCallback.CallbackCodes.LOGIN_INCORRECT :
	                return context.getResources().getString(R.string.callback_message_login_incorrect);
	            case VPSCallback.CallbackCodes.BUSY :
	                return context.getResources().getString(R.string.callback_message_busy);
	            case VPSCallback.CallbackCodes.NO_ANSWER :
	                return context.getResources().getString(R.string.callback_message_no_answer);
	            case VPSCallback.CallbackCodes.CALL_REJECTED :
	                return context.getResources().getString(R.string.callback_message_call_rejected);
	            case VPSCallback.CallbackCodes.INSUFFICIENT_FUNDS :
	                return context.getResources().getString(R.string.callback_message_insufficient_funds);
	            case VPSCallback.CallbackCodes.CALL_ENDED_BECAUSE_OF_INSUFFICIENT_FUNDS :
	                return context.getResources().getString(R.string.callback_message_call_ended_because_of_insufficient_funds);
	            case VPSCallback.CallbackCodes.WRONG_SOURCE_NUMBER :
	                return context.getResources().getString(R.string.callback_message_wrong_source_number);
	            case VPSCallback.CallbackCodes.WRONG_DESTINATION_NUMBER :
	                return context.getResources().getString(R.string.callback_message_wrong_destination_number);
	            case VPSCallback.CallbackCodes.DESTINATION_IS_ALERTING :
	                return context.getResources().getString(R.string.callback_message_destination_is_alerting);
	            case VPSCallback.CallbackCodes.SOURCE_IS_ALERTING :
	                return context.getResources().getString(R.string.callback_message_source_is_alerting);
	            case VPSCallback.CallbackCodes.SOURCE_CONNECTED :
	                return context.getResources().getString(R.string.callback_message_source_connected);
	            case VPSCallback.CallbackCodes.DESTINATION_CONNECTED :
	                return context.getResources().getString(R.string.callback_message_destination_connected);
	            case VPSCallback.CallbackCodes.DESTINATION_ENDED_CALL :
	                return context.getResources().getString(R.string.callback_message_destination_ended_call);
	            case VPSCallback.CallbackCodes.SOURCE_ENDED_CALL :
	                return context.getResources().getString(R.string.callback_message_source_ended_call);
	            case VPSCallback.CallbackCodes.SOURCE_HAS_INSUFFICIENT_FUNDS :
	                return context.getResources().getString(R.string.callback_message_source_has_insufficient_funds);
	            case VPSCallback.CallbackCodes.DESTINATION_HAS_INSUFFICIENT_FUNDS :
	                return context.getResources().getString(R.string.callback_message_destination_has_insufficient_funds);
	            case VPSCallback.CallbackCodes.OK :
	                return context.getResources().getString(R.string.callback_message_ok);
	            case VPSCallback.CallbackCodes.FAILD :
	                return context.getResources().getString(R.string.callback_message_faild);
	            case VPSCallback.CallbackCodes.AUTORIZATION_FAILD :
	                return context.getResources().getString(R.string.callback_message_autorization_faild);
	            case VPSCallback.CallbackCodes.LOGIN_SUCCESS :
	                return context.getResources().getString(R.string.callback_message_login_success);
	            case VPSCallback.CallbackCodes.WRONG_PARAMETERS :
	                return context.getResources().getString(R.string.callback_message_wrong_parameters);
	            default :
	                return context.getResources().getString(R.string.callback_message_default);
	        }
	    }
		
	}
}
