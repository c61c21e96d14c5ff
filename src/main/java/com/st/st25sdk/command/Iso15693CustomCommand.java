/*
 * Sends the custom requests of IC manufacturer 02 through Iso15693Command.transceive. Every code
 * here lies between A0 and DF, so transceive adds the manufacturer code after it. Configuration,
 * password writes and kill use the stored mFlag and UID. Random number, password presentation and
 * untraceable toggling take the flag and UID from the caller. The inventory requests never send a
 * UID. Masking passwords with the random number is left to the caller.
 */
package com.st.st25sdk.command;

import com.st.st25sdk.Helper;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

/**
 * Custom ISO/IEC 15693 commands of the tags of IC manufacturer 02: configuration, passwords, kill,
 * untraceable mode and initiated inventories.
 */
public class Iso15693CustomCommand extends Iso15693Command {

    public Iso15693CustomCommand(RFReaderInterface readerInterface, byte[] uid) {
        super(readerInterface, uid);
    }

    /**
     * Read configuration (A0).
     *
     * @return the answer: response flags, then the value, least significant byte first
     */
    public byte[] readConfig(byte featureId, byte parameterId) throws STException {
        // The frame is flag, A0, 02, the reversed UID when addressed, then the feature and
        // parameter ids.
        return transceive("readConfig", mFlag, (byte) 0xA0, mUid, new byte[]{featureId, parameterId});
    }

    /**
     * Write configuration (A1) of a one-byte value.
     *
     * @return the response flags
     */
    public byte writeConfig(byte featureId, byte parameterId, byte value) throws STException {
        // Wraps the single byte so both overloads build the same frame.
        return writeConfig(featureId, parameterId, new byte[]{value});
    }

    /**
     * Write configuration (A1).
     *
     * @param values the value, least significant byte first
     * @return the response flags
     */
    public byte writeConfig(byte featureId, byte parameterId, byte[] values) throws STException {
        // The values follow the two ids directly, so their length is set only by the caller's
        // array.
        byte[] parameters = Helper.concatenateByteArrays(new byte[]{featureId, parameterId}, values);
        return transceive("writeConfig", mFlag, (byte) 0xA1, mUid, parameters)[0];
    }

    /**
     * Get random number (B4).
     *
     * @return the answer: response flags and the 2 random bytes
     */
    public byte[] getRandomNumber(byte flag, byte[] uid) throws STException {
        // If the flag lacks bit 0x20, no UID is sent and any tag in the field may answer.
        return transceive("getRandomNumber", flag, (byte) 0xB4, uid, new byte[0]);
    }

    /**
     * Present password (B3).
     *
     * @param password the password masked with the last random number
     */
    public byte presentPwd(byte passwordNumber, byte[] password, byte flag, byte[] uid) throws STException {
        // The password bytes are sent exactly as given, after the one-byte password number.
        byte[] parameters = Helper.concatenateByteArrays(new byte[]{passwordNumber}, password);
        return transceive("presentPwd", flag, (byte) 0xB3, uid, parameters)[0];
    }

    /**
     * Write password (B1).
     *
     * @param password the new password masked with the last random number
     */
    public byte writePwd(byte passwordNumber, byte[] password) throws STException {
        byte[] parameters = Helper.concatenateByteArrays(new byte[]{passwordNumber}, password);
        return transceive("writePwd", mFlag, (byte) 0xB1, mUid, parameters)[0];
    }

    /**
     * Kill (A6): the tag never answers again.
     *
     * @param password the kill password masked with the last random number
     */
    public byte kill(byte[] password) throws STException {
        // The password bytes are the only parameters, with no password number.
        return transceive("kill", mFlag, (byte) 0xA6, mUid, password)[0];
    }

    /**
     * Write kill password (B6).
     */
    public byte writeKill(byte[] password) throws STException {
        return transceive("writeKill", mFlag, (byte) 0xB6, mUid, password)[0];
    }

    /**
     * Toggle untraceable mode (BA).
     *
     * @param password the password masked with the last random number
     */
    public byte toggleUntraceableMode(byte[] password, int passwordNumber, byte flag, byte[] uid) throws STException {
        // The password number is cut to one byte.
        byte[] parameters = Helper.concatenateByteArrays(new byte[]{(byte) passwordNumber}, password);
        return transceive("toggleUntraceableMode", flag, (byte) 0xBA, uid, parameters)[0];
    }

    /**
     * Initiate (D2): the tags that answer then take part in the initiated inventories.
     *
     * @return the answer: response flags, DSFID, UID least significant byte first
     */
    public byte[] initiate(byte flag) throws STException {
        // No parameters are sent, and the flag is passed through unchanged.
        return inventory("initiate", flag, (byte) 0xD2, new byte[0]);
    }

    /**
     * Inventory initiated (D1) of every initiated tag.
     *
     * @return the answer: response flags, DSFID, UID least significant byte first
     */
    public byte[] inventoryInitiated(byte flag) throws STException {
        // A mask length of 0 with no mask bytes selects every initiated tag.
        return inventoryInitiated(flag, (byte) 0, new byte[0]);
    }

    /**
     * Inventory initiated (D1) of the initiated tags whose UID, least significant bit first, starts
     * with the mask.
     *
     * @param maskLength mask length in bits
     */
    public byte[] inventoryInitiated(byte flag, byte maskLength, byte[] maskValue) throws STException {
        // The mask length comes first, then the mask bytes as given.
        byte[] parameters = Helper.concatenateByteArrays(new byte[]{maskLength}, maskValue);
        return inventory("inventoryInitiated", flag, (byte) 0xD1, parameters);
    }

    /**
     * Inventory initiated (D1) with a mask and an AFI; the flag carries the AFI flag (0x10).
     */
    public byte[] inventoryInitiated(byte flag, byte maskLength, byte[] maskValue, byte afi) throws STException {
        // The AFI comes before the mask length, unlike the unmasked form.
        byte[] parameters = Helper.concatenateByteArrays(new byte[]{afi, maskLength}, maskValue);
        return inventory("inventoryInitiated", flag, (byte) 0xD1, parameters);
    }

    /**
     * An inventory request carries no UID; there flag 0x20 tells the number of slots.
     */
    private byte[] inventory(String commandName, byte flag, byte commandCode, byte[] parameters) throws STException {
        // The empty UID array makes transceive add no UID bytes even when bit 0x20 is set. Answers
        // are still checked for the error flag.
        return transceive(commandName, flag, commandCode, new byte[0], parameters);
    }
}
