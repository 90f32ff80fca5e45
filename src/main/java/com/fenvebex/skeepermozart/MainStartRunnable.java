package com.fenvebex.skeepermozart;

import com.fenvebex.skeepermozart.database.ResultDao;

/**
 * 측정 이력 데이터 로드 후 메인 핸들러에 초기화 메시지 전달
 */
class MainStartRunnable implements Runnable {
    private final MainView mainView;

    MainStartRunnable(MainView layer) {
        mainView = layer;
    }

    @Override
    public void run() {
        // Data loads first; message 1 then makes MainHandler set state 4097 and show page 1.
        ResultDao.loadRawData();
        mainView.callbackHandler.sendEmptyMessage(1);
        mainView.hideDialog(4);
    }

}
