package com.prirara.zeo.service;

interface ISipServiceInterface {
    void init();
    void register(String username, String password, String opcodeVal, String natEnabled, String outBoundIn, String sip_host, String nat_ip, String transport_mode, String sid);
    void unRegister();
    void makeCall(String destination);
    void fetchOpcode(String list, String sipOpcode);
    void fetchSmOut(String destination, String message);
    void fetchBalance(String sipOpcode);
    void hangUp();
    void mute(boolean muteState);
    void speakerPhone(boolean muteState);
    void toggleBluetooth(boolean muteState);
    void shutdown();
    void loadSettings(String mParam, String udpPtimeRange, int uLport, int suLport, int SSLport, int SSLsockinR, int SSLLport, int TCPport, int TCPsubport, int TCPLport, boolean isStunEnabled, String renewOpCode, String dbver, boolean vadEnabled, boolean altDpEnabled, int stunCount, String opt);
    int getActiveTime();
    void checkActiveCall();
    boolean isActiveCall();
    void clearnotify();
}
