/*
 * Sorts device identifier strings into families with case-sensitive substring tests, one static
 * predicate per family, each false for null. An indexOf(...) == 0 test means a prefix match, and
 * >= 0 means the text may appear anywhere. Because the families overlap, a caller such as
 * RegistrationChecker.isSupported gets its answer from the order in which it asks.
 */
package app.tagcheck;

public abstract class TagTypes {


    /**
     * Fixed list of family identifier strings, not read by the predicates below.
     */
    public final static String knownTagIds[] = {"SNF", "SUH", "SU2", "RS3", "DB9", "Scanfob", "EUA", "RS4",
                                        "idChamp-1862", "DISTO", "GPS", "NF2", "DX1", "RSA", "RTS",
                                        "ITAG", "EUB4", "NF4", "S3", "bLED", "WiEx", "PX20"};



    /**
     * Each marker may appear anywhere, so e.g. "XBBN-2" and "Scanfob-Ni7" both match.
     */
    public static final boolean isTypeSnf(String _tag) {
        if (_tag == null) return false;
        return _tag.indexOf("SNF")>=0 ||
                _tag.indexOf("BBN")>=0 ||
                _tag.indexOf("Scanfob-HF")>=0 ||
                _tag.indexOf("Scanfob-Ni")>=0;
    }

    public static final boolean isTypeEua(String _tag) {
        if (_tag == null) return false;
        // Scanfob-q must begin the string, but EUA and qIDmini may appear anywhere.
        return (_tag.indexOf("EUA")>=0 ||
                _tag.indexOf("qIDmini")>=0 ||
                _tag.indexOf("Scanfob-q")==0);
    }
    public static final boolean isTypeSuh(String _tag) {
        if (_tag == null) return false;
        return ((_tag.indexOf("SUH")>=0) ||
                (_tag.indexOf("Scanfob-UHF")>=0) ||
                (_tag.indexOf("Scanfob-Ui")>=0) ||
                (_tag.indexOf("TERTIUM_BB")>=0) ||
                (_tag.indexOf("ICEKEY UHF")>=0));
    }

    
    /**
     * 1862U counts only as a prefix; the two idC forms may appear anywhere.
     */
    public static final boolean is1862(String _tag)
    {
        if (_tag == null) return false;
        return (_tag.indexOf("1862U")==0) || (_tag.indexOf("idC-1862")>=0) ||
                  (_tag.indexOf("idChamp-1862")>=0);
    }

    public static final boolean is1128(String _tag)
    {
        if (_tag == null) return false;
        // E.g. "XYZ-1128" matches through the suffix, but "XYZ-1128a" does not.
        return (_tag.indexOf("idChamp-1128")>=0) || (_tag.endsWith("-1128"));
    }

    public static final boolean is1153(String _tag)
    {
        if (_tag == null) return false;
        return (_tag.indexOf("idChamp-1153")>=0) || (_tag.endsWith("-1153"));
    }
    
    public static final boolean isVWand(String _tag)
    {
        if (_tag == null) return false;
        return _tag.contains("vWand");
    }    

    public static final boolean isBlueSnapNotRts(String _tag)
    {
        if (_tag == null) return false;
        // E.g. "BlueSnap-7" gives true and "BlueSnap-RTS" gives false.
        return ((_tag.indexOf("BlueSnapSP-")>=0) ||
                        (_tag.indexOf("BlueSnap")>=0)) && (_tag.indexOf("RTS")==-1);
    }

    public static final boolean isGps(String _tag)
    {
        if (_tag == null) return false;
        return (_tag.indexOf("GPS-")>=0);
    }


    public static final boolean isBlueSnapRts(String _tag)
    {
        if (_tag == null) return false;
        // Also true for any identifier that starts with RTS, e.g. "RTS-5".
        return ((_tag.indexOf("BlueSnap")>=0) && (_tag.indexOf("RTS")>=0)) ||
                 (_tag.indexOf("RTS")==0);
    }

    public static boolean isCs3070(String _tag)
    {
        if (_tag == null) return false;
        // The long form needs more than 25 characters, the same bound that isScanfobPlainModel
        // stays within.
        return ((_tag.indexOf("Scanfob-CS3070-")>=0) && (_tag.length()>25)) || (_tag.indexOf("CS3070-")>=0);
    }

    public static final boolean isRsa(String _tag)
    {
        if (_tag == null) return false;
        return ((_tag.indexOf("idChamp Ultra-RSA")>=0) || (_tag.indexOf("RSA")==0));
    }

    public static final boolean isDb9(String _tag)
    {
        if (_tag == null) return false;
        // Prefix only, so "X-DB9" does not match.
        return (_tag.indexOf("DB9")==0);
    }


    public static final boolean isDisto(String _tag)
    {
        if (_tag == null) return false;
        // Only the all-upper and all-lower spellings match; "Disto" does not.
        return (( _tag.indexOf("DISTO")>=0) || (_tag.indexOf("disto")>=0));
    }

    public static final boolean isDx1(String _tag)
    {
        if (_tag == null) return false;
        return ((_tag.indexOf("DX1")>=0) || ((_tag.indexOf("DX1")>=0) && (_tag.indexOf("idChamp")>=0)));
    }

    public static final boolean isEuaLike(String _tag)
    {
        if (_tag == null) return false;
        // E.g. "EUA-3" and "idChamp EUA" match, but "X-EUA" does not.
        return ((_tag.indexOf("EUA")==0) ||
                        (  (_tag.indexOf("EUA")>=0)  && (_tag.indexOf("idChamp")>=0)));
    }

    public static final boolean isEub4(String _tag)
    {
        if (_tag == null) return false;
        // Any identifier containing EUB matches, e.g. "EUB2".
        return (_tag.indexOf("EUB4")==0) ||
                        (_tag.indexOf("EUB")>=0) ||
                        ((_tag.indexOf("EUB4")>=0) && (_tag.indexOf("idChamp")>=0));
    }

    public static final boolean isS3(String _tag)
    {
        if (_tag == null) return false;
        // E.g. "S3-100" and "s3x" match, but "RS3-100" does not.
        return ((_tag.indexOf("S3")>=0) || (_tag.indexOf("s3")>=0)) && (_tag.indexOf("RS3")==-1);
    }

    public static final boolean isItag(String _tag)
    {
        if (_tag == null) return false;

        // Upper-casing first makes this the one case-insensitive prefix test, so "iTag-1" matches.
        String t = _tag.toUpperCase();
        return (t.indexOf("ITAG")==0);
    }

    public static final boolean isKdc20(String _tag)
    {
        if (_tag == null) return false;
        return ((_tag.indexOf("KDC20")>=0) || (_tag.indexOf("KDC300")>=0));
    }
    
    public static final boolean isNf2(String _tag)
    {
        if (_tag == null) return false;
        // Prefix forms plus NF2 anywhere together with idChamp.
        return (_tag.indexOf("NF2")==0) ||
                        (_tag.indexOf("idChamp NF2-5011")==0) ||
                        (_tag.indexOf("EM-NF2")==0) ||
                        ((_tag.indexOf("NF2")>=0) && (_tag.indexOf("idChamp")>=0));
    }

    public static final boolean isNf4(String _tag)
    {
        if (_tag == null) return false;
        // TWN4 identifiers count as NF4 too.
        return (_tag.indexOf("NF4")>=0) ||
                        ((_tag.indexOf("NF4")>=0) && (_tag.indexOf("idChamp")>=0)) ||
                        (_tag.indexOf("TWN4")>=0);
    }

    public static final boolean isWiEx(String _tag)
    {
        if (_tag == null) return false;
        return (_tag.indexOf("WiEx")>=0) || (_tag.indexOf("PosiTector")>=0);
    }


    public static final boolean isRs3(String _tag)
    {
        if (_tag == null) return false;
        // E.g. "EM-RS3" matches as a prefix, and "idChamp-RS3" matches through the idChamp clause.
        return (_tag.indexOf("RS3")== 0) || (_tag.indexOf("EM-RS3")== 0) ||
                        ((_tag.indexOf("RS3")>=0) && (_tag.indexOf("idChamp")>=0));
    }

    public static final boolean isIdChampRs3(String  _tag )
    {
        if (_tag == null) return false;
        return _tag.indexOf("idChamp-RS3")>=0;
    }

    public static final boolean isRs4(String _tag)
    {
        if (_tag == null) return false;
        // Identifiers starting with RS420 are excluded before the RS4 tests, so "RS420-1" gives
        // false and "RS4-1" gives true.
        if (_tag.indexOf("RS420") == 0) return false;
        return (_tag.indexOf("RS4")== 0) || (_tag.indexOf("EM-RS4")== 0) ||
                        ((_tag.indexOf("RS4")>=0) && (_tag.indexOf("idChamp")>=0));
    }

    public static final boolean isRestock(String _tag)
    {
        if (_tag == null) return false;
        return _tag.indexOf("Restock-")>=0;
    }

    public static final boolean isSnfOrBbnPrefix(String _tag)
    {
        if (_tag == null) return false;
        // Either marker may appear anywhere in the string, not only at its start.
        return ((_tag.indexOf("SNF")>=0)) || ((_tag.indexOf("BBN")>=0));
    }

    public static boolean isUslOrSu2Prefix(String _tag) {
        if (_tag == null) return false;
        // A real prefix test through startsWith.
        return (_tag.startsWith("USL") || _tag.startsWith("SU2"));
    }

    public static boolean isSuhOrBulPrefix(String _tag) {
        if (_tag == null) return false;
        return (_tag.startsWith("SUH") || _tag.startsWith("BUL"));
    }

    public static final boolean isScanfobPlainModel(String _tag)
    {
        if (_tag == null) return false;

        // Needs a Scanfob-style marker, at most 25 characters and none of the sub-variant markers,
        // e.g. "Scanfob-2006" matches but "Scanfob-j5" does not.
        return (((_tag.indexOf("Scanfob")>=0) ||
                        (_tag.indexOf("Scanfob-")>=0) ||
                        (_tag.indexOf("OPN2006")>=0) ||
                        (_tag.indexOf("PX20")>=0) ||
                        (_tag.indexOf("Scanfob-p")>=0)) &&
                        (_tag.length()<=25) && (_tag.indexOf("Scanfob-!")==-1) &&
                        (_tag.indexOf("Scanfob-q")==-1) &&  (_tag.indexOf("Scanfob-UHF")==-1) &&
                        (_tag.indexOf("Scanfob-HF")==-1) && (_tag.indexOf("Scanfob-i")==-1) &&
                        (_tag.indexOf("Scanfob-j")==-1) && (_tag.indexOf("Scanfob-Ni")==-1) &&
                        (_tag.indexOf("Scanfob-Ui")==-1) && (_tag.indexOf("Scanfob-CS3070")==-1));
    }

    public static final boolean isScanfobI(String _tag)
    {
        if (_tag == null) return false;
        // All three markers may appear anywhere in the string.
        return ((_tag.indexOf("Scanfob-i")>=0) || (_tag.indexOf("Scanfob-3002i")>=0) ||
                        (_tag.indexOf("OPN-3002i")>=0));
    }

    public static boolean isScanfobJ(String _tag)
    {
        if (_tag == null) return false;
        // Scanfob-j must begin the string.
        return (_tag.indexOf("Scanfob-j")==0);
    }
}
