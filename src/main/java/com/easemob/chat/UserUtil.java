/*
 * Builds the per-session directory layout on external storage where chat history, images, voice,
 * video, netdisk downloads and meeting data are kept. initDirs must run first because it sets
 * pathPrefix from the package name; every getter concatenates that prefix, so before the call each
 * path contains the string "null". Each getter rebuilds its directory from EMConfig.serverPath and
 * the current session id on every call, so paths follow whichever session is active. Some getters
 * create the parent folder before returning a file inside it, while others only build the path.
 */
package com.easemob.chat;

import android.os.Environment;

import com.easemob.EaseMob;
import com.easemob.core.EMConfig;

import java.io.File;

public class UserUtil {

    public static String pathPrefix;
    public static final String historyPath = "/chat/";
    public static final String imagePath = "/image/";
    public static final String voicePath = "/voice/";
    public static final String videoPath = "/video/";
    public static final String netdiskDownloadPath = "/netdisk/";
    public static final String meetingPath = "/meeting/";
    /**
     * Base for remote netdisk files; getNetdiskRemotePath appends the appkey and file name.
     */
    protected static final String netdiskHost = EaseMob.EASEMOB_STORAGE_URL + "/share/";

	public static void initDirs(String packagename) {
		pathPrefix = "/Android/data/" + packagename + "/";
		// Only voice, image, history and video folders are made here, for the session active at
		// this moment; netdisk and meeting folders are created later by their own getters, and
		// mkdirs results are ignored.
		if (!getVoicePath().exists())
			getVoicePath().mkdirs();
		if (!getImagePath().exists())
			getImagePath().mkdirs();
		if (!getHistoryPath().exists())
			getHistoryPath().mkdirs();
		if (!getVideoPath().exists())
			getVideoPath().mkdirs();
	}
    
    public static File getImagePath(){
        // Without a serverPath the layout is prefix/session/image/; with one it is
        // prefix/server/session/image/. For example, prefix "/Android/data/p/", server "s" and
        // session "u" give /Android/data/p/s/u/image/ under the external storage root.
        if (EMConfig.serverPath == null) {
            return new File(Environment.getExternalStorageDirectory(), pathPrefix + EMConfig.getSessionId() + imagePath);
        } else {
            return new File(Environment.getExternalStorageDirectory(), pathPrefix + EMConfig.serverPath + "/" + EMConfig.getSessionId() + imagePath);
        }
    }
    
    public static File getVoicePath(){
        if (EMConfig.serverPath == null) {
            return new File(Environment.getExternalStorageDirectory(), pathPrefix + EMConfig.getSessionId() + voicePath);
        } else {
            return new File(Environment.getExternalStorageDirectory(), pathPrefix + EMConfig.serverPath + "/" + EMConfig.getSessionId() + voicePath);
        }
    }
    
    public static File getVideoPath(){
        if (EMConfig.serverPath == null) {
            return new File(Environment.getExternalStorageDirectory(), pathPrefix + EMConfig.getSessionId() + videoPath);
        } else {
            return new File(Environment.getExternalStorageDirectory(), pathPrefix + EMConfig.serverPath + "/" + EMConfig.getSessionId() + videoPath);
        }
    }
    
    
    public static File getNetdiskDownloadDir(){
        if (EMConfig.serverPath == null) {
            return new File(Environment.getExternalStorageDirectory(), pathPrefix + EMConfig.getSessionId() + netdiskDownloadPath);
        } else {
            return new File(Environment.getExternalStorageDirectory(), pathPrefix + EMConfig.serverPath + "/" + EMConfig.getSessionId() + netdiskDownloadPath);
        }
    }
    
    public static File getNetdiskDownloadPath(String child){
        File dir=getNetdiskDownloadDir();
        // The folder is made before a child File inside it is returned; the child itself is not
        // created.
        if(!dir.exists()||dir.isFile()){
            dir.mkdirs();
        }
        return new File(dir,child);
    }
    
    /**
     * File.separator joins the appkey and file name, so on Android the result is the storage URL,
     * then /share/, then appkey/filename.
     */
    public static String getNetdiskRemotePath(String appkey,String filename) {
        return netdiskHost+appkey+File.separator+filename;
    }
    
    public static File getMeetingDir(){
        if (EMConfig.serverPath == null) {
            return new File(Environment.getExternalStorageDirectory(), pathPrefix + EMConfig.getSessionId() + meetingPath);
        } else {
            return new File(Environment.getExternalStorageDirectory(), pathPrefix + EMConfig.serverPath + "/" + EMConfig.getSessionId() + meetingPath);
        }
    }
    
    
    public static File getMeetingPath(String meetingRoomGroupId){
        // Each meeting room group id gets its own subfolder, holding a single Meeting.db.
        File groupMeetingPath=new File(getMeetingDir(),meetingRoomGroupId);
        if(!groupMeetingPath.exists()||groupMeetingPath.isFile()){
            groupMeetingPath.mkdirs();
        }
        return new File(groupMeetingPath,"Meeting.db");
    }
    
    
    public static File getHistoryPath(){
        if (EMConfig.serverPath == null) {
            return new File(Environment.getExternalStorageDirectory(), pathPrefix + EMConfig.getSessionId() + historyPath);
        } else {
            return new File(Environment.getExternalStorageDirectory(), pathPrefix + EMConfig.serverPath + "/" + EMConfig.getSessionId() + historyPath);
        }
    }
    
    public static File getAvatorPath(String username){
        // Avatars sit in a per-username folder under the history directory, which is created if
        // missing; the full image is avator.jpg and the thumbnail below is thavator.jpg.
        File avatorPath=new File(getHistoryPath(),username);
        if(!avatorPath.exists()){
            avatorPath.mkdirs();
        }
        return new File(avatorPath,"avator.jpg");
    }
    
    public static File getThumbAvatorPath(String username){
        File avatorPath=new File(getHistoryPath(),username);
        if(!avatorPath.exists()){
            avatorPath.mkdirs();
        }
        return new File(avatorPath,"thavator.jpg");
    }
    
    
    public static File getMessagePath(String chatid){
        
        // Unlike the avatar getters, this does not create the chatid folder, so the returned
        // database path may point into a directory that does not exist yet.
        return new File(getHistoryPath(), chatid + File.separator + "Msg.db");
    }
    
    public static File getPushMessagePath(String chatid){
        return new File(getHistoryPath(),chatid+File.separator+"PushMsg.db");
    }
    

    // Sibling temporary file: same absolute path with ".tmp" appended
    public static File getTempPath(File file){
       return new File(file.getAbsoluteFile()+".tmp");
    }

}
