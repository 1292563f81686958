/*
 * Runs one request-and-reply exchange with a TCP server on a background thread, then reports how
 * it ended. onPreExecute reads the address, port, id, timeout and request code from the parameter
 * map. doInBackground connects, sends an opening message chosen by the code, and passes each
 * incoming UTF message to socketMsg, which answers it, updates billing and preference state, and
 * sets the shared fields resultOk, ourFatalError, connectSocket and ourError. onPostExecute or
 * onCancelled turns those fields into a result code and delivers it to the ISocketUserDataResult
 * callback, or as a package-local broadcast when no callback was given. While the exchange runs,
 * ControlSocketConnect threads poll ISocketLive on the UI thread and progress percentages are
 * broadcast.
 */
package com.fenvidex.businesscardreader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenvidex.businesscardreader.billing.Billing;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;

public class SocketClientTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = "SocketClientTask";
    /**
     * Every body sent after a three-character code, and every encoded body read, passes through
     * Utils.es or Utils.ds with this key, so both ends must use the same value.
     */
    private static final String PROTOCOL_KEY = "YOUR_PROTOCOL_KEY";
    public static final String BROADCAST_REC_BALANCE1 = "com.fenvidex.businesscardreader.balance_response";
    /**
     * Action of the result broadcast sent by sendBrcastRequestComplete when no callback was
     * supplied; its extras use the REQ_* keys below.
     */
    public static final String BROADCAST_SOCKET_REQ_RESULT = "com.fenvidex.businesscardreader.socket_req_result";

    // extra key
    public static final String REQ_RESP = "req_resp";
    public static final String REQ_CODE = "req_code";
    public static final String REQ_CODE_RESULT = "req_code_result";
    public static final String REQ_ID = "req_id";
    public static final String REQ_ABOUT_SELF = "req_about_self";

    // result key
    public static final int REQ_RES_OK = -1;
    public static final int REQ_RES_CANCEL = 0;
    public static final int REQ_RES_FATAL_ERROR = 1;

	/**
	 * Each message on the wire is one writeUTF/readUTF string whose first three characters are one
	 * of the codes below and whose rest is the body; CR separates the key=value lines of the S_HI
	 * payload.
	 */
	public static final String CR = "\n";
	public static final String S_ANSWER = "swr";
	public static final String S_ANSWER_WRONG = "wwr";
	public static final String S_BCR_AUTORIZE = "brq";
	public static final String S_BCR_ANSWER = "bwr";
	public static final String S_HI = "012";
	public static final String S_LANGUAGE = "020";	
	public static final String S_FILE_RECIVING_4 = "033";	
	public static final String S_FILE = "030";
	public static final String S_PROGRESS = "040";
	public static final String S_SEND = "050";
	public static final String S_RECOGN = "060";	
	public static final String S_BYE = "070";
	public static final String S_BYE_ENCR = "071";	
	public static final String S_WAIT_ON_RECOGN = "080";	
	public static final String S_BYE_CONFIRM = "075";
	public static final String S_ERROR = "000";
	public static final String S_CLIENT_ERROR = "001";

	/**
	 * Request codes that callers put under "code". Any code other than S_HI opens with the
	 * S_BCR_AUTORIZE handshake; after S_BCR_ANSWER arrives, the code is sent back followed by the
	 * encoded "param" value, except S_TEST_CONNECT, which finishes at that point.
	 */
	public static final String S_ADD_NEW_USER = "anu";
	public static final String S_GET_USER_DATA = "122";
	public static final String S_PUT_PURCHASE = "pup";
	public static final String S_GET_CORP_KEY = "gck";
	public static final String S_SEEK_CORP_KEY = "sck";
	public static final String S_TEST_CONNECT = "tec";
	
	public static final String S_GET_SETS = "121";
	public static final String S_SEND_SETS = "131";
	
	// Errors
	public static final String S_SUBERROR_INVALID_KEY = "002";
	public static final String S_SUBERROR_OVER_MAX_IN_LINE = "003";
	public static final String S_SUBERROR_UNKNOWN = "004";
	public static final String S_SUBERROR_UNKNOWN_REQUEST = "005";
	public static final String S_SUBERROR_SOCKET_SERVER_CRASH = "006";
	public static final String S_SUBERROR_MISSING_DATA = "007";
	public static final String S_SUBERROR_OVER_LONG_WAIT = "008";

	public static final String S_SUBERROR_GET_KEY = "009";

	public static final String S_SUBERROR_ENOUGH_CREDIT = "012";
	public static final String S_SUBERROR_USER_BLOCKED= "011";
	public static final String S_SUBERROR_UNKN_BALANS = "013";

	public static final String S_SUBERROR_REQ_INVALID_PARAMS = "021";
	public static final String S_SUBERROR_KEY_DONT_EXISTS = "020";
	public static final String S_SUBERROR_INVALID_IMAGE = "022";
    public static final String S_SUBERROR_DAYLY_GIFT_LIMIT_EXCEEDED = "023";

	public static final String S_SUBERROR_ADD_USER_ERR = "015";	
	public static final String S_SUBERROR_DUBLICATE_PAY = "016";
	public static final String S_SUBERROR_EXPIRED_KEY = "018";
	public static final String S_SUBERROR_UNKN_EMAIL_USER = "019";	

	public static final String S_SUBERROR_EMPTY_EMAIL = "014";
    
	/**
	 * Static, so it is shared by every task in the process. It holds the last progress percentage
	 * broadcast, so that later server progress never moves the bar backwards; it is reset to 0 at
	 * the start of each upload.
	 */
	public static int LAST_PERCENT_PROCING = 0;
	
	Context context = null;
	String dstAddress;
	int dstPort;
	/**
	 * Connect timeout in milliseconds. A negative value means the "avb_conn_timeout" preference is
	 * used, with 10000 as the fallback.
	 */
	int timeoutConnect = -1;
	/**
	 * Text handed to the caller: it starts as each raw message read, then is replaced by the final
	 * socketMsg result on success, by ourError on failure, or by an exception description.
	 */
	String response = "";
	/**
	 * Request code; empty or missing values become S_HI in onPreExecute. It picks the opening
	 * message and is echoed back as REQ_CODE.
	 */
	public String code = "";
	String subCode = "";
	/**
	 * Keeps the read loop in doInBackground running; socketMsg clears it on terminal replies.
	 */
	boolean connectSocket = true;
	HashMap<String, String> hashMapParams;
	boolean testError = false;
	/**
	 * Set for failures that the caller should treat as final; resultOk still takes precedence in
	 * onPostExecute.
	 */
	boolean ourFatalError = false;
	boolean resultOk;
	Uri imageUri = null;
	String language = "";
	/**
	 * Readable error chosen by socketMsg; it replaces response only when resultOk stays false.
	 */
	String ourError = "";
    Socket socket;
    private PendingIntent _pendingResult;
	private ISocketUserDataResult callBack = null;
    public ISocketLive iSocketLive = null;
    /**
     * Filled step by step during connect (address, port, id), so after a failure its contents show
     * how far the connection got.
     */
    private JSONObject joSocketConnectDetail = null;
    /**
     * Request id from the "id" parameter, or -1 when it is missing or not numeric. It is passed to
     * ISocketLive, the result callback, the broadcast and ControlSocketConnect.
     */
    private int uiId;
    private String requestCode = "";
	
	/**
	 * Only stores its arguments; the map is parsed in onPreExecute, so it must hold "adr" and
	 * "port" by the time execute is called. imgUri is read only if the server asks for the image
	 * with S_LANGUAGE.
	 */
	public SocketClientTask(Context context, HashMap pp, Uri imgUri, ISocketUserDataResult cb, ISocketLive iSocketLive) {
        Log.d(TAG, String.format("create"));
		this.context = context;
		hashMapParams = pp;
		imageUri = imgUri;
        callBack = cb;
        this.iSocketLive = iSocketLive;
	}

    /**
     * Called on the UI thread from onPostExecute or onCancelled with uiId, a REQ_RES_* value (or
     * 100 on cancel), the response text and the connection detail JSON.
     */
    public interface ISocketUserDataResult{
        void onResult(int id, int code, String result, JSONObject joSocketConnectDetail);
    }

    /**
     * checkSocketDelay is called with uiId from the worker thread through refreshUiId and from the
     * UI thread by ControlSocketConnect, where a true result keeps the polling chain alive.
     */
    public interface ISocketLive{
        void refreshActiveRecognId(int activeId);
        boolean checkSocketDelay(int uiId);
    }

    /**
     * Ignores the listener's return value. An exception from the listener is logged and written
     * into response rather than thrown, so the exchange goes on, but the message can later reach
     * the caller if nothing replaces it.
     */
    private void refreshUiId(){
        try {
            if(iSocketLive != null)
                iSocketLive.checkSocketDelay(uiId);
        } catch (Exception e) {
            response = "refreshUiId E: " + e.toString();
            Log.e(TAG, response);
        }
    }

	@Override
	protected Void doInBackground(Void... arg0) {

        socket = null;
		DataOutputStream dataOutputStream = null;
		DataInputStream dataInputStream = null;
        refreshUiId();
        try {
            // Rebuilt on every run, so details from a previous execution never leak into this one.
            joSocketConnectDetail = new JSONObject();
            joSocketConnectDetail.put("address", dstAddress);
            // An unresolvable host throws UnknownHostException, which is caught below; the detail
            // JSON then holds only the address.
            InetAddress addr = InetAddress.getByName(dstAddress);
            socket = new Socket();
            int timeout = timeoutConnect;
            // Example: "timeout" = "15" in the parameters gives 15000 ms here; with no usable
            // "timeout", the preference value or 10000 ms is used.
            if (timeoutConnect < 0)
                timeout = Utils.strToInt(Crm.getPrefsByKey(context, "avb_conn_timeout"), 10000);
            SocketAddress sockaddr = new InetSocketAddress(addr, dstPort);
            joSocketConnectDetail.put("port", dstPort);
            socket.connect(sockaddr, timeout);

            dataOutputStream = new DataOutputStream(socket.getOutputStream());
            dataInputStream = new DataInputStream(socket.getInputStream());
            Log.d(TAG, String.format("doInBackground cr socket (id - %d) %s ", uiId, socket));
            // The polling chain starts only after a successful connect, so failed connects never
            // poll the listener.
            new ControlSocketConnect(context, uiId).start();
            joSocketConnectDetail.put("id", uiId);
            connectSocket = true;
            // Cleared before any message is read, so only a terminal reply handled in socketMsg
            // can mark success.
            resultOk = false;

            // S_HI sends a key=value block describing the user and device; every other code sends
            // S_BCR_AUTORIZE with the encoded text "004" and waits for the server's challenge.
            switch (code) {
                case S_HI:
                    Log.d(TAG, "doInBackground send S_HI ... ");
                    // Corporate users identify with their stored corporate key; all others send
                    // the literal "universal_key".
                    String key = "universal_key";
                    if (Crm.isCorporateUser(context))
                        key = Crm.getCorporateKey(context);
                    StringBuilder sb = new StringBuilder();
                    sb.append("type_crm=" + Crm.getTypeCrmFromSet(context) + CR);
                    sb.append("os=01" + CR);
                    sb.append("version=004" + CR);
                    sb.append("user_key=" + key + CR);
                    sb.append("pool_id=" + AmazonUtil.getIdentityId(context) + CR);
                    // Formatted as used_total, so 3 used out of 20 gives "use_rcgn=3_20".
                    sb.append("use_rcgn=" + String.format("%d_%d", Billing.getBillingPtr().getUsedCount(), Billing.getBillingPtr().getTotalCount()) + CR);
                    sb.append("releaze=124" + CR);
                    sb.append("email=" + GoogleHelper.getEmailAccount() + CR);
                    sb.append("save_succ=" + Crm.getIntPrefsByKey(context, "countsuccsaved") + CR);
                    String gift = "0";
                    // "1" only for non-corporate users whose Utils.getHalyavaCount is above zero.
                    if (!Crm.isCorporateUser(context) && Utils.getHalyavaCount(context) > 0)
                        gift = "1";
                    sb.append("gift=" + gift + CR);
                    sb.append("billing=" + CrmData.getBillingType() + CR);
                    String push_notif = Utils.getPushNotifId(context);
                    if (!TextUtils.isEmpty(push_notif))
                        sb.append("push_notif=" + push_notif + CR);
                    sb.append("wait_confirm_ok=1" + CR);
                    sb.append("note=" + Billing.getBillingPtr().getUsedCount() + CR);
                    String name = Utils.getOwnerName(context);
                    if (!TextUtils.isEmpty(name))
                        sb.append("name=" + name + CR);
                    if (CrmData.isDebugMode())
                        Log.d(TAG, "doInBackground send data ... " + sb.toString());
                    // The whole block goes out as a single writeUTF after the S_HI prefix.
                    // writeUTF cannot send more than 65535 encoded bytes, so very long owner names
                    // or identifiers would make it throw.
                    String encr = Utils.es(sb.toString(), PROTOCOL_KEY);
                    refreshUiId();
                    dataOutputStream.writeUTF(S_HI + encr);
                    break;
                default:
                    Log.d(TAG, "doInBackground send S_BCR_AUTORIZE ... ");
                    encr = Utils.es("004", PROTOCOL_KEY);
                    dataOutputStream.writeUTF(S_BCR_AUTORIZE + encr);
                    break;
            }
            String response2 = "";
            // readUTF blocks until a whole message arrives. socketMsg returns null to end the
            // exchange, and otherwise returns a value while possibly clearing connectSocket.
            // Cancellation is checked only between messages, so a blocked read keeps waiting until
            // data arrives or the socket fails.
            while (connectSocket && !isCancelled()) {
                response = dataInputStream.readUTF();
                refreshUiId();
                response2 = socketMsg(dataOutputStream, response);
                if(response2 == null){
                    connectSocket = false;
                    break;
                }
                if(TextUtils.isEmpty(response2)) {
                }
            }
            if(isCancelled())
                Log.d(TAG, "doInBackground CANCELLED !!! connectSocket = " + connectSocket, 5);
            // On success the last socketMsg result becomes the response, for example the body of
            // S_BYE. Otherwise ourError is used when set; if it is not set, the last raw message
            // read remains.
            if(resultOk)
                response = response2;
            else if(!TextUtils.isEmpty(ourError))
                response = ourError;
        } catch (UnknownHostException e) {
            response = "UnknownHostException: " + e.toString();
            Log.e(TAG, response);
        } catch (IOException e) {
            response = "IOException: " + e.toString();
            Log.e(TAG, response);
        }catch (Exception e) {
            response = "Exception: " + e.toString();
            Log.e(TAG, response);
        } finally {
            refreshUiId();
            Log.d(TAG, "finally socket id - " + uiId);
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e(TAG, "socket E = " + e.getMessage());
                }
            }
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "dataOutputStream E = " + e.getMessage());
                }
            }
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "dataInputStream E = " + e.getMessage());
                }
            }
        }

		return null;
	}

    @Override
    protected void onCancelled() {
        super.onCancelled();
        try {
            Log.d(TAG, String.format("onCancelled  id - %d; res - %s", uiId, response, 5));
            if(callBack != null)
                callBack.onResult(uiId, 100, response, joSocketConnectDetail);
            else
                sendBrcastRequestComplete(response, REQ_RES_CANCEL);
        } catch (Exception e) {
            Log.e(TAG, String.format("onCancelled  E: " + e.getMessage()));
        }
    }

    @Override
	protected void onPreExecute() {
		super.onPreExecute();
		// "port" must be a decimal integer. Unlike "id" and "timeout" it is parsed without a
		// catch, so a bad value throws before the task reaches doInBackground.
		dstAddress = hashMapParams.get("adr");
        dstPort = Integer.parseInt(hashMapParams.get("port"));
        language = hashMapParams.get("language");

        uiId = -1;
        try {
            uiId = Integer.parseInt(hashMapParams.get("id"));
        } catch (Exception e) {
        }
        try {
            // The value is given in seconds, for example "20" gives 20000 ms. A missing or bad
            // value leaves -1, which makes doInBackground use the preference.
            timeoutConnect = Integer.parseInt(hashMapParams.get("timeout")) * 1000;
        } catch (Exception e) {
        }
		code = hashMapParams.get("code");
		if(TextUtils.isEmpty(code))
			code = S_HI;
	}

	@Override
	protected void onPostExecute(Void result) {
        // resultOk wins over ourFatalError. Non-fatal server errors, I/O failures and exceptions
        // all end up as REQ_RES_CANCEL.
        int codeRes = REQ_RES_CANCEL;
        if(resultOk)
            codeRes = REQ_RES_OK;
        else if(ourFatalError)
            codeRes = REQ_RES_FATAL_ERROR;

        if(!TextUtils.isEmpty(response))
            Log.d(TAG, "onPostExecute res: " + response.substring(0, response.length() <= 60 ? response.length() : 60));

        try {
            if(callBack != null)
                callBack.onResult(uiId, codeRes, response, joSocketConnectDetail);
            else
                sendBrcastRequestComplete(response, codeRes);
        } catch (Exception e) {
            Log.e(TAG, "onPostExecute  getSocketConnectResult E = " + e.getMessage());
        }

		super.onPostExecute(result);
	}

    /**
     * setPackage keeps this result inside the app. REQ_ABOUT_SELF is added only when
     * doInBackground got far enough to create the detail JSON.
     */
    private void sendBrcastRequestComplete(String res, int codeRes) {
        Intent brc = new Intent(BROADCAST_SOCKET_REQ_RESULT);
        brc.setPackage(context.getPackageName());
        brc.putExtra(REQ_RESP, res);
        brc.putExtra(REQ_CODE, code);
        brc.putExtra(REQ_CODE_RESULT, codeRes);
        brc.putExtra(REQ_ID, uiId);
        if(joSocketConnectDetail != null)
            brc.putExtra(REQ_ABOUT_SELF, joSocketConnectDetail.toString());
        context.sendBroadcast(brc);
    }

    /**
     * Returns the live object, which is null before doInBackground starts and may still be filling
     * while the task runs.
     */
    public JSONObject getConnectDetail(){
        return joSocketConnectDetail;
    }

    /**
     * Sleeps "avb_recogn_delay" times 100 ms (the default 11 gives 1100 ms), then asks
     * checkSocketDelay(id) on the UI thread. A true result starts a fresh instance, so polling
     * repeats until the listener returns false, no listener is set, or an exception ends the
     * chain.
     */
    public class ControlSocketConnect extends Thread implements Runnable{
        private int id;
        private Context context;
        ControlSocketConnect(Context c, int id){
            this.id = id;
            context = c;
        }

        @Override
        public void run() {
            try {
                Log.d(TAG, String.format("CntrlSC start id = %d;", id, 5));
                int sleep = Utils.strToInt(Crm.getPrefsByKey(context, "avb_recogn_delay"), 11);
                Thread.sleep(Math.round(sleep * 100));
                // The context is cast to ZeroActivity to reach runOnUiThread. Any other kind of
                // context throws ClassCastException, which is logged by the catch below and stops
                // the polling.
                if(context != null) {
                    if(SocketClientTask.this.iSocketLive == null) {
                        Log.d(TAG, String.format("CntrlSC no live callback id = %d;", id));
                    } else {
                        ((ZeroActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (SocketClientTask.this.iSocketLive.checkSocketDelay(id)) {
                                    Log.d(TAG, String.format("CntrlSC cont id = %d;", id, 5));
                                    // Перезапускаем сами себя!!!
                                    new ControlSocketConnect(context, id).start();
                                }
                            }
                        });
                    }
                } else{
                    Log.e(TAG, String.format("CntrlSC context = null id = %d;", id));
                }
            } catch (Exception e) {
                Log.e(TAG, String.format("CntrlSC id = %d; E0 - %s", id, e.getMessage()));
            }
        }
    }

    /**
     * The message is trimmed, then split into a three-character code and a body; empty messages
     * and messages shorter than three characters return null. A null return ends the read loop,
     * while a non-null return continues it unless connectSocket was cleared, and on success
     * becomes response.
     */
    private String socketMsg(DataOutputStream dataOutputStream, String msg){
		String result = null;
        String sId = "; id - " + uiId;
        msg = msg.trim();
		if(TextUtils.isEmpty(msg)){
			Log.e(TAG, "socketMsg: msg is empty " + sId);
			return result;
		}
		if(msg.length() < 3){
			Log.e(TAG, "socketMsg: msg is wrong " + sId);
			return result;
		}
		result = msg;
        Log.d(TAG, "socketMsg  msg : " + getDescribeTypeRes(msg.substring(0, msg.length() > 3 ? 3 : msg.length())) + sId);
		String _code_ = msg.substring(0, 3);
		String body = result.substring(3, result.length());
		try {
			switch (_code_) {
			// S_LANGUAGE is the server's cue to upload the image. The client first sends S_FILE
			// followed by the decimal length (a 52431-byte file gives "03052431"), then the raw
			// bytes through a separate buffered stream on the same socket, outside writeUTF
			// framing.
			case S_LANGUAGE:        // send the file
                sendBroadcast("1", 7, context.getString(R.string.progres_status_prepare));
                Log.d(TAG, "FILE prepare: " + sId);
				File file = new File(Utils.uriImgToPath(context, imageUri));
				String strToSend = S_FILE + file.length();
				dataOutputStream.writeUTF(strToSend);
				LAST_PERCENT_PROCING = 0;
				//Send the file to Server Socket 
	            long l = file.length();
	            try {
					BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
					BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
		            byte[] byteArray = new byte[8192]; 
		            long fsize = 0;
		            int count = 0;
                    int oldVal = 0;
                    // The upload fills the first 50 percent of the bar. A broadcast is sent only
                    // when the value rises more than x points, where x is drawn from 4 to 8 for
                    // each upload. Example: l = 1000000 and fsize = 400000 give 100*400000/1000000
                    // = 40, then 40*50/100 = 20.
                    int partFullProcess = 50;
                    Random ran = new Random();
                    int x = ran.nextInt(5) + 4;
		            // An empty file reads -1 at once, so the division by l never runs with zero.
		            while ((count = bis.read(byteArray)) != -1) { 
                        // Cancellation is checked once per 8192-byte chunk; returning null ends
                        // the read loop.
                        if(isCancelled()) {
                            Log.e(TAG, "Cancelled !!!!!!!!!!!! " + sId);
                            return null;
                        }
                        refreshUiId();
		                bos.write(byteArray, 0, count); 
		                fsize += count;
                        int d = (int)(100 * fsize / l * partFullProcess / 100);
                        if((d - oldVal) > x ){
                            oldVal = d;
                            sendBroadcast("1", d, context.getString(R.string.dialog_status_uploading));
                            Log.d(TAG, "sending file, %" + d + sId);
                            LAST_PERCENT_PROCING = d;
                        }
		            } 
		            bos.flush();
                Log.d(TAG, "after send file " + " " + fsize + sId);
		            bis.close();
                refreshUiId();
			} catch (FileNotFoundException e) {
				ourFatalError = true;
				ourError = context.getString(R.string.soc_client_error_no_such_file);
                Log.e(TAG, "FileSend : FileNotFoundException: " + e.getMessage() + sId);
				return null;
			} catch (IOException e) {
                Log.e(TAG, "FileSend : IOException: " + e.getMessage() + sId);
				return null;
			}
			result = body;
			break;
            // The decoded body must hold a number and a server id separated by a space. The reply
            // is S_LANGUAGE plus the encoded "<id><3*n> <language>", so "17 ab" with language "en"
            // becomes "ab51 en". A malformed body throws an exception that is not an IOException,
            // so it ends doInBackground in its generic catch.
            case S_HI:
                Log.d(TAG, "socketMsg HI " + sId);
                String decr = Utils.ds(body, PROTOCOL_KEY);
                String[] sa;
                sa = decr.split(" ");
                long answ = Long.parseLong(sa[0]);
                Log.d(TAG, "socketMsg server id: " + sa[1]);
                answ = answ * 3;
                String encr = Utils.es(String.format("%s%d %s", sa[1], answ, language), PROTOCOL_KEY);
                dataOutputStream.writeUTF(S_LANGUAGE + encr);
                result = body;
                sendBroadcast("1", 5, context.getString(R.string.progres_status_prepare));
                break;
            // The server has accepted the handshake. S_TEST_CONNECT finishes at once with "Ok";
            // any other code is sent with its encoded "param", and the loop waits for the reply.
            case S_BCR_ANSWER:
                if(code.equalsIgnoreCase(S_TEST_CONNECT)){
                    resultOk = true;
                    connectSocket = false;
                    result = "Ok";
                    break;
                }
                String param = hashMapParams.get("param");
                encr = Utils.es(param, PROTOCOL_KEY);
                dataOutputStream.writeUTF(code + encr);
                result = "1";
                break;
            // Same challenge as in S_HI, but the reply puts the number first: "17 ab" becomes "51
            // ab", sent as S_BCR_ANSWER.
            case S_BCR_AUTORIZE:
                decr = Utils.ds(body, PROTOCOL_KEY);
                sa = decr.split(" ");
                answ = Long.parseLong(sa[0]);
                Log.d(TAG, "socketMsg server id: " + sa[1]);
                answ = answ * 3;
                encr = Utils.es((String.format("%d %s", answ, sa[1])), PROTOCOL_KEY);
                dataOutputStream.writeUTF(S_BCR_ANSWER + encr);
                result = "1";
                break;
			// The server rejected the handshake reply; the exchange ends as a fatal error.
			case S_ANSWER_WRONG:
                Log.d(TAG, "socketMsg ANSWER WRONG!!! ... ");
                ourError = "ANSWER WRONG!!!";
                ourFatalError = true;
				return null;
			// Intermediate status messages: the body is returned and the loop keeps reading.
			case S_WAIT_ON_RECOGN:
			case S_SEND:
			case S_RECOGN:
				result = body;
				break;
			// Maps server progress p to 50 + p/2, so 40 gives 70. If that is below the last value
			// shown, the bar moves up by one instead: with LAST_PERCENT_PROCING = 75, p = 40
			// broadcasts 76.
			case S_PROGRESS:
                int l_tmp = 50 + Integer.parseInt(body) / 2;
                if(l_tmp < LAST_PERCENT_PROCING)
                    l_tmp = ++LAST_PERCENT_PROCING;
                sendBroadcast("1", l_tmp, context.getString(R.string.progres_status_recognition));
				result = body;
				break;
            // Each of these replies ends the exchange with success, and the decoded body becomes
            // the response.
            case S_GET_USER_DATA:
            case S_ADD_NEW_USER:
            case S_PUT_PURCHASE:
            case S_GET_CORP_KEY:
            case S_SEEK_CORP_KEY:
                String t = "";
                switch (_code_) {
                    case S_GET_USER_DATA:
                        t = "GET_USER_DATA";
                        int used = 0, total = 0, key = -1;
                        String billing = "";
                        // The decoded body holds key=value lines. Billing counts and type change
                        // only when key is below 10; key starts at -1, so a reply without a key
                        // line also applies them. A recognized name on a line without "=" would
                        // throw.
                        decr = Utils.ds(body, PROTOCOL_KEY);
                        sa = Utils.ds(body, PROTOCOL_KEY).split("\n");
                        if(sa.length > 0){
                            for (int i = 0; i < sa.length; i++) {
                                String[] map = sa[i].split("=");
                                switch (map[0]){
                                    case "used":
                                        used = Utils.strToInt(map[1], 0);
                                        break;
                                    case "total":
                                        total = Utils.strToInt(map[1], 0);
                                        break;
                                    case "key":
                                        key = Utils.strToInt(map[1], 0);
                                        break;
                                    case "billing":
                                        billing = map[1];
                                        break;
                                }

                            }
                            if(key < 10){
                                String oldBilling = CrmData.getBillingType();
                                if(!billing.equalsIgnoreCase(oldBilling))
                                    CrmData.setBillingType(billing);
                                Billing.setUsedCount(used);
                                Billing.setTotalCount(total);
                            }
                        }
                        break;
                    case S_ADD_NEW_USER:
                        t = "ADD_NEW_USER";
                        int used2 = 0, total2 = 0;
                        String billing2 = "";
                        decr = Utils.ds(body, PROTOCOL_KEY);
                        sa = Utils.ds(body, PROTOCOL_KEY).split("\n");
                        if(sa.length > 0){
                            String email2 = "";
                            for (int i = 0; i < sa.length; i++) {
                                String[] map = sa[i].split("=");
                                switch (map[0]){
                                    case "used":
                                        used2 = Utils.strToInt(map[1], 0);
                                        break;
                                    case "total":
                                        total2 = Utils.strToInt(map[1], 0);
                                        break;
                                    case "billing":
                                        billing2 = map[1];
                                        break;
                                    case "email":
                                        email2 = map[1];
                                        break;
                                }

                            }
                            // Billing "1" updates the counts and, when an email is present, also
                            // stores the billing type and resets the stored token data to that
                            // email. Any other non-empty billing value only changes the billing
                            // type; an empty one changes nothing.
                            if(!TextUtils.isEmpty(billing2)) {
                                if("1".equalsIgnoreCase(billing2)){
                                    Billing.setUsedCount(used2);
                                    Billing.setTotalCount(total2);
                                    if(!TextUtils.isEmpty(email2)){
                                        CrmData.setBillingType(billing2);
                                        GoogleHelper.getInstance().token = "";
                                        GoogleHelper.getInstance().tokenMail = email2;
                                        GoogleHelper.getInstance().tokenDataToShPref();
                                    }
                                }
                                else
                                    CrmData.setBillingType(billing2);
                            }
                        }
                        break;
                    case S_PUT_PURCHASE:
                        t = "PUT_PURCHASE";
                        // Only non-corporate users whose billing type is "1" have their purchase
                        // data cleared through Billing.clearDataOnBuy(false).
                        if(!Crm.isCorporateUser(context) && "1".equalsIgnoreCase(CrmData.getBillingType())) {
                            SharedPreferences prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
                            String s = prefs.getString("purchase_file_name", "");
                            if(!TextUtils.isEmpty(s)){
                            }
                            Billing.getBillingPtr();
                            Billing.clearDataOnBuy(false);
                        }
                        break;
                    case S_GET_CORP_KEY:
                        t = "GET_CORP_KEY";
                        // GET_CORP_KEY stores the key even when empty, while SEEK_CORP_KEY below
                        // stores it only when non-empty. Both mark "recognizeCorpBuyDone" plus the
                        // lower-cased account email as 1 and show a toast.
                        sa = Utils.ds(body, PROTOCOL_KEY).split("\n");
                        if (sa.length > 0) {
                            String key2 = "";
                            for (int i = 0; i < sa.length; i++) {
                                String[] map = sa[i].split("=");
                                switch (map[0]) {
                                    case "key":
                                        key2 = map[1];
                                        break;
                                }
                            }
                            Crm.saveCorporateKey(context, key2);
                            Crm.savePrefsByKey(context, "recognizeCorpBuyDone" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 1);
                            try{
                                Utils.showToastOnUiThread(context, context.getString(R.string.corp_key_accepted));
                            } catch(Exception e){
                                Log.e(TAG, "toast  GET_CORP_KEY E " + e.getMessage());
                            }
                        }
                        break;
                    case S_SEEK_CORP_KEY:
                        t = "SEEK_CORP_KEY";
                        sa = Utils.ds(body, PROTOCOL_KEY).split("\n");
                        if (sa.length > 0) {
                            String key2 = "";
                            for (int i = 0; i < sa.length; i++) {
                                String[] map = sa[i].split("=");
                                switch (map[0]) {
                                    case "key":
                                        key2 = map[1];
                                        break;
                                }
                            }
                            if(!TextUtils.isEmpty(key2)) {
                                Crm.saveCorporateKey(context, key2);
                                Crm.savePrefsByKey(context, "recognizeCorpBuyDone" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 1);
                                try{
                                    Utils.showToastOnUiThread(context, context.getString(R.string.corp_key_accepted));
                                } catch(Exception e){
                                    Log.e(TAG, "toast  SEEK_CORP_KEY E " + e.getMessage());
                                }
                            }
                        }
                        break;
                }
                Log.d(TAG, t + " received ");
                resultOk = true;
                connectSocket = false;
                result = Utils.ds(body, PROTOCOL_KEY);
                break;
            // Same value as S_FILE_RECIVING_4. Each such message moves the bar up by one until it
            // reaches 75, for example from 74 to 75; after that the bar stays where it is.
            case "033":
            if(LAST_PERCENT_PROCING < 75){
                LAST_PERCENT_PROCING++;
                sendBroadcast("1", LAST_PERCENT_PROCING, context.getString(R.string.dialog_status_uploading));
            }
                refreshUiId();
                result = body;
                break;
            // S_BYE_ENCR broadcasts 100 percent and decodes its body, then falls through into
            // S_BYE; a plain S_BYE keeps its body as sent. Both mark success, send S_BYE_CONFIRM,
            // and return the body, which may be empty.
            case S_BYE_ENCR:
                sendBroadcast("1", 100, context.getString(R.string.progres_status_done));
                body = Utils.ds(body, PROTOCOL_KEY);
            case S_BYE:
                Log.d(TAG, "socketMsg BYE " + sId);
                resultOk = true;
                connectSocket = false;
				if(TextUtils.isEmpty(body)) {
                    Log.d(TAG, "socketMsg result body EMPTY");
				}
                dataOutputStream.writeUTF(S_BYE_CONFIRM + "Ok");
                Log.d(TAG, "socketMsg send BYE_CONFIRM " + sId);
				result = body;
				break;
            // The sub-code comes from the trimmed body and the detail text from the untrimmed
            // rest, so "0037" gives "Over MAX in line - 7". A body shorter than three characters
            // ends the exchange without setting ourError.
            case S_ERROR:
                if(TextUtils.isEmpty(body) || body.trim().length() < 3)
                    return null;
				String subCode = body.trim().substring(0, 3);
				String error = "";
                if(body.length() > 3) {
                    error = body.substring(3);
                }
				switch (subCode) {
				// Running out of credit switches non-corporate users to billing type "1". A
				// blocked user has negative counts clamped to 0. An unknown balance stores the raw
				// sub-code "013" as ourError and switches the billing type to "0".
				case S_SUBERROR_ENOUGH_CREDIT:
					ourError = context.getString(R.string.error_enough_credis);
					ourFatalError = true;
                    String oldBilling = CrmData.getBillingType();
                    if(!Crm.isCorporateUser(context) && !"1".equalsIgnoreCase(oldBilling))
                        CrmData.setBillingType("1");
					break;
				case S_SUBERROR_USER_BLOCKED:
					ourError = context.getString(R.string.error_user_blocked);
					ourFatalError = true;
                    if(Billing.getBillingPtr().getTotalCount() < 0)
                        Billing.setTotalCount(0);
                    if(Billing.getBillingPtr().getUsedCount() < 0)
                        Billing.setUsedCount(0);
					break;
				case S_SUBERROR_DUBLICATE_PAY:
					ourError = context.getString(R.string.error_dublikate_pay);
					ourFatalError = true;
					break;
                case S_SUBERROR_UNKN_BALANS:
                    ourError = subCode;
                    String oldBilling2 = CrmData.getBillingType();
                    if(!"0".equalsIgnoreCase(oldBilling2))
                        CrmData.setBillingType("0");
                    response = "";
                    ourFatalError = true;
                    break;
				case S_SUBERROR_INVALID_KEY:
				case S_SUBERROR_EXPIRED_KEY:
					ourError = context.getString(R.string.soc_server_error_invalid_key);
					ourFatalError = true;
					break;
                case S_SUBERROR_KEY_DONT_EXISTS:
                    ourError = context.getString(R.string.soc_server_error_key_dont_find);
                    ourFatalError = true;
                    break;
                case S_SUBERROR_INVALID_IMAGE:
                    ourError = context.getString(R.string.soc_server_error_invalid_image);
                    ourFatalError = true;
                    break;
				case S_SUBERROR_GET_KEY:
					ourError = context.getString(R.string.soc_server_error_accepted_key);
					ourFatalError = true;
					break;
				// The sub-codes from here on leave ourFatalError false, so the caller gets
				// REQ_RES_CANCEL with ourError as the response.
				case S_SUBERROR_OVER_MAX_IN_LINE:
                    ourError = "Over MAX in line - " + error;
                    break;
				case S_SUBERROR_UNKNOWN:
                    ourError = "Unknown  - " + error;
                    break;
				case S_SUBERROR_UNKNOWN_REQUEST:
                    ourError = "Unknown Request " + error;
                    break;
				case S_SUBERROR_SOCKET_SERVER_CRASH:
					ourError = "Server crash!!! ";
					break;
				case S_SUBERROR_MISSING_DATA:
					ourError = "Missing data!";
					break;
				case S_SUBERROR_OVER_LONG_WAIT:
					ourError = "Limit waiting - over!";
					break;
				default:
                    ourError = "Unkn code " + error;
					break;
				}
                Log.d(TAG, "socketMsg Error " + ourError);
                return null;
			// Any other code, including S_GET_SETS and S_SEND_SETS, gets a bare S_ERROR reply and
			// ends the exchange.
			default:
                Log.d(TAG, "socketMsg UNKNOWN " + body + sId);
                Utils.ds(body, PROTOCOL_KEY);
                dataOutputStream.writeUTF(S_ERROR);
				return null;
			}
		} catch (IOException e) {
            Log.e(TAG, "socketMsg E " + e.getMessage() + sId);
			return null;
		}
		return result;
	}
	
	// Получить описание кода сервера
	public static String getDescribeTypeRes(String _code_){
		String result = "";
		switch(_code_){
		case S_ERROR: result = "ERROR"; break;
		case S_CLIENT_ERROR: result = "CLIENT_ERROR"; break;
		case S_HI: result = "HI"; break;
		case S_LANGUAGE: result = "LANGUAGE"; break;
		case S_FILE: result = "FILE"; break;
		case S_FILE_RECIVING_4: result = "FILE_RECIVING..."; break;
		case S_PROGRESS: result = "PROGRESS"; break;
		case S_SEND: result = "SEND"; break;
		case S_RECOGN: result = "RECOGN"; break;
		case S_BYE: result = "BYE"; break;
		case S_BYE_ENCR: result = "BYE"; break;
		case S_WAIT_ON_RECOGN: result = "WAIT_ON_RECOGN"; break;
		default: result = _code_; break;
		}
		return result;
	}

    /**
     * Carries the percentages computed in socketMsg: 5 after the greeting, 7 before upload, up to
     * 50 during upload, 50 and above during recognition, and 100 on S_BYE_ENCR.
     */
    private void sendBroadcast(String id, int av, String mess){
        Intent intent = new Intent("com.fenvidex.businesscardreader.abbyy.ocr4.action.RECOGNITION_PROGRESS");
        intent.putExtra("com.fenvidex.businesscardreader.abbyy.ocr4.RECOGNITION_PROGRESS", av);
        intent.putExtra("com.fenvidex.businesscardreader.abbyy.ocr4.RECOGNITION_MESSAGE", mess);
        context.sendBroadcast(intent);
    }
}
