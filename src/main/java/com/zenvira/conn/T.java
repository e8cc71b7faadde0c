/*
 * Holds int codes grouped by kind: audio sources, Bluetooth call states, system states and
 * single-bit masks. It also has mutable static fields for the current source and states, which
 * start at -1 or NORMAL.
 */
package com.zenvira.conn;

public class T {

	public static class Source {

		public static final int RADIO = 0;
		public static final int BTMUSIC = 13;
		public static final int MP3 = 15;
		public static final int MP4 = 16;
		public static final int POWER_OFF = 17;

		public static int currentSource = -1;// 记录当前的指令
	}

	public static class BTState {

		public static final int INIT = 0;
		public static final int IDLE = 1;
		public static final int CONNECTING = 2;
		public static final int CONNECTDE = 3;
		public static final int OUTGOING = 4; // 正在呼叫
		public static final int INCOMING = 5; // 有来电
		public static final int TALKING = 6; // 通话中

		public static int currentState = -1;
	}

	public static class ZuiState {
		
		public static final int NORMAL = 0; // 正常
		public static final int BT_TALKING = 3;
		public static final int BACK = 6;

		public static final int PHONE_TALKING = 24; // 手机电话
		public static final int SPEECH = 25; // 语音状态
		public static final int OTHERAPP_AUDIO = 26; // 其他应用使用音频的状态

		/**
		 * Utils reads this as a mask of BIT values rather than as one of the codes above, so while
		 * it is NORMAL (0) it matches no state.
		 */
		public static int currentState = NORMAL;
	}
	

	/**
	 * 二进制数据相关
	 * 
	 */
	public static class BIT {

		/**
		 * Each constant is 1 shifted left by its number; Utils maps state codes onto these masks.
		 */
		public static final int BIT0 = 0x00000001;
		public static final int BIT1 = 0x00000002;
		public static final int BIT2 = 0x00000004;
		public static final int BIT3 = 0x00000008;
		public static final int BIT4 = 0x00000010;
		public static final int BIT5 = 0x00000020;
		public static final int BIT6 = 0x00000040;
		public static final int BIT7 = 0x00000080;
		public static final int BIT8 = 0x00000100;
		public static final int BIT9 = 0x00000200;
	}
}
