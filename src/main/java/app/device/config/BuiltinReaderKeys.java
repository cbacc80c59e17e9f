/*
 * Holds the settings of a built-in reader key and converts key codes to and from display names
 * read from the builtin_reader_keys string array, where each of 14 codes maps to a fixed array
 * position.
 */
package app.device.config;

import app.LayoutIds;
import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReader;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Chaves de configuração de leitor integrado.
 *
 */
public class BuiltinReaderKeys
{
    Context context;
    public int keyType;
    public boolean autoRead;
    public int timeout;
    public int retries;
    public String name;
    public String label;
    public String version;

    /**
     * Construtor do BuiltinReaderKeys.
     *
     * @param context contexto Android
     */
    public BuiltinReaderKeys(Context context)
    {
        this.context = context;
        keyType = 0;
        autoRead = false;
        timeout = 15;
        retries = 0;
        name = "";
        label = "";
        version = "";
    }

    //-----------------------------------------------------------------------------------------
    /**
     * Converte o tipo de chave numérico para string.
     *
     * @param context contexto Android
     * @param iKeyType tipo de chave
     * @return string correspondente
     */
    public static String keyToName(Context context, int iKeyType)
    {
        String result;
        // The array is read on every call and must have at least 14 entries, since indexes up to
        // 13 are used.
        List<String> list = Arrays.asList(context.getResources().getStringArray(LayoutIds.builtin_reader_keys));
        // Código numérico da chave -> posição no array de nomes
        switch (iKeyType) {
            // Example: code 136 returns entry 8, and nameToKey on that same text returns 136
            // again.
            case 0:   result = list.get(0); break;
            case 18:  result = list.get(1); break;
            case 155: result = list.get(2); break;
            case 131: result = list.get(3); break;
            case 132: result = list.get(4); break;
            case 133: result = list.get(5); break;
            case 134: result = list.get(6); break;
            case 135: result = list.get(7); break;
            case 136: result = list.get(8); break;
            case 138: result = list.get(9); break;
            case 139: result = list.get(10); break;
            case 140: result = list.get(11); break;
            case 141: result = list.get(12); break;
            case 142: result = list.get(13); break;
            // Codes outside the table, such as 137, give the literal "UNKNOWN" rather than an
            // array entry.
            default:  result = "UNKNOWN"; break;
        } // switch

        AppLog.LOG.logf("IntKeyToStringKey.: [%d]->[%s]\n", iKeyType, result);
        return result;
    }

    //-----------------------------------------------------------------------------------------
    /**
     * Converte o nome da chave string para tipo numérico.
     *
     * @param context contexto Android
     * @param strKeyType tipo de chave
     * @return numérico correspondente
     */
    public static int nameToKey(Context context, String strKeyType)
    {
        // A name that matches no entry leaves the result at 0, the same code as entry 0, so an
        // unknown name cannot be told apart from it.
        int iKeyType = 0;

        List<String> list = Arrays.asList(context.getResources().getStringArray(LayoutIds.builtin_reader_keys));
        // strKeyType must not be null, since equals is called on it; matching is exact and
        // case-sensitive, and if the array has duplicates the first matching index wins.
        if (strKeyType.equals(list.get(0))) iKeyType = 0;
        else if (strKeyType.equals(list.get(1))) iKeyType = 18;
        else if (strKeyType.equals(list.get(2))) iKeyType = 155;
        else if (strKeyType.equals(list.get(3))) iKeyType = 131;
        else if (strKeyType.equals(list.get(4))) iKeyType = 132;
        else if (strKeyType.equals(list.get(5))) iKeyType = 133;
        else if (strKeyType.equals(list.get(6))) iKeyType = 134;
        else if (strKeyType.equals(list.get(7))) iKeyType = 135;
        else if (strKeyType.equals(list.get(8))) iKeyType = 136;
        else if (strKeyType.equals(list.get(9))) iKeyType = 138;
        else if (strKeyType.equals(list.get(10))) iKeyType = 139;
        else if (strKeyType.equals(list.get(11))) iKeyType = 140;
        else if (strKeyType.equals(list.get(12))) iKeyType = 141;
        else if (strKeyType.equals(list.get(13))) iKeyType = 142;

        AppLog.LOG.logf("StringKeyToIntKey: [%s]->[%d]\n", strKeyType, iKeyType);
        return iKeyType;
    }

    //-----------------------------------------------------------------------------------------
    /**
     * Retorna a representação em string da chave.
     *
     * @return string da chave
     */
    @Override
    public String toString()
    {
        // The text comes from BuiltInReader.getTypeName for keyType, not from keyToName and its
        // array.
        return BuiltInReader.getTypeName(context, keyType);
    }
}
