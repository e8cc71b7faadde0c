/*
 * Maps state codes to single-bit masks and tests each mask against a combined state value.
 * isIndexState tests against T.ZuiState.currentState, and existsState against a value the caller
 * passes.
 */
package com.zenvira.conn;

public class Utils {

	private static Utils mUtils;
	
	private Utils() {}
	
	public static Utils getIntance() {
		if (mUtils == null) {
			mUtils = new Utils();
		}
		return mUtils;
	}
	/**
	 * 压缩存储 ，相与方式进行判断当前状态
	 * @param indexState
	 * @return
	 */
	public boolean isIndexState(int indexState) {
		if ( (getStateMaskFromStateID(indexState) & T.ZuiState.currentState) >= 1) {
			return true;
		}
		return false;
	}
	/**
	 * 判断存在状态，可能同时存在
	 * @param indexState
	 * @param state
	 * @return
	 */
	public boolean existsState(int indexState, int state) {
		// Example: state 0x84 with BT_TALKING gives mask 0x04, and 0x04 & 0x84 = 4, so the result
		// is true. A code with no mask always gives false.
		if ( (getStateMaskFromStateID(indexState) & state) >= 1) {
			return true;
		}
		return false;		
	}
	
	public int getStateMaskFromStateID(int stateID) {
		int result = 0;
		
		switch (stateID) {
		case T.ZuiState.BACK:
			result = T.BIT.BIT0;
			break;
		case T.ZuiState.BT_TALKING:
			result = T.BIT.BIT2;
			break;
		case T.ZuiState.PHONE_TALKING:
			result = T.BIT.BIT7;
			break;
		case T.ZuiState.OTHERAPP_AUDIO:
			result = T.BIT.BIT9;
			break;
		case T.ZuiState.SPEECH:
			result = T.BIT.BIT5;
			break;
		// Codes without a mapping, NORMAL among them, yield 0.
		default:
			break;
		}
		
		return result;
	}
}
