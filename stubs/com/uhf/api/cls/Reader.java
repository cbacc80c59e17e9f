package com.uhf.api.cls;

/**
 * Stand-in for the UHF module SDK of the LFR1115 tablet (com.uhf.api.cls.Reader), which no
 * registry serves: only the nested types builtinreaders.Lfr1115TabletReader uses with
 * uhf.UhfManager (a tag read, a command result, a region). The stand-in UhfManager is never
 * made, so none of these is ever produced.
 */
public class Reader {

    private Reader() {
    }

    /** One tag of an inventory: its EPC and signal strength. */
    public static class TAGINFO {
        public byte[] EpcId;
        public int RSSI;
    }

    /** A command's result; MT_OK_ERR is success. */
    public enum READER_ERR {
        MT_OK_ERR;

        public int value() {
            return ordinal();
        }
    }

    /** The module's frequency region. */
    public enum Region_Conf {
        ;

        public int value() {
            return ordinal();
        }
    }
}
