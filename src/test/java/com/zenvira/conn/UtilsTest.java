/*
 * Checks Utils' state masks: each ZuiState id maps to its T.BIT flag, existsState tests a state's
 * flag in a given mask, and isIndexState tests it in the shared T.ZuiState.currentState.
 */
package com.zenvira.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void stateIdsMapToTheirBits() {
		Utils utils = Utils.getIntance();
		assertEquals(T.BIT.BIT0, utils.getStateMaskFromStateID(T.ZuiState.BACK));
		assertEquals(T.BIT.BIT2, utils.getStateMaskFromStateID(T.ZuiState.BT_TALKING));
		assertEquals(T.BIT.BIT7, utils.getStateMaskFromStateID(T.ZuiState.PHONE_TALKING));
		assertEquals(T.BIT.BIT9, utils.getStateMaskFromStateID(T.ZuiState.OTHERAPP_AUDIO));
		assertEquals(T.BIT.BIT5, utils.getStateMaskFromStateID(T.ZuiState.SPEECH));

		// The same mask 0x24 holds SPEECH but not BACK, and NORMAL does not count as present in
		// it.
		assertTrue(utils.existsState(T.ZuiState.SPEECH, 0x24));
		assertFalse(utils.existsState(T.ZuiState.BACK, 0x24));
		assertFalse(utils.existsState(T.ZuiState.NORMAL, 0x24));
		T.ZuiState.currentState = 0x24;
		try {
			assertTrue(utils.isIndexState(T.ZuiState.BT_TALKING));
			assertFalse(utils.isIndexState(T.ZuiState.BACK));
		} finally {
			// currentState is static and shared, so finally restores NORMAL for later tests
			// whatever the assertions do.
			T.ZuiState.currentState = T.ZuiState.NORMAL;
		}
	}
}
