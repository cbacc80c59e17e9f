package app.weldalia;

/**
 * One tag read reported by an LLRP reader. antenna is the reader's 1-based antenna id. Tag lists
 * (DeviceList) find entries by toString, which gives the EPC.
 */
public class TagData {

    public String address;
    public String epc;
    public String tid;
    public int antenna;
    public int rssi;

    public TagData(String address, String epc, String tid, int antenna, int rssi) {
        this.address = address;
        this.epc = epc;
        this.tid = tid;
        this.antenna = antenna;
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return epc;
    }
}
