/*
 * Runs a recognition request over a socket by walking a short list of "host:port" addresses and
 * starting a SocketClientTask for each one until a launch succeeds. startSocketRequest clears the
 * current address and starts the walk. nextSocketRequest continues after the last address tried,
 * so a caller can call it again to move on to the next server. Each launch increments
 * activeRecognId and stores that id with a timestamp in recognIdTime. The task gets an ISocketLive
 * callback to refresh the timestamp and to ask whether it has waited too long, and calls carrying
 * an older id are ignored.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class OCRServerManager{

    private static final String TAG = "OCRServerManager";

    Context context;
    HashMap hashMapParams;
    SocketClientTask.ISocketUserDataResult callBack;
    SocketClientTask.ISocketLive iSocketLive;
    /**
     * Set only after the first launch succeeds; while it is true, startSocketRequest returns true
     * without launching anything.
     */
    boolean isSocketRequestRunning;
    String codeSocketRequest = "";
    String paramSocketRequest = "";
    /**
     * Cursor for getNextIpForRecogn: the address tried most recently, or empty to start from the
     * first one.
     */
    String activeIpRecogn;
    private int activeRecognId = 0;
    /**
     * Holds the id and time of the last refresh for the active request; it starts as (-1, -1L), so
     * it matches no real id.
     */
    private volatile ParaIdTime recognIdTime;
    SocketClientTask socketClientTask = null;
    boolean abortedProvccess = false;
    Uri imageUri;

    public OCRServerManager(Context context, HashMap hashMapParams, Uri imageUri, SocketClientTask.ISocketUserDataResult callBack) {
        Log.d(TAG, String.format("create"));
        this.context = context;
        this.hashMapParams = hashMapParams;
        this.imageUri = imageUri;
        this.callBack = callBack;
        recognIdTime = new ParaIdTime(-1, -1L);
    }

    public int getActiveRecognId(){
        return activeRecognId;
    }

    public void setAbortedProvccess(boolean abortedProvccess){
        this.abortedProvccess = abortedProvccess;
    }

    public ParaIdTime getRecognIdTime(){
        return recognIdTime;
    }

    public boolean startSocketRequest(){
        boolean bResult = true;
        Log.d(TAG, "startSocketRequest ", 3);
        if(!isSocketRequestRunning){
            // Clearing the cursor makes getNextIpForRecogn return the first usable address again.
            activeIpRecogn = "";
            Utils.corectListIpAddress(context);
            bResult = nextSocketRequest();
            if(bResult){
                isSocketRequestRunning = true;
                Log.d(TAG, "startSocketRequest " + isSocketRequestRunning, 3);
            }
        }
        return bResult;
    }

    public boolean nextSocketRequest(){
        String nextIp;
        if (!abortedProvccess) {
            // An empty string means the list is used up; if a launch is rejected, the loop asks
            // for the address after the rejected one.
            while (!TextUtils.isEmpty(nextIp = getNextIpForRecogn())) {
                if (launchSocketRequest(nextIp))
                    return true;
            }
        }
        return false;
    }

    private boolean launchSocketRequest(String socketIp){
        boolean bResult = false;
        Log.d(TAG, "launchSocketRequest newIp - " + socketIp, 3);
        if(!abortedProvccess) {
            // The cursor is stored before parsing, so a rejected address still advances the walk
            // instead of being returned again.
            activeIpRecogn = socketIp;
            int i = socketIp.indexOf(":");
            String socketString;
            int socketPort = 0;

            if (i == -1)
                return false;
            // For example, "host:8080" splits into host "host" and port 8080.
            socketString = socketIp.substring(0, i);
            String sPort = socketIp.substring(i + 1, socketIp.length());
            try {
                socketPort = Integer.parseInt(sPort);
            } catch (Exception e) {
                Log.e(TAG, "launchSocketRequest Error read port - " + sPort);
                return bResult;
            }

            // Bumping the id first means callbacks from any earlier task no longer match
            // activeRecognId and are ignored.
            activeRecognId++;
            refreshActiveRecognId(activeRecognId);
            Utils.showDebugInfo(context, "Connect to " + socketString);
            // The shared parameter map is changed in place before it is passed to the new task, so
            // it always carries the latest host, port and id.
            hashMapParams.put("adr", socketString);
            hashMapParams.put("port", "" + socketPort);
            hashMapParams.put("id", "" + activeRecognId);
            socketClientTask = new SocketClientTask(context, hashMapParams, imageUri, callBack, new SocketClientTask.ISocketLive() {
                @Override
                public void refreshActiveRecognId(int id) {
                    if (id == activeRecognId) {
                        recognIdTime.setId(id);
                        recognIdTime.setTime();
                    }
                }

                @Override
                public boolean checkSocketDelay(int id) {
                    boolean res = false;
                    if (id == activeRecognId) {
                        long maxDif = recognIdTime.getMaxDif();
                        // The limit is read in seconds (default 11) and compared in milliseconds;
                        // a gap of 12000 is greater than 11 * 1000, so the task is cancelled.
                        long needInterrup = Utils.strToInt(Crm.getPrefsByKey(context, "avb_recogn_delay"), 11);
                        if (maxDif > needInterrup * 1000) {
                            Log.d(TAG, String.format("checkSocketDelay need interrupt socket connect id - %d; delay - %d", id, maxDif), 3);
                            // After cancelling, a result code of 0 with an empty response is
                            // reported, through callBack if one is set and otherwise as a
                            // broadcast, and the method returns false. It returns true while
                            // within the limit and false for a stale id.
                            socketClientTask.cancel(true);
                            Intent errorIntent = null;

                            try {
                                if (callBack != null) {
                                    callBack.onResult(id, 0, "",socketClientTask.getConnectDetail());
                                } else {
                                    Log.d(TAG, String.format("checkSocketDelay send cancel intent;"), 3);
                                    errorIntent = new Intent("com.fenvidex.businesscardreader.socket_req_result");
                                    errorIntent.putExtra("req_resp", "");
                                    errorIntent.putExtra("req_code", socketClientTask.code);
                                    errorIntent.putExtra("req_code_result", 0);
                                    errorIntent.putExtra("req_id", id);
                                    if(socketClientTask.getConnectDetail() != null)
                                        errorIntent.putExtra("req_about_self", socketClientTask.getConnectDetail().toString());
                                    context.sendBroadcast(errorIntent);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "checkSocketDelay E: " + e.getMessage());
                            }
                            // The connect detail must be read before the reference is cleared
                            // here.
                            socketClientTask = null;
                            res = false;
                        } else
                            res = true;
                    } else
                        res = false;
                    return res;
                }
            });
            socketClientTask.execute();
            bResult = true;
        }
        return bResult;
    }

    /**
     * Scans preferences loc_ip0 to loc_ip4, stops at the first empty slot, and returns the first
     * parsable entry after the cursor, or "" if there is none. For example, with slots "a:1", "b",
     * "c:2" and cursor "a:1", "b" is skipped for lacking a colon and "c:2" is returned. In debug
     * mode the first_socket_ip resource comes before the list.
     */
    private String getNextIpForRecogn(){
        boolean bFind = false;
        String ip;
        Log.d(TAG, "getNextIpForRozp active ip = " + activeIpRecogn, 3);
        if (TextUtils.isEmpty(activeIpRecogn)){
            bFind = true;
        }

        if (Utils.isDebugMode(context)){
            if (bFind){
                return context.getString(R.string.first_socket_ip);
            }
            if (activeIpRecogn.equalsIgnoreCase(context.getString(R.string.first_socket_ip)))
                bFind = true;
        }
        int nPort = 0;
        for (int i = 0; i < 5; i++){
            ip = Crm.getPrefsByKey(context, "loc_ip" + i);
            if (TextUtils.isEmpty(ip)) {
                ip = "";
                break;
            }
            if (!bFind){
                if (ip.equalsIgnoreCase(activeIpRecogn))
                    bFind = true;
            }
            else {
                int j = ip.indexOf(":");
                if (j == -1)
                    continue;
                String socketString = ip.substring(0, j);
                String sPort = ip.substring(j + 1, ip.length());
                try {
                    nPort = Integer.parseInt(sPort);
                    return ip;
                } catch (Exception e) {
                    Log.e(TAG, "getNextIpForRozp wrong port " + ip);
                }
            }
        }
        return "";
    }

    /**
     * Uses the same id check as the task's callback, so it only stamps the request that is
     * currently active.
     */
    private void refreshActiveRecognId(int id){
        if(id == activeRecognId){
            recognIdTime.setId(id);
            recognIdTime.setTime();
        }
    }

}
