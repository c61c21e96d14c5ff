/*
 * Declares three Type 3 operations, each returning raw answer bytes: a polling request, and block
 * reads and writes addressed by NFCID2, service codes and block lists.
 */
package com.st.st25sdk.command;

import com.st.st25sdk.STException;

/**
 * ISO18092 Type3 commands.
 */
public interface Type3CommandInterface {

    byte[] sensF(byte[] systemCode, byte requestCode, byte timeSlotNumber) throws STException;

    byte[] check(byte[] nfcId2, int[] serviceCodeList, int[] blockList) throws STException;

    byte[] update(byte[] nfcId2, int[] serviceCodeList, int[] blockList, byte[] blockData) throws STException;
}
