/*
 * Fetches the latest version information on a new thread, so the caller returns at once and
 * callBack runs later on that worker thread. The callback gets onSuccess with the VersionInfo from
 * Client.getLatestVersion, or onFailure after an EaseMobException has been logged with its
 * message.
 */
package com.easemob.chat;

import com.easemob.chat.callbacks.GetLatestVersionCallBack;
import com.easemob.chat.domain.VersionInfo;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EMLog;

import org.usergrid.android.client.Client;

/**
 * 
 * @功能描述：版本更新.
 * 
 */
public class EMVersion {

    private final static String TAG = EMVersion.class.getSimpleName();

    /**
     * 获取最新版本的接口
     * @see {@link VersionInfo}
     * @param appkey appkey
     * @param local_version 当前版本号
     * @param callBack {@link GetLatestVersionCallBack}
     */
    public static void getLatestVersionInBackground(final String appkey, final int local_version, final GetLatestVersionCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    VersionInfo versionInfo = Client.getLatestVersion(appkey, local_version);
                    callBack.onSuccess(versionInfo);
                } catch (EaseMobException e) {
                    EMLog.e(TAG, "getLatestVersionInBackground failed: " + e.getMessage());
                    callBack.onFailure(e);
                }
            }
        }).start();
    }
}
