/*
 * Holds one process-wide set of connection and call settings as plain fields, shared through a
 * static instance. Callers either get that instance lazily through getDataObjectInstance or
 * install one through setDataObject, such as a deserialized copy. After that, the accessors read
 * and write the same object, so every holder of the reference sees each change.
 */
package com.prirara.zeo.service;

import java.io.Serializable;

public class DataObject implements Serializable{
		/**
		 * The constructor is private, so outside this class new objects come only from
		 * deserialization, and getDataObjectInstance is the only place in code that creates one.
		 */
		private DataObject(){}
		/**
		 * Static fields are not serialized, so a deserialized object stays separate from this
		 * reference until it is passed to setDataObject.
		 */
		static DataObject instance;
		/**
		 * Fields have package access, so classes in this package can change them without going
		 * through the setters. Until set, ints read 0, booleans false and Strings null.
		 */
		int tcpSockIncre;
		boolean vad;
		int sslsockIncr ;
		String opcode ;
		String password ;
		String userName ;
		String transportMode;
		int tcpPtime ;
		int ssLPtime ;
		int spmptime ;
		int stunCount ;
		String outbound ;
		String scoreeport ;
		int outboundPort ;
		boolean isstun ;
		String mparam ;
		String jitterBuffer ;
		String simOpCode ;
		String sipHost ;
		/**
		 * Held as a String, unlike the int tcpPtime and ssLPtime, so no numeric value is enforced
		 * when it is set.
		 */
		String udpPtime ;
		String opt;
		String dbver;
		int tcpNewportCount;
		int udpNewPortCount;
		int udpSpNewPortCount;
		boolean altDp;
		String liteagent;
		int sslNewPortCount;
		int liteagentPort;
		String udpPtimeRange;
		/**
		 * Returns the shared object without creating it, so it gives null until
		 * getDataObjectInstance or setDataObject has run.
		 */
		public static  DataObject getDataObject(){
			return instance;
		}
		/**
		 * Creates the shared object on the first call and returns that same object afterwards,
		 * unless setDataObject has replaced it in between.
		 */
		public static DataObject getDataObjectInstance(){
			if(instance==null)
				instance = new DataObject();
			return instance;
		}
		/**
		 * Replaces the shared object outright. Passing null clears it, and the next
		 * getDataObjectInstance then builds a fresh object with every field at its default.
		 */
		public static void setDataObject(DataObject dataObject) {
			instance = dataObject;
		}
		public String getDbver() {
			return dbver;
		}
		public String getJitterBuffer() {
			return jitterBuffer;
		}
		public String getLiteagent() {
			return liteagent;
		}
		public int getLiteagentPort() {
			return liteagentPort;
		}
		public String getMparam() {
			return mparam;
		}
		public String getOpcode() {
			return opcode;
		}

		public String getOpt() {
			return opt;
		}
		public String getOutbound() {
			return outbound;
		}
		public int getOutboundPort() {
			return outboundPort;
		}
		public String getPassword() {
			return password;
		}
		public String getScoreeport() {
			return scoreeport;
		}
		public String getSimOpCode() {
			return simOpCode;
		}
		public String getSipHost() {
			return sipHost;
		}
		public int getSpmptime() {
			return spmptime;
		}
		public int getSsLPtime() {
			return ssLPtime;
		}
		public int getSslNewPortCount() {
			return sslNewPortCount;
		}
		public int getSslsockIncr() {
			return sslsockIncr;
		}
		public int getStunCount() {
			return stunCount;
		}
		public int getTcpNewportCount() {
			return tcpNewportCount;
		}
		public int getTcpPtime() {
			return tcpPtime;
		}
		public int getTcpSockIncre() {
			return tcpSockIncre;
		}
		public String getTransportMode() {
			return transportMode;
		}
		public int getUdpNewPortCount() {
			return udpNewPortCount;
		}
		public String getUdpPtime() {
			return udpPtime;
		}
		public String getUdpPtimeRange() {
			return udpPtimeRange;
		}
		public int getUdpSpNewPortCount() {
			return udpSpNewPortCount;
		}
		public String getUserName() {
			return userName;
		}
		public boolean isAltDp() {
			return altDp;
		}
		public boolean isIsstun() {
			return isstun;
		}
		public boolean isVad() {
			return vad;
		}
		/**
		 * Setters store the value exactly as given, with no range or null checks; for example,
		 * setLiteagentPort(-1) keeps -1.
		 */
		public void setAltDp(boolean altDp) {
			this.altDp = altDp;
		}
		public void setDbver(String dbver) {
			this.dbver = dbver;
		}
		public void setIsstun(boolean isstun) {
			this.isstun = isstun;
		}
		public void setJitterBuffer(String jitterBuffer) {
			this.jitterBuffer = jitterBuffer;
		}
		public void setLiteagent(String liteagent) {
			this.liteagent = liteagent;
		}
		public void setLiteagentPort(int liteagentPort) {
			this.liteagentPort = liteagentPort;
		}
		public void setMparam(String mparam) {
			this.mparam = mparam;
		}
		public void setOpcode(String opcode) {
			this.opcode = opcode;
		}
		public void setOpt(String opt) {
			this.opt = opt;
		}
		public void setOutbound(String outbound) {
			this.outbound = outbound;
		}
		public void setOutboundPort(int outboundPort) {
			this.outboundPort = outboundPort;
		}
		public void setPassword(String password) {
			this.password = password;
		}
		public void setScoreeport(String scoreeport) {
			this.scoreeport = scoreeport;
		}
		public void setSimOpCode(String simOpCode) {
			this.simOpCode = simOpCode;
		}
		public void setSipHost(String sipHost) {
			this.sipHost = sipHost;
		}
		public void setSpmptime(int spmptime) {
			this.spmptime = spmptime;
		}
		public void setSsLPtime(int ssLPtime) {
			this.ssLPtime = ssLPtime;
		}
		public void setSslNewPortCount(int sslNewPortCount) {
			this.sslNewPortCount = sslNewPortCount;
		}
		public void setSslsockIncr(int sslsockIncr) {
			this.sslsockIncr = sslsockIncr;
		}
		public void setStunCount(int stunCount) {
			this.stunCount = stunCount;
		}
		public void setTcpNewportCount(int tcpNewportCount) {
			this.tcpNewportCount = tcpNewportCount;
		}
		public void setTcpPtime(int tcpPtime) {
			this.tcpPtime = tcpPtime;
		}
		public void setTcpSockIncre(int tcpSockIncre) {
			this.tcpSockIncre = tcpSockIncre;
		}
		public void setTransportMode(String transportMode) {
			this.transportMode = transportMode;
		}
		public void setUdpNewPortCount(int udpNewPortCount) {
			this.udpNewPortCount = udpNewPortCount;
		}
		public void setUdpPtime(String udpPtime) {
			this.udpPtime = udpPtime;
		}
		public void setUdpPtimeRange(String udpPtimeRange) {
			this.udpPtimeRange = udpPtimeRange;
		}
		public void setUdpSpNewPortCount(int udpSpNewPortCount) {
			this.udpSpNewPortCount = udpSpNewPortCount;
		}
		public void setUserName(String userName) {
			this.userName = userName;
		}
		public void setVad(boolean vad) {
			this.vad = vad;
		}
		
}
