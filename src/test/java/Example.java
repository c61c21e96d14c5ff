/*
 * Runs four short scenarios against the reader classes of the test tree: an NDEF URI written to a
 * Type 2 tag and read back, a Type 3 block write and read, an ST25TVC ANDEF setup, and an FTM echo
 * of 300 bytes. Each scenario prints what it got back, so a run can be checked by eye.
 */
import com.st.st25sdk.command.Type3Command;
import com.st.st25sdk.ftmprotocol.FtmProtocol;
import com.st.st25sdk.ndef.NDEFMsg;
import com.st.st25sdk.ndef.UriRecord;
import com.st.st25sdk.type2.Type2Tag;
import com.st.st25sdk.type5.st25dv.ST25DVTag;
import com.st.st25sdk.type5.st25tvc.ST25TVCTag;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The library in use on the stand-ins of stubs/.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Turns off the library's log output so only the printed results show.
        Logger.getLogger("com.st.st25sdk").setLevel(Level.OFF);

        // Type 2 tag: write an NDEF URI, read it back through a new tag object
        byte[] type2Uid = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
        Type2TagReader type2Reader = new Type2TagReader(type2Uid, 96);
        NDEFMsg msg = new NDEFMsg();
        msg.addRecord(new UriRecord("https://www.example.com/type2"));
        new Type2Tag(type2Reader, type2Uid).writeNdefMessage(msg);
        // A second Type2Tag reads the message, so the URI comes from the reader's memory rather
        // than from any state held by the writing object.
        NDEFMsg readMsg = new Type2Tag(type2Reader, type2Uid).readNdefMessage();
        System.out.println("Type 2 NDEF URI: " + ((UriRecord) readMsg.getNDEFRecord(0)).getUri());

        // Type 3 tag: write and read a block
        Type3Command type3 = new Type3Command(new Type3TagReader(new byte[]{0x02, (byte) 0xFE, 1, 2, 3, 4, 5, 6}, 8));
        // The IDm returned here addresses both block commands below.
        byte[] idm = type3.checkType3TagPresence();
        type3.writeBlock(idm, 1, "Type 3 block 1..".getBytes(StandardCharsets.US_ASCII));
        System.out.println("Type 3 block 1: " + new String(type3.readBlock(idm, 1), StandardCharsets.US_ASCII));

        // ST25TVC tag: ANDEF with the UID behind a URI
        byte[] tvcUid = {(byte) 0xE0, 0x02, 0x08, 0x01, 0x02, 0x03, 0x04, 0x05};
        ST25TVCTag tvc = new ST25TVCTag(new ST25TVCTagReader(tvcUid, true), tvcUid);
        // The ANDEF settings below are written only after the configuration password, four zero
        // bytes, has been presented.
        tvc.presentPassword(ST25TVCTag.ST25TVC_CONFIGURATION_PASSWORD_ID, new byte[4]);
        tvc.enableAndef(true);
        tvc.enableAndefUid(true);
        tvc.writeAndefUri(new UriRecord("https://www.example.com/tvc?uid="));
        System.out.println("ST25TVC ANDEF string: " + tvc.getAndefString()
                + ", at byte " + tvc.getAndefStartAddressInBytes());

        // FtmProtocol: send 300 bytes with error control, the microcontroller echoes them
        byte[] dvUid = {(byte) 0xE0, 0x02, 0x26, 0x00, 0x01, 0x02, 0x03, 0x04};
        FtmProtocol ftm = new FtmProtocol(new ST25DVTag(new ST25DVTagReader(dvUid), dvUid));
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // The first true turns on error control, and the call blocks until the echo arrives,
        // returning the bytes the microcontroller sent back.
        byte[] echo = ftm.sendFtmDataAndWaitForCompletion(data, true, true, null, 5000);
        System.out.println("FTM echo: " + echo.length + " bytes, same as sent: " + Arrays.equals(data, echo));
        // Ends the worker thread that the FtmProtocol constructor starts.
        ftm.stopFtmThread();
    }
}
