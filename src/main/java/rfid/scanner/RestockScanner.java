/*
 * Scanner variant whose configuration sends one command and reads the scanner's serial number from
 * the reply. startConfig runs the base setup and sends command 1; while that is the last command,
 * processCommandResponse tries to cut the serial out of inputBuffer, tells the listener, then
 * moves to the next command or finishes.
 */
package rfid.scanner;

import static rfid.scanner.ScannerHandler.log;

import java.util.regex.Pattern;

public class RestockScanner extends ScannerBase {

    /**
     * Indexed by command number; index 1 is the command whose reply is parsed for the serial.
     */
    private static final byte[][] COMMANDS = {
            new byte[]{},
            new byte[]{73,68,13}
    };


    RestockScanner(String mac, String name, ScannerConfig scanCallback, int id){
        super(mac, name, scanCallback, id);
        this.setupMode = 2;
        this.startByte = 0;
        this.actionByte = 13;
        log.info( "Restock scanner object created" + "\n");
    }

    String text = "";

    @Override
    public void startConfig() {
        log.info("RestockScanner.startConfig" + "\n");
        super.startConfig();
        this.sendCommand(1);
    }


    boolean processScannerSnResponse() {
        log.info("RestockScanner.processReadScannerSNResponse"+"\n");
        // Returns false, leaving the buffer untouched, until "ID" and a later carriage return have
        // arrived, so a partial reply is retried; e.g. "abID1234\rcd" yields "1234" and leaves
        // "abcd".
        String text = new String(inputBuffer.toByteArray());
        int pos0 = text.indexOf("ID");
        if (pos0 == -1)
            return false;
        pos0 += 2;
        int pos1 = text.indexOf("\r",pos0);
        if (pos1 == -1)
            return false;
        lastBarcode = text.substring(pos0,pos1);
        // Pattern.quote stops characters in the serial from acting as regex syntax.
        String sNew = text.replaceFirst(Pattern.quote("ID"+lastBarcode+ "\r"),"");
        inputBuffer.reset();
        byte[] sNewBytes = sNew.getBytes();
        inputBuffer.writeBytes(sNewBytes,0,sNewBytes.length);
        log.infof("Response is OK, scanner SN: %s"+"\n", lastBarcode);
        notifyListener(109,-1,lastBarcode);
        return true;
    }


    @Override
    protected boolean processCommandResponse(GrowableBuffer buf) {
        boolean result = super.processCommandResponse(buf);

        log.info("RestockScanner.processCommandResponse"+"\n");
        switch (lastCommand){
            case 1:{
                // An incomplete serial sends nothing, so configuration waits for more input.
                if (processScannerSnResponse()) {
                    int cmdNr = getNextCommand();
                    if (cmdNr > -1)
                        sendCommand(cmdNr);
                    else
                        finishConfig();
                }
                break;
            }

            default:
                break;
        }

        return result;
    }


    @Override
    protected void sendCommand(int commandNr) {
        log.info("RestockScanner.sendCommand"+"\n");
        super.sendCommand(commandNr);
        sendRawData(COMMANDS[commandNr]);
    }

}
