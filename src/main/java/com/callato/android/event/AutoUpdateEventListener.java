package com.callato.android.event;

import java.util.EventListener;

/**
 * アップデートイベントリスナ
 */
public interface AutoUpdateEventListener extends EventListener {

    /**
     * 更新情報を確認
     */
    public void onUpdateAvailable();

    /**
     * 更新アプリをダウンロード完了
     */
    public void onUpdateApkDownloadComplete();

    /**
     * 更新アプリをダウンロード失敗
     */
    public void onUpdateApkDownloadError();
}
