package uhf;

import com.uhf.api.cls.Reader;

import java.util.List;

/**
 * Stand-in for the UHF module SDK of the LFR1102 and LFR1115 handhelds (uhf.UhfManager), which no
 * registry serves: its module manager, with only the members builtinreaders.Lfr1102PistolReader
 * and builtinreaders.Lfr1115TabletReader call. There is no UHF module here: getInstance finds none
 * and returns null, so neither reader comes up. No instance is ever made; its members read no tags
 * and report nothing.
 */
public class UhfManager {

    private UhfManager() {
    }

    public static UhfManager getInstance() {
        return null;
    }

    public boolean setOutputPower(short power) {
        return false;
    }

    public List<String> readEpcList() {
        return null;
    }

    public void close() {
    }

    public List<Reader.TAGINFO> readAsyncTags() {
        return null;
    }

    public List<Reader.TAGINFO> tagInventoryByTimer(short timeout) {
        return null;
    }

    public void finishInventory() {
    }

    public boolean setCancelInventoryFilter() {
        return false;
    }

    public Reader.READER_ERR setFastMode() {
        return null;
    }

    public Reader.READER_ERR setCancelFastMode() {
        return null;
    }

    public Reader.READER_ERR asyncStartReading() {
        return null;
    }

    public Reader.READER_ERR asyncStopReading() {
        return null;
    }

    public Reader.READER_ERR setPower(int readPower, int writePower) {
        return null;
    }

    public int readPower() {
        return 0;
    }

    public Reader.Region_Conf getRegion() {
        return null;
    }

    public void release() {
    }
}
