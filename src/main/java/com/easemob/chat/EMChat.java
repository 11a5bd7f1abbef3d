package com.easemob.chat;

import com.easemob.chat.callbacks.ReceiveFileListener;
import com.easemob.core.EMConfig;
import com.easemob.core.ConnectionManager;

import org.jivesoftware.smack.packet.Presence;

/**
 * 
 * @功能描述：聊天相关类接口
 * 
 */
public class EMChat {

    /**
     * 发送文本消息
     * @param toAddress
     * @param msg
     */
    public static String sendMessage(String toAddress, String msg) {
        return getEaseMobChatManager().sendMessage(toAddress, msg);
    }
    /**
     * 添加接收文件的回调
     * @param listener
     */
    public static void addReceiveFileListener(ReceiveFileListener listener) {
        getEaseMobChatManager().addReceiveFileListener(listener);
    }
    /**
     * 移除接收文件的回调
     * @param listener
     */
    public static void removeReceiveFileListener(ReceiveFileListener listener) {
        getEaseMobChatManager().removeReceiveFileListener(listener);
    }

    /**
     * Every public call resolves the manager singleton afresh rather than holding a reference.
     */
    private static EaseMobChatManager getEaseMobChatManager() {
        return EaseMobChatManager.getInstance();
    }

    private static EaseMobCmdManager getEaseMobCmdManager() {
        return EaseMobCmdManager.getInstance();
    }

    /**
     * 发送远程命令的方法
     * 
     * @param toUser
     * @param cmd
     * @param keys
     */
    public static void sendRemoteCommand(String toUser, String cmd, String[] keys) {
        getEaseMobCmdManager().sendCommand(toUser, cmd, keys);
    }

    /**
     * 断开连接的具体操作<br>
     * <br>
     * 此方法有两个作用<br>
     * 1、通知服务器该用户下线并断开连接<br>
     * 2、清空缓存<br>
     */
    public static void logout() {
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        // A live connection is closed; the unavailable presence is sent only while it is online,
        // and it must precede disconnect because the packet goes over that connection.
        if (connectionManager != null && ConnectionManager.isConnected()) {
            if (connectionManager.isOnline()) {
                Presence presence = new Presence(Presence.Type.unavailable);
                presence.setTo("pubsub.ac2");
                connectionManager.getConnection().sendPacket(presence);
            }
            connectionManager.disconnect();
        }
        // Cached chat state is kept when debugging is enabled, so cleanup runs only in non-debug
        // builds.
        if (!EMConfig.debugEnabled) {
            if (EaseMobChatManager.getInstance() != null) {
                EaseMobChatManager.getInstance().cleanup();
            }
        }
    }

    /**
     * 在登陆的时候调用，用来获取离线消息。
     */
    public static void retrieveOfflineMsg() {
        getEaseMobChatManager().retrieveOfflineMsg();
    }

    /**
     * 与服务器初始化encryption，出错时只打印异常。
     */
    public static void initEncryption() {
        // Failures here are printed and swallowed, so callers never see an exception from
        // encryption setup.
        try {
            getEaseMobChatManager().initEncryption();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void ackMessage(String from,String msgid){
        getEaseMobChatManager().ackMessage(from, msgid);
    }

}
