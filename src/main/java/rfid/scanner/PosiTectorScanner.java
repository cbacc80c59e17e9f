/*
 * Drives a gauge probe through characteristic reads and periodic commands. startConfig asks for
 * the probe type, and parseProbeResult answers each reply by asking for the next value, in the
 * order type, mode, serial number. The serial reply shows the probe details, notifies the
 * listener, finishes configuration and starts a 30-second polling timer that sends command 1.
 * Value replies are formatted by the GaugeReading and left in outputBuffer. parsePacket and
 * processCommandResponse both hand their buffers to parseProbeResult, and releaseResource stops
 * the timer.
 */
package rfid.scanner;

import java.util.Timer;
import java.util.TimerTask;

public class PosiTectorScanner extends ScannerBase
{
    private Timer pollTimer;

    /**
     * Raw byte sequences sent by sendCommand, indexed by command number; only indices 0, 1 and 2
     * exist, and polling sends index 1.
     */
    private static final byte[][] commandTable = {
        {},
	{0x01},
        {0x00}
    };

    /**
     * Created by the probe-type reply; the mode, serial and value replies are ignored until it
     * exists.
     */
    private GaugeReading probe;

    PosiTectorScanner(String serviceUUID, String readCharUUID, ScannerConfig config, int mbNumber)
    {
        super(serviceUUID, readCharUUID, config, mbNumber);

        this.setupMode = 40;
        this.startByte = (byte) 0x00;
        this.actionByte = (byte) 0x00;

        ScannerHandler.log.print("PosiTector scanner object created\n");
    }

    /**
     * Expects the first 36 bytes to be the characteristic UUID as text and the rest to be its
     * payload; the UUID picks how the payload is used.
     */
    private boolean parseProbeResult(GrowableBuffer buf)
    {
        byte[] received;
        byte[] data;
        String result = "";

        received = buf.toByteArray();

        if (buf.size() > 36)
        {
            String characteristicUUID;
            // The bytes are decoded with the platform default charset before 36 characters are
            // taken, which lines up with byte offset 36 only for single-byte text.
            characteristicUUID = new String(buf.toByteArray()).substring(0, 36); // get UUID

            data = new byte[buf.size() - 36];
            System.arraycopy(received, 36, data, 0, data.length); // get payload

            ScannerHandler.log.printf("PosiTector.parseResultProbe. L=%d UUID=%s data[%d]:\n", buf.size(), characteristicUUID, data.length);

            if (this.licensed)
            {
                ScannerHandler.log.printHex(data);
            }

            switch (characteristicUUID)
            {
                case "5347aac1-fb94-11e2-a8e4-f23c91aec05e": // probe type
                    // The first payload byte, read unsigned, selects the probe type; the mode (12)
                    // is read next, not the serial.
                    this.probe = new GaugeReading(data[0] & 0xff);
                    ScannerHandler.log.printf("PosiTector.parseResultProbe.PROBE TYPE:[%d] %s\n", data[0], this.probe.toString());
                    this.readCharacteristic(12); // read modes value
                    break;

                case "5347aac8-fb94-11e2-a8e4-f23c91aec05e": // probe mode
                    if (this.probe != null)
                    {
                        this.probe.setUnit(data);
                        ScannerHandler.log.printf("PosiTector.parseResultProbe.PROBE MODES:[%d] %s\n", data[0], this.probe.unitName(data[0]));
                        this.readCharacteristic(11); // read serial number
                    }
                    break;

                case "5347aac2-fb94-11e2-a8e4-f23c91aec05e": // probe serial number
                    if (this.probe != null)
                    {
                        // The serial number is three payload bytes, little-endian, e.g. 0x39 0x30
                        // 0x00 gives 12345, so this reply needs at least three payload bytes.
                        this.probe.setPrecision((data[0] & 0xff | ((data[1] & 0xff) << 8) | ((data[2] & 0xff) << 16)));
                        ScannerHandler.log.printf("PosiTector.parseResultProbe.PROBE SN: %d\n", this.probe.getPrecision());
                        this.showToastWithParam(2, String.format("Probe Information:\nType: %s\nMode: %s\nSN: %d",
                                this.probe.toString(), this.probe.getUnit(), this.probe.getPrecision()));
                        // The serial is also stored as lastBarcode and sent to the listener as
                        // text.
                        this.notifyListener(109, -1, this.lastBarcode = String.format("%d", this.probe.getPrecision()));
                        // Configuration ends only after the serial reply; command 1 is then sent
                        // at once, so the first reading does not wait for the 30-second timer.
                        this.finishConfig();
                        startPolling(); // start periodic polling
                        sendCommand(1);
                    }
                    break;

                case "5347aac7-fb94-11e2-a8e4-f23c91aec05e": // probe value
                    if (null != this.probe)
                    {
                        // Only this case fills result, so every other reply leaves outputBuffer
                        // empty.
                        result = this.probe.formatReading(data);
                        if (!this.licensed)
                        {
                            ScannerHandler.log.printf("PosiTector.parseResultProbe. Data: %s\n", "Unlicensed SDM.");
                        }
                        else
                        {
                            ScannerHandler.log.printf("PosiTector.parseResultProbe. Data: %s\n", result);
                        }
                    }
                    break;
            }

            if (result.length() > 0)
            {
                if (licensed)
                {
                    ScannerHandler.log.printf("PosiTector.parseResultDISTO. Result:\n%s\n", result);
                }
                else
                {
                    ScannerHandler.log.printf("PosiTector.parseResultDISTO. Result:\n%s\n", "Unlicensed SDM.");
                }
            }

            // Both buffers are cleared on this path too; outputBuffer then holds the formatted
            // reading as bytes, or nothing.
            this.outputBuffer.reset();
            this.inputBuffer.reset();
            this.outputBuffer.writeBytes(result.getBytes(), 0, result.getBytes().length);
            return true;
        }
        else
        {
            // Buffers of 36 bytes or fewer carry no payload and are discarded.
            ScannerHandler.log.printf("PosiTector.parseResultProbe. L=%d  return\n", buf.size());

            this.outputBuffer.reset();
            this.inputBuffer.reset();

            return false;
        }
    }

    @Override
    public void startConfig()
    {
        ScannerHandler.log.print("PosiTector.startConfig\n");

        super.startConfig();

        // Starts the chain; each later read is requested from parseProbeResult when the previous
        // reply arrives.
        readCharacteristic(10);
    }

    protected void readCharacteristic(int characteristicNo)
    {
        ScannerHandler.log.printf("PosiTector.readCharacteristic[%d]\n", characteristicNo);

        // Each read sends message 205 with the UUID that parseProbeResult later matches; any other
        // number sends nothing.
        switch (characteristicNo)
        {
            case 10:
                sendMessage(205, -1, "5347aac1-fb94-11e2-a8e4-f23c91aec05e"); // probe type
                break;

            case 11: // read probe serial number
                sendMessage(205, -1, "5347aac2-fb94-11e2-a8e4-f23c91aec05e"); // probe serial number
                break;

            case 12:
                sendMessage(205, -1, "5347aac8-fb94-11e2-a8e4-f23c91aec05e"); // probe mode
                break;
        }
    }

    void startPolling()
    {
        // The first run comes 30 s after this call and then every 30 s, on the Timer's own thread
        // rather than the caller's.
        this.pollTimer = new Timer();
        this.pollTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                PosiTectorScanner.this.sendCommand(1);
            }
        }, 30000, 30000);
    }

    // process model-specific data
    @Override
    protected boolean parsePacket(GrowableBuffer buf)
    {
	    ScannerHandler.log.print("PosiTector.parsePacket\n");

        return this.parseProbeResult(buf);
    }

    void stopPolling()
    {
        if (this.pollTimer != null)
        {
            // Clearing the field makes later calls skip cancel, so stopPolling can run even when
            // polling never started.
            this.pollTimer.cancel();
            this.pollTimer = null;
        }
    }

    // process model-specific data
    @Override
    protected boolean processCommandResponse(GrowableBuffer characteristic)
    {
        ScannerHandler.log.print("PosiTector.processCommandResponse\n");

        return this.parseProbeResult(characteristic);
    }

    @Override
    public void releaseResource()
    {
        super.releaseResource();

        // cancel discards the scheduled task, so no further poll commands are queued after
        // release.
        this.stopPolling(); // stop polling if should
    }

    @Override
    protected void sendCommand(int command)
    {
        ScannerHandler.log.printf("PosiTector.sendCommand[%d]\n", command);

        // command must be 0 to 2; any other value throws ArrayIndexOutOfBoundsException before
        // anything is sent.
        ScannerHandler.log.printBytes(commandTable[command]);

        this.sendRawData(commandTable[command]);
    }
}
