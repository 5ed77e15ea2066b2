/*
 * Base activity that registers the shared NetworkUtils.networkReceiver for connectivity changes in
 * onCreate and unregisters it in onDestroy. Once bindDownloadTask has recorded a user id, it
 * removes that user's tasks from the application every time the activity stops.
 */
package com.neusoft.learning;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.download.task.DownloadTask;
import com.neusoft.learning.manager.NetworkUtils;

/**
 * 父类
 * 保存download使用对象，监听网络变化
 */
public class BaseActivity extends AppCompatActivity {

    private String userId = null;

    /**
     * 注册网络变化监听
     */
    private void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(NetworkUtils.networkReceiver, intentFilter);
    }

    /**
     * 保存使用对象
     */
    public void bindDownloadTask(DownloadTask task,String userId){
        this.userId = userId;
        MyApplication.getInstance().addTask(task);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerNetworkReceiver();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(NetworkUtils.networkReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // userId is null until bindDownloadTask runs, so an activity that never binds a task skips
        // the removal.
        if (userId != null) {
            MyApplication.getInstance().removeTasks(userId);
        }
    }
}
