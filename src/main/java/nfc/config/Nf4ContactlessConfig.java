/*
 * Holds on/off flags for low- and high-frequency tag families and packs each band into a fixed
 * 4-byte bit mask. Each packing method maps every flag to a fixed index of a 32-entry int array,
 * toBitSetBytes turns index n into bit n, and the result is padded to four bytes. Neither method
 * packs allTags or hfTags; they appear only in toString. A new instance has every flag false.
 */
package nfc.config;

import android.util.Log;

import java.io.Serializable;
import java.util.BitSet;

public class Nf4ContactlessConfig implements Serializable {

    /**
     * Because this field is static, every instance logs under the same tag and toString appends
     * it, and it is not part of the serialized form.
     */
    static String tag ="NF4";

    public  boolean lfTagCotag;
    public  boolean lfTagIoprox;
    public  boolean lfTagInditag;
    public  boolean lfTagHoneytag;
    public  boolean lfTagAwid;
    public  boolean lfTagGprox;
    public  boolean lfTagPyramid;
    public  boolean lfTagKeri;
    public  boolean lfTagDeister;
    public  boolean lfTagCardax;
    public  boolean lfTagNedap;
    public  boolean lfTagPac;
    public  boolean lfTagIdteck;
    public  boolean lfTagUltraprox;
    public  boolean lfTagIct;
    public  boolean lfTagIsonas;

    public  boolean hfTagMifare;
    public  boolean hfTagIso14443b;
    public  boolean hfTagIso15693;
    public  boolean hfTagLegic;
    public  boolean hfTagHidiclass;
    public  boolean hfTagFelica;
    public  boolean hfTagSrx;
    public  boolean hfTagNfcp2p;
    public  boolean hfTagBle;
    public  boolean hfTagTopaz;
    public  boolean hfTagCts;

    public  boolean allTags;
    public  boolean hfTags;
    public  boolean lfTagEm4102;
    public  boolean lfTagHitag1s;
    public  boolean lfTagHitag2;
    public  boolean lfTagEm4150;
    public  boolean lfTagAt5555;
    public  boolean lfTagIsofdx;
    public  boolean lfTagEm4026;
    public  boolean lfTagHitagu;
    public  boolean lfTagEm4305;
    public  boolean lfTagHidprox;
    public  boolean lfTagTiris;

    public Nf4ContactlessConfig ()
    {
        // Logs on each construction with new; deserialization does not run this constructor, so it
        // does not log.
        Log.d(tag, "NF4ContactlessConfigg");
    }

    // Packs the enabled HF tag flags into a 4-byte bit mask.
    public static byte[] toHfTagBytes(Nf4ContactlessConfig config) {
        // With thirty-two entries the BitSet spans at most 32 bits, so toByteArray returns at most
        // four bytes and the result fits out_final. Only indexes 0 to 10 are ever set here, so
        // bytes 2 and 3 of the result stay zero.
        int[] out = new int[] { 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0,0,0,0,0,
                0,0,0,0,0,0,
                0,0,0,0,0,0,
                0,0,0,0};

        // Index n becomes bit n%8 of byte n/8. Example: with Mifare and Felica on, indexes 0 and 5
        // are set, giving byte 0 = 0x21 and bytes 1 to 3 = 0.
        if (config.hfTagMifare)
            out[0] = 1;
        if (config.hfTagIso14443b)
            out[1] = 1;
        if (config.hfTagIso15693)
            out[2] = 1;
        if (config.hfTagLegic)
            out[3] = 1;
        if (config.hfTagHidiclass)
            out[4] = 1;
        if (config.hfTagFelica)
            out[5] = 1;
        if (config.hfTagSrx)
            out[6] = 1;
        if (config.hfTagNfcp2p)
            out[7] = 1;
        if (config.hfTagBle)
            out[8] = 1;
        if (config.hfTagTopaz)
            out[9] = 1;
        if (config.hfTagCts)
            out[10] = 1;

        byte[] out_tmp = toBitSetBytes(out);
        byte[] out_final = new byte[4];
        // toByteArray drops trailing zero bytes and returns an empty array when no flag is set, so
        // this copy zero-pads to exactly four bytes. With nothing enabled, the result is four
        // zeros.
        System.arraycopy(out_tmp, 0, out_final, 0, out_tmp.length);
        return out_final;
    }

    /**
     * Sets bit j for each entry above zero; zero and negative entries leave the bit clear.
     * BitSet.toByteArray puts bit n in byte n/8 at position n%8, and the array is only as long as
     * the highest set bit needs, so callers that need a fixed width must pad.
     */
    public static byte[] toBitSetBytes(int[] i) {
        BitSet bs = new BitSet(i.length);
        for (int j = 0; j < i.length; j++) {
            bs.set(j, i[j] > 0);
        }
        return bs.toByteArray();
    }


    // Packs the enabled LF tag flags into a 4-byte bit mask.
    public static byte[] toLfTagBytes(Nf4ContactlessConfig config) {
        // Only indexes 0 to 26 are used, so bits 27 to 31 of byte 3 stay zero.
        int[] out = new int[] { 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0,0,0,0,0,
                0,0,0,0,0,0,
                0,0,0,0,0,0,
                0,0,0,0};
        if (config.lfTagEm4102)
            out[0] = 1;
        if (config.lfTagHitag1s)
            out[1] = 1;
        if (config.lfTagHitag2)
            out[2] = 1;
        if (config.lfTagEm4150)
            out[3] = 1;
        if (config.lfTagAt5555)
            out[4] = 1;
        if (config.lfTagIsofdx)
            out[5] = 1;
        if (config.lfTagEm4026)
            out[6] = 1;
        if (config.lfTagHitagu)
            out[7] = 1;
        if (config.lfTagEm4305)
            out[8] = 1;
        if (config.lfTagHidprox)
            out[9] = 1;
        if (config.lfTagTiris)
            out[10] = 1;
        // Example: with only Cotag on, index 11 maps to byte 1, bit 3, giving bytes 0x00 0x08 0x00
        // 0x00.
        if (config.lfTagCotag)
            out[11] = 1;
        if (config.lfTagIoprox)
            out[12] = 1;
        if (config.lfTagInditag)
            out[13] = 1;
        if (config.lfTagHoneytag)
            out[14] = 1;
        if (config.lfTagAwid)
            out[15] = 1;
        if (config.lfTagGprox)
            out[16] = 1;
        if (config.lfTagPyramid)
            out[17] = 1;
        if (config.lfTagKeri)
            out[18] = 1;
        if (config.lfTagDeister)
            out[19] = 1;
        if (config.lfTagCardax)
            out[20] = 1;
        if (config.lfTagNedap)
            out[21] = 1;
        if (config.lfTagPac)
            out[22] = 1;
        if (config.lfTagIdteck)
            out[23] = 1;
        if (config.lfTagUltraprox)
            out[24] = 1;
        if (config.lfTagIct)
            out[25] = 1;
        // Isonas is the highest index. Alone it gives byte 3 = 0x04, and toByteArray returns four
        // bytes, its longest result.
        if (config.lfTagIsonas)
            out[26] = 1;
        byte[] out_tmp = toBitSetBytes(out);
        byte[] out_final = new byte[4];
        System.arraycopy(out_tmp, 0, out_final, 0, out_tmp.length);
        return out_final;
    }


    @Override
    public String toString() {
        // allTags is labelled LFTAG_ALL and hfTags is labelled HFTAG_ALL, and the static tag is
        // appended last.
        return "NF4ContactlessConfig{" +
                "LFTAG_ALL=" + allTags +
                ", HFTAG_ALL=" + hfTags +
                ", LFTAG_EM4102=" + lfTagEm4102 +
                ", LFTAG_HITAG1S=" + lfTagHitag1s +
                ", LFTAG_HITAG2=" + lfTagHitag2 +
                ", LFTAG_EM4150=" + lfTagEm4150 +
                ", LFTAG_AT5555=" + lfTagAt5555 +
                ", LFTAG_ISOFDX=" + lfTagIsofdx +
                ", LFTAG_EM4026=" + lfTagEm4026 +
                ", LFTAG_HITAGU=" + lfTagHitagu +
                ", LFTAG_EM4305=" + lfTagEm4305 +
                ", LFTAG_HIDPROX=" + lfTagHidprox +
                ", LFTAG_TIRIS=" + lfTagTiris +
                ", LFTAG_COTAG=" + lfTagCotag +
                ", LFTAG_IOPROX=" + lfTagIoprox +
                ", LFTAG_INDITAG=" + lfTagInditag +
                ", LFTAG_HONEYTAG=" + lfTagHoneytag +
                ", LFTAG_AWID=" + lfTagAwid +
                ", LFTAG_GPROX=" + lfTagGprox +
                ", LFTAG_PYRAMID=" + lfTagPyramid +
                ", LFTAG_KERI=" + lfTagKeri +
                ", LFTAG_DEISTER=" + lfTagDeister +
                ", LFTAG_CARDAX=" + lfTagCardax +
                ", LFTAG_NEDAP=" + lfTagNedap +
                ", LFTAG_PAC=" + lfTagPac +
                ", LFTAG_IDTECK=" + lfTagIdteck +
                ", LFTAG_ULTRAPROX=" + lfTagUltraprox +
                ", LFTAG_ICT=" + lfTagIct +
                ", LFTAG_ISONAS=" + lfTagIsonas +
                ", HFTAG_MIFARE=" + hfTagMifare +
                ", HFTAG_ISO14443B=" + hfTagIso14443b +
                ", HFTAG_ISO15693=" + hfTagIso15693 +
                ", HFTAG_LEGIC=" + hfTagLegic +
                ", HFTAG_HIDICLASS=" + hfTagHidiclass +
                ", HFTAG_FELICA=" + hfTagFelica +
                ", HFTAG_SRX=" + hfTagSrx +
                ", HFTAG_NFCP2P=" + hfTagNfcp2p +
                ", HFTAG_BLE=" + hfTagBle +
                ", HFTAG_TOPAZ=" + hfTagTopaz +
                ", HFTAG_CTS=" + hfTagCts +
                ", TAG='" + tag + '\'' +
                '}';
    }


}
